/*
 * An AdapterView adapter, sized with Gallery.LayoutParams, that shows an incident's pictures or
 * one grey placeholder tile when there are none. The isDefault flag picks the branch in getCount
 * and getView. The placeholder, while the incident is not in sync, opens a camera-or-gallery
 * dialog. Each picture's delete button removes it from the list it shares with the incident and
 * falls back to the placeholder when none remain. Unlike HorizontalAdapter, no camera permission
 * is checked before the dialog appears.
 */
package com.ralnovel.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ralnovel.activity.AddIncidentDetailsActivity;
import com.ralnovel.activity.BaseActivity;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.Image;
import com.ralnovel.datatype.Incident;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	private ArrayList<Image> pictures;
	private Context context;
	/**
	 * True shows the placeholder. It is cleared only in the constructor and set back to true when
	 * the last picture is deleted.
	 */
	private boolean isDefault = true;
	/**
	 * Supplies the delete-button ids. It grows on every getView and is reset to 0 once the list is
	 * empty.
	 */
	private int count;
	private Incident incident;
	final int CAMERA = 0, GALLERY = 1;
	int selectedValue;

	public ImageAdapter(Context context, Incident incident) {
		this.context = context;
		this.incident = incident;
		// With no pictures, the field stays null and isDefault keeps its initial true, so getCount
		// returns 1 without touching the list.
		if (incident.getPictures() != null && incident.getPictures().size() > 0) {
			pictures = incident.getPictures();
			isDefault = false;
		}
	}

	@Override
	public int getCount() {
		if(isDefault)
			return 1;
		else 
			return pictures.size();
	}

	@Override
	public Object getItem(int position) {
		// Indexes pictures directly. Only the normal branch of getView calls it, so it is never
		// reached while the field may be null.
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder is a new ImageView on every call, with convertView ignored. Its size
		// comes from BaseActivity.dip(150) by dip(90).
		if(isDefault){
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundColor(Color.parseColor("#ccced1"));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(((BaseActivity)context).dip(150), ((BaseActivity)context).dip(90)));
			if(incident.isInSync() == false)
				imageView.setOnClickListener(onClickListener);
			return imageView;
		}
		else{
			final Image image = (Image) getItem(position);	
			LayoutInflater inflater = LayoutInflater.from(context);
			// A fresh row is inflated on every call, so each delete button receives its own
			// listener bound to that row's Image.
			View view = inflater.inflate(R.layout.incident_picture_layout, null);
			if (image != null) {
				ImageView imageView = (ImageView) view.findViewById(R.id.ivPicture);
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(image.getImageBytes(), 0, image.getImageBytes().length));
				
				if(incident.isInSync() == false){
					ImageView ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
					ivDelete.setImageResource(R.drawable.delete_icon);
					ivDelete.setId(count++);
					ivDelete.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							// Removes the captured Image by equals, so the choice does not depend
							// on the row's current position.
							pictures.remove(image);
							image.delete(context);
							if(pictures.size() == 0){
								isDefault = true;
								count = 0;
							}
							// Redraws all rows, which also shows the placeholder once isDefault
							// has flipped back.
							notifyDataSetChanged();
						}
					});
				}
			}
			return view;
		}
	}

	/**
	 * If context is an AddIncidentDetailsActivity, the dialog appears only after an infraction is
	 * added; otherwise an alert is shown. Any other context type throws ClassCastException, and
	 * the dialog is shown directly.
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

	private void showOptions() {
		String[] multiStrings = {
				context.getResources().getString(R.string.take_picture),
				context.getResources().getString(R.string.gallery) };
		// Preselects index 0, the camera option.
		showSingleChoiceItems(multiStrings, 0,context.getResources().getString(R.string.select_photo) ,false);
	}

	protected void showSingleChoiceItems(final String[] items,
			int selected, String title, boolean isCancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// Resets the choice so that OK with no tap uses the preselected item.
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
		// A true isCancelable makes the dialog non-cancelable with no Cancel button, and a false
		// one adds a Cancel button that does nothing else.
		if(isCancelable == true)
			builder.setCancelable(false);
		else
			builder.setNegativeButton(context.getResources().getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Request codes 0 and 1 match CAMERA and GALLERY, and results return to the activity's
	 * onActivityResult. The context must be a BaseActivity and an Activity.
	 */
	private void onSelect(String[] items, int selectedOption) {
		switch (selectedOption) {
		case CAMERA:
			((BaseActivity)context).fillPhotoList();
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			((Activity) context).startActivityForResult(cameraIntent, 0);
			break;
		case GALLERY:
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity) context).startActivityForResult(galleryIntent, 1);
			break;
		default:
			break;
		}
	}
}
