/*
 * Base activity that supplies menu handling, sign-out and data wiping, alert, confirm and
 * multi-choice dialogs, and a chain of sync steps. Each download method starts a new service and
 * passes it this activity, which implements IDownloadCallback, so results return through onSuccess
 * and onFailure. The check methods read per-school settings and pick the next service, or skip to
 * a later check, until the chain reaches updateSyncTime or the notification service. Static flags
 * shared by all activities record which modules must reload and whether students, staff or
 * sections were already refreshed by a manual sync. Subclasses override the empty hooks onAlertOK,
 * onConfirm, onCancel, onMultiSelect, onSuccess and onFailure.
 */
package com.ralnovel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.AttendanceCodesService;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.CourseMarkingPeriodsService;
import com.ralnovel.services.DBFieldsService;
import com.ralnovel.services.DisciplineCodesService;
import com.ralnovel.services.GetContactFieldDataService;
import com.ralnovel.services.GetContactFieldService;
import com.ralnovel.services.GetMobileAppSettingsService;
import com.ralnovel.services.GetScheduleTimesService;
import com.ralnovel.services.GetStudentsFieldDataService;
import com.ralnovel.services.ManagerSettingsService;
import com.ralnovel.services.NarrativeService;
import com.ralnovel.services.NotificationService;
import com.ralnovel.services.PostMobileAppSettingsService;
import com.ralnovel.services.RCCommentsService;
import com.ralnovel.services.RCSkillGradesService;
import com.ralnovel.services.RCSkillsService;
import com.ralnovel.services.RelationsService;
import com.ralnovel.services.RotationDaysService;
import com.ralnovel.services.RotationDetailService;
import com.ralnovel.services.SchoolSettingsService;
import com.ralnovel.services.SchoolsService;
import com.ralnovel.services.SectionGradesService;
import com.ralnovel.services.SectionInfoService;
import com.ralnovel.services.SectionSchedulesService;
import com.ralnovel.services.SkillMarkingPeriodsService;
import com.ralnovel.services.StaffAttendanceService;
import com.ralnovel.services.StaffFieldDataService;
import com.ralnovel.services.StaffService;
import com.ralnovel.services.StudentAttendanceService;
import com.ralnovel.services.StudentIncidentsService;
import com.ralnovel.services.StudentsService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.services.WriteIncidentDataService;
import com.ralnovel.util.ApNotifyMenuOption;
import com.ralnovel.util.MenuOption;
import com.ralnovel.util.Utility;

import java.io.File;
import java.util.List;

/**
 * The base activity class that is extended by other activity classes in the
 * application
 */
@SuppressLint("HandlerLeak")
public class FragmentBaseActivity extends FragmentActivity implements
		IDownloadCallback {

	/**
	 * Boolean variables indicate whether to check for updates
	 */
	public static boolean reloadStudents = false, reloadDB = false,
			reloadAT = false, reloadRC = false, reloadSC = false,
			reloadDS = false;
	/**
	 * Cleared by resetManualSyncFlags; when this or studentsUpdated is true, the narrative checks
	 * are started with confirmation turned off.
	 */
	public static boolean sectionsUpdated = false;
	/**
	 * Cleared by resetManualSyncFlags; downloadSchedulesCheck and downloadSectionDetailsCheck pass
	 * its negation to downloadSectionInfo, so section info asks for confirmation only while staff
	 * has not been updated.
	 */
	public static boolean staffUpdated = false;

	/**
	 * Cleared by resetManualSyncFlags and combined with sectionsUpdated to choose the flag passed
	 * to downloadNarrativesCheck.
	 */
	public static boolean studentsUpdated = false;

	/**
	 * Menu manager object that manages menu functionalities
	 */
	protected MenuOption menuManager;

	protected GeneralSettings generalSettings;

	/**
	 * Set together by updateModuleSettings, with each module's own flag combined with the school's
	 * rights; the module check methods later reload single fields from the stored settings without
	 * that rights combination, replacing the combined value.
	 */
	protected DemographicsSettings dbSettings;
	protected AttendanceSettings atSettings;
	protected ScheduleSettings scSettings;
	protected ReportCardsSettings rcSettings;
	protected DisciplineSettings dsSettings;

	/**
	 * Flag that indicates the sign in status
	 */
	protected static boolean signedIn = false;

	/**
	 * Creates the base activity window
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// The popup theme is set here, before any layout is inflated, so that it applies to the
		// subclass's views.
		super.onCreate(savedInstanceState);
		setTheme(R.style.PopupActivity);
		// Created here because onCreateOptionsMenu and onOptionsItemSelected both use it without a
		// null check.
		menuManager = new ApNotifyMenuOption();
	}

	/**
	 * Called on menu open
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the menu that menuManager filled appear.
		menuManager.setMenu(this, menu);
		return true;
	}

	/**
	 * Called on menu item click
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled here, and every other item goes to menuManager; the
		// method returns false in both cases.
		if (item.getItemId() == R.id.itemSettings) {
			startActivity(new Intent(getBaseContext(), SettingsActivity.class));
		} else {
			menuManager.onMenuClick(this, item);
		}
		return false;
	}

	/**
	 * Gets called when user logs out
	 */
	public void menuSignOutClick() {
		// The flag is cleared before the "kill" broadcast so that nothing still running sees a
		// signed-in state after logout.
		signedIn = false;
		Intent initialLogin = new Intent(getBaseContext(), LoginActivity.class);
		sendBroadcast(new Intent("kill"));
		startActivity(initialLogin);
	}

	/**
	 * Works like menuSignOutClick but opens the initial login screen and leaves signedIn
	 * unchanged.
	 */
	public void appFirstRunSignOff() {
		Intent initialLogin = new Intent(getBaseContext(),
				InitialLoginActivity.class);
		sendBroadcast(new Intent("kill"));
		startActivity(initialLogin);
	}

	/**
	 * Checks whether the app is used for the very first time
	 * 
	 * @return Boolean value indicating if app is used first
	 */
	public boolean appIsFirstRun() {
		SharedPreferences mobilePrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to true when the key was never written, so a fresh install counts as a first
		// run; wipeData sets it back to true through Utility.setFirstRunAsTrue.
		boolean firstRun = mobilePrefs.getBoolean("FIRSTRUN", true);
		return firstRun;
	}

	/**
	 * Checks whether the application settings such as report cards settings,
	 * attendance settings have been collected from the ralnovel server
	 * 
	 * @return Boolean value indicating whether settings have been collected
	 */
	public boolean isSettingsCollected() {
		// Returns false until the "settings_collected" key has been stored as true.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"settings_collected", false);

	}

	/**
	 * Checks whether the user account is valid
	 * 
	 * @return Boolean value indicating whether the user account is valid
	 */
	public boolean isAccountValid() {
		// Returns false when the key is missing; wipeData also stores false through
		// Utility.setAccountValidity.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"account_valid", false);
	}

	/**
	 * Displays an Alert box with the given text to the user
	 * 
	 * @param text
	 *            The text to be displayed
	 */
	public void DisplayAlert(String text) {
		// The text goes through alertViewHandler so the dialog is built on the handler's thread. A
		// freshly obtained message has what 0, so onAlertOK receives 0 for alerts shown this way.
		Message msg = Message.obtain(alertViewHandler);
		msg.obj = text;
		alertViewHandler.sendMessage(msg);
	}

	/**
	 * Displays an Alert box with the given text to the user
	 * 
	 * @param text
	 *            The text to be displayed
	 */
	public void DisplayAlert(String text, int id) {
		// The id rides in msg.what and returns to onAlertOK when OK is pressed, so a subclass can
		// tell which alert was acknowledged.
		Message msg = Message.obtain(alertViewHandler);
		msg.obj = text;
		msg.what = id;
		alertViewHandler.sendMessage(msg);
	}

	/**
	 * Handler that creates and displays error alert box to the user
	 */
	private Handler alertViewHandler = new Handler() {
		// The handler is created when the activity is constructed, so messages are handled on that
		// thread's looper.
		public void handleMessage(Message msg) {
			String text = (String) msg.obj;
			// Copied into a final local so the anonymous OK listener can capture it.
			final int id = msg.what;
			// 1. Instantiate an AlertDialog.Builder with its constructor
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FragmentBaseActivity.this);

			// 2. Chain together various setter methods to set the dialog
			// characteristics
			builder.setMessage(text)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// OK is the only button, and the dialog cannot be cancelled,
									// so this is the only way out of the dialog.
									onAlertOK(id);
								}
							});

			// 3. Get the AlertDialog from create()
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	/**
	 * Empty hook; subclasses override it to react when a particular alert is dismissed.
	 */
	public void onAlertOK(int id) {

	}

	/**
	 * Clears local data and the session first, then broadcasts "kill", and finally opens the web
	 * service settings screen so the user can reconfigure.
	 */
	protected void killApp() throws ADPException {
		wipeData();

		// Kill all services and activities
		sendBroadcast(new Intent("kill"));
		startActivity(new Intent(getBaseContext(), WebSrvcSettingsActivity.class));
	}

	/**
	 * Each module counts as enabled only if its own setting is on and the school's rights for it
	 * are not "0". The results are stored in the activity's fields.
	 */
	protected void updateModuleSettings() {
		// Every setting is loaded and combined before any field is assigned, so an ADPException
		// from any load leaves all five fields at their previous values.
		try {

			// Rights and settings are both read for the current school id, which is fetched twice
			// here.
			School currentSchool = School.getSchoolRights(this, Utility
					.getCurrentSchoolId(this));
			int schoolID = Utility.getCurrentSchoolId(this);
			DemographicsSettings demographicsSettings = DemographicsSettings
					.getDemographicsSettings(this, schoolID);
			AttendanceSettings attendanceSettings = AttendanceSettings
					.getAttendanceSettings(this, schoolID);
			ReportCardsSettings reportCardsSettings = ReportCardsSettings
					.getReportCardsSettings(this, schoolID);
			ScheduleSettings scheduleSettings = ScheduleSettings
					.getScheduleSettings(this, schoolID);
			DisciplineSettings disciplineSettings = DisciplineSettings
					.getDisciplineSettings(this, schoolID);

			// For example, a setting that is enabled with db_rights "1" stays enabled, while
			// db_rights "0" disables it no matter what the setting says.
			demographicsSettings.setEnable(demographicsSettings.isEnable()
					&& !currentSchool.getDb_rights().equals("0"));
			attendanceSettings.setEnable(attendanceSettings.isEnable()
					&& !currentSchool.getAt_rights().equals("0"));
			reportCardsSettings.setEnable(reportCardsSettings.isEnable()
					&& !currentSchool.getRc_rights().equals("0"));
			scheduleSettings.setEnable(scheduleSettings.isEnable()
					&& !currentSchool.getSc_rights().equals("0"));
			disciplineSettings.setEnable(disciplineSettings.isEnable()
					&& !currentSchool.getDs_rights().equals("0"));
			dbSettings = demographicsSettings;
			atSettings = attendanceSettings;
			rcSettings = reportCardsSettings;
			scSettings = scheduleSettings;
			dsSettings = disciplineSettings;
		} catch (ADPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels auto sync, logs out, marks the account invalid, clears the school sync data and the
	 * student and staff tables, deletes the cached images, and then marks the next launch as a
	 * first run.
	 */
	protected void wipeData() {
		Utility.cancelAutoSync(getBaseContext());
		Utility.logout(this);
		Utility.setAccountValidity(this, false);
		School.clearDataSync(this);
		Student.emptyTable(this);
		Staff.emptyTable(this);

		// The image cache lives under the app's folder on external storage, so it is removed
		// explicitly here rather than with the database tables.
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File dir = new File(extStorageDirectory
				+ "/Android/data/com.ralnovel.activity/cache/images");
		Utility.delete(dir);
		Utility.setFirstRunAsTrue(this);
	}

	/**
	 * Every download method below follows this pattern: a new service instance, this activity as
	 * callback, and the readConfirmation flag passed through. The activity is also the Context
	 * argument to execute.
	 */
	protected void downloadStudentsInfo(boolean readConfirmation) {
		new StudentsService(this, readConfirmation)
				.execute((Context) this);
	}

	/**
	 * Unlike the download methods, this takes no confirmation flag.
	 */
	protected void postSettings() {
		new PostMobileAppSettingsService(this).execute((Context) this);
	}

	/**
	 * Starts the staff list download; staff field values are fetched separately by
	 * downloadStaffFieldsData.
	 */
	protected void downloadStaffs(boolean readConfirmation) {
		new StaffService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadStaffFieldsData(boolean readConfirmation) {
		new StaffFieldDataService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadStudentFieldsValues(boolean readConfirmation) {
		new GetStudentsFieldDataService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadRelations(boolean readConfirmation) {
		new RelationsService(this, readConfirmation).execute((Context) this);
	}

	/**
	 * The first step of the demographics branch, which downloadDBCheck starts when demographics is
	 * enabled.
	 */
	protected void downloadDBFields(boolean readConfirmation) {
		new DBFieldsService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadContactFieldsValues(boolean readConfirmation) {
		new GetContactFieldDataService(this, readConfirmation)
				.execute((Context) this);
	}

	/**
	 * The first step of the attendance branch, which downloadATCheck starts when attendance is
	 * enabled.
	 */
	protected void downloadAttendanceCodes(boolean readConfirmation) {
		new AttendanceCodesService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadStudentAttendanceInfo(boolean readConfirmation) {
		new StudentAttendanceService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadStaffAttendanceInfo(boolean readConfirmation) {
		new StaffAttendanceService(this, readConfirmation)
				.execute((Context) this);
	}

	/**
	 * The first step of the report-card branch, which downloadRCCheck starts when report cards are
	 * enabled.
	 */
	protected void downloadMarkingPeriods(boolean readConfirmation) {
		new CourseMarkingPeriodsService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadSectionInfo(boolean readConfirmation) {
		new SectionInfoService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadSectionGradesInfo(boolean readConfirmation) {
		new SectionGradesService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadSkillMarkingPeriods(boolean readConfirmation) {
		new SkillMarkingPeriodsService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadRCSkills(boolean readConfirmation) {
		new RCSkillsService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadSkillGrades(boolean readConfirmation) {
		new RCSkillGradesService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadNarratives(boolean readConfirmation) {
		new NarrativeService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadRCComments(boolean readConfirmation) {
		new RCCommentsService(this, readConfirmation).execute((Context) this);
	}

	/**
	 * The first step of the schedule branch, which downloadSCCheck starts when schedules are
	 * enabled.
	 */
	protected void downloadRotations(boolean readConfirmation) {
		new RotationDetailService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadRotationDays(boolean readConfirmation) {
		new RotationDaysService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadSchedules(boolean readConfirmation) {
		new SectionSchedulesService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadScheduleTimes(boolean readConfirmation) {
		new GetScheduleTimesService(this, readConfirmation)
				.execute((Context) this);
	}

	/**
	 * The first step of the discipline branch, which downloadDSCheck starts when discipline is
	 * enabled.
	 */
	protected void downloadDisciplineCodes(boolean readConfirmation) {
		new DisciplineCodesService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadStudentIncidents(boolean readConfirmation) {
		new StudentIncidentsService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadSchoolsInfo(boolean readConfirmation) {
		new SchoolsService(this, readConfirmation).execute((Context) this);
	}

	protected void downloadATCheck(boolean reloadPreferenceAfterSync) {
		// The settings are held in a local variable, so the atSettings field keeps whatever
		// updateModuleSettings stored.
		AttendanceSettings atSettings = null;
		try {
			atSettings = AttendanceSettings.getAttendanceSettings(
					getBaseContext(), Utility
							.getCurrentSchoolId(getBaseContext()));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		// Enabled attendance starts with attendance codes; otherwise the chain moves straight to
		// the report-card check with the same flag.
		if (atSettings.isEnable()) {
			downloadAttendanceCodes(reloadPreferenceAfterSync);
		} else {
			downloadRCCheck(reloadPreferenceAfterSync);
		}
	}

	protected void downloadRCCheck(boolean reloadPreferenceAfterSync) {
		try {
			// Stored in the rcSettings field, which downloadSchedulesCheck,
			// downloadSectionDetailsCheck and the skill and narrative checks read later without
			// reloading it.
			rcSettings = ReportCardsSettings.getReportCardsSettings(
					getBaseContext(), Utility
							.getCurrentSchoolId(getBaseContext()));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (rcSettings.isEnable()) {
			downloadMarkingPeriods(reloadPreferenceAfterSync);

		} else {
			// Skipping report cards always passes false to the schedule check, whatever flag this
			// method received.
			downloadSCCheck(false);
		}
	}

	protected void downloadSchedulesCheck(boolean reloadPreferenceAfterSync) {
		// An empty current rotation skips schedules and goes to the discipline check. Otherwise,
		// schedules are downloaded when report cards are enabled, and section info when they are
		// not. Both scSettings and rcSettings must already be loaded.
		if ("".equals(scSettings.getCurrRotation())) {
			downloadDSCheck(true);
		} else {
			if (rcSettings.isEnable()) {
				downloadSchedules(reloadPreferenceAfterSync);
			} else {
				downloadSectionInfo(!staffUpdated);
			}
		}
	}

	protected void downloadSCCheck(boolean reloadPreferenceAfterSync) {
		try {
			// Stored in the scSettings field for the later schedule and section checks.
			scSettings = ScheduleSettings.getScheduleSettings(
					getBaseContext(), Utility
							.getCurrentSchoolId(getBaseContext()));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (scSettings.isEnable()) {
			downloadRotations(reloadPreferenceAfterSync);
		} else {
			// With schedules disabled, the discipline check always receives true.
			downloadDSCheck(true);
		}
	}

	protected void downloadDSCheck(boolean reloadPreferenceAfterSync) {
		try {
			// Stored in dsSettings; when discipline is disabled, the chain goes straight to the
			// section details check.
			dsSettings = DisciplineSettings.getDisciplineSettings(
					getBaseContext(), Utility
							.getCurrentSchoolId(getBaseContext()));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (dsSettings.isEnable()) {
			downloadDisciplineCodes(reloadPreferenceAfterSync);
		} else {
			downloadSectionDetailsCheck();
		}
	}

	protected void downloadSectionDetailsCheck() {
		// Teachers ("T") get section info only when report cards and schedules are both disabled,
		// and the homeroom check otherwise. Every other user type goes to the notification check.
		if (Utility.getUserType(this).equals("T")) {
			if (!rcSettings.isEnable() && !scSettings.isEnable()) {
				downloadSectionInfo(!staffUpdated);
			} else {
				downloadHomeRoomDetailsCheck();
			}
		} else {
			downloadApnotifyCheck();
		}
	}

	protected void downloadApnotifyCheck() {
		// The notification list is flagged before the rights are read, even if the rights lookup
		// then fails.
		NotificationList.getInstance().setSyncApnotify(true);
		School school;
		try {
			school = School.getSchoolRights(getApplicationContext(), Utility.getCurrentSchoolId(getApplicationContext()));
			// Only rights "2" start the notification download. Any other value ends the chain
			// through updateSyncTime, and an ADPException starts neither.
			if (school.getNs_rights().equalsIgnoreCase("2")) {
				new NotificationService(this, false).execute((Context) this);
			} else {
				updateSyncTime();
			}
		} catch (ADPException e) {
			e.printStackTrace();
		}

	}

	protected void downloadHomeRoomDetailsCheck() {
		// Enabled demographics with at least one non-blank selected field id ends the chain
		// through updateSyncTime. Otherwise, student field values are downloaded without
		// confirmation.
		if (dbSettings.isEnable()
				&& !"".equals(dbSettings.getSelectedDemographicsFieldIDs()
						.trim())) {
			updateSyncTime();
		} else {
			downloadStudentFieldsValues(false);
		}
	}

	protected void downloadRCCommentsCheck(boolean reloadPreferenceAfterSync) {
		// Comments are downloaded only when report cards are set to show them; otherwise the chain
		// moves on to the schedule check with false.
		if (rcSettings.isShowComments()) {
			downloadRCComments(reloadPreferenceAfterSync);
		} else {
			downloadSCCheck(false);
		}
	}

	protected void downloadContactFields(boolean readConfirmation) {
		new GetContactFieldService(this, readConfirmation)
				.execute((Context) this);
	}

	protected void downloadSkillMarkingPeriodsCheck(
			boolean reloadPreferenceAfterSync) {
		// With report cards enabled, skill grades decide between skill marking periods and
		// narratives. For example, studentsUpdated false and sectionsUpdated false give narratives
		// the flag true. With report cards disabled, schedules or the homeroom check follow,
		// depending on scSettings.
		if (rcSettings.isEnable()) {

			if (rcSettings.isShowSkillGrades()) {
				downloadSkillMarkingPeriods(reloadPreferenceAfterSync);
			} else {
				downloadNarrativesCheck(studentsUpdated || sectionsUpdated ? false : true);
			}
		} else {
			if (scSettings.isEnable()) {
				downloadSchedules(false);
			} else {
				downloadHomeRoomDetailsCheck();
			}
		}
	}

	protected boolean incidentsNotInSync() {
		// Only incidents of the current school are counted; any count above zero means an upload
		// is pending.
		List<Incident> incidents = Incident.getIncidentsNotInSync(this,
				Utility.getCurrentSchoolId((this)));
		return incidents.size() > 0;
	}

	protected void syncIncidents() {
		new WriteIncidentDataService(this).execute(this);
	}

	protected void uploadIncidentsCheck() {
		// When unsynced incidents exist, they are uploaded only with discipline rights "2". If the
		// rights are different or cannot be read, no further step is started from here. With
		// nothing to upload, the section details check follows.
		if (incidentsNotInSync()) {
			School rights = null;
			try {
				rights = School.getSchoolRights(this,
						Utility.getCurrentSchoolId(this));
			} catch (ADPException e) {
				e.printStackTrace();
			}
			if (rights != null && "2".equals(rights.getDs_rights())) {
				syncIncidents();
			}
		} else {
			downloadSectionDetailsCheck();
		}
	}

	protected void downloadContactsCheck() {
		// Unlike downloadHomeRoomDetailsCheck, the field id string is not trimmed here, so a
		// string of spaces counts as a selection.
		if (dbSettings.isEnable()
				&& !"".equals(dbSettings.getSelectedDemographicsFieldIDs())) {
			try {
				ManagerSettings managerSettings = ManagerSettings
						.getManagerSettings(this,
								Utility.getCurrentSchoolId(this));
				// When contacts are enabled, relations come next. Otherwise a null or blank staff
				// field id list skips to attendance, and a non-blank list downloads staff field
				// data first.
				if (managerSettings.isContactsEnabled()) {
					downloadRelations(true);
				} else {
					if (dbSettings.getSelectedStaffFieldIDs() != null) {
						if ("".equals(dbSettings.getSelectedStaffFieldIDs()
								.trim())) {
							downloadATCheck(true);
						} else {
							downloadStaffFieldsData(false);
						}
					} else {
						downloadATCheck(true);
					}
				}
			} catch (ADPException e) {
				e.printStackTrace();
			}
		} else {
			updateSyncTime();
		}
	}

	protected void downloadNarrativesCheck(boolean reloadPreferenceAfterSync) {
		// Narratives are downloaded when shown; otherwise the flag passes unchanged to the
		// comments check.
		if (rcSettings.isShowNarratives()) {
			downloadNarratives(reloadPreferenceAfterSync);
		} else {
			downloadRCCommentsCheck(reloadPreferenceAfterSync);
		}
	}

	protected void downloadSkillsInfoCheck(boolean reloadPreferenceAfterSync) {
		// The length check catches strings made only of commas. For example, ",," splits into an
		// empty array because Java drops trailing empty strings, so skills are skipped and
		// narratives follow.
		if ("".equals(rcSettings.getSelectedSkillMarkingPeriods())
				|| rcSettings.getSelectedSkillMarkingPeriods().split(",").length == 0) {
			downloadNarrativesCheck(studentsUpdated || sectionsUpdated ? false : true);
		} else {
			downloadRCSkills(reloadPreferenceAfterSync);
		}
	}

	protected void downloadStudentContactsCheck(
			boolean reloadPreferenceAfterSync) {
		// With no contact fields selected, the staff field ids decide between staff field data and
		// the attendance check. Otherwise, contact field values are downloaded.
		if ("".equals(dbSettings.getSelectedContactFieldIDs())
				|| dbSettings.getSelectedContactFieldIDs().split(",").length == 0) {
			if (dbSettings.getSelectedStaffFieldIDs() != null) {
				if ("".equals(dbSettings.getSelectedStaffFieldIDs().trim())) {
					downloadATCheck(reloadPreferenceAfterSync);
				} else {
					downloadStaffFieldsData(false);
				}
			} else {
				downloadATCheck(reloadPreferenceAfterSync);
			}
		} else {
			downloadContactFieldsValues(reloadPreferenceAfterSync);
		}
	}

	protected void downloadStudentFieldValuesCheck(
			boolean reloadPreferenceAfterSync) {
		// The null test comes first, so the equals and split calls that follow never see null.
		if (dbSettings.getSelectedDemographicsFieldIDs() == null
				|| "".equals(dbSettings.getSelectedDemographicsFieldIDs())
				|| dbSettings.getSelectedDemographicsFieldIDs().split(",").length == 0) {
			try {
				ManagerSettings managerSettings = ManagerSettings
						.getManagerSettings(this,
								Utility.getCurrentSchoolId(this));
				if (managerSettings.isContactsEnabled()) {
					downloadRelations(true);
				} else {
					if (dbSettings.getSelectedStaffFieldIDs() != null) {
						if ("".equals(dbSettings.getSelectedStaffFieldIDs()
								.trim())) {
							downloadATCheck(reloadPreferenceAfterSync);
						} else {
							downloadStaffFieldsData(false);
						}
					} else {
						downloadATCheck(reloadPreferenceAfterSync);
					}
				}
			} catch (ADPException e) {
				e.printStackTrace();
			}
		} else {
			downloadStudentFieldsValues(reloadPreferenceAfterSync);
		}
	}

	protected void downloadDBCheck(boolean reloadPreferenceAfterSync) {
		try {
			// Stored in dbSettings, which the contact, homeroom and student field checks read
			// later.
			dbSettings = DemographicsSettings.getDemographicsSettings(
					getBaseContext(), Utility
							.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (dbSettings.isEnable()) {
			downloadDBFields(reloadPreferenceAfterSync);
		} else {
			downloadATCheck(reloadPreferenceAfterSync);
		}

	}

	/**
	 * Marks all modules for reload and updates the last sync time on the
	 * server
	 */
	protected void updateSyncTime() {
		// All six reload flags are raised before the server call, so screens reload their modules
		// on next use whatever the service reports.
		reloadStudents = true;
		reloadDB = true;
		reloadAT = true;
		reloadRC = true;
		reloadSC = true;
		reloadDS = true;
		SharedPreferences mobilePrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The server url comes from the default preferences and falls back to an empty string when
		// it is not set.
		String url = mobilePrefs.getString("url", "");
		new UpdateLastSyncTimeService(this).execute(url);
	}

	protected void checkActiveYearChange() {
		// When data for the current school is already synced, school settings are downloaded.
		// Otherwise, the active year is marked as changed, this activity finishes, and the general
		// settings screen opens.
		if (School.isDataSyncedForCurrentSchool(this,
				Utility.getCurrentSchoolId(this))) {
			downloadSchoolSettings();
		} else {
			GeneralSettingsActivity.activeYearChanged = true;
			finish();
			startActivity(new Intent(getBaseContext(),
					GeneralSettingsActivity.class));
		}
	}

	protected void downloadManagerSettings() {
		new ManagerSettingsService(this).execute((Context) this);
	}

	protected void downloadAppSettings() {
		new GetMobileAppSettingsService(this).execute((Context) this);
	}

	protected void downloadSchoolSettings() {
		new SchoolSettingsService(this).execute(this);
	}

	/**
	 * Yes sits on the negative button and No on the positive one, so onConfirm is tied to the
	 * negative slot; the dialog cannot be cancelled, so one of the two hooks always runs.
	 */
	public void confirm(String text) {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 2. Chain together various setter methods to set the dialog
		// characteristics
		builder.setMessage(text)
				.setNegativeButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onConfirm();
							}
						})
				.setPositiveButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onCancel();
							}
						});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Empty hook, run when the user answers Yes in confirm.
	 */
	protected void onConfirm() {

	}

	/**
	 * Empty hook, run when the user answers No in confirm.
	 */
	protected void onCancel() {

	}

	protected void checkUserValidity() {
		// The manual sync flags are cleared before the device check, so the steps after it fetch
		// students, staff and sections again.
		resetManualSyncFlags();

		SharedPreferences mobilePrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String url = mobilePrefs.getString("url", "");
		new CheckMobileDeviceActiveService(this).execute(url);

	}

	protected void resetManualSyncFlags() {
		// Students, Staff data and section data need to be fetched from server
		studentsUpdated = false;
		staffUpdated = false;
		sectionsUpdated = false;
	}

	/**
	 * The caller's selections array is changed in place as boxes are ticked, and onMultiSelect
	 * receives that same array.
	 */
	protected void showMultipleChoiceItems(final String[] items, final boolean[] selections,
			String title, boolean requireSelection) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMultiChoiceItems(items, selections,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						selections[which] = isChecked;
					}
				});

		// Click handling is replaced after show() so the dialog stays open without a selection
		builder.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// A required selection makes the dialog non-cancelable with no cancel button. Otherwise, a
		// cancel button in the positive slot closes the dialog without calling onMultiSelect.
		if (requireSelection) {
			builder.setCancelable(false);
		} else {
			builder.setPositiveButton(
					getResources().getString(R.string.cancel), null);
		}

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// getButton returns the button only after show, which is why the listener is attached
		// here.
		alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With nothing ticked, an alert is shown and this dialog stays open; with one or
				// more ticked, it closes and onMultiSelect runs.
				if (getCountofSelections(selections) > 0) {
					alertDialog.dismiss();
					onMultiSelect(items, selections);
				} else {
					DisplayAlert(FragmentBaseActivity.this.getResources().getString(
							R.string.no_option_selected_msg));
				}
			}
		});

	}

	/**
	 * Empty hook; it receives the items and the caller's selections array once at least one item
	 * is ticked.
	 */
	public void onMultiSelect(String[] items, boolean[] selections) {

	}

	/**
	 * Counts the true entries. An empty array gives 0, and {true, false, true} gives 2.
	 */
	public int getCountofSelections(boolean[] selections) {
		int count = 0;
		for (int i = 0; i < selections.length; i++) {
			if (selections[i] == true) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Empty; subclasses override it to start the next step of the sync chain when a service
	 * succeeds.
	 */
	@Override
	public void onSuccess(String message, String response) {

	}

	/**
	 * Empty; subclasses override it to handle a failed service.
	 */
	@Override
	public void onFailure(Exception exception, String response) {

	}

}
