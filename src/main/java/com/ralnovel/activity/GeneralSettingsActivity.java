/*
 * Shows and edits the current school's general settings: school, grades, background sync and its
 * interval, student pictures and name view. It also drives the downloads that a first run or a
 * changed setting needs. Row and checkbox clicks either toggle a value or open a dialog. Dialog
 * answers return through onSelect, onMultiSelect, onConfirm, onCancel and onAlertOK, which route
 * on the selected, confirm or alert field set when the dialog was opened. Each download reports to
 * onSuccess or onFailure with a source tag, and each onSuccess branch starts the next step; for
 * example, school settings lead to manager settings, which lead to master data, students, pictures
 * or the school-change check. The schoolChanged, gradesChanged and imageFlagChanged flags carry
 * the reason for a chain across these callbacks, and backupSettings keeps the values that
 * resetSettings puts back after a failure.
 */
package com.ralnovel.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovel.datatype.AutoSyncInterval;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.Rotation;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.receiver.ScheduleAutoSyncReceiver;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.RelationsService;
import com.ralnovel.services.RotationDaysService;
import com.ralnovel.services.StaffPicturesService;
import com.ralnovel.services.StaffService;
import com.ralnovel.services.StudentPicturesService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.util.SettingsMenuOption;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

@SuppressLint("Wakelock")
public class GeneralSettingsActivity extends BaseActivity implements
		IDownloadCallback {
	/**
	 * Values of confirm, which tell onConfirm and onCancel which yes/no question is being
	 * answered.
	 */
	private static final int SCHOOL_CHANGE = 0;
	private static final int STUDENT_IMAGE = 1;
	/**
	 * Values of selected, which name the open choice dialog; onSelect has no GRADE branch because
	 * grade answers arrive in onMultiSelect.
	 */
	static final int SCHOOL=0, GRADE=1, AUTOSYNCINTERVAL=2, NAMEVIEW=3;
	TextView tvCurrentSchoolValue,tvCurrentGradeValue,tvAutoSyncValue,tvViewNamesValue,
	tvAutoSyncIntervalValue,tvShowStudentPicturesValue;
	/**
	 * Holds the db, rc and sc rights read by downloadMasterData and by the later onSuccess
	 * branches. getSettingDetails resets it to an empty School, and processManagerSettings refills
	 * it from School.getSchoolRights.
	 */
	private School school = null;
	ArrayList<School> schools;
	ArrayList<AutoSyncInterval> autoSyncIntervals;
	String[] schoolNames;
	/**
	 * Names the open choice dialog, one of SCHOOL, GRADE, AUTOSYNCINTERVAL or NAMEVIEW; it is set
	 * right after each dialog is shown, before the user can answer.
	 */
	int selected;
	/**
	 * Highlight colour for enabled rows; it is assigned in loadSettings.
	 */
	String LIGHT_BLUE;
	/**
	 * Reasons a download chain was started; they steer processManagerSettings and the student and
	 * staff branches of onSuccess, and onFailure and resetSettings clear them.
	 */
	boolean imageFlagChanged = false, gradesChanged = false , schoolChanged = false;
	CheckBox cbEnableAutoSync, cbShowStudentPictures;
	/**
	 * Which confirmation is open, SCHOOL_CHANGE or STUDENT_IMAGE.
	 */
	int confirm;
	/**
	 * Snapshot of appIsFirstRun taken by backupSettings; resetSettings writes it back to the
	 * FIRSTRUN preference.
	 */
	private boolean appFirstRun = false;
	private String year;
	/**
	 * Stays -1 until backupSettings records the stored school id; resetSettings restores the
	 * school from it.
	 */
	private int currentSchoolId = -1;
	/**
	 * Which OK-only alert onAlertOK answers; each handled case sets it back to 0.
	 */
	int alert;
	private final int SERVICE_FAILURE = 1, GRADES_REMOVED = 2, STUDENT_PIC_DISABLED = 3;
	/**
	 * Static, so it outlives this activity instance. It is set when the device check finds the
	 * current school not synced, read by onCreate and processManagerSettings, and cleared by
	 * resetSettings.
	 */
	public static boolean activeYearChanged;
	/**
	 * True while one of this screen's dialogs is showing; intitializeOnAppStart skips the
	 * first-run flow while it is set.
	 */
	boolean alertOpened = false;
	/**
	 * Each picture service field is set when its download starts and cleared in its onSuccess
	 * branch.
	 */
	private StudentPicturesService studentPictureService = null;
	private StaffPicturesService staffPictureService = null;
	ManagerSettings managerSettings;
	/**
	 * An index into schools, not a school id; it holds the dialog pick until the school change is
	 * confirmed.
	 */
	int changedSchoolID;
	private PowerManager.WakeLock wl;
		/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen stays on so that long downloads started from here are not interrupted by the
		// display sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		menuManager=new SettingsMenuOption();
		setContentView(R.layout.generalsettings);
		setHeaderTitle(R.string.generalsettings);
		initializeControls();
		setListners();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		try{
		// Order matters: getData fills the school and interval lists, getSettingDetails loads the
		// settings objects, loadSettings shows them, and backupSettings snapshots them before the
		// first-run flow reads the school list. An exception at any step is only printed.
		getData();
		getSettingDetails(Utility.getCurrentSchoolId(this));
		loadSettings();
		backupSettings();
		intitializeOnAppStart();
		// After a school year change outside the first run, cached data is cleared and the
		// students are downloaded again as a school change, so the student and staff success
		// branches take the school-change path.
		if(!appFirstRun&&activeYearChanged){
			Utility.clearStaticData();
			schoolChanged = true;
			downloadStudentsInfo(false);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Runs only on a first run with no dialog open. With settings already collected, it downloads
	 * the app settings. Otherwise it picks a school: no schools gives a failure alert, exactly one
	 * is taken without asking, and more than one opens the school dialog with its last argument
	 * true.
	 */
	private void intitializeOnAppStart() {
		if (!alertOpened && appIsFirstRun()) {
			if (isSettingsCollected()) {
				downloadAppSettings();
			}else{
				alertOpened = true;
				schoolNames = getSchoolNames();
				if (schoolNames.length == 0) {
					alert = SERVICE_FAILURE;
					DisplayAlert(getResources().getString(R.string.no_data));
				} else if (schoolNames.length == 1) {
					// The single school is applied the same way as a non-change pick in onSelect:
					// its settings are cleared, its id is saved, and its stored settings are
					// reloaded.
					Utility.clearSettings();
					Utility.saveCurrentSchoolId(GeneralSettingsActivity.this, schools.get(0).getId());
					try {
						getSettingDetails(schools.get(0).getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					generalSettings.setCurrentSchool(schools.get(0).getName());
					tvCurrentSchoolValue.setText(getResources().getString(R.string.currently) + " "+schools.get(0).getName());
					generalSettings.setYear(schools.get(0).getYear());
					if (appIsFirstRun()) {
						downloadManagerSettings();
					}
				} else {
					showSingleChoiceItems(schoolNames,
							getSelectedSchoolCount(generalSettings.getCurrentSchool()),
							getResources().getString(R.string.selectSchools),
							true);
					selected = SCHOOL;
				}
			}
			
		}

	}
	private void initializeControls() {
		ScrollView layoutScroll=(ScrollView) findViewById(R.id.scGeneralSettings);
		hideScrollBars(layoutScroll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	/**
	 * Loads the school list and the sync interval choices that the dialog helpers below index
	 * into; an ADPException propagates to onCreate.
	 */
	private void getData() throws ADPException {
		
		schools = School.getSchools(this);
		autoSyncIntervals = AutoSyncInterval.getAutoSyncIntervals(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces generalSettings and managerSettings with those stored for schoolID and resets
	 * school to an empty School, so rights must be read again before downloadMasterData uses them.
	 */
	private void getSettingDetails(int schoolID) throws Exception {
		generalSettings = GeneralSettings.getGeneralSettings(this, schoolID);
		managerSettings = ManagerSettings.getManagerSettings(this, schoolID);
		school=new School();
	}

	/**
	 * Binds the views and copies generalSettings into them, each value row reading "currently
	 * <value>". With auto sync off, it also greys the interval row and cancels any pending sync
	 * alarm. It ends by showing or hiding the pictures row according to the manager settings.
	 */
	private void loadSettings() {
		applyUserTypeSettings();
		LIGHT_BLUE = "#8fc6fa";
		tvCurrentSchoolValue = (TextView) findViewById(R.id.tvCurrentSchoolValue);
		tvCurrentGradeValue = (TextView) findViewById(R.id.tvCurrentGradeValue);
		tvAutoSyncValue = (TextView) findViewById(R.id.tvAutoSyncValue);
		tvAutoSyncIntervalValue=(TextView) findViewById(R.id.tvAutoSyncIntervalValue);
		tvShowStudentPicturesValue=(TextView) findViewById(R.id.tvShowStudentPicturesValue);
		tvViewNamesValue=(TextView) findViewById(R.id.tvViewNamesValue);
		cbEnableAutoSync = (CheckBox) findViewById(R.id.cbEnableAutoSync);
		cbShowStudentPictures = (CheckBox) findViewById(R.id.cbShowStudentPictures);

		tvCurrentSchoolValue.setText(getResources().getString(R.string.currently) + " "
				+generalSettings.getCurrentSchool());
		tvCurrentGradeValue.setText(getResources().getString(R.string.currently) + " "
				+generalSettings.getSelectedGradeLevels());
		// The stored name view is an index into the options array, the same index onSelect stores
		// for NAMEVIEW.
		tvViewNamesValue.setText(getResources().getString(R.string.currently) + " "
				+GeneralSettings.getNameViewOptions(this)[generalSettings.getSelectedNameView()]);
		// Both branches set the same text; only the colour and the checkbox state show whether
		// sync is on.
		if (generalSettings.isEnableAutoSync()) {
			tvAutoSyncValue.setText(getResources().getString(R.string.enable_background_sync));
			tvAutoSyncValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbEnableAutoSync.setChecked(true);
		} else {
			tvAutoSyncValue.setText(getResources().getString(R.string.enable_background_sync));
			tvAutoSyncValue.setTextColor(Color.LTGRAY);
			cbEnableAutoSync.setChecked(false);
			disableAutoSyncSelection();
			cancelAutoSync();
		}
		tvAutoSyncIntervalValue.setText(getResources().getString(R.string.currently)+
				" "+generalSettings.getSelectedAutoSyncInterval());
		if (generalSettings.isShowStudentPictures()) {
			tvShowStudentPicturesValue.setText(getResources().getString(R.string.enable_student_pictures));
			tvShowStudentPicturesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbShowStudentPictures.setChecked(true);
		} else {
			tvShowStudentPicturesValue.setText(getResources().getString(R.string.enable_student_pictures));
			tvShowStudentPicturesValue.setTextColor(Color.LTGRAY);
			cbShowStudentPictures.setChecked(false);
		}
		applyManagerSettings();
	}
	
	/**
	 * For user type "T" (case-insensitive), the school and grade rows and their dividers are
	 * hidden, so neither setting can be changed here.
	 */
	private void applyUserTypeSettings() {
		if(Utility.getUserType(this).equalsIgnoreCase("T")){
			TableRow trcs= (TableRow)findViewById(R.id.trCurrentSchool);
			TableRow trhs= (TableRow)findViewById(R.id.trCurrentSchoolDivider);
			TableRow trcg= (TableRow)findViewById(R.id.trSelectGrade);
			TableRow trhg= (TableRow)findViewById(R.id.trSelectGradeDivider);
			trcs.setVisibility(View.GONE);
			trhs.setVisibility(View.GONE);
			trcg.setVisibility(View.GONE);
			trhg.setVisibility(View.GONE);
		}
	}
	/**
	 * The pictures row and its divider are shown only when the manager settings allow student
	 * images, and hidden otherwise.
	 */
	private void applyManagerSettings() {
		TableRow trcg= (TableRow)findViewById(R.id.trShowStudentPictures);
		TableRow trhg= (TableRow)findViewById(R.id.trStudentPictureDivider);
		if(!managerSettings.isShowStudentImages()){
			trcg.setVisibility(View.GONE);
			trhg.setVisibility(View.GONE);
		}else{
			trcg.setVisibility(View.VISIBLE);
			trhg.setVisibility(View.VISIBLE);
		}
		}
	/**
	 * Disables the auto sync interval row when auto sync is turned off.
	 */
	private void disableAutoSyncSelection() {
		TableRow trcg= (TableRow)findViewById(R.id.trAutoSyncInterval);
		tvAutoSyncIntervalValue.setTextColor(Color.LTGRAY);
		trcg.setEnabled(false);
		
	}
	/*
	 * Enable auto sync Selection
	 */
	private void enableAutoSyncSelection() {
		TableRow trcg= (TableRow)findViewById(R.id.trAutoSyncInterval);
		trcg.setEnabled(true);
		tvAutoSyncIntervalValue.setTextColor(Color.parseColor(LIGHT_BLUE));
	}

	/**
	 * All clickable rows and both checkboxes share onClickListener, which tells them apart by view
	 * id. Row clicks toggle the checkbox themselves, while a CheckBox has already flipped its own
	 * state when its click listener runs.
	 */
	private void setListners(){
		TableRow trcs= (TableRow)findViewById(R.id.trCurrentSchool);
		trcs.setOnClickListener(onClickListener);
		TableRow trcg= (TableRow)findViewById(R.id.trSelectGrade);
		trcg.setOnClickListener(onClickListener);
		TableRow trea= (TableRow)findViewById(R.id.trEnableAutoSync);
		trea.setOnClickListener(onClickListener);
		TableRow trati= (TableRow)findViewById(R.id.trAutoSyncInterval);
		trati.setOnClickListener(onClickListener);
		TableRow trssp= (TableRow)findViewById(R.id.trShowStudentPictures);
		trssp.setOnClickListener(onClickListener);
		TableRow trvn= (TableRow)findViewById(R.id.trViewNames);
		trvn.setOnClickListener(onClickListener);
		
		cbEnableAutoSync = (CheckBox) findViewById(R.id.cbEnableAutoSync);
		cbEnableAutoSync.setOnClickListener(onClickListener);
		cbShowStudentPictures = (CheckBox) findViewById(R.id.cbShowStudentPictures);
		cbShowStudentPictures.setOnClickListener(onClickListener);
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every click first snapshots the current values, so that a later failed download can
			// roll back to them through resetSettings.
			backupSettings();
			switch (v.getId()) {
			case R.id.trCurrentSchool:
				alertOpened = true;
				String[] names = getSchoolNames();
				showSingleChoiceItems(names,
						getSelectedSchoolCount(generalSettings.getCurrentSchool()),
						getResources().getString(R.string.selectSchools),
						false);
				selected = SCHOOL;
				break;
			case R.id.trSelectGrade:
				// When the school has no known grades, checkUserValidity is called instead of
				// opening an empty dialog.
				String[] grades = getGradeLevels(generalSettings.getCurrentSchool());
				if (grades.length == 0) {
					checkUserValidity();
				} else {
					alertOpened = true;
					showMultipleChoiceItems(grades, getGradeSelection(
							generalSettings.getCurrentSchool(), generalSettings
									.getSelectedGradeLevels()), getResources()
							.getString(R.string.select_grades), false);
					selected = GRADE;
				}
				break;
			case R.id.trEnableAutoSync:
				if (cbEnableAutoSync.isChecked()) {
					cbEnableAutoSync.setChecked(false);
					tvAutoSyncValue.setTextColor(Color.LTGRAY);
					generalSettings.setEnableAutoSync(false);
				} else {
					cbEnableAutoSync.setChecked(true);
					tvAutoSyncValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					generalSettings.setEnableAutoSync(true);
				}
				// Turning sync on opens the interval dialog; turning it off cancels the alarm and
				// clears the saved interval.
				processAutoSyncSelection();
				break;
			case R.id.trAutoSyncInterval:
				alertOpened = true;
				showSingleChoiceItems(getAutoSyncIntervals(),
						getSelectedAutoSyncIntervalCount(generalSettings.getSelectedAutoSyncInterval()),
						getResources().getString(R.string.select_sync_interval), false);
				selected = AUTOSYNCINTERVAL;
				break;
			case R.id.trShowStudentPictures:
				// While a background sync runs, the picture setting cannot change, and the row
				// returns before touching the checkbox.
				if(Common.autoSyncInProgress){
					alertOpened = true;
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					return;
				}
				if (cbShowStudentPictures.isChecked()) {
					cbShowStudentPictures.setChecked(false);
					tvShowStudentPicturesValue.setTextColor(Color.LTGRAY);
					generalSettings.setShowStudentPictures(false);
				} else {
					cbShowStudentPictures.setChecked(true);
					tvShowStudentPicturesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					generalSettings.setShowStudentPictures(true);
				}
				// Turning pictures on marks imageFlagChanged and goes through checkUserValidity.
				// Turning them off deletes the stored student and staff images of the current
				// school at once and marks the student list for reload.
				if(generalSettings.isShowStudentPictures()){
					imageFlagChanged = true;
					checkUserValidity();
				}else{
					Student.deleteImages(GeneralSettingsActivity.this,Utility.getCurrentSchoolId(GeneralSettingsActivity.this));
					Staff.deleteImages(GeneralSettingsActivity.this,Utility.getCurrentSchoolId(GeneralSettingsActivity.this));
					reloadStudents = true;
				}
				break;
				
			case R.id.cbShowStudentPictures:
				if(Common.autoSyncInProgress){
					// The checkbox has already flipped itself, so it is flipped back before the
					// alert to keep it matching the unchanged setting.
					cbShowStudentPictures.setChecked(!cbShowStudentPictures.isChecked());
					alertOpened = true;
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					return;
				}
				if (cbShowStudentPictures.isChecked()) {
					tvShowStudentPicturesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					generalSettings.setShowStudentPictures(true);
				} else {
					tvShowStudentPicturesValue.setTextColor(Color.LTGRAY);
					generalSettings.setShowStudentPictures(false);
				}
				if(generalSettings.isShowStudentPictures()){
					imageFlagChanged = true;
					checkUserValidity();
				}else{
					// The off state is saved before the images are deleted.
					generalSettings.save(Utility.getCurrentSchoolId(GeneralSettingsActivity.this));
					Student.deleteImages(GeneralSettingsActivity.this,Utility.getCurrentSchoolId(GeneralSettingsActivity.this));
					Staff.deleteImages(GeneralSettingsActivity.this,Utility.getCurrentSchoolId(GeneralSettingsActivity.this));
					reloadStudents = true;
				}
				break;
			case R.id.cbEnableAutoSync:
				if (cbEnableAutoSync.isChecked()) {
					tvAutoSyncValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					generalSettings.setEnableAutoSync(true);
				} else {
					tvAutoSyncValue.setTextColor(Color.LTGRAY);
					generalSettings.setEnableAutoSync(false);
				}
				if(generalSettings.isEnableAutoSync()){
				enableAutoSyncSelection();
				}else{
					disableAutoSyncSelection();
					cancelAutoSync();
				}
				break;
			case R.id.trViewNames:
				alertOpened = true;
				showSingleChoiceItems(GeneralSettings.getNameViewOptions(GeneralSettingsActivity.this),
						generalSettings.getSelectedNameView(),
						getResources().getString(R.string.viewnames), false);
				selected = NAMEVIEW;
				break;
			}

		}
	};
	/**
	 * Values captured by backupSettings; resetSettings puts them back when no school change is in
	 * progress.
	 */
	private String selectedGradeLevels;
	private boolean showStudentPictures;
	private String currentSchool;
	
	/**
	 * Names stay in the same order as schools, so a dialog index maps straight back to
	 * schools.get(index).
	 */
	private String[] getSchoolNames() {
		String[] schoolNames = new String[schools.size()];
		for (int i = 0; i < schools.size(); i++) {
			schoolNames[i] = schools.get(i).getName();
		}
		return schoolNames;
	}

	/**
	 * With sync on, the interval dialog opens. With sync off, the alarm is cancelled, the interval
	 * row is greyed, and the interval is cleared, saved and shown as "currently " followed by
	 * nothing.
	 */
	protected void processAutoSyncSelection() {
		if (generalSettings.isEnableAutoSync()) {
			enableAutoSyncSelection();
			alertOpened = true;
			showSingleChoiceItems(getAutoSyncIntervals(),
					getSelectedAutoSyncIntervalCount(generalSettings.getSelectedAutoSyncInterval()),
					getResources().getString(R.string.select_sync_interval),
					true);
			selected = AUTOSYNCINTERVAL;
		} else {
			cancelAutoSync();		
			disableAutoSyncSelection();
			generalSettings.setSelectedAutoSyncInterval("");
			generalSettings.save(Utility.getCurrentSchoolId(this));
			tvAutoSyncIntervalValue.setText(getResources().getString(R.string.currently)+" ");
		}
	}
	/**
	 * With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so a
	 * cancel is attempted only when one was created. The second getBroadcast uses the same
	 * receiver and request code 0, so it matches the stored PendingIntent, and AlarmManager.cancel
	 * removes any alarm with that intent.
	 */
	private void cancelAutoSync() {
		boolean alarmUp = false;
		AlarmManager alarmManager;
		try {
			alarmUp = (PendingIntent.getBroadcast(getBaseContext(), 0,
					new Intent(GeneralSettingsActivity.this,
							ScheduleAutoSyncReceiver.class),
					PendingIntent.FLAG_NO_CREATE) != null);
			Log.d("Statusp", "alrm = " + alarmUp);
			if (alarmUp) {
				Intent intent = new Intent(getBaseContext(),
						ScheduleAutoSyncReceiver.class);
				PendingIntent sender = PendingIntent.getBroadcast(
						getBaseContext(), 0, intent, 0);
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarmManager.cancel(sender);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Records the values resetSettings needs; it runs in onCreate and on every click, so a
	 * rollback returns to the state before the latest click.
	 */
	protected void backupSettings() {
		currentSchool = generalSettings.getCurrentSchool();
		currentSchoolId = Utility.getCurrentSchoolId(this);
		selectedGradeLevels = generalSettings.getSelectedGradeLevels();
		showStudentPictures = generalSettings.isShowStudentPictures();
		year = generalSettings.getYear();
		appFirstRun = appIsFirstRun();
	
	}

	/**
	 * Returns the index of the matching interval, or 0 when none matches, for example after
	 * processAutoSyncSelection cleared the interval, so the dialog then preselects the first
	 * entry.
	 */
	protected int getSelectedAutoSyncIntervalCount(
			String selectedAutoSyncInterval) {
		int count = 0;
		for (int i = 0; i < autoSyncIntervals.size(); i++) {
			if (selectedAutoSyncInterval.equals(autoSyncIntervals.get(i)
					.getInterval())) {
				count = i;
				break;
			}
		}
		return count;
	}

	protected String[] getAutoSyncIntervals() {
		String[] autoSyncIntervalsArray = new String[autoSyncIntervals.size()];
		for (int i = 0; i < autoSyncIntervals.size(); i++) {
			autoSyncIntervalsArray[i] = autoSyncIntervals.get(i).getInterval();
		}
		return autoSyncIntervalsArray;
	}

	/**
	 * Returns the index of the named school, or 0 when no name matches, so the dialog then
	 * preselects the first school.
	 */
	protected int getSelectedSchoolCount(String currentSchool) {
		int count = 0;
		for (int i = 0; i < schools.size(); i++) {
			if (currentSchool.equals(schools.get(i).getName())) {
				count = i;
				break;
			}
		}
		return count;
	}

	/**
	 * Builds the checked array for the grade dialog: one entry per grade of the school, true where
	 * Utility.isPresent finds that grade in the split selection.
	 */
	protected boolean[] getGradeSelection(String currentSchool,
			String selectedGradeLevels) {
		String[] grades = getGradeLevels(currentSchool);
		String[] selectedGrades = selectedGradeLevels.split(",");
		boolean[] gradeSelection = new boolean[grades.length];
		for (int i = 0; i < grades.length; i++) {
			gradeSelection[i] = Utility.isPresent(selectedGrades,
					grades[i]);
		}
		return gradeSelection;
	}

	/**
	 * Returns the raw grade list of the named school, or null when no school has that name.
	 */
	protected String getCommaSeparatedGradeLevels(String currentSchool) {
		School schoolObj = null;
		for (int i = 0; i < schools.size(); i++) {
			if (currentSchool.equals(schools.get(i).getName())) {
				schoolObj = schools.get(i);
				break;
			}
		}
		return schoolObj != null ? schoolObj.getGradeLevels() : null;
	}

	/**
	 * Returns an empty array when the school is unknown or its list is empty. String.split drops
	 * trailing empty strings, so "K,1,2," yields three grades.
	 */
	protected String[] getGradeLevels(String currentSchool) {
		String[] gradeLevels = new String[0];
		School schoolObj = null;
		for (int i = 0; i < schools.size(); i++) {
			if (currentSchool.equals(schools.get(i).getName())) {
				schoolObj = schools.get(i);
				break;
			}
		}
		return (schoolObj != null) && (!"".equals(schoolObj.getGradeLevels())) ? schoolObj
				.getGradeLevels().split(",") : gradeLevels;
	}

	@Override
	public void onSelect(String[] items, int selected) {
		alertOpened=false;
		// The parameter is the chosen index, while this.selected is the field naming the dialog
		// that was open.
		switch (this.selected) {
		case SCHOOL:
			// A pick counts as a change only when its name differs from the current school and
			// this is not the first run. A change is held in changedSchoolID until the user
			// confirms; any other pick is applied at once, and on the first run the manager
			// settings download starts.
			schoolChanged = !generalSettings.getCurrentSchool().equals(items[selected])&&!appIsFirstRun()?true:false;
			if(schoolChanged){
			if(Common.autoSyncInProgress){
				alertOpened = true;
				DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
				return;
			}
			changedSchoolID = selected;
			alertOpened = true;
			confirm = SCHOOL_CHANGE;
			confirm(getResources().getString(R.string.school_change_confirm_msg));
			}else{
				Utility.clearSettings();
				Utility.saveCurrentSchoolId(this, schools.get(selected).getId());
				try {
					getSettingDetails(schools.get(selected).getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				generalSettings.setCurrentSchool(items[selected]);
				tvCurrentSchoolValue.setText(getResources().getString(R.string.currently) +" "+items[selected]);
				generalSettings.setYear(schools.get(selected).getYear());
				Utility.saveCurrentSchoolId(this, schools.get(selected).getId());
				if (appIsFirstRun()) {
					downloadManagerSettings();
				}
			}
			break;
		case AUTOSYNCINTERVAL:
			tvAutoSyncIntervalValue.setText(getResources().getString(R.string.currently)+" "+items[selected]);
			generalSettings.setSelectedAutoSyncInterval(items[selected]);
			generalSettings.save(Utility.getCurrentSchoolId(this));
			// The chosen interval is saved before scheduleAutoSync runs.
			scheduleAutoSync();
			break;
		case NAMEVIEW:
			tvViewNamesValue.setText(getResources().getString(R.string.currently) + " "+items[selected]);
			generalSettings.setSelectedNameView(selected);
			// The cached staff codes depend on the name view, so they are dropped and rebuilt with
			// the new view; the student list reloads in the new order when shown again.
			Staff.clearStaffCodes();
			reloadStudents = true;
			break;
		}

	}

	/**
	 * Method will call executes on confirm ok or yes button click
	 */
	@Override
	protected void onConfirm() {
		alertOpened = false;
		switch (confirm) {
		case SCHOOL_CHANGE:
			// Cached data is cleared and the new school id is stored. A school that already has
			// synced data has its settings cleared; one without keeps them, but with the manager
			// settings cleared and no grades selected.
			Utility.clearStaticData();
			Utility.saveCurrentSchoolId(this, schools.get(changedSchoolID).getId());
			if(schools.get(changedSchoolID).isDataSynced()){
				Utility.clearSettings();
			}else{
				ManagerSettings.clear();
				generalSettings.setSelectedGradeLevels("");
			}
			try {
				getSettingDetails(schools.get(changedSchoolID).getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			generalSettings.setCurrentSchool(schools.get(changedSchoolID).getName());
			generalSettings.setYear(schools.get(changedSchoolID).getYear());
			tvCurrentSchoolValue.setText(getResources().getString(R.string.currently) + " " + schools.get(changedSchoolID).getName());
			// When the new school is already synced and there is no connection, its local settings
			// are shown; otherwise checkUserValidity is called.
			if(schools.get(changedSchoolID).isDataSynced()&&!Utility.haveInternet(this)){
				loadSettings();
			}else{
				checkUserValidity();
			}
			break;
		case STUDENT_IMAGE:
			// A yes to pictures on the first run saves and moves on to the demographics settings;
			// later, it downloads the students again.
			generalSettings.setShowStudentPictures(true);
			tvShowStudentPicturesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbShowStudentPictures.setChecked(true);
			if (appFirstRun) {
				generalSettings.save(Utility.getCurrentSchoolId(this));
				finish();
				startActivity(new Intent(getBaseContext(),DemographicsSettingsActivity.class));
			} else {
				downloadStudentsInfo(false);
			}
			break;
		}
	}
	/**
	 * Starts at the first module the school has rights to, in the order db, rc, sc, where a right
	 * of "0" skips that module. The onSuccess branches continue through the later rights, and with
	 * none left the chain ends in showGradeOptions.
	 */
	private void downloadMasterData() {
		if (!school.getDb_rights().equals("0")) {
			downloadDBFields(false);
		} else if (!school.getRc_rights().equals("0")) {
			downloadMarkingPeriods(false);
		}  else if (!school.getSc_rights().equals("0")) {
			downloadRotations(false);
		} else {
			showGradeOptions();			
		}
	}
	/**
	 * Method will call executes on confirm cancel or no button click
	 */
	@Override
	protected void onCancel() {
		// schoolChanged is cleared for every cancel, including the school-change confirmation,
		// which has no branch here and so leaves the current school as it was.
		schoolChanged = false; 
		alertOpened=false;
		switch (confirm) {
		case STUDENT_IMAGE:
			generalSettings.setShowStudentPictures(false);
			tvShowStudentPicturesValue.setTextColor(Color.LTGRAY);
			cbShowStudentPictures.setChecked(false);
			if (appFirstRun) {
				generalSettings.save(Utility.getCurrentSchoolId(this));
				finish();
				startActivity(new Intent(getBaseContext(),DemographicsSettingsActivity.class));
			} else {
				downloadStudentsInfo(false);
			}
			break;
		}
	}
	/**
	 * Writes the FIRSTRUN flag to the default shared preferences; apply stores it asynchronously.
	 */
	private void setFirstRun(boolean firstRun) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("FIRSTRUN", firstRun);
		editor.apply();
		editor.apply();
	}

	/*
	 * This will be called after grade select confirmation
	 */
	@Override
	public void onMultiSelect(String[] items, boolean[] selected) {
		alertOpened = false;
		// Joins the checked items in dialog order; items [K,1,2] with [true,false,true] give
		// "K,2", and nothing checked gives "".
		String filteredGradeLevels = "";
		for (int i = 0; i < items.length && i < selected.length; i++) {
			if (selected[i]) {
				if (!filteredGradeLevels.equals("")) {
					filteredGradeLevels += ",";
				}
				filteredGradeLevels += items[i];
			}
		}
		// During a school change, the download chain is already running, so this only records that
		// grades were picked. Otherwise, gradesChanged takes the result of isNewFieldsAdded. When
		// that is false, the students of the grades returned by getRemovedFields are deleted
		// locally and the list is marked for reload.
		if (schoolChanged) {
			gradesChanged = true;
		} else if (!generalSettings.getSelectedGradeLevels().equals(filteredGradeLevels)) {
			if(Common.autoSyncInProgress){
				alertOpened = true;
				DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
				return;
			}
			gradesChanged =isNewFieldsAdded(generalSettings.getSelectedGradeLevels(),filteredGradeLevels);
			if(!gradesChanged){
				String removedFields = getRemovedFields(
						generalSettings.getSelectedGradeLevels(),
						filteredGradeLevels);
				Student.deleteSelectedGrades(this, removedFields,
						Utility.getCurrentSchoolId(this));
				reloadStudents = true;
			}
		}
		// While a background sync runs, nothing is shown or stored. Otherwise the next step
		// follows: the first run asks about pictures, a school change downloads students, changed
		// grades go through checkUserValidity, and a pure removal is just saved.
		if(!Common.autoSyncInProgress){
			tvCurrentGradeValue.setText(getResources().getString(R.string.currently)
				+" "+filteredGradeLevels);
		generalSettings.setSelectedGradeLevels(filteredGradeLevels);
		generalSettings.setFilteredGradeLevels(filteredGradeLevels);
		if (appIsFirstRun()) {
			studentImageConfirm();
		} else if (schoolChanged) {
			downloadStudentsInfo(false);
		} else if (gradesChanged) {
			checkUserValidity();
		} else {
			generalSettings.save(Utility.getCurrentSchoolId(this));
		}
		}
	}

	/*
	 * Asks whether to download student pictures when the manager settings allow them.
	 */
	private void studentImageConfirm() {

		// Pictures are offered only when the manager settings allow them; otherwise the settings
		// are saved and the demographics settings screen replaces this one.
		if (managerSettings.isShowStudentImages()) {
			alertOpened = true;
			confirm = STUDENT_IMAGE;
			confirm(getResources().getString(R.string.student_image_confirm_msg));
		} else {
			generalSettings.save(Utility.getCurrentSchoolId(this));
			finish();
			startActivity(new Intent(getBaseContext(),
					DemographicsSettingsActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.setMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The sync item only saves the settings here, and the method returns false for every item.
		case R.id.itemSync:
			generalSettings.save(Utility.getCurrentSchoolId(this));
			break;
		case R.id.itemSignOut:
			menuSignOutClick();
			break;
		default:
			menuManager.onMenuClick(this, item);
		}
		return false;
	}

	@Override
	public void onSuccess(String result, String source) {
		// App settings have arrived: the settings are reloaded from storage and the master data
		// chain starts.
		if(source.equalsIgnoreCase("getmobileappsettings")){ 
			try {
				getSettingDetails(Utility.getCurrentSchoolId(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
			tvCurrentSchoolValue.setText(getResources().getString(R.string.currently) + " " + generalSettings.getCurrentSchool());
			downloadMasterData();
		}else if (source.equalsIgnoreCase(UpdateLastSyncTimeService.UPDATESYNCTIME)) {
			if ("false".equalsIgnoreCase(result)) {
				alertOpened = true;
				DisplayAlert(getResources().getString(R.string.update_sync_time_error_msg));
			}
			imageFlagChanged = false;
			schoolChanged = false;
		} else if (source.equalsIgnoreCase(CheckMobileDeviceActiveService.DEVICEACTIVE)) {
			// "Y" lets the chain continue, treating an unsynced current school as a year and
			// school change. Any other result cancels the app's alarms and calls killApp.
			if("Y".equals(result)){
				if(!School.isDataSyncedForCurrentSchool(this,Utility.getCurrentSchoolId(this))){
					activeYearChanged =true;
					schoolChanged = true;
				}
				downloadSchoolSettings();
		}else{
			Utility.cancelAlarms(this);
			try {
				killApp();
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
			
		}else if (source.equals("schoolsettings")) {
			try {
				// The school list is reloaded so that grade lists and rights reflect the
				// downloaded settings before the manager settings are fetched.
				schools = School.getSchools(GeneralSettingsActivity.this);
			} catch (ADPException e) {
				e.printStackTrace();
			}
			updateModuleSettings();
			updateGradeSelection();
			downloadManagerSettings();
		} else if (source.equals("managersettings")) {
			applyManagerSettings();
			processManagerSettings();
		} else if (source.equals("student")) {
			// After students, the first run or a school change continues with staff; any other
			// change goes straight to the demographics screen.
			Student.clearIdsAndGuids();
			gradesChanged = false;
			imageFlagChanged = false;
			if(appIsFirstRun()||schoolChanged){
			downloadStaffs(false);
			}else{
				navigateToDemographics();
			}
		} else if (source.equals(StaffService.STAFFS)) {
			// Staff caches are cleared and the settings saved. A school change clears its flag and
			// opens demographics, first closing this screen when the active year changed;
			// otherwise, this screen is replaced by demographics.
			Staff.clearStaffCodes();
			Staff.clearStaffGuids();
			Staff.clearStaffIds();
			generalSettings.save(Utility.getCurrentSchoolId(this));
			if(schoolChanged){
			schoolChanged = false;//reset for further use.
			if(activeYearChanged){
				finish();
			}
			navigateToDemographics();
			}else{
				finish();
				startActivity(new Intent(getBaseContext(),DemographicsSettingsActivity.class));
			}
			
		} else if (source.equals("student_pictures")) {
			// Student pictures lead to staff pictures, and those lead to the sync time update.
			studentPictureService = null;
			downloadStaffPictures(false);
		} else if (source.equals("staff_pictures")) {
			staffPictureService = null;
			updateSyncTime();
		} else if (source.equals("dbfields")) {
			// With contacts enabled, the chain goes through relations and contact fields before
			// the marking periods.
			if (managerSettings.isContactsEnabled()) {
				downloadRelations(false);
			} else {
				downloadMarkingPeriods(false);
			}
		} else if (source.equals(RelationsService.RELATIONS)) {
			downloadContactFields(false);
		} else if (source.equals("getcontactfield")) {
			if (!school.getRc_rights().equals("0")) {
				downloadMarkingPeriods(false);
			}  else if (!school.getSc_rights().equals("0")) {
				downloadRotations(false);
			} else {
				showGradeOptions();
			}
		} else if (source.equals("coursemarkingperiods")) {
			downloadSkillMarkingPeriods(false);
		} else if (source.equals("skillmarkingperiods")) {
			if (!school.getSc_rights().equals("0")) {
				downloadRotations(false);
			} else {
				showGradeOptions();
			}
		}else if (source.equals("rotationdetail")) {
			setSelectedRotations();
			downloadRotationDays(false);
		} else if (source.equals(RotationDaysService.ROTATIONDAYS)) {
			// User type "A" picks grades in a dialog; other users get every grade of the school,
			// with the filtered label set to the "all" string.
			if(Utility.getUserType(this).equalsIgnoreCase("A")){
				showGradeOptions();
			}else{
			generalSettings.setSelectedGradeLevels(getGrades(generalSettings.getCurrentSchool()));
			generalSettings.setFilteredGradeLevels(getResources().getString(R.string.all));
			studentImageConfirm();
			}
		}
	}

	/**
	 * Returns the named school's grade list with its final character cut off, so "K,1,2," gives
	 * "K,1,2"; it returns "" when no school has that name.
	 */
	private String getGrades(String school_name) {
		String grades="";
		for (int i = 0; i < schools.size(); i++) {
			School school=null; 
			if (school_name.equals(schools.get(i).getName())) {
				school=schools.get(i);
			}
			if(school!=null){
				grades=school.getGradeLevels().substring(0,school.getGradeLevels().length()-1);
				break;
			}
		}
		return grades;
	}

	/**
	 * Selects every rotation: rotations A and B give "A,B". The result is only set on scSettings
	 * here, not saved.
	 */
	private void setSelectedRotations() {
		try {
			
			ArrayList<Rotation> rotations=Rotation.getRotations(this);
			scSettings=ScheduleSettings.getScheduleSettings(this, Utility.getCurrentSchoolId(this));
			String selectedRotations="";
			for (int i = 0; i < rotations.size(); i++) {
				if (!"".equals(selectedRotations)) {
					selectedRotations += ",";
				}
				selectedRotations +=  rotations.get(i).getRotation();
			}
			scSettings.setSelectedRotations(selectedRotations);
		} catch (ADPException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rights are read fresh for the current school, then one path is taken in priority order:
	 * first-run master data, a grade change (outside a school change unless the year changed), a
	 * picture download, a disabled-pictures alert, or the school-change check.
	 */
	private void processManagerSettings() {
		try {
			school = School.getSchoolRights(GeneralSettingsActivity.this,
					Utility.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (appIsFirstRun()) {
			downloadMasterData();
		} else if (gradesChanged&&(!schoolChanged||activeYearChanged)) {
			processGradeChange();
		} else if (imageFlagChanged && managerSettings.isShowStudentImages()) {
			downloadStudentPictures(false);
		} else if (imageFlagChanged) {// previously flag is enabled and
			// downloading from server disabled
			alertOpened = true;
			alert = STUDENT_PIC_DISABLED;
			DisplayAlert(getResources().getString(R.string.stud_pic_disabled));
		} else {
			processSchoolChange();
		}
	}
	private void downloadStudentPictures(boolean displayDialog) {
		studentPictureService = new StudentPicturesService(GeneralSettingsActivity.this, displayDialog);
		studentPictureService.execute(this);
	}

	private void downloadStaffPictures(boolean displayDialog) {
		staffPictureService = new StaffPicturesService(GeneralSettingsActivity.this,displayDialog);
		staffPictureService.execute(this);
	}

	/**
	 * An empty selection stops the chain with an alert whose OK reopens the grade dialog;
	 * otherwise students are downloaded for the new grades.
	 */
	private void processGradeChange() {
		if (generalSettings.getSelectedGradeLevels().length() == 0) {
			gradesChanged = false;
			alert = GRADES_REMOVED;
			DisplayAlert(getResources().getString(R.string.grades_removed_msg));
		} else {
			downloadStudentsInfo(false);
		}
	}
	private void updateGradeSelection() {
		tvCurrentGradeValue.setText(getResources().getString(R.string.currently)
				+" "+generalSettings.getSelectedGradeLevels());
	}
	/**
	 * This checks the sync state of the current school id, which after a confirmed change is the
	 * new school: synced data is shown and the sync time updated, and otherwise the grade choice
	 * starts.
	 */
	private void processSchoolChange() {
		alertOpened = true;
		// Checks the sync state of the current school, which after a confirmed change is the
		// newly chosen one.
		if (School.isDataSyncedForCurrentSchool(this, Utility.getCurrentSchoolId(this))) {
			loadSettings();
			updateSyncTime();
		} else {
			showGradeOptions();
		}
	}
	/**
	 * On a first run with settings already collected, the grade choice is skipped for the
	 * discipline settings. Otherwise the grade count decides: none gives a failure alert, and
	 * exactly one is taken without a dialog.
	 */
	private void showGradeOptions() {
		if (appFirstRun && isSettingsCollected()) {
			finish();
			startActivity(new Intent(getBaseContext(),DisciplineSettingsActivity.class));
		} else {
			String[] grades = getGradeLevels(generalSettings.getCurrentSchool());
			if (grades.length == 0) {
				alertOpened = true;
				alert = SERVICE_FAILURE;
				DisplayAlert(getResources().getString(R.string.no_grades_msg));
			} else if (grades.length==1) {
				generalSettings.setSelectedGradeLevels(getGrades(generalSettings.getCurrentSchool()));
				generalSettings.setFilteredGradeLevels(generalSettings.getSelectedGradeLevels());
				// The single grade leads to the picture question on a first run, or to a student
				// download on a school change; otherwise nothing more happens.
				if (appIsFirstRun()) {
					studentImageConfirm();
				} else if (schoolChanged) {
					downloadStudentsInfo(false);
				}
			} else {
				alertOpened = true;
				// The dialog preselects the current selection for a normal change, and every grade
				// on a first run or a school change.
				showMultipleChoiceItems(
						grades,
						!appIsFirstRun()&&!schoolChanged?getGradeSelection(generalSettings.getCurrentSchool(), generalSettings.getSelectedGradeLevels()):getGradeSelectionForFirstSync(),
						getResources().getString(R.string.select_grades),
						true);
				selected = GRADE;
			}
		}
	}
	private boolean[] getGradeSelectionForFirstSync() {
		String[] grades =  getGradeLevels(generalSettings.getCurrentSchool());
		boolean[] gradeSelection = new boolean[grades.length];
		for (int i = 0; i < grades.length; i++) {
			gradeSelection[i] = true;
		}
		return gradeSelection;
	}
	/**
	 * Sets the static flag read by the demographics screen; this screen is not finished here.
	 */
	private void navigateToDemographics() {
		DemographicsSettingsActivity.generalSettingChanged = true;
		startActivity(new Intent(getBaseContext() ,
				DemographicsSettingsActivity.class));
	}
	@Override
	public void onFailure(Exception exception, String source) {
		// Any failure ends the current chain: the picture and grade flags are cleared, and the
		// alert's OK rolls the settings back through SERVICE_FAILURE.
		alert = SERVICE_FAILURE;
		alertOpened = true;
		imageFlagChanged = false;
		gradesChanged = false;
		if (isNetworkException(exception)) {
			DisplayAlert(exception.getMessage());
		} else if (SAXException.class.equals(exception.getClass())) {
			DisplayAlert(getResources().getString(R.string.service_error) + " " + exception.getMessage());
		} else if (ConnectTimeoutException.class.equals(exception.getClass())
				|| SocketTimeoutException.class.equals(exception.getClass())
				|| SocketException.class.equals(exception.getClass())) {
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		} else {
			System.out.println(exception.getMessage());
			DisplayAlert(getResources().getString(R.string.unable_process_request));
		}
	}

	/*
	 * This overridden method will be called from parent class
	 * if click event for alertbox only for Ok button click 
	 */
	@Override
	public void onAlertOK(int which) {
		alertOpened = false;
		switch (alert) {
		// Rolls back to the backed-up values and redraws the screen; on a first run, the user is
		// sent back to the initial login.
		case SERVICE_FAILURE:
			alert = 0;
			resetSettings();
			loadSettings();
			if(appIsFirstRun()){
				finish();
				startActivity(new Intent(getBaseContext(),InitialLoginActivity.class));
			}
			break;
		// The grade dialog reopens, or the no-grades alert shows when the school now lists none;
		// alertOpened is set again because a new dialog follows.
		case GRADES_REMOVED:
			alert = 0;
			alertOpened = true;
			String[] grades = getGradeLevels(generalSettings.getCurrentSchool());
			 if (grades.length == 0) {
				 tvCurrentGradeValue.setText("");
				DisplayAlert(getResources().getString(R.string.no_grades_msg));
			} else {
				showMultipleChoiceItems(
						grades,
						getGradeSelection(generalSettings.getCurrentSchool(), generalSettings.getSelectedGradeLevels()),
						getResources().getString(R.string.select_grades),
						true);
				selected = GRADE;
			}
			break;
		// The sync time is updated even though the picture download did not run.
		case STUDENT_PIC_DISABLED:
			alert = 0;
			updateSyncTime();
			break;
		}
	}

	/**
	 * Restores the first-run flag and the school id saved by backupSettings. After a school
	 * change, the old school's stored settings are reloaded; otherwise, the backed-up values are
	 * put back in memory without saving. All change flags are then cleared.
	 */
	private void resetSettings() {
		setFirstRun(appFirstRun);
		Utility.saveCurrentSchoolId(this, currentSchoolId);
		if (schoolChanged) {
			Utility.clearSettings();
			try {
				getSettingDetails(currentSchoolId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			generalSettings.setCurrentSchool(currentSchool);
			generalSettings.setSelectedGradeLevels(selectedGradeLevels);
			generalSettings.setShowStudentPictures(showStudentPictures);
			generalSettings.setYear(year);
		}
		schoolChanged = false;
		imageFlagChanged = false;
		gradesChanged = false;
		activeYearChanged=false;
	}
	@Override
	public void onBackPressed() {
		// The settings are saved for the current school before leaving, so changes that no branch
		// saved, such as the name view, are kept.
		generalSettings.save(Utility.getCurrentSchoolId(this));
		super.onBackPressed();
	}
}
