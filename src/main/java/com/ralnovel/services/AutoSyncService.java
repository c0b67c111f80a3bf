/*
 * Downloads a school system's data from a web service for every synced school and stores it
 * through XML parsers, while keeping a foreground notification up. onHandleIntent marks the pass
 * as running, calls syncData, then posts a completed or error notification depending on whether
 * the static notificationMessage was filled in. syncData checks the device account for the current
 * school and refreshes the school list. Then, for each synced school, it reloads the module
 * settings, narrows them by that school's rights and downloads only the enabled modules in a fixed
 * order. Each helper sends one numbered request to the shared url and parses the InputSource;
 * exceptions that reach syncData's catch become the error text.
 */
package com.ralnovel.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.BaseActivity;
import com.ralnovel.activity.Common;
import com.ralnovel.activity.R;
import com.ralnovel.activity.WebSrvcSettingsActivity;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.Contact;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.AttendanceCodesParser;
import com.ralnovel.xmlparser.CheckMobileDeviceActiveParser;
import com.ralnovel.xmlparser.CourseMarkingPeriodsParser;
import com.ralnovel.xmlparser.DBFieldsParser;
import com.ralnovel.xmlparser.DisciplineCodesParser;
import com.ralnovel.xmlparser.GetContactFieldDataParser;
import com.ralnovel.xmlparser.GetContactFieldParser;
import com.ralnovel.xmlparser.GetScheduleTimesParser;
import com.ralnovel.xmlparser.GetStudentsFieldDataParser;
import com.ralnovel.xmlparser.ManagerSettingsParser;
import com.ralnovel.xmlparser.NarrativeParser;
import com.ralnovel.xmlparser.RCCommentsParser;
import com.ralnovel.xmlparser.RCSkillGradesParser;
import com.ralnovel.xmlparser.RCSkillsParser;
import com.ralnovel.xmlparser.RelationsParser;
import com.ralnovel.xmlparser.RotationDaysParser;
import com.ralnovel.xmlparser.RotationDetailParser;
import com.ralnovel.xmlparser.SchoolParser;
import com.ralnovel.xmlparser.SchoolSettingsParser;
import com.ralnovel.xmlparser.SectionGradesParser;
import com.ralnovel.xmlparser.SectionInfoParser;
import com.ralnovel.xmlparser.SectionSchedulesParser;
import com.ralnovel.xmlparser.SkillMarkingPeriodsParser;
import com.ralnovel.xmlparser.StaffAttendanceParser;
import com.ralnovel.xmlparser.StaffFieldDataParser;
import com.ralnovel.xmlparser.StaffParser;
import com.ralnovel.xmlparser.StudentAttendanceParser;
import com.ralnovel.xmlparser.StudentIncidentsParser;
import com.ralnovel.xmlparser.StudentParser;
import com.ralnovel.xmlparser.UpdateLastSyncTimeParser;
import com.ralnovel.xmlparser.WriteIncidentDataParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * As an IntentService, onHandleIntent runs on a worker thread and handles queued intents one at a
 * time, so two passes of syncData never overlap inside one service instance.
 */
public class AutoSyncService extends IntentService {

	/**
	 * Fetched in onHandleIntent and used to cancel, replace and post the two notifications
	 * identified by the ids below.
	 */
	NotificationManager notificationManager;
	/**
	 * Per-school settings, replaced for every school by loadSettings; the enable flags of the
	 * module settings are then lowered by updateModuleSettings before syncData reads them.
	 */
	GeneralSettings gSettings;
	ManagerSettings mSettings;
	DemographicsSettings dbSettings;
	AttendanceSettings atSettings;
	ReportCardsSettings rcSettings;
	ScheduleSettings scSettings;
	DisciplineSettings dsSettings;
	/**
	 * Starts true and is recomputed by every successful checkAccountValidity; the helpers that
	 * take it pass it as the third WebService argument and to their parser.
	 */
	boolean syncChanges = true;

	/**
	 * Empty until syncData builds it at the start of a pass; every download helper reads it.
	 */
	String url = "";

	/**
	 * Id of the foreground progress notification, also used as the startForeground id in onCreate.
	 */
	final int AUTOSYNC_NOTIFICATION = 1;
	/**
	 * Id of the result notification; it is cancelled when a new pass starts so the last pass's
	 * result is not shown during the new one.
	 */
	final int AUTOSYNC_COMPLETED_NOTIFICATION = 2;

	/**
	 * Empty means the pass succeeded. It is cleared at the start of each pass and filled either by
	 * syncData's catch or by the inactive-device branch of checkAccountValidity.
	 */
	public static String notificationMessage = "";

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public AutoSyncService() {
		super("AutoSyncService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On O and later, startMyOwnForeground only registers the channel, and the service enters
		// the foreground with a real notification in onHandleIntent. Older versions go to the
		// foreground here with an empty Notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startMyOwnForeground();
		} else
			startForeground(AUTOSYNC_NOTIFICATION, new Notification());
	}

	private void startMyOwnForeground() {
		// registers the notification channel used for sync notifications
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String NOTIFICATION_CHANNEL_ID = "com.ralnovel.activity";
				String channelName = "RalnoVel Sync";
				// IMPORTANCE_HIGH lets notifications on this channel interrupt the user, as the
				// lights and vibration settings below do.
				NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
				chan.setDescription("Auto Sync initialing.");
				chan.enableLights(true);
				chan.setLightColor(Color.RED);
				chan.enableVibration(true);
				// Android reads this array as alternating off and on durations in milliseconds,
				// starting with an off delay of 100.
				chan.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				chan.setShowBadge(false);
				// Creating a channel whose id already exists does not duplicate it, so this can
				// run every time the service is created.
				notificationManager.createNotificationChannel(chan);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// syncData catches Exception internally, so control normally reaches the reset of this
		// flag at the end of the method.
		Common.autoSyncInProgress = true;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(AUTOSYNC_COMPLETED_NOTIFICATION);

		// Reuses AUTOSYNC_NOTIFICATION, so the progress text replaces whatever notification
		// onCreate started the foreground with.
		startForeground(AUTOSYNC_NOTIFICATION, Utility.createNotification(this, getResources().getString(R.string.auto_sync_progress_msg), true));
		// Reset before syncData so a message left by the previous pass does not turn this pass
		// into an error report.
		notificationMessage  = "";

		Log.d("Statusp", "Sync started");
		syncData();

		// Whitespace-only text counts as success because of trim.
		if (!"".equals(notificationMessage.trim())) {
			// The shown text is the error string, a space, then the message, e.g. the exception
			// text from syncData or the device-inactive string.
			notificationManager.notify(AUTOSYNC_COMPLETED_NOTIFICATION, Utility.createNotification(this, getResources().getString(R.string.auto_sync_error)  + " " + notificationMessage, false));
			Log.d("Statusp",getResources().getString(R.string.auto_sync_error) + " " + notificationMessage);
		} else {
			notificationManager.notify(AUTOSYNC_COMPLETED_NOTIFICATION, Utility.createNotification(this, getResources().getString(R.string.auto_sync_completed_msg), false));
			Log.d("Statusp","Sync completed " +  getResources().getString(R.string.auto_sync_completed_msg));
		}
		Common.autoSyncInProgress = false;
	}

	/**
	 * Runs the whole download pass: validity check, school list, then per-school modules, then the
	 * sync time. Any exception thrown from a helper ends the pass at that point, skipping the
	 * remaining schools and updateSyncTime.
	 */
	private void syncData() {
		ArrayList<School> activeSchools;
		// The current school is used for the first validity check and for the final sync-time
		// update, whichever schools are looped over.
		int currentSchool = Utility.getCurrentSchoolId(this);
		// The endpoint is built once per pass from the saved web service url and shared by every
		// download helper through the url field.
		url = PreferenceManager.getDefaultSharedPreferences(this).getString("url", "") + getResources().getString(R.string.path);

		try {
			// Cleared before the first validity check as well as inside the loop, so no settings
			// from an earlier pass are reused.
			clearSettings();
			// On an invalid account the pass stops with notificationMessage already set, so no
			// school is downloaded and the sync time is not updated.
			if (!checkAccountValidity(currentSchool)) {
				return;
			}

			// Runs before getSyncedSchools so the loop works on the freshly parsed school list.
			downloadSchools();

			activeSchools = School.getSyncedSchools(this);
			for (int j = 0; j < activeSchools.size(); j++) {
				int SCHOOL_ID = activeSchools.get(j).getId();
				// The static caches are cleared, and then the settings are cleared and loaded
				// again, before each school, so values gathered for one school are not used while
				// parsing the next.
				clearStaticData();
				clearSettings();
				loadSettings(SCHOOL_ID);
				// The current school was already checked before the loop; other schools are
				// checked here, which also resets the BaseActivity updated flags and recomputes
				// syncChanges before their downloads.
				if (SCHOOL_ID != currentSchool) {
					checkAccountValidity(SCHOOL_ID);
				}
				// Must come before any module check below: downloadSchoolSettings ends in
				// updateModuleSettings, which turns off every module whose right for this school
				// is "0".
				downloadSchoolSettings(SCHOOL_ID);
				downlaodManagerSettings(SCHOOL_ID);
				downloadStudents(SCHOOL_ID);
				downloadStaffs(SCHOOL_ID);

				// Only user type "T" gets the staff field data here.
				if (Utility.getUserType(this).equals("T")) {
					downloadStaffFieldsData(SCHOOL_ID);
				}

				if (dbSettings.isEnable()) {
					downloadDBFields(SCHOOL_ID);
					// Field ids are a comma list, e.g. "3,7" splits into two entries; a value such
					// as "," splits into zero entries, so this check skips the download.
					if (dbSettings.getSelectedDemographicsFieldIDs() != null && !"".equals(dbSettings.getSelectedDemographicsFieldIDs()) && dbSettings.getSelectedDemographicsFieldIDs().split(",").length != 0) {
						downloadStudentFieldsValues(SCHOOL_ID);
					}
					if (mSettings.isContactsEnabled()) {
						downloadRelations(SCHOOL_ID);
						downloadContactFields(SCHOOL_ID);
						// Contact field values follow the same comma-list rule, but are only
						// reached when contacts are enabled in the manager settings.
						if (!"".equals(dbSettings.getSelectedContactFieldIDs()) && dbSettings.getSelectedContactFieldIDs().split(",").length != 0) {
							downloadContactFieldsValues(SCHOOL_ID);
						}
					}
					if (dbSettings.getSelectedStaffFieldIDs() != null && !"".equals(dbSettings.getSelectedStaffFieldIDs()) && dbSettings.getSelectedStaffFieldIDs().split(",").length != 0) {
						downloadStaffFieldValues(SCHOOL_ID);
					}
					BaseActivity.reloadDB = true;
				}

				if (atSettings.isEnable()) {
					// Attendance codes are fetched before the student and staff attendance records
					// in the same module.
					downloadAttendanceCodes(SCHOOL_ID);

					downloadStudentAttendanceInfo(SCHOOL_ID);
					downloadStaffAttendanceInfo(SCHOOL_ID);
					BaseActivity.reloadAT = true;
				}

				if (rcSettings.isEnable()) {
					downloadCourseMarkingPeriods(SCHOOL_ID);
					downloadSectionInfo(SCHOOL_ID);
					downloadSectionGradesInfo(SCHOOL_ID);

					// Skill marking periods are downloaded first; skills and skill grades follow
					// only when the selected periods list is non-empty and splits into at least
					// one entry.
					if (rcSettings.isShowSkillGrades()) {
						downloadSkillMarkingPeriods(SCHOOL_ID);
						if (!"".equals(rcSettings.getSelectedSkillMarkingPeriods()) && rcSettings.getSelectedSkillMarkingPeriods().split(",").length != 0) {
							downloadRCSkills(SCHOOL_ID);
							downloadSkillGrades(SCHOOL_ID);
						}
					}

					if (rcSettings.isShowNarratives()) {
						downloadNarratives(SCHOOL_ID);
					}

					if (rcSettings.isShowComments()) {
						downloadRCComments(SCHOOL_ID);
					}
					BaseActivity.reloadRC = true;
				}
				if (scSettings.isEnable()) {
					// Section info and section grades are fetched here only when the report card
					// block above did not already fetch them, so each is requested once per
					// school.
					if (!rcSettings.isEnable()) {
						downloadSectionInfo(SCHOOL_ID);
						downloadSectionGradesInfo(SCHOOL_ID);
					}

					downloadRotations(SCHOOL_ID);
					downloadRotationDays(SCHOOL_ID);
					downloadScheduleTimes(SCHOOL_ID);
					downloadSchedules(SCHOOL_ID);

					BaseActivity.reloadSC = true;
				}
				if (dsSettings.isEnable()) {
					downloadDisciplineCodes(SCHOOL_ID);
					downloadStudentIncidents(SCHOOL_ID);
					// Codes and incidents are downloaded first. syncIncidents runs only when local
					// unsynced incidents exist and the school's discipline right is exactly "2".
					if (incidentsNotInSync(SCHOOL_ID) && "2".equals(activeSchools.get(j).getDs_rights())) {
						syncIncidents(SCHOOL_ID);
					}
					BaseActivity.reloadDS = true;
				}
				if (Utility.getUserType(this).equals("T")) {

					// For "T" users, section info is fetched only when neither the report card nor
					// the schedule block fetched it.
					if (!rcSettings.isEnable() && !scSettings.isEnable()) {
						downloadSectionInfo(SCHOOL_ID);
					}
					// Student field values are fetched here when demographics is off or has no
					// selected field ids.
					if (!dbSettings.isEnable() || dbSettings.getSelectedDemographicsFieldIDs() == null || "".equals(dbSettings.getSelectedDemographicsFieldIDs().trim())) {
						downloadStudentFieldsValues(SCHOOL_ID);
					}
				}
				// Reached only when every download for this school finished without throwing, so a
				// failed school is not marked as synced.
				School.updateSchoolDataSyncToTrue(this, SCHOOL_ID);
			} // end of loop for all active schools

			// Only the current school's sync time is updated, once, after all schools are done.
			updateSyncTime(currentSchool);

		} catch (Exception ex) {
			// The exception text becomes the error shown in onHandleIntent; a null message falls
			// back to the generic string, so notificationMessage is never null here.
			notificationMessage = ex.getMessage();
			if (notificationMessage == null) {
				notificationMessage = getResources().getString(R.string.auto_sync_generic_error);
				Log.d("Statusp", getResources().getString(R.string.auto_sync_generic_error));
			}
			ex.printStackTrace();
		}
	}



	/**
	 * Sends request 32 for the given school and lets UpdateLastSyncTimeParser handle the reply;
	 * parse errors are printed and do not fail the pass.
	 */
	private void updateSyncTime(int SCHOOL_ID) throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		// This request always passes false rather than syncChanges.
		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(32, false, strXMLFilename, SCHOOL_ID);

		UpdateLastSyncTimeParser syncTimeParser = new UpdateLastSyncTimeParser(this, is);

		try {
			syncTimeParser.parse();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Called only when incidentsNotInSync is true and the school's discipline right is "2". It
	 * sends request 22, and WriteIncidentDataParser handles the reply for that school.
	 */
	private void syncIncidents(int SCHOOL_ID) throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is;
		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(22, false, strXMLFilename, SCHOOL_ID);

		WriteIncidentDataParser w = new WriteIncidentDataParser(this, is, SCHOOL_ID);

		try {
			w.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch


	}

	private boolean incidentsNotInSync(int SCHOOL_ID) {
		// True when at least one incident for the school is returned as not in sync.
		return (Incident.getIncidentsNotInSync(this, SCHOOL_ID).size() > 0);
	}

	/**
	 * Request 20; syncChanges goes to both the WebService and the parser, so both use the same
	 * mode.
	 */
	private void downloadStudentIncidents(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(20, false, strXMLFilename, SCHOOL_ID);

		StudentIncidentsParser ps = new StudentIncidentsParser(this, is, syncChanges, SCHOOL_ID);

		try {
			ps.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}


	/**
	 * Request 19, run before downloadStudentIncidents in the discipline block.
	 */
	private void downloadDisciplineCodes(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(19, false, strXMLFilename, SCHOOL_ID);

		DisciplineCodesParser dc = new DisciplineCodesParser(this, is, syncChanges, SCHOOL_ID);

		try {
			dc.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 17, always with false, run last in the schedule block after rotations, rotation days
	 * and schedule times.
	 */
	private void downloadSchedules(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(17, false, strXMLFilename, SCHOOL_ID);

		SectionSchedulesParser sp = new SectionSchedulesParser(this, is, false, SCHOOL_ID);

		try {
			sp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 33, always with false.
	 */
	private void downloadScheduleTimes(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(33, false, strXMLFilename, SCHOOL_ID);

		GetScheduleTimesParser sp = new GetScheduleTimesParser(this, is, false, SCHOOL_ID);

		try {
			sp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}




	/**
	 * Request 18, always with false.
	 */
	private void downloadRotationDays(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(18, false, strXMLFilename, SCHOOL_ID);

		RotationDaysParser rp = new RotationDaysParser(this, is, false, SCHOOL_ID);

		try {
			rp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 24, always with false; it is the first request of the schedule block.
	 */
	private void downloadRotations(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(24, false, strXMLFilename, SCHOOL_ID);

		// The parser receives the same school id that the request uses.
		RotationDetailParser rp = new RotationDetailParser(this, is, false, SCHOOL_ID);

		try {
			rp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 8, only when report card comments are shown.
	 */
	private void downloadRCComments(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(8, false, strXMLFilename, SCHOOL_ID);

		RCCommentsParser cp = new RCCommentsParser(this, is, syncChanges, SCHOOL_ID);

		try {
			cp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Narratives use change mode only when syncChanges is true and neither studentsUpdated nor
	 * sectionsUpdated is set. checkAccountValidity resets both flags to false, so if either is
	 * true by now the request and the parser both get false.
	 */
	private void downloadNarratives(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, (!BaseActivity.studentsUpdated && !BaseActivity.sectionsUpdated && syncChanges));
		is = webService.execute(15, false, strXMLFilename, SCHOOL_ID);

		NarrativeParser np = new NarrativeParser(this, is, (!BaseActivity.studentsUpdated && !BaseActivity.sectionsUpdated && syncChanges), SCHOOL_ID);

		try {
			np.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 16, always with false, run after downloadRCSkills.
	 */
	private void downloadSkillGrades(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(16, false, strXMLFilename, SCHOOL_ID);

		RCSkillGradesParser sc = new RCSkillGradesParser(this, is, false, SCHOOL_ID);

		try {
			sc.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 11, with syncChanges.
	 */
	private void downloadRCSkills(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(11, false, strXMLFilename, SCHOOL_ID);

		RCSkillsParser sk = new RCSkillsParser(this, is, syncChanges, SCHOOL_ID);

		try {
			sk.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 28; syncData checks the selected skill marking periods only after this call.
	 */
	private void downloadSkillMarkingPeriods(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(28, false, strXMLFilename, SCHOOL_ID);

		SkillMarkingPeriodsParser smp = new SkillMarkingPeriodsParser(this, is, syncChanges, SCHOOL_ID);

		try {
			smp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}


	/**
	 * One request per selected grade level, e.g. "9,10" sends two requests with "9" and then "10"
	 * as the file argument. An empty selection still splits into one empty entry, so one request
	 * is sent.
	 */
	private void downloadSectionGradesInfo(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		String[] arr;
		WebService webService;
		InputSource is = null;
		int n = 0;

		String strGrades = gSettings.getSelectedGradeLevels();
		arr = strGrades.split(",");
		if (arr.length > 0) {
			do {
				strXMLFilename = arr[n];
				webService = new WebService(AutoSyncService.this, url, false);
				is = webService.execute(14, false, strXMLFilename, SCHOOL_ID);

				// Existing section grades are deleted only after the first grade's response
				// arrives and before it is parsed; the later grades add to the fresh rows.
				if (n == 0)
					Section.deleteSectionGrades(this, SCHOOL_ID);

				SectionGradesParser sp = new SectionGradesParser(this, is, false, SCHOOL_ID);

				try {
					sp.parse();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}  // end catch
				n++;
			} while (n < arr.length);
		}  // end if

	}

	/**
	 * Change mode is used only when syncChanges is true and staffUpdated is not set.
	 */
	private void downloadSectionInfo(int SCHOOL_ID) throws Exception {


		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, !BaseActivity.staffUpdated && syncChanges);
		is = webService.execute(13, false, strXMLFilename, SCHOOL_ID);

		SectionInfoParser sp = new SectionInfoParser(this, is, (!BaseActivity.staffUpdated && syncChanges), SCHOOL_ID);

		try {
			sp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}


	/**
	 * Request 26, the first request of the report card block.
	 */
	private void downloadCourseMarkingPeriods(int SCHOOL_ID) throws Exception {


		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(26, false, strXMLFilename, SCHOOL_ID);

		CourseMarkingPeriodsParser cmp = new CourseMarkingPeriodsParser(this, is, syncChanges, SCHOOL_ID);

		try {
			cmp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 38, with syncChanges.
	 */
	private void downloadStaffAttendanceInfo(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(38, false, strXMLFilename, SCHOOL_ID);

		StaffAttendanceParser sa = new StaffAttendanceParser(this, is, syncChanges, SCHOOL_ID);

		try {
			sa.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 3; change mode is dropped when studentsUpdated is set.
	 */
	private void downloadStudentAttendanceInfo(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, (!BaseActivity.studentsUpdated && syncChanges));
		is = webService.execute(3, false, strXMLFilename, SCHOOL_ID);

		StudentAttendanceParser sa = new StudentAttendanceParser(this, is, (!BaseActivity.studentsUpdated && syncChanges), SCHOOL_ID);

		try {
			sa.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 5, fetched before both attendance record downloads.
	 */
	private void downloadAttendanceCodes(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is;

		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(5, false, strXMLFilename, SCHOOL_ID);

		AttendanceCodesParser ac = new AttendanceCodesParser(this, is, syncChanges, SCHOOL_ID);

		try {
			ac.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Sends the same request code 37 and the same parser as downloadStaffFieldsData. It runs only
	 * when demographics is enabled and staff field ids are selected.
	 */
	private void downloadStaffFieldValues(int SCHOOL_ID) throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(37, false, strXMLFilename, SCHOOL_ID);

		StaffFieldDataParser sfdp = new StaffFieldDataParser(this, is, false, SCHOOL_ID);

		try {
			sfdp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 10; change mode is dropped when studentsUpdated is set.
	 */
	private void downloadContactFieldsValues(int SCHOOL_ID) throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, (!BaseActivity.studentsUpdated && syncChanges));
		is = webService.execute(10, false, strXMLFilename, SCHOOL_ID);

		GetContactFieldDataParser cfdp = new GetContactFieldDataParser(this, is, (!BaseActivity.studentsUpdated && syncChanges), SCHOOL_ID);

		try {
			cfdp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 9, run after downloadRelations and before the contact field values.
	 */
	private void downloadContactFields(int SCHOOL_ID) throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(9, false, strXMLFilename, SCHOOL_ID);

		GetContactFieldParser cfp = new GetContactFieldParser(this, is, syncChanges, SCHOOL_ID);

		try {
			cfp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 21, with syncChanges, only when contacts are enabled.
	 */
	private void downloadRelations(int SCHOOL_ID) throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(21, false, strXMLFilename, SCHOOL_ID);

		RelationsParser r = new RelationsParser(this, is, syncChanges, SCHOOL_ID);

		try {
			r.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 6, always with false; syncData can reach it from the demographics block or the "T"
	 * block.
	 */
	private void downloadStudentFieldsValues(int SCHOOL_ID) throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(6, false, strXMLFilename, SCHOOL_ID);

		GetStudentsFieldDataParser cfdp = new GetStudentsFieldDataParser(this, is, false, SCHOOL_ID);

		try {
			cfdp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 4, the first request of the demographics block.
	 */
	private void downloadDBFields(int SCHOOL_ID) throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(4, false, strXMLFilename, SCHOOL_ID);

		DBFieldsParser dbp = new DBFieldsParser(this, is, syncChanges, SCHOOL_ID);

		try {
			dbp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}
	/**
	 * Clears the static id and guid caches kept on Student, Staff, Contact and Section between
	 * schools.
	 */
	private void clearStaticData() {
		Student.clearIdsAndGuids();
		Staff.clearStaffGuids();
		Staff.clearStaffIds();
		Contact.clearContactIds();
		Section.clearSectionInfoIds();
	}

	/**
	 * If a getSyncSettings call throws ADPException, it is printed. Fields assigned before the
	 * failure hold this school's settings, and the rest keep the previous school's objects.
	 */
	private void loadSettings(int SCHOOL_ID) {
		try {
			gSettings = GeneralSettings.getSyncSettings(this, SCHOOL_ID);
			mSettings = ManagerSettings.getSyncSettings(this, SCHOOL_ID);
			dbSettings = DemographicsSettings.getSyncSettings(this, SCHOOL_ID);
			atSettings = AttendanceSettings.getSyncSettings(this, SCHOOL_ID);
			rcSettings = ReportCardsSettings.getSyncSettings(this, SCHOOL_ID);
			scSettings = ScheduleSettings.getSyncSettings(this, SCHOOL_ID);
			dsSettings = DisciplineSettings.getSyncSettings(this, SCHOOL_ID);
		} catch (ADPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called before loadSettings so each module's getSyncSettings reads the values for the school
	 * being loaded.
	 */
	private void clearSettings() {
		GeneralSettings.clearSyncSettings();
		ManagerSettings.clearSyncSettings();
		DemographicsSettings.clearSyncSettings();
		AttendanceSettings.clearSyncSettings();
		ReportCardsSettings.clearSyncSettings();
		ScheduleSettings.clearSyncSettings();
		DisciplineSettings.clearSyncSettings();
	}




	/**
	 * Request 37 with false, run only for "T" users right after staff are downloaded.
	 */
	private void downloadStaffFieldsData(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(37, false, strXMLFilename, SCHOOL_ID);

		StaffFieldDataParser sfDP = new StaffFieldDataParser(this, is, false, SCHOOL_ID);

		try {
			sfDP.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Request 12 with syncChanges.
	 */
	private void downloadStaffs(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, syncChanges);
		is = webService.execute(12, false, strXMLFilename, SCHOOL_ID);

		StaffParser sp = new StaffParser(this, is, syncChanges, SCHOOL_ID);

		try {
			sp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
		// After parsing, the staff code, guid and id caches are cleared, whether or not the parse
		// succeeded.
		Staff.clearStaffCodes();
		Staff.clearStaffGuids();
		Staff.clearStaffIds();

	}

	/**
	 * Students are fetched per grade level, like section grades. The old rows are deleted once,
	 * after every batch has been received.
	 */
	private void downloadStudents(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		String[] arr;
		WebService webService;
		InputSource is = null;
		int n = 0;

		// Students are requested per grade level just like section grades, e.g. "9,10" sends two
		// requests.
		String strGrades = gSettings.getSelectedGradeLevels();
		arr = strGrades.split(",");
		if (arr.length > 0) {
			// Holds each grade's response in order, so all of them can be parsed after the single
			// delete.
			InputSource[] results = new InputSource[arr.length];
			do {
				strXMLFilename = arr[n];
				webService = new WebService(AutoSyncService.this, url, false);
				results[n] = webService.execute(2, false, strXMLFilename, SCHOOL_ID);
				n++;
			} while (n < arr.length);

			// The delete waits until every response has been received, so a failed request
			// throws before local students are removed.
			Student.delete(this, SCHOOL_ID);
			// Unlike most helpers, parse errors here are rethrown, so syncData's catch records
			// them and the school is not marked as synced.
			for (InputSource gradeResult : results) {
				is = gradeResult;
				StudentParser sp = new StudentParser(this, is, false, SCHOOL_ID);

				try {
					sp.parse();

				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				} catch (SAXException e) {
					e.printStackTrace();
					throw e;
				}  // end catch
			}
		}  // end if

		// The student id and guid caches are cleared once all grades are parsed, and
		// reloadStudents is raised.
		Student.clearIdsAndGuids();
		BaseActivity.reloadStudents = true;

	}

	/**
	 * Request 29. ManagerSettingsParser takes no syncChanges argument.
	 */
	private void downlaodManagerSettings(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(29, false, strXMLFilename, SCHOOL_ID);

		ManagerSettingsParser mp = new ManagerSettingsParser(this, is, SCHOOL_ID);

		try {
			mp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}


	/**
	 * Request 25. After parsing, the cached current school is cleared and the module flags are
	 * narrowed from the school's rights.
	 */
	private void downloadSchoolSettings(int SCHOOL_ID) throws Exception {

		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(25, false, strXMLFilename, SCHOOL_ID);

		SchoolSettingsParser p = new SchoolSettingsParser(this, is, SCHOOL_ID);

		try {
			p.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
		School.clearCurrentSchool();
		updateModuleSettings(SCHOOL_ID);
	}

	/**
	 * Each module stays enabled only if its settings enable it and its right is not "0". For
	 * example, report cards enabled with right "2" stay on, and with right "0" are turned off.
	 */
	private void updateModuleSettings(int SCHOOL_ID) throws ADPException {
		School currentSchool = School.getSchoolRights(this, SCHOOL_ID);
		dbSettings.setEnable(dbSettings.isEnable() && (!currentSchool.getDb_rights().equals("0")));
		atSettings.setEnable(atSettings.isEnable() && (!currentSchool.getAt_rights().equals("0")));
		rcSettings.setEnable(rcSettings.isEnable() && (!currentSchool.getRc_rights().equals("0")));
		scSettings.setEnable(scSettings.isEnable() && (!currentSchool.getSc_rights().equals("0")));
		dsSettings.setEnable(dsSettings.isEnable() && (!currentSchool.getDs_rights().equals("0")));
	}

	/**
	 * Request 1 is sent with school id 0, so it is not tied to any one school; SchoolParser takes
	 * no school id.
	 */
	private void downloadSchools() throws Exception {
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;

		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(1, false, strXMLFilename, 0);

		SchoolParser sp = new SchoolParser(this, is, false);

		try {
			sp.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch
	}

	/**
	 * Returns true only when the parsed response equals "Y", ignoring case, so "y" also passes. An
	 * empty response, for example after a printed parse error, counts as inactive.
	 */
	private boolean checkAccountValidity(int SCHOOL_ID) throws Exception {

		// These flags are cleared before each school's downloads; several helpers read them to
		// decide whether to use change mode.
		BaseActivity.studentsUpdated = false;
		BaseActivity.staffUpdated = false;
		BaseActivity.sectionsUpdated = false;
		String strXMLFilename = "";
		WebService webService;
		InputSource is = null;
		String response = "";

		webService = new WebService(AutoSyncService.this, url, false);
		is = webService.execute(31, false, strXMLFilename, SCHOOL_ID);

		CheckMobileDeviceActiveParser cmdap = new CheckMobileDeviceActiveParser(this, is, SCHOOL_ID);

		try {
			response = cmdap.parse();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}  // end catch

		if ("Y".equalsIgnoreCase(response)) {
			setAlarms();
			// syncChanges becomes false only when the active year changed and this school's data
			// is not yet synced. The year flag is cleared at once, so later schools in the same
			// pass get true.
			if (CheckMobileDeviceActiveService.activeYearChanged && !School.isDataSyncedForCurrentSchool(this, SCHOOL_ID)) {
				CheckMobileDeviceActiveService.activeYearChanged  = false;
				syncChanges = false;
			} else {
				syncChanges = true;
			}
			return true;
		} else {
			// On an inactive device, alarms are cancelled, the session is ended and the error
			// message is set for onHandleIntent.
			Utility.cancelAlarms(this);
			processAccountInvalidity();
			notificationMessage = getResources().getString(R.string.device_inactive_msg);
			return false;
		}
	}

	/**
	 * Logs out, marks the account invalid, kills the app and broadcasts "kill". The settings
	 * screen is opened only when the app is not in the background.
	 */
	private void processAccountInvalidity() {
		Utility.logout(this);
		Utility.setAccountValidity(this, false);

		try {
			Utility.killApp(this);
		} catch (ADPException e) {
			e.printStackTrace();
		}
		sendBroadcast(new Intent("kill"));

		if (!Utility.isApplicationSentToBackground(this)) {
			// The flag is set before the activity starts, so the screen can read it when it opens.
			WebSrvcSettingsActivity.dbCorrupted = true;
			Intent intent = new Intent(this, WebSrvcSettingsActivity.class);
			// NEW_TASK is required to start an activity from a service context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Marks the user logged in, cancels the existing alarms, then saves the login validity and
	 * sets the warning alarm from the same expiry time.
	 */
	private void setAlarms() {
		Utility.loggedIn(this);
		Utility.cancelAlarms(this);
		Utility.saveLoginValidity(Utility.getExpiryTime(this), this);
		Utility.setWarningAlarm(Utility.getExpiryTime(this), this);
	}
}
