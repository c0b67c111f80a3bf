/*
 * Builds the screen where one disciplinary incident for the application's current student is
 * filled in, with sections for infractions, actions, teachers, places, comments and pictures, and
 * stores each change as soon as it is made. Every section except infractions stays locked until an
 * infraction exists. The first infraction saved also creates and stores the incident record, so
 * that later rows can carry its reference number. A choice dialog sets the selected field, and
 * onSelect combines it with the list that the matching get method filled to know which row to add.
 * Row tags hold list positions so deletes can find the stored item, and request codes 0, 1 and 2
 * route camera, gallery and date picker results back through onActivityResult.
 */
package com.ralnovel.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovel.adapter.HorizontalAdapter;
import com.ralnovel.datatype.Action;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Image;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Infraction;
import com.ralnovel.datatype.Place;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.Utility;

import java.io.ByteArrayOutputStream;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AddIncidentDetailsActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback{

	/**
	 * Kinds of choice dialog, kept in selected so onSelect knows which list its index refers to;
	 * PHOTO also serves as the camera permission request code.
	 */
	static final int INFRACTION = 0;
	static final int ACTION = 1;
	static final int TEACHER = 2;
	static final int PLACE = 3;
	static final int PHOTO = 4;
	/**
	 * Choices last offered in each dialog, filled by the matching get method in the same order as
	 * the dialog labels, so a dialog index reads straight back into them.
	 */
	ArrayList<Infraction> infractionList;
	ArrayList<Action> actionList;
	ArrayList<Staff> teacherList;
	ArrayList<Place> placeList;

	LayoutInflater mInflater;
	LinearLayout lytInfractions;
	LinearLayout lytActions;
	LinearLayout lytTeachers;
	LinearLayout lytPlaces;
	LinearLayout lytComments;
	ImageView ivAddInfraction;
	ImageView ivAddAction;
	ImageView ivAddTeacher;
	ImageView ivAddPlace;
	ImageView ivAddComment;
	ImageView ivAddPicture;
	/**
	 * Running counter that gives every inflated row, delete icon and edit icon a new view id;
	 * after a reset to zero, the first row created gets id 0, which the infraction delete handler
	 * treats as the row that may not be removed.
	 */
	int count;
	/**
	 * Position of the row being deleted, copied from the view tag just before one of the delete
	 * methods reads it.
	 */
	int detailCount;
	int selected;
	Incident incident;
	Student student;
	private Bundle savedInstanceState;
	/**
	 * Static so it can be set without an instance; onResume consumes it to start a blank incident.
	 */
	private static boolean fromDisciplineMainScreen;
	/**
	 * True once the incident holds at least one infraction; it gates every other section and
	 * decides whether an added infraction is the first one.
	 */
	private boolean infractionAdded = false;
	ScrollView svMain;
	/**
	 * Tell onActivityResult whether a date picker result belongs to an action row or to the
	 * incident date, and which saved action to update.
	 */
	boolean isActionDateChanged;
	Action actionDateChanged;
	String[] PERMISSIONS = {Manifest.permission.CAMERA};
	
	/**
	 * Restores the incident kept across a configuration change, or starts a new unsaved one, then
	 * builds the empty sections before loadIncidentDetails fills them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incident_details);
		student = ((RalnoVelApp) getApplication()).getStudent();		
		try {
			// Loaded before any row is built, because addTeacher and getTeachers read its name
			// view setting.
			generalSettings = GeneralSettings.getGeneralSettings(this, Utility.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		setHeaderTitle(R.string.addincidentdetails);
		try {
			loadTopBar(student);
		} catch (ADPException e) {
			e.printStackTrace();
		}
		svMain = (ScrollView)findViewById(R.id.svMain);
		hideScrollBars(svMain);
		// An incident returned here came from onRetainNonConfigurationInstance on the previous
		// instance, so its saved rows are shown again without being stored twice.
		incident=(Incident)getLastNonConfigurationInstance();		
		if(incident==null)
			initializeIncident();
		// The section views must exist first, since loadIncidentDetails appends rows into
		// lytInfractions and the other section layouts.
		loadIncidentViews();
		try {
			loadIncidentDetails();
		} catch (ADPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the static flag is set, the screen resets for a fresh incident: the flag is consumed,
	 * the first-infraction state and view id counter go back to their starting values, and all
	 * rows and the picture gallery are cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(fromDisciplineMainScreen){
			fromDisciplineMainScreen=false;
			infractionAdded=false;
			// Restarting at zero lets the next first infraction row get id 0, the id its delete
			// handler refuses to remove.
			count=0;
			initializeIncident();
			clearViews();
		}
	}

	/**
	 * Hands the current incident to the next instance after a configuration change; onCreate picks
	 * it up through getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return incident;
	}

	public boolean isInfractionAdded() {
		return infractionAdded;
	}

	public void setInfractionAdded(boolean infractionAdded) {
		this.infractionAdded = infractionAdded;
	}

	public static boolean isFromDisciplineMainScreen() {
		return fromDisciplineMainScreen;
	}

	public static void setFromDisciplineMainScreen(boolean fromDisciplineMainScreen) {
		AddIncidentDetailsActivity.fromDisciplineMainScreen = fromDisciplineMainScreen;
	}

	/**
	 * Redraws rows for an incident that already has data, passing isLoading true so nothing is
	 * saved again. infractionAdded is set before the loops, which unlocks the other sections and
	 * means no loaded infraction row is treated as the first one.
	 */
	private void loadIncidentDetails() throws ADPException {
		if(incident.getInfractions().size()>0)
			infractionAdded=true;
		for(int i=0; i < incident.getInfractions().size(); i++)
			addInfraction(incident.getInfractions().get(i), true);
		for(int i=0; i < incident.getActions().size(); i++)
			addAction(incident.getActions().get(i), true);
		for(int i=0; i < incident.getTeachers().size(); i++)
			addTeacher(incident.getTeachers().get(i), true);
		for(int i=0; i < incident.getPlaces().size(); i++)
			addPlace(incident.getPlaces().get(i), true);
		for(int i=0; i < incident.getComments().size(); i++)
			addComment(incident.getComments().get(i), true, i);
	}

	/**
	 * Creates the sections in this order, which is also the order they are appended into
	 * lytIncidents; mInflater must be set first because each section is inflated with it.
	 */
	private void loadIncidentViews() {
		mInflater = LayoutInflater.from(this);
		loadInfractionView();
		loadActionView();
		loadTeacherView();
		loadPlaceView();
		loadCommentView();
		loadPictureView();
	}

	/**
	 * Returns false as soon as any listed permission is not granted; below Android M, where
	 * permissions are granted at install time, or when the context or list is null, it returns
	 * true without checking.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The picture button needs an infraction first. With a camera, it asks for permission under
	 * request code PHOTO if it is missing, and otherwise offers camera or gallery through a PHOTO
	 * dialog. Without a camera, it opens the gallery picker directly with request code 1.
	 */
	private void loadPictureView() {
		ivAddPicture = (ImageView) findViewById(R.id.ivAddPicture);
		ivAddPicture.setImageResource(R.drawable.plus_icon);
		ivAddPicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(infractionAdded){
					if(isCameraAvailable()){
						if (!AddIncidentDetailsActivity.hasPermissions(AddIncidentDetailsActivity.this, PERMISSIONS)) {
							Toast.makeText(getApplicationContext(), "Please enable camera permission to add pictures", Toast.LENGTH_SHORT).show();
							ActivityCompat.requestPermissions(AddIncidentDetailsActivity.this, PERMISSIONS, PHOTO);
						} else {
							showSingleChoiceItems(new String[]{getResources().getString(R.string.take_picture),getResources().getString(R.string.gallery)}, 0, getResources().getString(R.string.select_photo),false);
							// Set when the dialog opens, before the user can pick, so that
							// onSelect routes the choice to insertPicture.
							selected=PHOTO;
						}
					}else{
						startActivityForResult(new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
					}
				}else
					DisplayAlert(getResources().getString(R.string.select_infraction_msg));
			}
		});
		RecyclerView pictureGallery=(RecyclerView) findViewById(R.id.pictureGallery);
		LinearLayoutManager layoutManager 
		= new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		pictureGallery.setLayoutManager(layoutManager);
		// The adapter is built over this incident; it is replaced with a new one whenever the
		// picture list changes.
		HorizontalAdapter adapter = new HorizontalAdapter(this, incident);
		pictureGallery.setAdapter(adapter);
	}

	/**
	 * Only the first grant result is examined, since a single permission is requested. A grant
	 * continues as if the picture button had been pressed again. A denial shows a toast whose text
	 * depends on whether the system would still show a rationale.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0]
				== PackageManager.PERMISSION_GRANTED) {
			if(isCameraAvailable()){
				showSingleChoiceItems(new String[]{getResources().getString(R.string.take_picture),getResources().getString(R.string.gallery)}, 0, getResources().getString(R.string.select_photo),false);
				selected=PHOTO;
			}else{
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
			}
		} else if (grantResults.length > 0 && grantResults[0]
				== PackageManager.PERMISSION_DENIED) {
			// shouldShowRequestPermissionRationale is true after a plain denial and false once the
			// user has asked not to be asked again.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.CAMERA);
			if (!showRationale) {
				Toast.makeText(getApplicationContext(), "Without this permission the app cannot proceed further with taking pictures from camera", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Please enable permissions from settings screen", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds the comments section; its add icon opens the comment entry layout, whose text comes
	 * back through onEnterComment.
	 */
	private void loadCommentView() {
		LinearLayout lytIncident = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
		lytComments = (LinearLayout)lytIncident.findViewById(R.id.lytIncidentCode);
		TextView tvCode = (TextView) lytIncident.findViewById(R.id.tvIncidentCode);
		tvCode.setText(getResources().getString(R.string.comments));
		ivAddAction = (ImageView) lytIncident.findViewById(R.id.ivAddIncidentCode);
		ivAddAction.setImageResource(R.drawable.plus_icon);
		ivAddAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(infractionAdded)
					showCommentLayout();
				else
					DisplayAlert(getResources().getString(R.string.select_infraction_msg));
			}
		});
		LayoutParams lp = new LayoutParams(
		        LayoutParams.MATCH_PARENT,
		        LayoutParams.WRAP_CONTENT
		);
		// Every section gets the same bottom margin, so they are evenly spaced inside
		// lytIncidents.
		lp.setMargins(0, 0, 0, dip(2));
		LinearLayout lytIncidents=(LinearLayout)findViewById(R.id.lytIncidents);
		lytIncidents.addView(lytIncident, lp);
	}

	/**
	 * The new comment's index is the current list size, which is exactly where addCommentToDB
	 * appends it, so the row's delete and edit handlers point at the right entry.
	 */
	@Override
	protected void onEnterComment(String comment) {
		addComment(comment, false, incident.getComments().size());
	}

	/**
	 * Builds the place section, labelled with the place string and wired to showPlaces once an
	 * infraction exists.
	 */
	private void loadPlaceView() {
		LinearLayout lytIncident = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
		lytPlaces = (LinearLayout)lytIncident.findViewById(R.id.lytIncidentCode);
		TextView tvCode = (TextView) lytIncident.findViewById(R.id.tvIncidentCode);
		tvCode.setText(getResources().getString(R.string.place));
		ivAddAction = (ImageView) lytIncident.findViewById(R.id.ivAddIncidentCode);
		ivAddAction.setImageResource(R.drawable.plus_icon);
		ivAddAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(infractionAdded)
					showPlaces();
				else
					DisplayAlert(getResources().getString(R.string.select_infraction_msg));
			}
		});
		LayoutParams lp = new LayoutParams(
		        LayoutParams.MATCH_PARENT,
		        LayoutParams.WRAP_CONTENT
		);
		lp.setMargins(0, 0, 0, dip(2));
		LinearLayout lytIncidents=(LinearLayout)findViewById(R.id.lytIncidents);
		lytIncidents.addView(lytIncident, lp);
	}

	/**
	 * Fills placeList and opens a single choice dialog over the names; with no place codes it
	 * shows an alert and leaves selected unchanged.
	 */
	protected void showPlaces() {
		String[] places=getPlaces();
		if(places!=null&&places.length>0){
			showSingleChoiceItems(places, 0, getResources().getString(R.string.select_place),false);
			selected=PLACE;
		}else
			DisplayAlert(getResources().getString(R.string.empty_places_msg));
	}

	/**
	 * Builds the teacher section with the same layout and infraction gate as the other sections.
	 */
	private void loadTeacherView() {
		LinearLayout lytIncident = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
		lytTeachers = (LinearLayout)lytIncident.findViewById(R.id.lytIncidentCode);
		TextView tvCode = (TextView) lytIncident.findViewById(R.id.tvIncidentCode);
		tvCode.setText(getResources().getString(R.string.teacher));
		ivAddAction = (ImageView) lytIncident.findViewById(R.id.ivAddIncidentCode);
		ivAddAction.setImageResource(R.drawable.plus_icon);
		ivAddAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(infractionAdded)
					showTeachers();
				else
					DisplayAlert(getResources().getString(R.string.select_infraction_msg));
			}
		});
		LayoutParams lp = new LayoutParams(
		        LayoutParams.MATCH_PARENT,
		        LayoutParams.WRAP_CONTENT
		);
		lp.setMargins(0, 0, 0, dip(2));
		LinearLayout lytIncidents=(LinearLayout)findViewById(R.id.lytIncidents);
		lytIncidents.addView(lytIncident, lp);
	}

	/**
	 * Fills teacherList and opens the teacher dialog; an empty list shows an alert and leaves
	 * selected unchanged.
	 */
	protected void showTeachers() {
		String[] teachers=getTeachers();
		if(teachers!=null&&teachers.length>0){
			showSingleChoiceItems(teachers, 0, getResources().getString(R.string.select_teacher),false);
			selected=TEACHER;
		}else
			DisplayAlert(getResources().getString(R.string.empty_teachers_msg));
	}

	/**
	 * Builds the action section; rows can also appear here automatically when an infraction is
	 * chosen.
	 */
	private void loadActionView() {
		LinearLayout lytIncident = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
		lytActions = (LinearLayout)lytIncident.findViewById(R.id.lytIncidentCode);
		TextView tvCode = (TextView) lytIncident.findViewById(R.id.tvIncidentCode);
		tvCode.setText(getResources().getString(R.string.action));
		ivAddAction = (ImageView) lytIncident.findViewById(R.id.ivAddIncidentCode);
		ivAddAction.setImageResource(R.drawable.plus_icon);
		ivAddAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(infractionAdded)
					showActions();
				else
					DisplayAlert(getResources().getString(R.string.select_infraction_msg));
			}
		});
		LayoutParams lp = new LayoutParams(
		        LayoutParams.MATCH_PARENT,
		        LayoutParams.WRAP_CONTENT
		);
		lp.setMargins(0, 0, 0, dip(2));
		LinearLayout lytIncidents=(LinearLayout)findViewById(R.id.lytIncidents);
		lytIncidents.addView(lytIncident, lp);
	}

	/**
	 * Fills actionList and opens the action dialog; an empty list shows an alert and leaves
	 * selected unchanged.
	 */
	protected void showActions() {
		String[] actions=getActions();
		if(actions!=null&&actions.length>0){
			showSingleChoiceItems(actions, 0, getResources().getString(R.string.select_action),false);
			selected=ACTION;
		}else
			DisplayAlert(getResources().getString(R.string.empty_actions_msg));
	}

	/**
	 * Builds the infraction section; unlike the others, its add icon is not gated, since an
	 * infraction is what unlocks them.
	 */
	private void loadInfractionView() {
		LinearLayout lytIncident = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
		lytInfractions = (LinearLayout)lytIncident.findViewById(R.id.lytIncidentCode);
		TextView tvCode = (TextView) lytIncident.findViewById(R.id.tvIncidentCode);
		tvCode.setText(getResources().getString(R.string.infraction));
		ivAddInfraction = (ImageView) lytIncident.findViewById(R.id.ivAddIncidentCode);
		ivAddInfraction.setImageResource(R.drawable.plus_icon);
		ivAddInfraction.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				showInfractions();
			}
		});
		LayoutParams lp = new LayoutParams(
		        LayoutParams.MATCH_PARENT,
		        LayoutParams.WRAP_CONTENT
		);
		lp.setMargins(0, 0, 0, dip(2));
		LinearLayout lytIncidents=(LinearLayout)findViewById(R.id.lytIncidents);
		lytIncidents.addView(lytIncident, lp);
	}

	/**
	 * Fills infractionList and opens the infraction dialog; an empty list shows an alert and
	 * leaves selected unchanged.
	 */
	protected void showInfractions() {
		String[] infractions=getInfractions();
		if(infractions!=null&&infractions.length>0){
			showSingleChoiceItems(infractions, 0, getResources().getString(R.string.select_infraction),false);
			selected=INFRACTION;
		}else
			DisplayAlert(getResources().getString(R.string.empty_infractions_msg));
	}

	/**
	 * Creates an unsaved incident marked as not in sync; it gets a reference number and is stored
	 * only when its first infraction is added.
	 */
	private void initializeIncident() {
		incident=new Incident();
		incident.setInSync(false);
	}

	/**
	 * Empties every section and rebinds the gallery to the current incident, so rows from the
	 * previous incident disappear.
	 */
	private void clearViews() {
		lytInfractions.removeAllViews();
		lytActions.removeAllViews();
		lytTeachers.removeAllViews();
		lytPlaces.removeAllViews();
		lytComments.removeAllViews();
		RecyclerView pictureGallery=(RecyclerView) findViewById(R.id.pictureGallery);
		LinearLayoutManager layoutManager
				= new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		pictureGallery.setLayoutManager(layoutManager);
		HorizontalAdapter adapter = new HorizontalAdapter(this,incident);
		pictureGallery.setAdapter(adapter);
	}

	/**
	 * Handles the three request codes this screen starts: 0 for a camera capture, 1 for a gallery
	 * pick and 2 for the date picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		RecyclerView pictureGallery=(RecyclerView) findViewById(R.id.pictureGallery);
		switch (requestCode){
			case 0:
				if (resultCode == RESULT_OK && data!=null) {
					if(data.getExtras()!=null) {
						// Paired with the fillPhotoList call that insertPicture makes just before
						// launching the camera.
						deleteImageCapturedFromGallery();
						// A capture intent started without an output location returns a small
						// thumbnail bitmap in the data extra, and that thumbnail is what gets
						// stored.
						Object obj = data.getExtras().get("data");
						Bitmap bitmap = (Bitmap) obj;
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// The thumbnail is JPEG-encoded at quality 30 before going through
						// compressImage with flag 0; gallery images use quality 5 and flag 1.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
						try {
							addImageToDB(compressImage(bos.toByteArray(), 0));
						} catch (ADPException e) {
							e.printStackTrace();
						}
						// A new adapter is set so the gallery shows the picture list including the
						// image just added.
						HorizontalAdapter adapter = new HorizontalAdapter(this, incident);
						pictureGallery.setAdapter(adapter);
					}
				}
				break;
			case 1:
				// Only a null intent is checked here, not resultCode.
				if(data!=null) {
					Uri selectedImage = data.getData();
					// The file path is read from the MediaStore DATA column of the picked content
					// URI and decoded from disk; a file that cannot be decoded ends this case
					// without saving anything.
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = this.getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();
					Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
					if (bitmap == null)
						break;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 5, bos);
					try {
						addImageToDB(compressImage(bos.toByteArray(), 1));
					} catch (ADPException e) {
						e.printStackTrace();
					}
					HorizontalAdapter adapter = new HorizontalAdapter(this, incident);
					pictureGallery.setAdapter(adapter);
				}
				break;
			case 2:
				// dateSet is shown through changeToShortMonth and stored through
				// changeToLongMonth, so it must be in the dd-MMM-yyyy form the latter parses.
				if(resultCode==0){					
					// The flag set by the tapped date icon decides whether the action in
					// actionDateChanged or the incident itself receives the new date.
					if(isActionDateChanged){
						tvFromDate.setText(changeToShortMonth(dateSet));
						actionDateChanged.setDate(changeToLongMonth(dateSet));
						actionDateChanged.updateDate(this);
					}else{
						tvFromDate.setText(changeToShortMonth(dateSet));
						incident.setDate(changeToLongMonth(dateSet));
						incident.updateDate(this);
					}
				}
				break;
		}
	}

	/**
	 * The picture is linked by the incident reference number, which exists once the first
	 * infraction has saved the incident; it is added to the in-memory list and then stored.
	 */
	private void addImageToDB(byte[] img) throws ADPException {
		Image image= new Image(incident.getIncidentRefNo(), img);
		incident.getPictures().add(image);
		image.save(this);
	}

	/**
	 * Dispatches a dialog choice by the kind stored in selected; index is a position in the list
	 * the matching get method filled when the dialog opened.
	 */
	@Override
	public void onSelect(String[] selection_list, int index) {
		switch(selected) {
		case INFRACTION:
			try {
				// Choosing an infraction also adds the action returned for it and this student, if
				// any, then unlocks the other sections. infractionAdded must change only after
				// addInfraction, because addInfraction uses it to tell the first infraction from
				// later ones.
				addInfraction(infractionList.get(index), false);
			} catch (ADPException e) {
				e.printStackTrace();
			}
			addAction(infractionList.get(index));
			refreshList=true;
			infractionAdded=true;
			break;
		case ACTION:
			addAction(actionList.get(index), false);
			break;
		case TEACHER:
			addTeacher(teacherList.get(index), false);
			break;
		case PLACE:
			addPlace(placeList.get(index), false);
			break;
		case PHOTO:
			insertPicture(index);
			break;
		}
	}

	/**
	 * Index 0 of the photo dialog launches the camera with request code 0 after fillPhotoList, and
	 * index 1 opens the gallery with request code 1.
	 */
	private void insertPicture(int which) {
		switch (which) {
		case 0:
			fillPhotoList();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
			break;
		case 1:
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
			break;
		}
	}

	/**
	 * Adds one comment row whose delete and edit handlers keep the list index i. Delete rebuilds
	 * every row from the list so each handler gets its new index. Without that, removing an
	 * earlier comment would leave later rows pointing one place too far. When isLoading is false
	 * the comment is also appended and the list stored.
	 */
	protected void addComment(String comment, boolean isLoading, final int i) {
		if(comment!=null&&comment.length()!=0){
			final View view = mInflater.inflate(R.layout.incident_detail_row, null);
			// Each row takes three ids from count: one for the row, one for its delete icon and
			// one for its edit icon.
			view.setId(count++);
			final TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);			
			tvDetail.setText(comment);
			setDeleteIcon(view);
			lytComments.addView(view);
			// The icon is looked up on the whole activity; giving it a fresh id below means the
			// next lookup by R.id.ivDelete finds the next row's icon instead of this one.
			ImageView ivDelete = (ImageView) findViewById(R.id.ivDelete);
			ivDelete.setId(count++);
			ivDelete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With comments at indices 0, 1 and 2, deleting index 0 leaves two entries,
					// which are redrawn with indices 0 and 1.
					deleteCommentFromDB(i);
					lytComments.removeAllViews();
					for(int j=0;j<incident.getComments().size();j++)
						addComment(incident.getComments().get(j), true, j);					
				}
			});
			ImageView ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
			ivEdit.setImageResource(R.drawable.arrow_icon);
			ivEdit.setId(count++);
			ivEdit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// showEditCommentLayout reports the edited text through onEditComment with
					// this same index.
					showEditCommentLayout(tvDetail, i);
				}
			});
		}
		if(!isLoading)
			addCommentToDB(comment);		
	}

	/**
	 * Replaces the comment at index i, stores the whole list again and redraws every row so each
	 * one shows the stored text.
	 */
	@Override
	protected void onEditComment(String newComment, int i) {
		incident.getComments().set(i, newComment);
		Incident.updateComments(this, incident);
		lytComments.removeAllViews();
		for(int j=0;j<incident.getComments().size();j++)
			addComment(incident.getComments().get(j), true, j);		
	}

	/**
	 * The comment list is stored as a whole through Incident.updateComments after the removal.
	 */
	protected void deleteCommentFromDB(int i) {
		incident.getComments().remove(i);
		Incident.updateComments(this, incident);
	}

	/**
	 * Appends to the end, matching the index that onEnterComment gave the row.
	 */
	private void addCommentToDB(String comment) {
		incident.getComments().add(comment);
		Incident.updateComments(this, incident);
	}

	/**
	 * Adds a place row and, when not loading, saves a copy of the place linked to this incident.
	 */
	private void addPlace(Place place, boolean isLoading) {
		final View view = mInflater.inflate(R.layout.incident_detail_row, null);
		view.setId(count++);
		// The tag is this row's index in incident.getPlaces(), which is the number of place rows
		// already shown. The delete handler uses the tag to find the stored place.
		view.setTag(lytPlaces.getChildCount());
		TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
		tvDetail.setText(place.getName());
		setDeleteIcon(view);
		lytPlaces.addView(view);
		ImageView ivDelete = (ImageView) findViewById(R.id.ivDelete);
		ivDelete.setId(count++);
		ivDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The row is removed before its tag is read; the tag still holds the old position,
				// which is what deletePlaceFromDB looks up.
				lytPlaces.removeView(view);
				detailCount=(Integer) view.getTag();
				deletePlaceFromDB();
			}
		});
		if(!isLoading)
			addPlaceToDB(place);
	}

	/**
	 * With three place rows tagged 0, 1 and 2, deleting tag 1 deletes the second stored place, and
	 * resetViewTags renumbers the two remaining rows to 0 and 1 so they match the list again.
	 */
	protected void deletePlaceFromDB() {
		Place place = incident.getPlaces().get(detailCount);
		place.delete(this);
		incident.getPlaces().remove(place);
		resetViewTags(lytPlaces);
	}

	/**
	 * Stores a new record copying the chosen place's id and name under this incident's reference
	 * number; choosing the same place twice stores two records.
	 */
	private void addPlaceToDB(Place place) {
		Place p = new Place();
		p.setId(place.getId());
		p.setIncidentId(incident.getIncidentRefNo());
		p.setName(place.getName());
		p.save(this);
		incident.getPlaces().add(p);
	}

	/**
	 * Place codes come from a HashMap, so the dialog order follows its value iteration; placeList
	 * keeps that same order so a dialog index maps back to its place.
	 */
	protected String[] getPlaces() {
		HashMap<Long, Place> places=Place.getPlaceCodes(this);
		placeList=new ArrayList<Place>(places.values());
		String[] codes=new String[placeList.size()];
		for (int i = 0; i < placeList.size(); i++) {
			codes[i]=placeList.get(i).getName();
		}
		return codes;
	}

	/**
	 * Uses the same row scheme as addPlace: the tag is the row's position in
	 * incident.getTeachers(), and non-loading adds save a copy linked to the incident.
	 */
	private void addTeacher(Staff staff, boolean isLoading) {
		final View view = mInflater.inflate(R.layout.incident_detail_row, null);
		view.setId(count++);
		view.setTag(lytTeachers.getChildCount());
		TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
		// Names are shown in the form chosen by the general settings loaded in onCreate.
		tvDetail.setText(Staff.getName(generalSettings.getSelectedNameView(), staff));
		setDeleteIcon(view);
		lytTeachers.addView(view);
		ImageView ivDelete = (ImageView) findViewById(R.id.ivDelete);
		ivDelete.setId(count++);
		ivDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lytTeachers.removeView(view);
				detailCount=(Integer) view.getTag();
				deleteTeacherFromDB();
			}
		});
		if(!isLoading)
			addTeacherToDB(staff);
	}

	/**
	 * Deletes the stored teacher at the tagged position, drops it from the list and renumbers the
	 * remaining row tags.
	 */
	protected void deleteTeacherFromDB() {
		Staff staff=incident.getTeachers().get(detailCount);
		staff.delete(this);		
		incident.getTeachers().remove(staff);
		resetViewTags(lytTeachers);
	}

	/**
	 * Copies the names and id into a new record under this incident's reference number before
	 * saving it.
	 */
	private void addTeacherToDB(Staff staff) {
		Staff t=new Staff();
		t.setFirstName(staff.getFirstName());
		t.setLastName(staff.getLastName());
		t.setIncidentId(incident.getIncidentRefNo());
		t.setId(staff.getId());
		t.save(this);
		incident.getTeachers().add(t);
	}

	/**
	 * Dialog names use the same settings-driven form as the rows, so what was picked matches what
	 * is shown.
	 */
	private String[] getTeachers() {
		HashMap<Long, Staff> teachers=Staff.getStaffCodes(this);
		teacherList=new ArrayList<Staff>(teachers.values());
		String[] codes=new String[teacherList.size()];
		for (int i = 0; i < teacherList.size(); i++) {
			Staff teacher=teacherList.get(i);
			codes[i]=Staff.getName(generalSettings.getSelectedNameView(),teacher);
		}
		return codes;
	}

	/**
	 * Labels are action descriptions, in the value order of the HashMap, kept aligned with
	 * actionList.
	 */
	private String[] getActions() {
		HashMap<Long, Action> actions=Action.getActionCodes(this);
		actionList=new ArrayList<Action>(actions.values());
		String[] codes=new String[actionList.size()];
		for (int i = 0; i < actionList.size(); i++)
			codes[i]=actionList.get(i).getDescription();
		return codes;
	}

	/**
	 * Adds the action that Action.getActionForInfraction gives for this infraction and student; a
	 * null result adds nothing.
	 */
	private void addAction(Infraction infraction) {
		addAction(Action.getActionForInfraction(this,infraction,student), false);
	}

	/**
	 * Action rows show the current date when they are created. Only newly chosen actions get the
	 * date picker icon, because it needs the saved copy that addActionToDB returns; loaded rows
	 * have none.
	 */
	private void addAction(Action action, boolean isLoading) {
		if(action!=null){
			final View view = mInflater.inflate(R.layout.incident_detail_row, null);
			view.setId(count++);
			view.setTag(lytActions.getChildCount());
			TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
			tvDetail.setText(action.getDescription());
			final TextView tvDate=(TextView) view.findViewById(R.id.tvDate);
			tvDate.setText(format(getCurrentExpandedDate()));
			setDeleteIcon(view);
			lytActions.addView(view);
			ImageView ivDelete = (ImageView) findViewById(R.id.ivDelete);
			ivDelete.setId(count++);
			ivDelete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					lytActions.removeView(view);
					detailCount=(Integer) view.getTag();					
					deleteActionFromDB();
				}
			});
			if(!isLoading)
				setDateIconForAction(addActionToDB(action), view, tvDate);
		}
	}

	/**
	 * Re-formats a dd-MMM-yyyy date with an abbreviated month into dd MMMM,yyyy with the full
	 * month name; input that does not parse raises IllegalArgumentException wrapping the
	 * ParseException.
	 */
	protected String changeToLongMonth(String date) {
		try {
			SimpleDateFormat format1 = new SimpleDateFormat("dd-MMM-yyyy");
			// The FieldPosition and buffer are only required by this format overload; the whole
			// formatted text is returned.
			FieldPosition f=new FieldPosition(0);
			StringBuffer buf = new StringBuffer();
			Date dateFormatted = format1.parse(date);
			return  new SimpleDateFormat("dd MMMM,yyyy").format(dateFormatted, buf, f).toString();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Tapping the icon records that an action date is being edited, keeps the text view and saved
	 * action for onActivityResult, seeds dateSet from the row's shown date and opens
	 * DatePickerActivity with request code 2.
	 */
	private void setDateIconForAction(final Action action, View view, final TextView tvDate) {
		ImageView ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
		ivEdit.setImageResource(R.drawable.incident_date_picker);
		ivEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isActionDateChanged=true;
				tvFromDate=tvDate;				
				actionDateChanged=action;
				dateSet=formateDateForDatePicker(tvFromDate.getText().toString());
				Intent intent = new Intent(getBaseContext(),
						DatePickerActivity.class);
				intent.putExtra("from_date_selector", true);
				startActivityForResult(intent, 2);
			}
		});
	}

	/**
	 * Deletes the stored action at the tagged position, drops it from the list and renumbers the
	 * remaining row tags.
	 */
	protected void deleteActionFromDB() {
		Action action=incident.getActions().get(detailCount);
		action.delete(this);		
		incident.getActions().remove(action);
		resetViewTags(lytActions);
	}

	/**
	 * Renumbers tags to 0 through n-1 in child order after a removal, so they match positions in
	 * the incident's list again.
	 */
	private void resetViewTags(LinearLayout lyt) {
		for (int i = 0; i < lyt.getChildCount(); i++)
			lyt.getChildAt(i).setTag(i);
	}

	/**
	 * Saves a copy stamped with the current date and this incident's reference number, copies the
	 * stored row id back onto the chosen action, and returns the copy, which the date icon later
	 * updates.
	 */
	private Action addActionToDB(Action action){
		Action act=new Action();
		act.setId(action.getId());
		act.setDate(getCurrentExpandedDate());
		act.setDescription(action.getDescription());
		act.setIncidentId(incident.getIncidentRefNo());
		act.setPenalty_amount(action.getPenalty_amount());
		act.setPenalty_id(action.getPenalty_id());
		act.save(this);
		action.setRowId(act.getRowId());
		incident.getActions().add(act);
		return act;
	}

	/**
	 * Labels are infraction names, in the value order of the HashMap, kept aligned with
	 * infractionList.
	 */
	private String[] getInfractions() {
		HashMap<Long, Infraction> infractions=Infraction.getInfractionCodes(this);
		infractionList=new ArrayList<Infraction>(infractions.values());
		String[] codes=new String[infractionList.size()];
		for (int i = 0; i < infractionList.size(); i++)
			codes[i]=infractionList.get(i).getName();
		return codes;
	}

	/**
	 * Builds an infraction row. Only while infractionAdded is still false does it get a date and a
	 * date picker icon. In that case, unless loading, the incident is saved first and put at the
	 * front of the student's incident list, because addInfractionToDB needs the reference number
	 * that saving assigns.
	 */
	private void addInfraction(Infraction infraction, boolean isLoading) throws ADPException {
		final View view = mInflater.inflate(R.layout.incident_detail_row, null);
		view.setId(count++);
		view.setTag(lytInfractions.getChildCount());
		TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
		tvDetail.setText(infraction.getName());
		if(!infractionAdded){
			final TextView tvDate=(TextView) view.findViewById(R.id.tvDate);
			tvDate.setText(format(getCurrentExpandedDate()));
			setDateIconForInfraction(view, tvDate);	
		}
		setDeleteIcon(view);
		lytInfractions.addView(view);
		ImageView ivDelete = (ImageView) findViewById(R.id.ivDelete);
		ivDelete.setId(count++);
		ivDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Id 0 belongs to the first row created after count was last zero, the incident's
				// first infraction, so that row cannot be deleted.
				if(view.getId()==0){
					DisplayAlert(getResources().getString(R.string.first_infraction_delete_msg));
				}else{
					lytInfractions.removeView(view);
					detailCount=(Integer) view.getTag();					
					deleteInfractionFromDB();				
				}
			}
		});
		if(!isLoading){
			if(!infractionAdded){
				addIncidentToDB();
				// Index 0 places the new incident ahead of the student's earlier ones.
				student.getDiscipline(this).getIncidents().add(0, incident);
			}
			addInfractionToDB(infraction);
		}
	}

	/**
	 * Seeds the picker from the incident's stored date rather than the row text, and clears
	 * isActionDateChanged so the result updates the incident.
	 */
	private void setDateIconForInfraction(View view, final TextView tvDate) {
		ImageView ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
		ivEdit.setImageResource(R.drawable.incident_date_picker);
		ivEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isActionDateChanged=false;
				tvFromDate=tvDate;
				dateSet=formateDateForDatePicker(incident.getDate());
				Intent intent = new Intent(getBaseContext(),
						DatePickerActivity.class);
				intent.putExtra("from_date_selector", true);
				startActivityForResult(intent, 2);
			}
		});
	}

	/**
	 * The stored repeat count is lowered by one before the record is deleted.
	 */
	protected void deleteInfractionFromDB() {
		Infraction infraction=incident.getInfractions().get(detailCount);
		infraction.setRepeatCount(infraction.getRepeatCount()-1);
		infraction.delete(this);
		incident.getInfractions().remove(infraction);
		resetViewTags(lytInfractions);
	}

	/**
	 * Saves a copy linked to the incident, taking its repeat count from the student's existing
	 * infraction with the same id, or 0 if there is none; an infraction the student already has
	 * with count 2 is saved with 2.
	 */
	private void addInfractionToDB(Infraction infraction) {
		Infraction inf=new Infraction();
		inf.setId(infraction.getId());
		inf.setAction_codes(infraction.getAction_codes());
		inf.setCode(infraction.getCode());
		inf.setName(infraction.getName());
		long repeatCount=0;
		ArrayList<Infraction> infractions=Infraction.getInfractionsForStudent(this, student);
		for(int i=0;i<infractions.size();i++){
			if(inf.getId()==infractions.get(i).getId()){
				repeatCount=infractions.get(i).getRepeatCount();
				break;
			}
		}
		inf.setIncidentId(incident.getIncidentRefNo());
		inf.setRepeatCount(repeatCount);
		inf.save(this);
		incident.getInfractions().add(inf);
	}

	private void addIncidentToDB() throws ADPException {
		// The reference number is the fixed prefix followed by the last stored incident id plus
		// one, so a last id of 41 gives MHB42; the student's guid and the current date are set
		// before saving.
		long lastRowId=Incident.getLastId(this);
		incident.setStudentId(student.getGuid());
		incident.setIncidentRefNo("MHB"+(lastRowId+1));
		incident.setDate(getCurrentExpandedDate());
		incident.save(this);
	}
	
	/**
	 * Sets the delete image on the row's own icon; its click handler is attached separately by
	 * each add method.
	 */
	private void setDeleteIcon(View v){
		ImageView ivDelete = (ImageView) v.findViewById(R.id.ivDelete);
		ivDelete.setImageResource(R.drawable.delete_icon);
	}
	
	/**
	 * Back switches to tab 4 instead of closing the screen, and every key event is reported as
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				switchTabInActivity(4);
				return true;
			}
		return true;
	}
}
