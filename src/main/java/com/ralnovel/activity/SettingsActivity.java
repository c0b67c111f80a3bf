/*
 * Shows the settings screen for the current school. On resume it reads the general, demographics,
 * attendance, report card, discipline and schedule settings from the local database. It then shows
 * each module's enable flag as a checkbox and a label colour, and uses the school's rights and
 * registration status to decide whether the notification checkbox can be used. One shared click
 * listener handles both the checkboxes and their table rows: turning a module on opens its detail
 * screen, and turning it off deletes that module's stored data for the school. The settings
 * objects are written back by saveSettings, which runs before a detail or About screen opens and
 * when Back is pressed.
 */
package com.ralnovel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.Attendance;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.Comment;
import com.ralnovel.datatype.Contact;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.Field;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Narrative;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.Schedule;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Skill;
import com.ralnovel.util.SettingsMenuOption;
import com.ralnovel.util.Utility;

/**
 * The settings objects read and written here are fields inherited from BaseActivity. getSettings
 * must fill them before loadSettings, the click handlers or saveSettings use them.
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * Result code value 1. onActivityResult finishes this screen when a child returns that same
	 * value.
	 */
	static final int FINISH = 1;

	/**
	 * These checkboxes show each module's enable flag. They are looked up in setListners, which
	 * onCreate calls before onResume can reach loadSettings.
	 */
	CheckBox cbEnableDemographics, cbEnableAttendance, cbEnableReportCards,
			cbEnableDiscipline, cbEnableSchedule, cbEnableApnotify;
	/**
	 * Each label is recoloured to LIGHT_BLUE when its module is on and to light grey when it is
	 * off.
	 */
	TextView tvEnableDemographicsValue, tvEnableAttendanceValue,
			tvEnableReportCardsValue, tvEnableDisciplineValue,
			tvEnableScheduleValue,tvEnableApnotifyValue;
	/**
	 * Rows that open each module's detail screen when tapped.
	 */
	TableRow trReportCards, trDemographics, trDiscipline, trSchedule,
			trAttendance, trApNotify;
	/**
	 * Hex colour string set in initializeControls. It is parsed with Color.parseColor each time a
	 * label is shown as enabled.
	 */
	String LIGHT_BLUE;

	/**
	 * Order matters here. The layout must be set before initializeControls and setListners call
	 * findViewById, and menuManager must exist before onCreateOptionsMenu uses it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuManager = new SettingsMenuOption();
		setContentView(R.layout.settings);
		setHeaderTitle(R.string.settings);
		initializeControls();
		setListners();
	}

	/**
	 * On resume gets settings from DB and loads them in UI
	 */
	protected void onResume() {

		super.onResume();
		if (!isloggedOut()) {
			try {
				// Settings are reloaded from the database on every resume, so changes saved by a
				// child settings screen show up when the user comes back.
				getSettings();

			} catch (ADPException e) {
				// A failure is only printed. loadSettings still runs with the settings objects
				// already held.
				e.printStackTrace();
			}
			loadSettings();
		} else {
			// A signed-out session closes the screen without reading or drawing any settings.
			finish();
		}
	}

	/**
	 * This method checks if activity is sign out and then finish current activity
	 */
	protected void onStart() {

		super.onStart();
		// Checked here as well as in onResume, so the screen closes as soon as it starts again
		// after sign-out.
		if (isloggedOut()) {
			finish();
		}
	}

	/******************************* getSettings *************************************************************/
	/**
	 * get settings from local DB for general/demographics/attendance/reportCard/
	 * discipline/schedule settings
	 * @throws ADPException
	 */
	private void getSettings() throws ADPException {

		// Every loader is keyed by this one school id, read once, so all six objects describe the
		// same school.
		int schoolId = Utility.getCurrentSchoolId(this);
		generalSettings = GeneralSettings.getGeneralSettings(this, schoolId);
		dbSettings = DemographicsSettings.getDemographicsSettings(this,
				schoolId);
		atSettings = AttendanceSettings.getAttendanceSettings(this, schoolId);
		rcSettings = ReportCardsSettings.getReportCardsSettings(this, schoolId);
		dsSettings = DisciplineSettings.getDisciplineSettings(this, schoolId);
		scSettings = ScheduleSettings.getScheduleSettings(this, schoolId);

	}

	/*************************************** loadSettings ***************************************************************/
	/**
	 * Load settings in UI
	 * 
	 */
	private void loadSettings() {

		// Each module block follows the same rule. Enabled means a checked box with a LIGHT_BLUE
		// label; disabled means an unchecked box with a light grey label.
		if (dbSettings.isEnable()) {
			cbEnableDemographics.setChecked(true);
			tvEnableDemographicsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		} else {
			cbEnableDemographics.setChecked(false);
			tvEnableDemographicsValue.setTextColor(Color.LTGRAY);
		}
		if (atSettings.isEnable()) {
			cbEnableAttendance.setChecked(true);
			tvEnableAttendanceValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		} else {
			cbEnableAttendance.setChecked(false);
			tvEnableAttendanceValue.setTextColor(Color.LTGRAY);
		}
		if (rcSettings.isEnable()) {
			cbEnableReportCards.setChecked(true);
			tvEnableReportCardsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		} else {
			cbEnableReportCards.setChecked(false);
			tvEnableReportCardsValue.setTextColor(Color.LTGRAY);
		}
		if (dsSettings.isEnable()) {
			cbEnableDiscipline.setChecked(true);
			tvEnableDisciplineValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		} else {
			cbEnableDiscipline.setChecked(false);
			tvEnableDisciplineValue.setTextColor(Color.LTGRAY);
		}
		if (scSettings.isEnable()) {
			cbEnableSchedule.setChecked(true);
			tvEnableScheduleValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			} else {
			cbEnableSchedule.setChecked(false);
			tvEnableScheduleValue.setTextColor(Color.LTGRAY);

		}
		// Enabling APNotify check box flow
		APNotify apNotify = new APNotify();
		// The returned status is compared with "EXISTS" below to decide whether the notification
		// checkbox may be enabled.
		String status = apNotify.checkSchoolExists(Utility
				.getCurrentSchoolId(getApplicationContext()));
		String access = "";
		try {
			// Reads the school's notification rights; only the value "2" lets the checkbox be
			// used. A lookup failure is printed and access keeps its initial value.
			access = School.getSchoolRights(getApplicationContext(),
					Utility.getCurrentSchoolId(SettingsActivity.this))
					.getNs_rights();

		} catch (ADPException e) {
			e.printStackTrace();
		}
		// With rights "2" and status "EXISTS", the box is enabled and checked when the stored flag
		// is "Y". With rights "2" and any other status, it is only unchecked and its enabled state
		// is left as it was. With any other rights, it is both disabled and unchecked.
		if (access.equalsIgnoreCase("2")) {
			if (status.equalsIgnoreCase("EXISTS")) {

				cbEnableApnotify.setEnabled(true);
				APNotify notification = APNotify
						.getAPDetails(getApplicationContext(),
								Utility.getCurrentSchoolId(SettingsActivity.this));
				if (notification.getIsApnotify().equalsIgnoreCase("Y")) {
					cbEnableApnotify.setChecked(true);
				}
			} else {
				cbEnableApnotify.setChecked(false);
			}
		} else {
			cbEnableApnotify.setEnabled(false);
			cbEnableApnotify.setChecked(false);
		}

	}

	/************************** initializeControls *********************************************************************/
	/**
	 * set Light blue color and hide scroll bars
	 */
	private void initializeControls() {

		// color used for labels of enabled settings
		LIGHT_BLUE = "#8fc6fa";
		// The whole settings list sits in this ScrollView; its scroll bars are hidden through
		// hideScrollBars.
		ScrollView scrollView = (ScrollView) findViewById(R.id.svSettings);
		hideScrollBars(scrollView);


	}
/************************************* onActivityResult*******************************************************/
// finishes this screen when a child screen returns result 1
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the result code is checked; the request code and data are ignored. Any child
		// started with startActivityForResult that returns 1 closes this screen, and other codes
		// leave it open.
		switch (resultCode) {
		case 1:
			finish();
			break;
		}
	}

	/***************************** setListners *********************************************************************/
	/**
	 * set onClickListeners for general/demographics/attendance/reportCards/discipline/schedule/apNotify/about
	 */
	private void setListners() {

		((TableRow) findViewById(R.id.trGeneral))
				.setOnClickListener(onClickListener);
		// The detail rows are kept in fields. The enable rows above are registered inline because
		// the listener only needs their ids.
		trDemographics = (TableRow) findViewById(R.id.trDemographics);
		trDemographics.setOnClickListener(onClickListener);
		trAttendance = (TableRow) findViewById(R.id.trAttendance);
		trAttendance.setOnClickListener(onClickListener);
		trReportCards = (TableRow) findViewById(R.id.trReportCards);
		trReportCards.setOnClickListener(onClickListener);
		trDiscipline = (TableRow) findViewById(R.id.trDiscipline);
		trDiscipline.setOnClickListener(onClickListener);
		trSchedule = (TableRow) findViewById(R.id.trSchedule);
		trSchedule.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trEnableDemographics))
				.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trEnableAttendance))
				.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trEnableReportCards))
				.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trEnableDiscipline))
				.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trEnableSchedule))
				.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trAbout)).setOnClickListener(onClickListener);
		// Both each checkbox and its surrounding row are registered, so a tap on either reaches
		// onClickListener. The listener tells them apart by view id.
		cbEnableDemographics = (CheckBox) findViewById(R.id.cbEnableDemographics);
		cbEnableDemographics.setOnClickListener(onClickListener);
		cbEnableAttendance = (CheckBox) findViewById(R.id.cbEnableAttendance);
		cbEnableAttendance.setOnClickListener(onClickListener);
		cbEnableReportCards = (CheckBox) findViewById(R.id.cbEnableReportCards);
		cbEnableReportCards.setOnClickListener(onClickListener);
		cbEnableDiscipline = (CheckBox) findViewById(R.id.cbEnableDiscipline);
		cbEnableDiscipline.setOnClickListener(onClickListener);
		cbEnableSchedule = (CheckBox) findViewById(R.id.cbEnableSchedule);
		cbEnableSchedule.setOnClickListener(onClickListener);
		trApNotify = (TableRow) findViewById(R.id.trEnableApnotify);
		trApNotify.setOnClickListener(onClickListener);
		cbEnableApnotify = (CheckBox) findViewById(R.id.cbEnableApnotify);
		cbEnableApnotify.setOnClickListener(onClickListener);
		// The labels are only recoloured later, never given text here.
		tvEnableDemographicsValue = (TextView) findViewById(R.id.tvEnableDemographicsValue);
		tvEnableAttendanceValue = (TextView) findViewById(R.id.tvEnableAttendanceValue);
		tvEnableReportCardsValue = (TextView) findViewById(R.id.tvEnableReportCardsValue);
		tvEnableDisciplineValue = (TextView) findViewById(R.id.tvEnableDisciplineValue);
		tvEnableScheduleValue = (TextView) findViewById(R.id.tvEnableScheduleValue);
		tvEnableApnotifyValue = (TextView) findViewById(R.id.tvEnableApnotifyValue);
		
	}
	/************************************ onClickListener *************************************************************/
	/**
	 * handle onClickEvents for demographics/attendance/reportCards/discipline/schedule/apNotify settings
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The ids fall into three groups. Detail rows save all settings and then open a screen
			// for a result. Checkboxes arrive already toggled by Android before the listener runs.
			// Enable rows arrive untoggled, so the code flips the checkbox itself.
			switch (v.getId()) {
			case R.id.trDemographics:
				saveSettings();
				// Request code 0 is not looked at on return; only result code 1 matters in
				// onActivityResult.
				startActivityForResult(new Intent(getBaseContext(),DemographicsSettingsActivity.class), 0);
				break;
			 
			case R.id.cbEnableApnotify:
				// The new state is written straight away to the notification store as "Y" or "N"
				// for the current school. The module flags, by contrast, are saved through
				// saveSettings.
				if (cbEnableApnotify.isChecked()) {
					cbEnableApnotify.setChecked(true);
					tvEnableApnotifyValue.setTextColor(Color.LTGRAY);
					APNotify apNotify = new APNotify();
					apNotify.insertMainSettings("Y",Utility.getCurrentSchoolId(getApplicationContext()));
				} else {
					cbEnableApnotify.setChecked(false);
					tvEnableApnotifyValue.setTextColor(Color.parseColor("#8fc6fa"));
					APNotify apNotify = new APNotify();
					apNotify.insertMainSettings("N",Utility.getCurrentSchoolId(getApplicationContext()));
				}
				break;
			case R.id.cbEnableDemographics:
				// During an automatic sync, the toggle Android already applied is undone by
				// flipping the box back, and the user is told to sync manually. Nothing is changed
				// or deleted.
				if (Common.autoSyncInProgress) {
					(cbEnableDemographics)
							.setChecked(!(cbEnableDemographics).isChecked());
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableDemographics.isChecked()) {
						tvEnableDemographicsValue
								.setTextColor(Color.parseColor(LIGHT_BLUE));
						dbSettings.setEnable(true);
					} else {
						tvEnableDemographicsValue.setTextColor(Color.LTGRAY);
						dbSettings.setEnable(false);
					}
					// Turning the module on marks the detail screen as opened from here and starts
					// it without a result. Turning it off deletes the module's stored data at
					// once, while the flag object is saved later by saveSettings on Back or
					// navigation.
					if (dbSettings.isEnable()) {
						DemographicsSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								DemographicsSettingsActivity.class));
					} else {
						deleteDemographicsData();
					}
				}
				break;
			// The attendance, report card, discipline and schedule checkboxes repeat the
			// demographics flow, each with its own settings object, detail screen and delete
			// method.
			case R.id.cbEnableAttendance:
				if (Common.autoSyncInProgress) {
					(cbEnableAttendance)
							.setChecked(!(cbEnableAttendance).isChecked());
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableAttendance.isChecked()) {
						tvEnableAttendanceValue
								.setTextColor(Color.parseColor(LIGHT_BLUE));
						atSettings.setEnable(true);
					} else {
						tvEnableAttendanceValue.setTextColor(Color.LTGRAY);
						atSettings.setEnable(false);
					}
					if (atSettings.isEnable()) {
						AttendanceSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								AttendanceSettingsActivity.class));
					} else {
						deleteAttendanceData();
					}
				}
				break;
			case R.id.cbEnableReportCards:
				if (Common.autoSyncInProgress) {
					(cbEnableReportCards)
							.setChecked(!(cbEnableReportCards).isChecked());
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableReportCards.isChecked()) {
						tvEnableReportCardsValue
								.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setEnable(true);
					} else {
						tvEnableReportCardsValue.setTextColor(Color.LTGRAY);
						rcSettings.setEnable(false);
					}
					if (rcSettings.isEnable()) {
						ReportCardsSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								ReportCardsSettingsActivity.class));
					} else {
						deleteRCData();
					}
				}
				break;
			case R.id.cbEnableDiscipline:
				if (Common.autoSyncInProgress) {
					(cbEnableDiscipline)
							.setChecked(!(cbEnableDiscipline).isChecked());
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableDiscipline.isChecked()) {
						tvEnableDisciplineValue.setTextColor(Color
								.parseColor(LIGHT_BLUE));
						dsSettings.setEnable(true);
					} else {
						tvEnableDisciplineValue.setTextColor(Color.LTGRAY);
						dsSettings.setEnable(false);
					}
					if (dsSettings.isEnable()) {
						DisciplineSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								DisciplineSettingsActivity.class));
					} else {
						deleteDisciplineData();
					}
				}
				break;
			case R.id.cbEnableSchedule:
				if (Common.autoSyncInProgress) {
					(cbEnableSchedule)
							.setChecked(!(cbEnableSchedule).isChecked());
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableSchedule.isChecked()) {
						tvEnableScheduleValue.setTextColor(Color
								.parseColor(LIGHT_BLUE));
						scSettings.setEnable(true);
					} else {
						tvEnableScheduleValue.setTextColor(Color.LTGRAY);
						scSettings.setEnable(false);
					}
					if (scSettings.isEnable()) {
						ScheduleSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								ScheduleSettingsActivity.class));
					} else {
						deleteSchedules();
					}
				}
				break;
			// Each detail row saves every settings object first, so flags toggled on this screen
			// reach the database before the child screen opens.
			case R.id.trReportCards:
				saveSettings();
				startActivityForResult(new Intent(getBaseContext(),
						ReportCardsSettingsActivity.class), 0);
				break;
			case R.id.trAbout:
				// Pending changes are saved first. About is opened without a result.
				saveSettings();
				startActivity(new Intent(SettingsActivity.this,AboutActivity.class));
				break;
			case R.id.trDiscipline:
				saveSettings();
				startActivityForResult(new Intent(getBaseContext(),
						DisciplineSettingsActivity.class), 0);
				break;
			case R.id.trSchedule:
				saveSettings();
				startActivityForResult(new Intent(getBaseContext(),
						ScheduleSettingsActivity.class), 0);
				break;
			case R.id.trGeneral:
				saveSettings();
				startActivityForResult(new Intent(getBaseContext(),GeneralSettingsActivity.class), 0);
				break;
			case R.id.trAttendance:
				saveSettings();
				startActivityForResult(new Intent(getBaseContext(),AttendanceSettingsActivity.class), 0);
				break;
			case R.id.trEnableDemographics:
				// Unlike the checkbox cases, nothing has been toggled yet, so during an automatic
				// sync only the alert is shown.
				if (Common.autoSyncInProgress) {
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					// For example, if the box was checked before the tap, it becomes unchecked
					// with a grey label, the flag becomes false and the module's data is deleted.
					// If it was unchecked, it becomes checked with a blue label, the flag becomes
					// true and the detail screen opens.
					if (cbEnableDemographics.isChecked()) {
						cbEnableDemographics.setChecked(false);
						tvEnableDemographicsValue.setTextColor(Color.LTGRAY);
						dbSettings.setEnable(false);
					} else {
						cbEnableDemographics.setChecked(true);
						tvEnableDemographicsValue
								.setTextColor(Color.parseColor(LIGHT_BLUE));
						dbSettings.setEnable(true);
					}
					if (dbSettings.isEnable()) {
						DemographicsSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								DemographicsSettingsActivity.class));
					} else {
						deleteDemographicsData();
					}
				}
				break;
			// The remaining enable rows repeat this flip, then open-or-delete flow for their own
			// module.
			case R.id.trEnableAttendance:
				if (Common.autoSyncInProgress) {
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableAttendance.isChecked()) {
						cbEnableAttendance.setChecked(false);
						tvEnableAttendanceValue.setTextColor(Color.LTGRAY);
						atSettings.setEnable(false);
					} else {
						cbEnableAttendance.setChecked(true);
						tvEnableAttendanceValue
								.setTextColor(Color.parseColor(LIGHT_BLUE));
						atSettings.setEnable(true);
					}
					if (atSettings.isEnable()) {
						AttendanceSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								AttendanceSettingsActivity.class));
					} else {
						deleteAttendanceData();
					}
				}
				break;
			case R.id.trEnableReportCards:
				if (Common.autoSyncInProgress) {
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableReportCards.isChecked()) {
						cbEnableReportCards.setChecked(false);
						tvEnableReportCardsValue.setTextColor(Color.LTGRAY);
						rcSettings.setEnable(false);
					} else {
						cbEnableReportCards.setChecked(true);
						tvEnableReportCardsValue
								.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setEnable(true);
					}
					if (rcSettings.isEnable()) {
						ReportCardsSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								ReportCardsSettingsActivity.class));
					} else {
						deleteRCData();
					}
				}
				break;
			case R.id.trEnableDiscipline:
				if (Common.autoSyncInProgress) {
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableDiscipline.isChecked()) {
						cbEnableDiscipline.setChecked(false);
						tvEnableDisciplineValue.setTextColor(Color.LTGRAY);
						dsSettings.setEnable(false);
					} else {
						cbEnableDiscipline.setChecked(true);
						tvEnableDisciplineValue.setTextColor(Color
								.parseColor(LIGHT_BLUE));
						dsSettings.setEnable(true);
					}
					if (dsSettings.isEnable()) {
						DisciplineSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								DisciplineSettingsActivity.class));
					} else {
						deleteDisciplineData();
					}
				}
				break;
			case R.id.trEnableSchedule:
				if (Common.autoSyncInProgress) {
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					if (cbEnableSchedule.isChecked()) {
						cbEnableSchedule.setChecked(false);
						tvEnableScheduleValue.setTextColor(Color.LTGRAY);
						scSettings.setEnable(false);
					} else {
						cbEnableSchedule.setChecked(true);
						tvEnableScheduleValue.setTextColor(Color
								.parseColor(LIGHT_BLUE));
						scSettings.setEnable(true);
					}
					if (scSettings.isEnable()) {
						ScheduleSettingsActivity.enabledFromSettings = true;
						startActivity(new Intent(getBaseContext(),
								ScheduleSettingsActivity.class));
					} else {
						deleteSchedules();
					}
				}
			}
		}
	};
	/************************************ deleteDemographicsData*******************************************************/
	/**
	 *  delete student fields/contacts 
	 */
	protected void deleteDemographicsData() {
		// Student field values and contacts are removed for the current school when demographics
		// is turned off.
		Field.deleteStudentFieldValues(this, true,Utility.getCurrentSchoolId(this));
		Contact.delete(this, Utility.getCurrentSchoolId(this));
	}
	/**************************************** deleteSchedules ******************************************************/
	/**
	 * delete schedule from local DB
	 */
	protected void deleteSchedules() {
		// Called when the schedule module is turned off. deleteRCData also reads the schedule flag
		// to decide about sections.
		Schedule.delete(this, Utility.getCurrentSchoolId(this));
	}

	/************************************** saveSettings *********************************************************/
	/**
	 * save settings for general/demographic/attendance/reportCards/discipline/schedule
	 */
	private void saveSettings() {

		// Each object is saved under the school id read again from Utility. All six are written
		// even when only one flag changed.
		generalSettings.save(Utility.getCurrentSchoolId(this));
		dbSettings.save(Utility.getCurrentSchoolId(this));
		atSettings.save(Utility.getCurrentSchoolId(this));
		rcSettings.save(Utility.getCurrentSchoolId(this));
		dsSettings.save(Utility.getCurrentSchoolId(this));
		scSettings.save(Utility.getCurrentSchoolId(this));

	}
	/************************************ deleteDisciplineData ******************************************************************/
	/**
	 * delete incident codes from local DB
	 */
	protected void deleteDisciplineData() {
		// Incident codes for the current school are removed when discipline is turned off.
		Incident.deleteIncidentCodes(this, Utility.getCurrentSchoolId(this));
	}

	/************************************ deleteRCData *************************************************************/
	/**
	 * delete reportCard data for sections/skill/narrative/comments from local DB
	 */
	protected void deleteRCData() {
		// Sections are removed only for user type "A" when the schedule settings are absent or
		// disabled. For example, type "A" with schedule on keeps its sections, and any other user
		// type keeps them too. Skills, narratives and comments are removed in every case.
		if (Utility.getUserType(this).equals("A")
				&& (scSettings == null || !scSettings.isEnable())) {
			Section.deleteSectionInfo(this, Utility.getCurrentSchoolId(this));
		}
		Skill.deleteSkillInfo(this, Utility.getCurrentSchoolId(this));
		Narrative.delete(this, Utility.getCurrentSchoolId(this));
		Comment.delete(this, Utility.getCurrentSchoolId(this));
	}
	/*************************************** onCreateOptionsMenu ********************************************************/
	/**
	 * set options menu through the menu manager
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		// Menu entries come from the SettingsMenuOption created in onCreate.
		menuManager.setMenu(this, menu);
		return true;
	}
	/**************************************** onOptionsItemSelected*****************************************/
	
	/**
	 * On click option menu items navigate to specified screen
	 * @return type boolean
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sync has no action on this screen, sign-out goes to the login screen, and every other
		// item is passed to menuManager.
		switch (item.getItemId()) {
		case R.id.itemSync:
			break;
		case R.id.itemSignOut:
			Intent intent = new Intent(getBaseContext(), LoginActivity.class);
			// CLEAR_TOP removes activities above an existing login screen in the task. If this
			// screen is reached again while signed out, onStart and onResume close it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			menuManager.onMenuClick(this, item);
		}
		// Returns false for every item, including those handled above.
		return false;

	}
	/*************************************** onKeyDown *******************************************************/
	
	/**
	 * this is called on back pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the key press is acted on, not its release.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {

			case KeyEvent.KEYCODE_BACK: {
				// Back saves every settings object before closing, so toggles made on this screen
				// are kept. Returning true marks the key as handled.
				saveSettings();
				finish();
				return true;
			}
			}
		}
		// Any other key, or a key release, returns false from here.
		return false;
	}
/******************************************** deleteAttendanceData ******************************************/
	// delete attendance related values from local DB
	protected void deleteAttendanceData() {
		// Attendance codes for the current school are removed when attendance is turned off.
		Attendance.deleteAttendanceCodes(this, Utility.getCurrentSchoolId(this));
	}

}
