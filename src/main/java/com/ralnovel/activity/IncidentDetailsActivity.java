/*
 * Shows an incident's infractions, actions, teachers, places, comments and pictures, taken from
 * selectedIncident, for the student held by the application object, and lets the user change them.
 * onResume builds one titled section per category inside lytIncidents, with each row inflated from
 * a shared row layout. Add, delete, edit and date icons are wired only while the incident is not
 * in sync. An add icon loads the stored codes, opens a single-choice dialog and records the
 * category in selected, so onSelect knows which list the chosen position indexes. Each add or
 * delete updates the row views, the incident's in-memory list and storage together, and row tags
 * are kept equal to list indexes so deletes find the right object. Camera, gallery and date picker
 * results return through onActivityResult under request codes 0, 1 and 2.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * Implements OnRequestPermissionsResultCallback so the camera permission result reaches
 * onRequestPermissionsResult. State such as selectedIncident, generalSettings, refreshList,
 * tvFromDate and dateSet is not declared here and is used as inherited fields.
 */
public class IncidentDetailsActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Created in onCreate and used for every section and row, so no load or add method may run
     * before onCreate.
     */
    LayoutInflater mInflater;
    /**
     * Row containers inside each section. The load methods assign them again on every rebuild, and
     * the add and delete listeners always use the current one.
     */
    LinearLayout lytInfractions;
    LinearLayout lytActions;
    LinearLayout lytTeachers;
    LinearLayout lytPlaces;
    LinearLayout lytComments;
    /**
     * Running view id counter: each inflated row and each delete or edit icon takes the next
     * value. loadInfractions runs first while count is 0, so the first infraction row gets id 0,
     * and the infraction delete listener relies on that id. onResume resets count to 0 before a
     * full rebuild so this still holds.
     */
    int count;
    /**
     * Index of the row being deleted. A delete listener copies it from the row tag just before
     * calling the matching delete*FromDB method, which looks the object up by this index.
     */
    int detailCount;
    /**
     * Tells onSelect which list the dialog position indexes. It is set to one of the five
     * constants below right after a choice dialog is shown.
     */
    int selected;
    final static int INFRACTION = 0;
    final static int ACTION = 1;
    final static int TEACHER = 2;
    final static int PLACE = 3;
    final static int PHOTO = 4;
    /**
     * Choice lists refilled from the stored code maps each time a show method runs, and indexed by
     * dialog position in onSelect. loadPlaces, loadTeachers and loadActions declare locals with
     * these same names and leave these fields untouched.
     */
    ArrayList<Infraction> infractionList;
    ArrayList<Action> actionList;
    ArrayList<Staff> teacherList;
    ArrayList<Place> placeList;
    /**
     * Chooses what the date picker result updates: actionDateChanged when true, the incident's own
     * date when false. The two date icon listeners set both fields before launching the picker.
     */
    boolean isActionDateChanged;
    Action actionDateChanged;

    Student student;

    /**
     * Guards loadDetails so that coming back from the camera, the gallery or the date picker does
     * not append a second copy of every section.
     */
    boolean viewsLoaded = false;

    /**
     * Static flag that the next onResume reads and clears; when it is set, the built sections are
     * discarded and rebuilt from selectedIncident.
     */
    public static boolean fromDisciplineMainScreen;

    /**
     * Permissions that must all be granted before the take-or-pick photo dialog is offered.
     */
    String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * The settings lookup and the top bar share one try block: if loading the settings throws, the
     * top bar is skipped and the error is only printed. Sections are not built here, since
     * onResume does that on first entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incident_details);
        mInflater = LayoutInflater.from(this);

        student = ((RalnoVelApp) this.getApplication()).getStudent();
        try {
            generalSettings = GeneralSettings.getGeneralSettings(this, Utility.getCurrentSchoolId(this));
            loadTopBar(student);
        } catch (ADPException e) {
            e.printStackTrace();
        }
        initializeScrollViews();

        setHeaderTitle(R.string.incidentdetails);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh entry from the discipline screen resets the id counter and empties the
        // container, which forces the rebuild below. Otherwise sections built once are kept across
        // resumes.
        if (fromDisciplineMainScreen) {
            fromDisciplineMainScreen = false;
            count = 0;
            clearViews();
            viewsLoaded = false;
        }

        if(!viewsLoaded) {
            loadDetails();
            viewsLoaded = true;
        }
    }

    private void initializeScrollViews() {
        hideScrollBars((ScrollView)findViewById(R.id.svMain));
    }

    /**
     * The call order sets the order in which the five sections are appended to lytIncidents, while
     * pictures go to their own gallery view. loadInfractions must stay first so its first row
     * receives id 0.
     */
    private void loadDetails() {
        loadInfractions();
        loadActions();
        loadTeachers();
        loadPlaces();
        loadComments();
        loadPicture();
    }

    /**
     * The add-picture icon is live only while the incident is not in sync. The gallery adapter
     * reads selectedIncident, and onActivityResult replaces it with a new adapter after each
     * stored image.
     */
    private void loadPicture() {
        if(!selectedIncident.isInSync()) {
            enableAddPictureIcon();
        }else{
            disableAddPictureIcon();
        }

        RecyclerView horizontalRecyclerView = (RecyclerView) findViewById(R.id.pictureGallery);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(IncidentDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false);
        horizontalRecyclerView.setLayoutManager(horizontalLayoutManager);
        HorizontalAdapter horizontalAdapter = new HorizontalAdapter(IncidentDetailsActivity.this,selectedIncident);
        horizontalRecyclerView.setAdapter(horizontalAdapter);

    }

    /**
     * Hides the icon and removes its listener, so an incident in sync cannot take new pictures.
     */
    private void disableAddPictureIcon() {
        ImageView ivAddPicture = (ImageView)findViewById(R.id.ivAddPicture);
        ivAddPicture.setBackground(null);
        ivAddPicture.setVisibility(View.GONE);
        ivAddPicture.setOnClickListener(null);
    }

    /**
     * Returns true below API 23, or when context or permissions is null, because no check is made
     * in those cases. Otherwise it returns false at the first permission not granted; with CAMERA
     * alone, a denied camera gives false.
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

    private void enableAddPictureIcon() {
        final ImageView ivAddPicture = (ImageView)findViewById(R.id.ivAddPicture);
        ivAddPicture.setImageResource(R.drawable.plus_icon);
        ivAddPicture.setVisibility(View.VISIBLE);
        ivAddPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a camera and the permission granted, a two-item dialog opens: position 0
                // takes a picture, position 1 picks from the gallery. If the permission is
                // missing, only a toast is shown. On a device without a camera, the gallery picker
                // opens directly under request code 1.
                if(isCameraAvailable()) {
                    if(!hasPermissions(IncidentDetailsActivity.this,PERMISSIONS)) {
                        Toast.makeText(getApplicationContext(), "Please enable camera permission to add pictures", Toast.LENGTH_SHORT).show();
                    }else{
                        showSingleChoiceItems(new String[]{getResources().getString(R.string.take_picture)
                                ,getResources().getString(R.string.gallery)},0,getResources().getString(R.string.select_photo), false);

                        selected = PHOTO;
                    }
                }else {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Only the first grant result is read. When granted, the same branching as the add-picture
     * click runs. When denied, the message depends on shouldShowRequestPermissionRationale: false
     * gives the cannot-proceed text, true gives the settings text.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(isCameraAvailable()) {
                showSingleChoiceItems(new String[]{getResources().getString(R.string.take_picture)
                        ,getResources().getString(R.string.gallery)},0,getResources().getString(R.string.select_photo), false);
                selected = PHOTO;
            }else {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(getApplicationContext(), "Without this permission the app cannot proceed further with taking pictures from camera", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Please enable permissions from settings screen", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the Comments section from the incident's string list. When the incident is editable,
     * each row's delete and edit icons capture that row's index. Any later change rebuilds every
     * row through addComment, so the captured indexes always match the current list.
     */
    private void loadComments() {
        final ArrayList<String> commentList = selectedIncident.getComments();

        LinearLayout lytComment = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
        lytComments = (LinearLayout)lytComment.findViewById(R.id.lytIncidentCode);
        TextView tvComment = (TextView)lytComment.findViewById(R.id.tvIncidentCode);
        tvComment.setText(getResources().getString(R.string.comments));
        if(!selectedIncident.isInSync()) {
            enableAddCommentIcon(lytComment);
        }

        for(int i = 0; i < commentList.size(); i++) {
            final String comment = commentList.get(i);
            final View commentRow = mInflater.inflate(R.layout.incident_detail_row, null);
            // Each row and each icon takes a new id from count, so ids keep growing across all
            // sections and are never reused within one load.
            commentRow.setId(count++);
            commentRow.setTag(i);

            final TextView tvComment1 = (TextView)commentRow.findViewById(R.id.tvDetail);
            tvComment1.setText(comment);

            if(!selectedIncident.isInSync()) {
                setDeleteCommentIcon(commentRow, i);
                setEditCommentIcon(commentRow,tvComment1,i);
            }
            lytComments.addView(commentRow);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dip(2));
        ((LinearLayout)findViewById(R.id.lytIncidents)).addView(lytComment, params);
    }

    /**
     * The edit icon hands the row's text view and its captured index to showEditCommentLayout; the
     * edited text is then applied by onEditComment at that index.
     */
    private void setEditCommentIcon(View commentRow,final TextView tvComment,final int index) {
        ImageView ivEdit = (ImageView)commentRow.findViewById(R.id.ivEdit);
        ivEdit.setImageResource(R.drawable.arrow_icon);
        ivEdit.setId(count++);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditCommentLayout(tvComment, index);
            }
        });
    }

    @Override
    protected void onEditComment(String comment,int index) {
        selectedIncident.getComments().set(index, comment);
        Incident.updateComments(this, selectedIncident);
        lytComments.removeAllViews();
        for (int i = 0; i < selectedIncident.getComments().size(); i++) {
            addComment(selectedIncident.getComments().get(i), i, true);
        }
    }

    /**
     * Deleting removes the comment at the captured index, saves, and redraws all rows so that
     * later rows shift down by one. For example, with three comments, deleting index 1 redraws the
     * old index 2 as index 1, and its icons capture the new index.
     */
    private void setDeleteCommentIcon(View commentRow,final int commentIndex) {
        ImageView ivDelete = (ImageView)commentRow.findViewById(R.id.ivDelete);
        ivDelete.setImageResource(R.drawable.delete_icon);
        ivDelete.setId(count++);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteCommentFromDB(commentIndex);
                lytComments.removeAllViews();
                for(int i=0;i< selectedIncident.getComments().size();i++) {
                    addComment(selectedIncident.getComments().get(i), i, true);
                }
            }
        });
    }

    /**
     * Removes by position, so the index must match the current list; the listener's full redraw
     * afterwards keeps every captured index current.
     */
    protected void deleteCommentFromDB(final int commentIndex) {
        selectedIncident.getComments().remove(commentIndex);
        Incident.updateComments(this,selectedIncident);
    }

    private void enableAddCommentIcon(LinearLayout lytCode) {
        ImageView ivAddCode = (ImageView)lytCode.findViewById(R.id.ivAddIncidentCode);
        ivAddCode.setImageResource(R.drawable.plus_icon);

        ivAddCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCommentLayout();
            }
        });
    }

    @Override
    protected void onEnterComment(String comment) {
        addComment(comment,selectedIncident.getComments().size(),false);
    }

    /**
     * Draws one comment row with delete and edit icons and, unless fromStorage is true, appends
     * the text to the list and saves it. A null or empty comment draws no row, but when
     * fromStorage is false it still reaches addCommentToDB and is appended.
     */
    protected void addComment(String comment,int index,boolean fromStorage) {
        if(comment!=null && comment.length()!=0) {
            final View commentRow = mInflater.inflate(R.layout.incident_detail_row, null);
            commentRow.setId(count++);

            final TextView tvComment = (TextView)commentRow.findViewById(R.id.tvDetail);
            tvComment.setText(comment);
            setDeleteCommentIcon(commentRow, index);
            setEditCommentIcon(commentRow, tvComment, index);

            lytComments.addView(commentRow);
        }

        if(!fromStorage){
            addCommentToDB(comment);
        }
    }

    /**
     * Persists by passing the whole incident to Incident.updateComments after appending, rather
     * than storing a single entry.
     */
    private void addCommentToDB(String comment) {
        selectedIncident.getComments().add(comment);
        Incident.updateComments(this,selectedIncident);
    }

    /**
     * Builds the Place section. Each row's tag is its index in the incident's place list, and the
     * delete listener reads that tag to find the Place object.
     */
    private void loadPlaces() {
        final ArrayList<Place> placeList = selectedIncident.getPlaces();

        LinearLayout lytPlace = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
        lytPlaces = (LinearLayout)lytPlace.findViewById(R.id.lytIncidentCode);
        TextView tvPlace = (TextView)lytPlace.findViewById(R.id.tvIncidentCode);
        tvPlace.setText(getResources().getString(R.string.place));
        if(!selectedIncident.isInSync()) {
            enableAddPlaceIcon(lytPlace);
        }

        for(int i = 0; i < placeList.size(); i++) {
            Place place = placeList.get(i);
            final View placeRow = mInflater.inflate(R.layout.incident_detail_row, null);
            placeRow.setId(count++);
            placeRow.setTag(i);

            TextView tvPlace1 = (TextView)placeRow.findViewById(R.id.tvDetail);
            tvPlace1.setText(place.getName());

            if(!selectedIncident.isInSync()) {
                setDeletePlaceIcon(placeRow);
            }
            lytPlaces.addView(placeRow);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dip(2));
        ((LinearLayout)findViewById(R.id.lytIncidents)).addView(lytPlace, params);
    }

    /**
     * The listener detaches the row first and then reads its tag, which the detached view still
     * holds, and passes that index on through detailCount.
     */
    private void setDeletePlaceIcon(final View placeRow) {
        ImageView ivDelete = (ImageView)placeRow.findViewById(R.id.ivDelete);
        ivDelete.setImageResource(R.drawable.delete_icon);
        ivDelete.setId(count++);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lytPlaces.removeView(placeRow);
                detailCount = (Integer)placeRow.getTag();
                deletePlaceFromDB();
            }
        });
    }

    /**
     * Deletes the stored place and drops it from the list, then retags the remaining rows so tags
     * equal list indexes again. With rows tagged 0, 1 and 2, deleting tag 1 leaves two rows, now
     * tagged 0 and 1.
     */
    protected void deletePlaceFromDB() {
        Place place = selectedIncident.getPlaces().get(detailCount);
        place.delete(this);
        selectedIncident.getPlaces().remove(place);
        resetViewTags(lytPlaces);
    }

    private void enableAddPlaceIcon(LinearLayout lytCode) {
        ImageView ivAddCode = (ImageView)lytCode.findViewById(R.id.ivAddIncidentCode);
        ivAddCode.setImageResource(R.drawable.plus_icon);
        ivAddCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPlaces();
            }
        });
    }

    /**
     * The choice dialog opens only when stored place codes exist. Otherwise an alert with the
     * empty-places message is shown, and selected is left as it was.
     */
    protected void showPlaces() {

        String[] places = getPlaces();
        if(places!=null && places.length>0) {
            showSingleChoiceItems(places, 0, getResources().getString(R.string.select_place), false);
            selected = PLACE;
        }else {
            DisplayAlert(getResources().getString(R.string.empty_places_msg));
        }
    }

    /**
     * Refills placeList from the stored code map and returns the names in the same order, so
     * dialog position i maps to placeList.get(i). HashMap value order is unspecified, which is why
     * the array and the list must come from the same call.
     */
    protected String[] getPlaces() {
        HashMap<Long, Place> places = Place.getPlaceCodes(this);
        placeList = new ArrayList<>(places.values());
        String[] placeCodes = new String[placeList.size()];

        for(int i=0;i<placeList.size();i++) {
            Place place = placeList.get(i);
            placeCodes[i] = place.getName();
        }

        return placeCodes;
    }

    /**
     * Builds the Teacher section the same way as the Place section. Each name is formatted by
     * Staff.getName using the name view from the general settings loaded in onCreate.
     */
    private void loadTeachers() {
        final ArrayList<Staff> teacherList = selectedIncident.getTeachers();

        LinearLayout lytTeacher = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
        lytTeachers = (LinearLayout)lytTeacher.findViewById(R.id.lytIncidentCode);
        TextView tvTeacher = (TextView)lytTeacher.findViewById(R.id.tvIncidentCode);
        tvTeacher.setText(getResources().getString(R.string.teacher));
        if(!selectedIncident.isInSync()) {
            enableAddTeacherIcon(lytTeacher);
        }

        for(int i = 0; i < teacherList.size(); i++) {
            Staff teacher = teacherList.get(i);
            final View teacherRow = mInflater.inflate(R.layout.incident_detail_row, null);
            teacherRow.setId(count++);
            teacherRow.setTag(i);

            TextView tvTeacher1 = (TextView)teacherRow.findViewById(R.id.tvDetail);
            tvTeacher1.setText(Staff.getName(generalSettings.getSelectedNameView(),teacher));

            if(!selectedIncident.isInSync()) {
                setDeleteTeacherIcon(teacherRow);
            }
            lytTeachers.addView(teacherRow);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dip(2));
        ((LinearLayout)findViewById(R.id.lytIncidents)).addView(lytTeacher, params);
    }

    /**
     * Same delete sequence as for places: detach the row, copy its tag into detailCount, then
     * delete the stored staff entry and retag the remaining rows.
     */
    private void setDeleteTeacherIcon(final View teacherRow) {
        ImageView ivDelete = (ImageView)teacherRow.findViewById(R.id.ivDelete);
        ivDelete.setImageResource(R.drawable.delete_icon);
        ivDelete.setId(count++);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lytTeachers.removeView(teacherRow);
                detailCount = (Integer)teacherRow.getTag();
                deleteTeacherFromDB();
            }
        });
    }

    protected void deleteTeacherFromDB() {
        Staff staff = selectedIncident.getTeachers().get(detailCount);
        staff.delete(this);
        selectedIncident.getTeachers().remove(staff);
        resetViewTags(lytTeachers);
    }

    private void enableAddTeacherIcon(LinearLayout lytCode) {
        ImageView ivAddCode = (ImageView)lytCode.findViewById(R.id.ivAddIncidentCode);
        ivAddCode.setImageResource(R.drawable.plus_icon);
        ivAddCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTeachers();
            }
        });
    }

    /**
     * The dialog opens only when teacher codes exist; otherwise the empty-teachers alert is shown
     * and selected keeps its previous value.
     */
    protected void showTeachers() {
        String[] teachers = getTeachers();
        if(teachers!=null && teachers.length>0) {
            showSingleChoiceItems(teachers, 0, getResources().getString(R.string.select_teacher), false);
            selected = TEACHER;
        }else {
            DisplayAlert(getResources().getString(R.string.empty_teachers_msg));
        }
    }

    /**
     * Like getPlaces, it fills teacherList and a parallel array of formatted names, so each dialog
     * position indexes teacherList.
     */
    private String[] getTeachers() {
        HashMap<Long, Staff> staffs = Staff.getStaffCodes(this);
        teacherList = new ArrayList<>(staffs.values());
        String[] teacherCodes = new String[teacherList.size()];

        for(int i=0;i<teacherList.size();i++) {
            Staff staff = teacherList.get(i);
            teacherCodes[i] = Staff.getName(generalSettings.getSelectedNameView(),staff);
        }

        return teacherCodes;
    }

    /**
     * Builds the Action section: each row shows the description and the formatted date. When the
     * incident is editable, a row also gets a delete icon and a date icon bound to that row's own
     * Action object.
     */
    private void loadActions() {
        final ArrayList<Action> actionList = selectedIncident.getActions();

        LinearLayout lytAction = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
        lytActions = (LinearLayout)lytAction.findViewById(R.id.lytIncidentCode);
        TextView tvAction = (TextView)lytAction.findViewById(R.id.tvIncidentCode);
        tvAction.setText(getResources().getString(R.string.action));
        if(!selectedIncident.isInSync()) {
            enableAddActionIcon(lytAction);
        }

        for(int i = 0; i < actionList.size(); i++) {
            final Action action = actionList.get(i);
            final View actionRow = mInflater.inflate(R.layout.incident_detail_row, null);
            actionRow.setId(count++);
            actionRow.setTag(i);

            final TextView tvAction1 = (TextView)actionRow.findViewById(R.id.tvDetail);
            final TextView tvDate1 = (TextView)actionRow.findViewById(R.id.tvDate);
            tvAction1.setText(action.getDescription());
            tvDate1.setText(format(action.getDate()));

            if(!selectedIncident.isInSync()) {
                setDeleteActionIcon(actionRow);
                setDateIconForAction(action, actionRow, tvDate1);
            }
            lytActions.addView(actionRow);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dip(2));
        ((LinearLayout)findViewById(R.id.lytIncidents)).addView(lytAction, params);
    }

    /**
     * The date icon records which Action and which date text view the picker result should update,
     * seeds dateSet from the row's displayed text, and starts DatePickerActivity under request
     * code 2.
     */
    private void setDateIconForAction(final Action action, final View actionRow, final TextView tvDate1) {
        ImageView ivEdit = (ImageView) actionRow.findViewById(R.id.ivEdit);
        ivEdit.setImageResource(R.drawable.incident_date_picker);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isActionDateChanged = true;
                tvFromDate = tvDate1;
                actionDateChanged = action;
                dateSet = formateDateForDatePicker(tvDate1.getText().toString());
                Intent intent = new Intent(getBaseContext(), DatePickerActivity.class);
                intent.putExtra("from_date_selector", true);
                startActivityForResult(intent, 2);
            }
        });

    }

    private void setDeleteActionIcon(final View actionRow) {
        ImageView ivDelete = (ImageView)actionRow.findViewById(R.id.ivDelete);
        ivDelete.setImageResource(R.drawable.delete_icon);
        ivDelete.setId(count++);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lytActions.removeView(actionRow);
                detailCount = (Integer)actionRow.getTag();
                deleteActionFromDB();
            }
        });
    }

    /**
     * Deletes and retags like the other sections, and also sets refreshList, as adding an action
     * does.
     */
    protected void deleteActionFromDB() {
        Action action = selectedIncident.getActions().get(detailCount);
        action.delete(this);
        selectedIncident.getActions().remove(action);
        resetViewTags(lytActions);
        refreshList = true;
    }

    private void enableAddActionIcon(LinearLayout lytCode) {
        ImageView ivAddCode = (ImageView)lytCode.findViewById(R.id.ivAddIncidentCode);
        ivAddCode.setImageResource(R.drawable.plus_icon);
        ivAddCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showActions();
            }
        });
    }

    protected void showActions() {
        String[] actions = getActions();
        if(actions!=null && actions.length>0) {
            showSingleChoiceItems(actions, 0, getResources().getString(R.string.select_action), false);
            selected = ACTION;
        }else {
            DisplayAlert(getResources().getString(R.string.empty_actions_msg));
        }
    }

    /**
     * Same pattern as getPlaces: actionList and the returned descriptions share one order, so
     * dialog positions index actionList.
     */
    private String[] getActions() {
        HashMap<Long, Action> actions = Action.getActionCodes(this);
        actionList = new ArrayList<>(actions.values());
        String[] actionCodes = new String[actionList.size()];

        for(int i=0;i<actionList.size();i++) {
            Action action = actionList.get(i);
            actionCodes[i] = action.getDescription();
        }

        return actionCodes;
    }

    /**
     * Builds the Infraction section. Rows are tagged with their list index like the other
     * sections. When editable, every row gets a delete icon, but only the first row also gets the
     * incident date icon.
     */
    private void loadInfractions() {
        final ArrayList<Infraction> infList = selectedIncident.getInfractions();

        LinearLayout lytInfs = (LinearLayout)mInflater.inflate(R.layout.incident_code_layout, null);
        lytInfractions = (LinearLayout)lytInfs.findViewById(R.id.lytIncidentCode);
        TextView tvInfs = (TextView)lytInfs.findViewById(R.id.tvIncidentCode);
        tvInfs.setText(getResources().getString(R.string.infraction));
        if(!selectedIncident.isInSync()) {
            enableAddInfractionIcon(lytInfs);
        }

        for (int i = 0; i < infList.size(); i++) {
            Infraction inf = infList.get(i);
            final View infRow = mInflater.inflate(R.layout.incident_detail_row, null);
            infRow.setId(count++);
            infRow.setTag(i);

            final TextView tvInf = (TextView) infRow.findViewById(R.id.tvDetail);
            final TextView tvDate = (TextView)infRow.findViewById(R.id.tvDate);
            tvInf.setText(inf.getName());
            // only the first infraction row shows and edits the incident date
            if(i==0) {
                tvDate.setText(format(selectedIncident.getDate()));
                if(!selectedIncident.isInSync()) {
                    setDateIconForInfraction(infRow,tvDate);
                }
            }

            if(!selectedIncident.isInSync()) {
                setDeleteInfractionIcon(infRow);
            }
            lytInfractions.addView(infRow);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dip(2));
        ((LinearLayout)findViewById(R.id.lytIncidents)).addView(lytInfs, params);
    }

    /**
     * Unlike the action date icon, this one clears isActionDateChanged and seeds dateSet from the
     * incident's stored date, so the picker result updates the incident itself.
     */
    private void setDateIconForInfraction(final View infRow,final TextView tvDate1) {
        ImageView ivEdit = (ImageView) infRow.findViewById(R.id.ivEdit);
        ivEdit.setImageResource(R.drawable.incident_date_picker);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isActionDateChanged = false;
                tvFromDate = tvDate1;
                dateSet = formateDateForDatePicker(selectedIncident.getDate());
                Intent intent = new Intent(getBaseContext(), DatePickerActivity.class);
                intent.putExtra("from_date_selector", true);
                startActivityForResult(intent, 2);
            }
        });

    }

    /**
     * Parses a dd-MMM-yyyy string and reformats it as dd MMMM,yyyy: the abbreviated month becomes
     * the full month name, followed by a comma before the year. Both patterns use the default
     * locale. An unparsable string is rethrown as IllegalArgumentException.
     */
    protected String changeToLongMonth(String longDate) {
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy");
            FieldPosition fp = new FieldPosition(0);
            StringBuffer date = new StringBuffer();
            Date recordDate = sdf1.parse(longDate);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM,yyyy");
            date = sdf2.format(recordDate, date, fp);
            return date.toString();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Row ids come from count, so only the row that got id 0 during a load from count 0 is
     * protected. Rows added later through addInfraction never get id 0 and can be deleted.
     */
    private void setDeleteInfractionIcon(final View infRow) {
        ImageView ivDelete = (ImageView)infRow.findViewById(R.id.ivDelete);
        ivDelete.setImageResource(R.drawable.delete_icon);
        ivDelete.setId(count++);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // the first infraction row cannot be deleted
                if(infRow.getId() == 0) {
                    DisplayAlert(getResources().getString(R.string.first_infraction_delete_msg));
                }else {
                    lytInfractions.removeView(infRow);
                    detailCount = (Integer)infRow.getTag();
                    deleteInfractionFromDB();
                }
            }
        });
    }

    /**
     * Lowers the infraction's repeat count by one, for example from 3 to 2, on the object handed
     * to delete, then removes it from the list and retags the remaining rows. The local count here
     * shadows the id counter field.
     */
    protected void deleteInfractionFromDB() {
        Infraction infraction = selectedIncident.getInfractions().get(detailCount);
        long count = infraction.getRepeatCount() - 1;
        infraction.setRepeatCount(count);
        infraction.delete(this);
        selectedIncident.getInfractions().remove(infraction);
        resetViewTags(lytInfractions);
    }

    private void enableAddInfractionIcon(LinearLayout lytCode) {
        ImageView ivAddCode = (ImageView)lytCode.findViewById(R.id.ivAddIncidentCode);
        ivAddCode.setImageResource(R.drawable.plus_icon);
        ivAddCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfractions();
            }
        });
    }

    /**
     * The dialog opens only when infraction codes exist; otherwise the empty-infractions alert is
     * shown.
     */
    protected void showInfractions() {
        String[] infractions = getInfractions();
        if(infractions!=null && infractions.length>0) {
            showSingleChoiceItems(infractions, 0, getResources().getString(R.string.select_infraction), false);
            selected = INFRACTION;
        }else {
            DisplayAlert(getResources().getString(R.string.empty_infractions_msg));
        }
    }

    /**
     * Same pattern as getPlaces: infractionList and the names array share one order, so dialog
     * positions index infractionList.
     */
    private String[] getInfractions() {
        HashMap<Long, Infraction> infractions = Infraction.getInfractionCodes(this);
        infractionList = new ArrayList<>(infractions.values());
        String[] infCodes = new String[infractionList.size()];

        for(int i=0;i<infractionList.size();i++) {
            Infraction inf = infractionList.get(i);
            infCodes[i] = inf.getName();
        }

        return infCodes;
    }

    /**
     * Dispatches on selected and uses position to index the list filled by the matching show
     * method. An infraction choice adds its row and then also adds the action found for it, even
     * if addInfraction threw. In the photo dialog, position 1 opens the gallery under request code
     * 1; any other position calls fillPhotoList and starts the camera under request code 0.
     */
    @Override
    public void onSelect(String[] items, int position) {
        switch (selected) {
            case INFRACTION:
                try {
                    addInfraction(infractionList.get(position));
                } catch (ADPException e) {
                    e.printStackTrace();
                }
                addAction(infractionList.get(position));
                break;

            case ACTION:
                addAction(actionList.get(position));
                break;

            case TEACHER:
                addTeacher(teacherList.get(position));
                break;

            case PLACE:
                addPlace(placeList.get(position));
                break;

            case PHOTO:
                if(position == 1) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1);
                }else {
                    fillPhotoList();
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(cameraIntent, 0);
                }
                break;
        }
    }

    /**
     * Tags the new row with the current list size, which becomes the place's index once
     * addPlaceToDB appends it. With two places, the new row is tagged 2.
     */
    private void addPlace(Place place) {
        final View placeRow = mInflater.inflate(R.layout.incident_detail_row, null);
        placeRow.setId(count++);
        placeRow.setTag(selectedIncident.getPlaces().size());

        TextView tvPlace = (TextView)placeRow.findViewById(R.id.tvDetail);
        tvPlace.setText(place.getName());

        setDeletePlaceIcon(placeRow);
        lytPlaces.addView(placeRow);

        addPlaceToDB(place);
    }

    /**
     * Stores a new Place that copies the id and name from the chosen code and links it to the
     * incident reference number. That copy, not the code object, is appended to the incident's
     * list, so a later delete acts on the stored copy.
     */
    private void addPlaceToDB(Place place) {
        Place newPlace = new Place();
        newPlace.setId(place.getId());
        newPlace.setIncidentId(selectedIncident.getIncidentRefNo());
        newPlace.setName(place.getName());

        newPlace.save(this);
        selectedIncident.getPlaces().add(newPlace);
    }

    /**
     * Tags the row with the teacher list size before adding, so the tag equals the index the new
     * entry takes.
     */
    private void addTeacher(Staff staff) {
        final View teacherRow = mInflater.inflate(R.layout.incident_detail_row, null);
        teacherRow.setId(count++);
        teacherRow.setTag(selectedIncident.getTeachers().size());

        TextView tvTeacher = (TextView)teacherRow.findViewById(R.id.tvDetail);
        tvTeacher.setText(Staff.getName(generalSettings.getSelectedNameView(),staff));

        setDeleteTeacherIcon(teacherRow);
        lytTeachers.addView(teacherRow);

        addTeacherToDB(staff);
    }

    /**
     * Copies the chosen staff's first name, last name and id into a new Staff linked to the
     * incident, saves it, and appends it to the incident's teacher list.
     */
    private void addTeacherToDB(Staff staff) {
        Staff newStaff = new Staff();
        newStaff.setFirstName(staff.getFirstName());
        newStaff.setLastName(staff.getLastName());
        newStaff.setIncidentId(selectedIncident.getIncidentRefNo());
        newStaff.setId(staff.getId());

        newStaff.save(this);
        selectedIncident.getTeachers().add(newStaff);
    }

    /**
     * Looks up the action for this infraction and student, then adds it exactly as if it had been
     * chosen by hand.
     */
    private void addAction(Infraction infraction) {
        Action action = Action.getActionForInfraction(this, infraction, student);
        addAction(action);
    }

    /**
     * The row shows the current date, which addActionToDB also stores. The date icon is bound only
     * after saving, so it edits the newly stored copy and not the chosen code. This also sets
     * refreshList.
     */
    private void addAction(Action action) {

        final View actionRow = mInflater.inflate(R.layout.incident_detail_row, null);
        actionRow.setId(count++);
        actionRow.setTag(selectedIncident.getActions().size());

        TextView tvAction = (TextView)actionRow.findViewById(R.id.tvDetail);
        tvAction.setText(action.getDescription());
        TextView tvDate = (TextView)actionRow.findViewById(R.id.tvDate);
        tvDate.setText(format(getCurrentExpandedDate()));

        setDeleteActionIcon(actionRow);
        lytActions.addView(actionRow);

        Action ac = addActionToDB(action);
        setDateIconForAction(ac, actionRow, tvDate);
        refreshList = true;
    }

    /**
     * The new Action copies the id, description and penalty fields from the chosen code, takes the
     * current date, is linked to the incident, and is saved before being appended.
     */
    private Action addActionToDB(Action action) {
        Action newAction = new Action();
        newAction.setId(action.getId());
        newAction.setDate(getCurrentExpandedDate());
        newAction.setDescription(action.getDescription());
        newAction.setIncidentId(selectedIncident.getIncidentRefNo());
        newAction.setPenalty_amount(action.getPenalty_amount());
        newAction.setPenalty_id(action.getPenalty_id());

        newAction.save(this);
        selectedIncident.getActions().add(newAction);
        return newAction;
    }

    /**
     * The new row gets a delete icon but no date text or date icon; only the first row built by
     * loadInfractions shows the incident date.
     */
    private void addInfraction(Infraction infraction) throws ADPException {
        final View infRow = mInflater.inflate(R.layout.incident_detail_row, null);
        infRow.setId(count++);
        infRow.setTag(selectedIncident.getInfractions().size());

        TextView tvInf = (TextView)infRow.findViewById(R.id.tvDetail);
        tvInf.setText(infraction.getName());

        lytInfractions.addView(infRow);
        setDeleteInfractionIcon(infRow);

        addInfractionToDB(infraction);
    }

    /**
     * Builds a new Infraction that copies the id, action codes, code and name from the chosen
     * code, links it to the incident, saves it and appends it to the incident's list.
     */
    private void addInfractionToDB(Infraction infraction) {
        Infraction newInf = new Infraction();
        newInf.setId(infraction.getId());
        newInf.setAction_codes(infraction.getAction_codes());
        newInf.setCode(infraction.getCode());
        newInf.setName(infraction.getName());
        // carry over the student's existing repeat count for this infraction
        long repeatCount = 0;
        // The first stored infraction of this student with the same id supplies the count; with no
        // match, the count stays 0.
        ArrayList<Infraction> infractions = Infraction.getInfractionsForStudent(this,student);
        for(int i=0;i<infractions.size();i++) {
            if(newInf.getId() == infractions.get(i).getId()) {
                repeatCount = infractions.get(i).getRepeatCount();
                break;
            }
        }
        newInf.setIncidentId(selectedIncident.getIncidentRefNo());
        newInf.setRepeatCount(repeatCount);

        newInf.save(this);
        selectedIncident.getInfractions().add(newInf);
    }

    /**
     * Consumes every key event. A back key press switches to tab 4 instead of taking the default
     * back action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            switchTabInActivity(4);
            return true;
        }
        return true;

    }

    /**
     * Back is routed to tab 4, the same as in onKeyDown.
     */
    @Override
    public void onBackPressed() {
        switchTabInActivity(4);
    }

    private void clearViews() {
        ((LinearLayout)findViewById(R.id.lytIncidents)).removeAllViews();
    }

    /**
     * Handles three request codes: 0 for a camera picture, 1 for a gallery pick and 2 for the date
     * picker. Each picture path rebuilds the gallery adapter so the new image appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {


        RecyclerView horizontalRecyclerView = (RecyclerView) findViewById(R.id.pictureGallery);
        byte[] byteArray;
        switch (requestCode) {
            case 0:
                {
                    // The camera returns a small bitmap in the "data" extra. It is JPEG-encoded at
                    // quality 30 and passed to compressImage with source flag 0 before saving. If
                    // compressImage or the save throws, the error is printed and the adapter is
                    // still rebuilt.
                    if (resultCode == RESULT_OK && data != null
                            && data.getExtras() != null) {
                        deleteImageCapturedFromGallery();
                        Bitmap mphoto = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        mphoto.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                        byteArray = stream.toByteArray();
                        try {
                            byteArray=compressImage(byteArray, 0);
                            addImageToDB(byteArray);
                        } catch (ADPException e) {
                            e.printStackTrace();
                        }
                        HorizontalAdapter horizontalAdapter=new HorizontalAdapter(IncidentDetailsActivity.this,selectedIncident);
                        horizontalRecyclerView.setAdapter(horizontalAdapter);
                    }
                }
                break;
            case 1:
                // The gallery result is not checked against RESULT_OK, and a null intent does
                // nothing. The picked URI is resolved to a file path through the DATA column; no
                // row, a null path or an undecodable file breaks out without saving anything.
                if (data != null) {

                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);
                    String filePath = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }

                    final Bitmap photo = filePath == null ? null : BitmapFactory.decodeFile(filePath);
                    if (photo == null) {
                        break;
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Encoded at quality 5 and passed with source flag 1, then saved and shown the
                    // same way as a camera picture.
                    photo.compress(Bitmap.CompressFormat.JPEG, 5, stream);
                    byteArray = stream.toByteArray();
                    try {
                        byteArray=compressImage(byteArray, 1);
                        addImageToDB(byteArray);
                    } catch (ADPException e) {
                        e.printStackTrace();
                    }
                    HorizontalAdapter horizontalAdapter=new HorizontalAdapter(IncidentDetailsActivity.this,selectedIncident);
                    horizontalRecyclerView.setAdapter(horizontalAdapter);

                }
                break;

            case 2:
                // Proceeds only when the result code is 0. dateSet is shown with a short month and
                // stored with a long month, either on the Action recorded by the date icon or on
                // the incident itself. Only the incident case sets refreshList.
                if (resultCode == 0) {
                    if (isActionDateChanged) {
                        tvFromDate.setText(changeToShortMonth(dateSet));
                        actionDateChanged.setDate(changeToLongMonth(dateSet));
                        actionDateChanged.updateDate(this);
                    } else {
                        refreshList = true;
                        tvFromDate.setText(changeToShortMonth(dateSet));
                        selectedIncident.setDate(changeToLongMonth(dateSet));
                        selectedIncident.updateDate(this);
                    }
                }
                break;

        }
    }

    /**
     * Appends the image to the incident's picture list before saving; the adapter rebuilt by the
     * caller reads that list.
     */
    private void addImageToDB(byte[] byteArray) throws ADPException {
        Image image = new Image(selectedIncident.getIncidentRefNo(),byteArray);
        selectedIncident.getPictures().add(image);
        image.save(this);
    }

    /**
     * Sets each remaining child's tag to its position, restoring the rule that a row's tag equals
     * the index of its object in the incident's list.
     */
    private void resetViewTags(LinearLayout lytTypes) {
        for(int i=0;i< lytTypes.getChildCount();i++) {
            View detailRow = lytTypes.getChildAt(i);
            detailRow.setTag(i);
        }
    }
}
