/*
 * Shows an incident's pictures as RecyclerView items, or a single placeholder tile when it has
 * none. The isDefault flag drives both getItemCount and getItemViewType, so at any moment every
 * item has the same view type. While the incident is not in sync, tapping the placeholder opens a
 * single-choice dialog that launches the camera or the gallery from the hosting activity, and each
 * picture gets a delete button. The delete button removes the picture from the list it shares with
 * the incident and reverts to the placeholder once the list is empty.
 */
package com.ralnovel.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovel.activity.AddIncidentDetailsActivity;
import com.ralnovel.activity.BaseActivity;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.Image;
import com.ralnovel.datatype.Incident;

import java.util.ArrayList;

public class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Image> pictures;
	private Context context;
	/**
	 * True means one placeholder item is shown. It is cleared only in the constructor and set back
	 * to true when the last picture is deleted.
	 */
	private boolean isDefault = true;
	/**
	 * Supplies the ids given to delete buttons. It grows by one on every bind and returns to 0
	 * when the list empties.
	 */
	private int count;
	private Incident incident;
	/**
	 * These are indexes into the dialog's items and follow the order built in showOptions: take
	 * picture first, gallery second.
	 */
	final int CAMERA = 0, 
			GALLERY = 1;
	/**
	 * Holds the dialog's current radio choice between a tap on an item and the OK click.
	 */
	int selectedValue;
	String[] PERMISSIONS = { Manifest.permission.CAMERA };

	public HorizontalAdapter(Context context, Incident incident) {
		this.context = context;
		this.incident = incident;
		// With no pictures, the field stays null, but isDefault stays true, so getItemCount and
		// onBindViewHolder never read it.
		if (incident.getPictures() != null && incident.getPictures().size() > 0) {
			pictures = incident.getPictures();
			isDefault = false;
		} else
			isDefault = true;
	}

	public class MyViewHolder extends RecyclerView.ViewHolder {
		public ImageView imgView, imgDelete;

		public MyViewHolder(View view) {
			super(view);
			imgView = (ImageView) view.findViewById(R.id.ivPicture);
			imgDelete = (ImageView) view.findViewById(R.id.ivDelete);
		}
	}

	public class MyViewHolder1 extends RecyclerView.ViewHolder {
		public ImageView imgViewDefault;
		public MyViewHolder1(View view) {
			super(view);
			imgViewDefault = (ImageView) view.findViewById(R.id.ivPictureDefault);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Any viewType other than the two constants returns null.
		if (viewType == ITEM_TYPE_LAYOUT_DEFAULT) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.incident_picture_layout_default, parent, false);
			return new MyViewHolder1(view);
		} else if (viewType == ITEM_TYPE_LAYOUT_NORMAL) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.incident_picture_layout, parent, false);
			return new MyViewHolder(view);
		}
		return null;
	}

	/**
	 * Shared by the placeholder tile. If context is an AddIncidentDetailsActivity, options appear
	 * only after an infraction is added; otherwise an alert is shown. Any other context makes the
	 * cast throw ClassCastException, and the options are shown directly.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				if(((AddIncidentDetailsActivity) context).isInfractionAdded()){
					showOptions();	
				}
				else{
					((BaseActivity)context).DisplayAlert(context.getResources().getString(R.string.select_infraction_msg));
				}
			}
			catch(ClassCastException exp){
				showOptions();
			}
		}
	};

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		int itemViewType = getItemViewType(position);
		if (itemViewType == ITEM_TYPE_LAYOUT_DEFAULT) {
			// A synced incident gets a placeholder with no click listener.
			if (incident.isInSync() == false)
				((MyViewHolder1) holder).imgViewDefault.setOnClickListener(onClickListener);
		} else if (itemViewType == ITEM_TYPE_LAYOUT_NORMAL) {
			// The position indexes pictures directly because in normal mode the item count equals
			// pictures.size().
			final Image image = pictures.get(position);
			if (image != null) {
				final MyViewHolder myViewHolder = (MyViewHolder) holder;
				myViewHolder.imgView.setImageBitmap(BitmapFactory.decodeByteArray(image.getImageBytes(), 0,
						image.getImageBytes().length));
				if(incident.isInSync() == false){
					myViewHolder.imgDelete.setImageResource(R.drawable.delete_icon);
					// For example, three pictures bound once get ids 0, 1 and 2, and a rebind
					// continues with 3, 4 and 5.
					myViewHolder.imgDelete.setId(count++);
					myViewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Removes this captured Image by equals rather than by position, so
							// the click still hits the right picture after other items have
							// shifted.
							pictures.remove(image);
							image.delete(context);
							if(pictures.size() == 0){
								isDefault = true;
								count = 0;
							}
							// Rebinds every item, which also switches to the placeholder layout
							// when isDefault has just been set.
							notifyDataSetChanged();
						}
					});
				}
			}
		}
	}

	@Override
	public int getItemCount() { if (isDefault) return 1; else return pictures.size();}

	public static final int ITEM_TYPE_LAYOUT_DEFAULT = 0;
	public static final int ITEM_TYPE_LAYOUT_NORMAL = 1;

	@Override
	public int getItemViewType(int position) { if (isDefault) return ITEM_TYPE_LAYOUT_DEFAULT; else return ITEM_TYPE_LAYOUT_NORMAL; }

	/**
	 * Returns true below API 23 or when context or permissions is null. Otherwise it returns false
	 * as soon as one listed permission is not granted.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	private void showOptions() {
		// Without camera permission, only a toast appears and neither the camera nor the gallery
		// option is offered.
		if (!hasPermissions(context, PERMISSIONS)) {
			Toast.makeText(context, "Please enable camera permission to proceed further", Toast.LENGTH_SHORT).show();
		} else {
			String[] multiStrings = { context.getResources().getString(R.string.take_picture),
					context.getResources().getString(R.string.gallery) };
			showSingleChoiceItems(multiStrings, 0, context.getResources().getString(R.string.select_photo), false);
		}
	}

	/**
	 * Resetting selectedValue to selected means that OK pressed without tapping an item uses the
	 * preselected index. For example, showOptions passes 0, so an immediate OK opens the camera.
	 * When isCancelable is true, the dialog is made non-cancelable and gets no Cancel button; when
	 * false, it gets a Cancel button with no action.
	 */
	protected void showSingleChoiceItems(final String[] items, int selected, String title, boolean isCancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		selectedValue = selected;
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selectedOption) {
				selectedValue = selectedOption;
			}
		});

		builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onSelect(items, selectedValue);
				dialog.dismiss();
			}
		});
		if (isCancelable == true)
			builder.setCancelable(false);
		else
			builder.setNegativeButton(context.getResources().getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * The request codes 0 and 1 equal CAMERA and GALLERY, and the result arrives in the activity's
	 * onActivityResult. The context must be both a BaseActivity and an Activity, and fillPhotoList
	 * runs before the camera starts.
	 */
	private void onSelect(String[] items, int selectedOption) {
		switch (selectedOption) {
		case CAMERA:
			((BaseActivity) context).fillPhotoList();
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			((Activity) context).startActivityForResult(cameraIntent, 0);
			break;
		case GALLERY:
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity) context).startActivityForResult(galleryIntent, 1);
			break;
		default:
			break;
		}
	}
}
