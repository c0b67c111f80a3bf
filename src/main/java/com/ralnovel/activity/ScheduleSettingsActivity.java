/*
 * Shows and edits the schedule settings of the current school: whether schedules are on, which
 * rotations are used, the current rotation, the current rotation day and which sections are
 * included. Each row click or checkbox change opens a single or multiple choice dialog. The answer
 * comes back through onMultiSelect or onSelect, and the `selected` field tells which dialog it
 * was. Turning schedules on sets `sync` and starts a chain of downloads. onSuccess routes each
 * service reply by method name: school settings, then manager settings, rotations, rotation days,
 * section info, grades, schedule times, schedules, and finally a sync time update. The flags sync,
 * rotationChanged, generalSettingChanged, enabledFromSettings and alertOpened pick the branch at
 * each step. On a failure, onAlertOK restores the values that backupSettings copied before the
 * click.
 */
package com.ralnovel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.Rotation;
import com.ralnovel.datatype.RotationDays;
import com.ralnovel.datatype.Schedule;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.ScheduleTime;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Section;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.RotationDaysService;
import com.ralnovel.services.SectionSchedulesService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.util.SettingsMenuOption;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public class ScheduleSettingsActivity extends BaseActivity implements
		IDownloadCallback {
	/**
	 * Label of the enable row; its colour is light blue when schedules are on and light gray when
	 * they are off.
	 */
	TextView tvEnableScheduleValue;
	/**
	 * This field and the three below are the snapshot taken by backupSettings at every click,
	 * which resetSettings writes back after a service failure.
	 */
	private String currRotation;
	private String currRotationday;
	private String selectedRotations;
	private int currRotationdayID;
	TextView tvRotationValue;
	TextView tvRotationDayValue;
	TextView tvSelectedRotationsValue;
	TextView tvIncludeSectionsValue;
	CheckBox cbEnableSchedule;
	/**
	 * Rotations as loaded by Rotation.getRotations; the rotation dialogs list them in this order,
	 * so a checked index i maps back to rotations.get(i).
	 */
	ArrayList<Rotation> rotations;
	/**
	 * Rotation days of the current rotation; a chosen day's position plus one is stored as the
	 * rotation day ID.
	 */
	ArrayList<RotationDays> rotationDays;
	ArrayList<ScheduleTime> scheduleTimes;
	/**
	 * Assigned in loadSettings, which therefore has to run before any code that parses this
	 * colour.
	 */
	String LIGHT_BLUE;
	int selected; // indicates from which alert settings value should be fetched
	/**
	 * Values stored in `selected` so that onMultiSelect and onSelect know which dialog answered.
	 */
	static final int ROTATION = 0;
	static final int ROTATIONDAYS = 1;
	static final int INCLUDE_SECTION = 2;
	/**
	 * Which confirmation is pending; DOWNLOAD_SCHEDULE is the only code and is also the default
	 * value 0.
	 */
	int confirm = 0;
	/**
	 * True while the download chain started by enabling schedules is running; finalizeSCSync, the
	 * MODULE_DISABLED alert and a failed service clear it.
	 */
	boolean sync = false;
	/**
	 * Set in onMultiSelect from isNewFieldsAdded applied to the old and new rotation lists; it
	 * makes the current rotation and rotation day dialogs, and a schedule times download, follow
	 * the next downloads.
	 */
	boolean rotationChanged = false;
	/**
	 * Kind of the alert now showing, read and reset to 0 by onAlertOK.
	 */
	int alert;
	private final int SERVICE_FAILURE = 1;
	private final int INFORMATION = 2;
	private final int UPDATE_SYNC_ERROR = 3;
	private final int MODULE_DISABLED = 4;
	/**
	 * Set from outside this class; when true, onCreate starts a sync at once and the activity
	 * finishes when that sync completes or fails.
	 */
	public static boolean enabledFromSettings;
	static final int DOWNLOAD_SCHEDULE = 0;
	/**
	 * True while a dialog opened here is showing; onCreate and initializeOnAppStart check it so a
	 * second dialog is not stacked, and every dialog callback clears it.
	 */
	boolean alertOpened = false;
	/**
	 * When true, onCreate refreshes the rotations or section info and then hands over to
	 * discipline settings through finalizeSCRefresh.
	 */
	public static boolean generalSettingChanged;
	boolean managerSettingsSynced = false;
	private PowerManager.WakeLock wl;

	/**
	 * One listener serves all rows and the checkbox; the settings are backed up first so that a
	 * failing download can be rolled back in onAlertOK.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			backupSettings();
			switch (view.getId()) {
			case R.id.trEnableSchedule: {
				// While an automatic sync runs, schedules cannot be switched on or off, because
				// that would start downloads or delete schedules alongside it.
				if (Common.autoSyncInProgress) {
					alertOpened = true;
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
					return;
				}
				// A click on the row does not toggle the checkbox, so the row toggles it here; the
				// checkbox case further down reads the state the checkbox has already toggled to.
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
				// Enabling starts the download chain through checkUserValidity with sync set;
				// disabling grays the other rows and deletes the stored schedules of the school.
				if (scSettings.isEnable()) {
					sync = true;
					enableOtherSettings();
					checkUserValidity();
				} else {
					disableOtherSettings();
					deleteSchedules();
				}
				break;
			}
			case R.id.trSelectRotations: {
				alertOpened = true;
				// With no rotations cached, the click starts the download chain instead of opening
				// an empty dialog.
				if (rotations == null || rotations.size() == 0) {
					if (Common.autoSyncInProgress) {
						alertOpened = true;
						DisplayAlert(getResources().getString(
								R.string.autosync_msg_manual_sync));
						return;
					}
					checkUserValidity();
					return;
				}
				showMultipleChoiceItems(getRotations(),
						getRotationSelection(), getResources().getString(
								R.string.sel_rotations), false);
				selected = ROTATION;
				break;
			}
			case R.id.trSelectCurrentRotation: {
				alertOpened = true;
				if (rotations == null || rotations.size() == 0) {
					if (Common.autoSyncInProgress) {
						alertOpened = true;
						DisplayAlert(getResources().getString(
								R.string.autosync_msg_manual_sync));
						return;
					}
					checkUserValidity();
					return;
				}
				// With no selected rotations yet, the user has to pick the selected rotations
				// first; onMultiSelect then asks for the current rotation.
				if (scSettings.getSelectedRotations() == null) {
					showMultipleChoiceItems(getRotations(),
							getRotationSelection(), getResources().getString(
									R.string.sel_rotations), false);
					selected = ROTATION;
					break;
				}
				// The current rotation must be one of the selected rotations, so the comma
				// separated list is the choice list; for "1,3" with current "3", the choices are
				// "1" and "3" and index 1 is preselected.
				String[] sectionListString = scSettings.getSelectedRotations()
						.split(",");
				showSingleChoiceItems(sectionListString,
						getSelectedRotationCount(scSettings.getCurrRotation()),
						getResources().getString(
								R.string.sel_curr_rotation_header), false);
				selected = ROTATION;
				break;
			}
			case R.id.trSelectRotationDay: {
				alertOpened = true;
				// Rotation days are reloaded for the current rotation on each click; an empty list
				// gives an INFORMATION alert, and its OK only clears `alert`.
				rotationDays = RotationDays.getRotationDays(
						ScheduleSettingsActivity.this,
						scSettings.getCurrRotation());
				if (rotationDays == null || rotationDays.size() == 0) {
					alert = INFORMATION;
					DisplayAlert(getResources().getString(
							R.string.rotation_days_empty_list));
					return;
				}
				showSingleChoiceItems(getRotationDays(),
						getSelRotationDayCount(scSettings.getCurrRotationday()),
						getResources().getString(
								R.string.sel_curr_rotation_day_header), false);
				selected = ROTATIONDAYS;
				break;
			}
			case R.id.trIncludeSections: {
				alertOpened = true;
				// The preselected entry is the one equal to the stored included sections value, or
				// the first entry when none matches.
				String[] sectionSettings = ScheduleSettings
						.getSections(ScheduleSettingsActivity.this);
				showSingleChoiceItems(sectionSettings,
						getIncludedSectionCount(sectionSettings),
						getResources().getString(R.string.sel_section_header),
						false);
				selected = INCLUDE_SECTION;
				break;
			}
			case R.id.cbEnableSchedule: {
				if (Common.autoSyncInProgress) {
					// The checkbox has already flipped itself by the time onClick runs, so it is
					// flipped back before the change is refused.
					cbEnableSchedule.setChecked(!cbEnableSchedule.isChecked());
					alertOpened = true;
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
					return;
				}
				if (cbEnableSchedule.isChecked()) {
					tvEnableScheduleValue.setTextColor(Color
							.parseColor(LIGHT_BLUE));
					scSettings.setEnable(true);
				} else {
					tvEnableScheduleValue.setTextColor(Color.LTGRAY);
					scSettings.setEnable(false);
				}
				if (scSettings.isEnable()) {
					sync = true;
					enableOtherSettings();
					checkUserValidity();
				} else {
					disableOtherSettings();
					deleteSchedules();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		menuManager = new SettingsMenuOption();
		setContentView(R.layout.schedule_settings);
		setHeaderTitle(R.string.schedule_settings);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// An ADPException from any call in this block skips the remaining calls of the block and
		// is only printed.
		try {
			getSettingDetails();
			School school = School.getSchoolRights(getBaseContext(),
					Utility.getCurrentSchoolId(this));
			loadSettings();
			setListeners();
			initializeOnAppStart(school);
		} catch (ADPException e) {
			e.printStackTrace();
		}
		// A sync requested by the caller runs first. Otherwise, after a general settings change,
		// the activity moves straight on to discipline settings when schedules are off or a dialog
		// is already open. If neither is so, it downloads rotations when report cards are enabled,
		// or section info when they are not.
		if (enabledFromSettings) {
			sync = true;
			checkUserValidity();
		} else if (generalSettingChanged) {
			if (!scSettings.isEnable() || alertOpened) {
				generalSettingChanged = false;
				finish();
				navigateToDiscipline();
			} else {
				if (rcSettings.isEnable()) {
					downloadRotations(false);
				} else {
					downloadSectionInfo(false);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets the static flag so that discipline settings carries on with the general settings
	 * refresh; unlike navigateToDisciplineSettings, it does not save scSettings.
	 */
	private void navigateToDiscipline() {
		DisciplineSettingsActivity.generalSettingChanged = true;
		startActivity(new Intent(getBaseContext(), DisciplineSettingsActivity.class));
	}

	/**
	 * Performs operations when the application starts such as displays an
	 * alert, natigates to discipline settings.
	 * 
	 * @param school
	 *            contains school related details.
	 */
	private void initializeOnAppStart(School school) {
		// On first run, a school whose schedule rights are "0" gets schedules disabled and saved,
		// and discipline settings opens; otherwise the user is asked to download schedules, unless
		// a dialog is already open.
		if (appIsFirstRun()) {
			if (school != null && "0".equals(school.getSc_rights())) {
				scSettings.setEnable(false);
				scSettings.save(Utility.getCurrentSchoolId(this));
				startActivity(new Intent(getBaseContext(),
						DisciplineSettingsActivity.class));
			} else if (!alertOpened) {
				confirmScheduleDownload();
			}
		}
	}

	/**
	 * Displays confirmation message on the current screen.
	 */
	private void confirmScheduleDownload() {
		alertOpened = true;
		confirm = DOWNLOAD_SCHEDULE;
		confirm(getResources().getString(R.string.download_sc_msg));
	}

	/**
	 * Accepting the download turns schedules on. No stored rotations goes straight to
	 * finalizeSCRefresh, and exactly one rotation is taken without asking. More than one opens the
	 * multiple choice dialog, where on first run getRotationSelection checks them all.
	 */
	@Override
	public void onConfirm() {
		alertOpened = false;
		switch (confirm) {
		case DOWNLOAD_SCHEDULE:
			scSettings.setEnable(true);
			cbEnableSchedule.setChecked(true);
			tvEnableScheduleValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			enableOtherSettings();
			rotations = Rotation.getRotations(this);
			if (rotations == null || rotations.size() == 0) {
				finalizeSCRefresh();
				return;
			}
			if (rotations.size() == 1) {
				processSingleRotation();
			} else {
				alertOpened = true;
				showMultipleChoiceItems(getRotations(), getRotationSelection(),
						getResources().getString(R.string.sel_rotations), true);
				selected = ROTATION;
			}
		}
	}

	/**
	 * Processes single rotation from the list and assigns rotations
	 * (selected, current) to preferences.
	 */
	private void processSingleRotation() {
		// The only rotation becomes both the selected list and the current rotation. Then: on
		// first run, days are asked for if any exist, otherwise the refresh is finalized. During
		// sync, days are asked for, or section info is downloaded when there are none. After a
		// general change, rotation days are downloaded.
		scSettings.setSelectedRotations(rotations.get(0).getRotation());
		tvSelectedRotationsValue.setText(getResources().getString(
				R.string.currently)
				+ " " + scSettings.getSelectedRotations());
		scSettings.setCurrRotation(scSettings.getSelectedRotations());
		tvRotationValue.setText(getResources().getString(R.string.currently)
				+ " " + scSettings.getSelectedRotations());
		rotationDays = RotationDays.getRotationDays(
				ScheduleSettingsActivity.this, scSettings.getCurrRotation());
		if (appIsFirstRun() && rotationDays != null
				&& rotationDays.size() != 0) {
			showRotationDays();
		} else if (appIsFirstRun()) {
			finalizeSCRefresh();
		} else if (sync) {
			rotationDays = RotationDays.getRotationDays(
					ScheduleSettingsActivity.this, scSettings.getCurrRotation());
			if (rotationDays != null && rotationDays.size() != 0) {
				alertOpened = true;
				showSingleChoiceItems(getRotationDays(),
						getSelRotationDayCount(scSettings.getCurrRotationday()),
						getResources().getString(
								R.string.sel_curr_rotation_day_header), true);
				selected = ROTATIONDAYS;
			} else {
				downloadSectionInfo(false);
			}
		} else if (generalSettingChanged) {
			downloadRotationDays(false);
		}
	}

	/**
	 * Declining the download disables schedules, saves that for the school and moves on to
	 * discipline settings.
	 */
	@Override
	public void onCancel() {
		alertOpened = false;
		if (confirm == DOWNLOAD_SCHEDULE) {
			scSettings.setEnable(false);
			scSettings.save(Utility
					.getCurrentSchoolId(ScheduleSettingsActivity.this));
			finish();
			navigateToDisciplineSettings();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Fetches schedule settings , report cards settings, rotations associated
	 * to schools from database.
	 * 
	 * @throws ADPException
	 */
	private void getSettingDetails() throws ADPException {
		// Fills the shared scSettings and rcSettings fields and the rotations cache for the
		// current school; later methods read these objects and write to them.
		int schoolID = Utility.getCurrentSchoolId(this);
		scSettings = ScheduleSettings.getScheduleSettings(this, schoolID);
		rcSettings = ReportCardsSettings.getReportCardsSettings(this, schoolID);
		rotations = Rotation.getRotations(this);
	}

	/**
	 * Retrieves Schedule settings and assigns values to their corresponding
	 * text fields according to enable schedule setting.
	 */
	private void loadSettings() {
		// Also called by onAlertOK after resetSettings, so the restored values are drawn again.
		// The rotation and selected rotations values show only the "currently" prefix while
		// schedules are off; the rotation day value is shown whatever the enable state.
		LIGHT_BLUE = "#8fc6fa";
		tvEnableScheduleValue = (TextView) findViewById(R.id.tvenable_schedule);
		tvRotationValue = (TextView) findViewById(R.id.tvcurr_rotation);
		tvRotationDayValue = (TextView) findViewById(R.id.tvcurr_rotationDay);
		tvSelectedRotationsValue = (TextView) findViewById(R.id.tvSelectRotationValue);
		tvIncludeSectionsValue = (TextView) findViewById(R.id.tvIncludeSectionValue);
		cbEnableSchedule = (CheckBox) findViewById(R.id.cbEnableSchedule);
		tvEnableScheduleValue.setText(getResources().getString(
				R.string.enable_schedule));
		if (scSettings.isEnable()) {
			tvEnableScheduleValue
					.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbEnableSchedule.setChecked(true);
		} else {
			tvEnableScheduleValue.setTextColor(Color.LTGRAY);
			cbEnableSchedule.setChecked(false);
			disableOtherSettings();
		}
		if (scSettings.isEnable() && scSettings.getCurrRotation() != null) {
			tvRotationValue.setText(getResources().getString(
					R.string.currently)
					+ " " + scSettings.getCurrRotation());
		} else {
			tvRotationValue.setText(getResources().getString(
					R.string.currently));
		}
		if (scSettings.isEnable()
				&& scSettings.getSelectedRotations() != null) {
			tvSelectedRotationsValue.setText(getResources().getString(
					R.string.currently)
					+ " " + scSettings.getSelectedRotations());
		} else {
			tvSelectedRotationsValue.setText(getResources().getString(
					R.string.currently));
		}
		if (scSettings.getCurrRotationday() == null) {
			tvRotationDayValue.setText(getResources().getString(
					R.string.currently));
		} else {
			tvRotationDayValue.setText(getResources().getString(
					R.string.currently)
					+ " " + scSettings.getCurrRotationday());
		}
		tvIncludeSectionsValue.setText(getResources().getString(
				R.string.currently)
				+ " " + scSettings.getIncludedSections());
	}

	/**
	 * Every row and the checkbox share onClickListener, which tells them apart by view id.
	 */
	private void setListeners() {
		TableRow trEnableSchedule = (TableRow) findViewById(R.id.trEnableSchedule);
		trEnableSchedule.setOnClickListener(onClickListener);
		TableRow trSelectRotations = (TableRow) findViewById(R.id.trSelectRotations);
		trSelectRotations.setOnClickListener(onClickListener);
		TableRow trSelectCurrentRotation = (TableRow) findViewById(R.id.trSelectCurrentRotation);
		trSelectCurrentRotation.setOnClickListener(onClickListener);
		TableRow trSelectRotationDay = (TableRow) findViewById(R.id.trSelectRotationDay);
		trSelectRotationDay.setOnClickListener(onClickListener);
		TableRow trIncludeSections = (TableRow) findViewById(R.id.trIncludeSections);
		trIncludeSections.setOnClickListener(onClickListener);
		cbEnableSchedule.setOnClickListener(onClickListener);
	}

	/**
	 * Enables all schedule settings when checkbox is checked.
	 */
	private void enableOtherSettings() {
		// Row enabling and colours here are the mirror of disableOtherSettings; the enable row
		// itself is left untouched.
		TableRow trSelectRotations = (TableRow) findViewById(R.id.trSelectRotations);
		trSelectRotations.setEnabled(true);
		tvSelectedRotationsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		TableRow trSelectCurrentRotation = (TableRow) findViewById(R.id.trSelectCurrentRotation);
		trSelectCurrentRotation.setEnabled(true);
		tvRotationValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		TableRow trSelectRotationDay = (TableRow) findViewById(R.id.trSelectRotationDay);
		trSelectRotationDay.setEnabled(true);
		tvRotationDayValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		TableRow trIncludeSections = (TableRow) findViewById(R.id.trIncludeSections);
		trIncludeSections.setEnabled(true);
		tvIncludeSectionsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
	}

	/**
	 * Disables all schedule settings when checkbox is uncheked.
	 */
	private void disableOtherSettings() {
		TableRow trSelectRotations = (TableRow) findViewById(R.id.trSelectRotations);
		trSelectRotations.setEnabled(false);
		tvSelectedRotationsValue.setTextColor(Color.LTGRAY);
		TableRow trSelectCurrentRotation = (TableRow) findViewById(R.id.trSelectCurrentRotation);
		trSelectCurrentRotation.setEnabled(false);
		tvRotationValue.setTextColor(Color.LTGRAY);
		TableRow trSelectRotationDay = (TableRow) findViewById(R.id.trSelectRotationDay);
		trSelectRotationDay.setEnabled(false);
		tvRotationDayValue.setTextColor(Color.LTGRAY);
		TableRow trIncludeSection = (TableRow) findViewById(R.id.trIncludeSections);
		trIncludeSection.setEnabled(false);
		tvIncludeSectionsValue.setTextColor(Color.LTGRAY);
	}

	@Override
	public void onMultiSelect(String[] selectedOpts, boolean[] checkedItems) {
		alertOpened = false;
		if (selected == ROTATION) {
			String rotationSelectedVal = "";
			boolean selectionChanged = false;
			for (int i = 0; i < selectedOpts.length && i < checkedItems.length; i++) {
				if (checkedItems[i]) {
					if (!rotationSelectedVal.equals("")) {
						rotationSelectedVal += ",";
					}
					rotationSelectedVal += rotations.get(i).getRotation();
				}
			}
			// To display the sync confirmation dialog, only rotation changes are
			// tracked.
			if (scSettings.getSelectedRotations() != null
					&& !scSettings.getSelectedRotations().equals(
							rotationSelectedVal) && !appIsFirstRun() && !sync) {
				if (Common.autoSyncInProgress) {
					alertOpened = true;
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
					return;
				}
				selectionChanged = true;
				rotationChanged = isNewFieldsAdded(
						scSettings.getSelectedRotations(), rotationSelectedVal);
			}
			// When an automatic sync is running and no counted change was found, the selection is
			// dropped without saving.
			if (Common.autoSyncInProgress) {
				return;
			}
			scSettings.setSelectedRotations(rotationSelectedVal);
			tvSelectedRotationsValue.setText(getResources().getString(
					R.string.currently)
					+ " " + scSettings.getSelectedRotations());
			// A newly added rotation outside a sync starts the download chain again; the current
			// rotation dialog then comes from the rotation days reply.
			if (rotationChanged && !sync) {
				checkUserValidity();
				return;
			}
			// An unchanged selection outside sync and first run is stored without asking for the
			// current rotation.
			if (!selectionChanged && !sync && !appIsFirstRun()) {
				return;
			}
			alertOpened = true;
			showSingleChoiceItems(
					scSettings.getSelectedRotations().split(","),
					getSelectedRotationCount(scSettings.getCurrRotation()),
					getResources().getString(
							R.string.sel_curr_rotation_header), true);
			selected = ROTATION;
		}
	}

	/**
	 * Returns the position of the stored included sections value, or 0 when none matches; for
	 * options ["All","Mine"] and stored "Mine", the result is 1.
	 */
	protected int getIncludedSectionCount(String[] selectedOpts) {
		int index = 0;
		for (int i = 0; i < selectedOpts.length; i++) {
			if (scSettings.getIncludedSections().equals(selectedOpts[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * On first run every rotation is checked. Otherwise a rotation is checked when it is in the
	 * stored comma separated list. With no stored list, all stay unchecked.
	 */
	protected boolean[] getRotationSelection() {
		boolean[] selectedItems;
		selectedItems = new boolean[rotations.size()];
		if (appIsFirstRun()) {
			for (int i = 0; i < rotations.size(); i++) {
				selectedItems[i] = true;
			}
		} else if (scSettings.getSelectedRotations() != null) {
			String[] selRots = scSettings.getSelectedRotations().split(",");
			for (int i = 0; i < rotations.size(); i++) {
				selectedItems[i] = Utility.isPresent(selRots,
						rotations.get(i).getRotation());
			}
		}
		return selectedItems;
	}

	@Override
	public void onSelect(final String[] selectedOpts, final int selectedOptIndex) {
		alertOpened = false;
		boolean currentRotationChanged = false;
		switch (selected) {
		case ROTATION:
			if (scSettings.getCurrRotation() != null
					&& scSettings.getCurrRotation().equals(
							selectedOpts[selectedOptIndex])) {
				currentRotationChanged = false;
			} else {
				currentRotationChanged = true;
			}
			scSettings.setCurrRotation(selectedOpts[selectedOptIndex]);
			tvRotationValue.setText(getResources().getString(
					R.string.currently)
					+ " " + selectedOpts[selectedOptIndex]);
			if (currentRotationChanged) {
				RotationDays.clearRotationDays();
				ScheduleTime.clearScheduleTimes();
				rotationDays = RotationDays.getRotationDays(
						ScheduleSettingsActivity.this,
						scSettings.getCurrRotation());
				tvRotationDayValue.setText(getResources().getString(
						R.string.currently));
				scSettings.setCurrRotationday("");
			}
			// The checks run in this order, and the first one that matches ends the method: first
			// run, sync, general change, manager settings synced, rotation added, and finally a
			// plain change of the current rotation by the user.
			if (appIsFirstRun() && rotationDays != null
					&& rotationDays.size() != 0) {
				showRotationDays();
				return;
			}
			if (appIsFirstRun()) {
				finalizeSCRefresh();
				return;
			}
			if (sync) {
				rotationDays = RotationDays
						.getRotationDays(ScheduleSettingsActivity.this,
								scSettings.getCurrRotation());
				if (rotationDays != null && rotationDays.size() != 0) {
					alertOpened = true;
					showSingleChoiceItems(
							getRotationDays(),
							getSelRotationDayCount(scSettings
									.getCurrRotationday()),
							getResources().getString(
									R.string.sel_curr_rotation_day_header),
							true);
					selected = ROTATIONDAYS;
				} else {
					downloadSectionInfo(false);
				}
				return;
			}
			if (generalSettingChanged) {
				downloadRotationDays(false);
				return;
			}
			if (managerSettingsSynced) {
				managerSettingsSynced = false;
				downloadRotationDays(false);
				return;
			}
			if (rotationChanged) {
				rotationDays = RotationDays.getRotationDays(
						ScheduleSettingsActivity.this,
						scSettings.getCurrRotation());
				if (rotationDays != null && rotationDays.size() != 0) {
					alertOpened = true;
					showSingleChoiceItems(
							getRotationDays(),
							getSelRotationDayCount(scSettings
									.getCurrRotationday()),
							getResources().getString(
									R.string.sel_curr_rotation_day_header),
							true);
					selected = ROTATIONDAYS;
				} else {
					downloadScheduleTimes(false);
				}
				return;
			}
			// A plain change needs a day from the new rotation; when it has none, a
			// SERVICE_FAILURE alert is shown, so its OK rolls the settings back to the backup.
			if (currentRotationChanged) {
				if (rotationDays != null && rotationDays.size() != 0) {
					showRotationDays();
					return;
				}
				alertOpened = true;
				alert = SERVICE_FAILURE;
				DisplayAlert(getResources().getString(
						R.string.no_rot_day_error));
			}
			break;
		case ROTATIONDAYS:
			// The rotation day ID is the 1-based position in the list; picking the third entry
			// stores 3, which updateRotationDay later uses as an index.
			scSettings.setCurrRotationday(selectedOpts[selectedOptIndex]);
			scSettings.setCurrRotationdayID(selectedOptIndex + 1);
			tvRotationDayValue.setText(getResources().getString(
					R.string.currently)
					+ " " + selectedOpts[selectedOptIndex]);
			if (appIsFirstRun()) {
				finalizeSCRefresh();
				return;
			}
			if (sync) {
				downloadSectionInfo(false);
				return;
			}
			// Outside first run and sync, schedule times are downloaded again only when rotations
			// or general settings changed.
			if (!rotationChanged && !generalSettingChanged) {
				return;
			}
			downloadScheduleTimes(false);
			break;
		case INCLUDE_SECTION:
			// Only stored in scSettings; it is saved when the back key or the sync menu item saves
			// the settings.
			scSettings.setIncludedSections(selectedOpts[selectedOptIndex]);
			tvIncludeSectionsValue.setText(getResources().getString(
					R.string.currently)
					+ " " + selectedOpts[selectedOptIndex]);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the rotation day dialog with the current day preselected, or the first day when no
	 * name matches.
	 */
	private void showRotationDays() {
		alertOpened = true;
		showSingleChoiceItems(getRotationDays(),
				getSelRotationDayCount(scSettings.getCurrRotationday()),
				getResources()
						.getString(R.string.sel_curr_rotation_day_header),
				true);
		selected = ROTATIONDAYS;
	}

	/**
	 * Backups existing values from preferences in case of any failures.
	 */
	protected void backupSettings() {
		// Copies only the rotation related values; the enable state and included sections are not
		// part of the backup.
		currRotation = scSettings.getCurrRotation();
		currRotationday = scSettings.getCurrRotationday();
		currRotationdayID = scSettings.getCurrRotationdayID();
		selectedRotations = scSettings.getSelectedRotations();
	}

	/**
	 * Deletes schedules corresponding to the selected school.
	 */
	protected void deleteSchedules() {
		Schedule.delete(this, Utility.getCurrentSchoolId(this));
	}

	/**
	 * Keeps the order of rotations so that dialog positions map back to list positions.
	 */
	protected String[] getRotations() {
		String[] rotationsArray = new String[rotations.size()];
		for (int i = 0; i < rotations.size(); i++) {
			rotationsArray[i] = rotations.get(i).getRotation();
		}
		return rotationsArray;
	}

	/**
	 * Needs a non-null selected rotations list. Returns the position of currRotation in that list,
	 * or 0; for "1,2,4" and current "4", the result is 2.
	 */
	protected int getSelectedRotationCount(String currRotation) {
		String[] selRots = scSettings.getSelectedRotations().split(",");
		int index = 0;
		if (currRotation != null) {
			for (int i = 0; i < selRots.length; i++) {
				if (currRotation.equals(selRots[i])) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	protected String[] getRotationDays() {
		String[] rotationDaysArray = new String[rotationDays.size()];
		for (int i = 0; i < rotationDays.size(); i++) {
			rotationDaysArray[i] = rotationDays.get(i).getDayName();
		}
		return rotationDaysArray;
	}

	/**
	 * Position of the day whose name equals currentRotationDay; a null or unknown name gives 0.
	 */
	protected int getSelRotationDayCount(String currentRotationDay) {
		int index = 0;
		for (int i = 0; i < rotationDays.size(); i++) {
			if (currentRotationDay != null
					&& currentRotationDay.equals(rotationDays.get(i).getDayName())) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public void onSuccess(String responseString, String methodName) {
		if (methodName.equalsIgnoreCase(UpdateLastSyncTimeService.UPDATESYNCTIME)) {
			if ("false".equalsIgnoreCase(responseString)) {
				alertOpened = true;
				alert = UPDATE_SYNC_ERROR;
				DisplayAlert(getResources().getString(
						R.string.update_sync_time_error_msg));
			} else {
				finalizeSCSync();
			}
		} else if (methodName.equalsIgnoreCase(CheckMobileDeviceActiveService.DEVICEACTIVE)) {
			if ("Y".equals(responseString)) {
				checkActiveYearChange();
			} else {
				Utility.cancelAlarms(this);
				try {
					killApp();
				} catch (ADPException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A school settings reply clears the cached school, then continues to manager settings
			// or stops. A manager settings reply reloads rotations. Section info leads to section
			// grades and then the skill grades check. A skill grades reply leads to schedule times
			// only during a sync. Schedule times lead to schedules, and the schedules reply
			// finalizes the refresh.
			if (methodName.equals("schoolsettings")) {
				School.clearCurrentSchool();
				updateModuleSettings();
				processSchoolSettingsChanges();
			} else if (methodName.equals("managersettings")) {
				Rotation.clearRotations();
				rotations = Rotation.getRotations(this);
				processManagerSettings();
			} else if (methodName.equals("section_info")) {
				Section.clearSectionInfoIds();
				downloadSectionGradesInfo(false);
			} else if (methodName.equals("sectiongrades")) {
				downloadSkillGradesCheck();
			} else if (methodName.equals("rcskillgrades")) {
				if (sync) {
					downloadScheduleTimes(false);
				}
			} else if (methodName.equals("rotationdetail")) {
				// After rotations are reloaded, a general change first moves an out of range
				// current rotation back to "1". The chain goes on unless a general change left the
				// current rotation empty. It finalizes when there are no rotations. During a sync,
				// all rotations are selected and days downloaded. Outside sync, days are
				// downloaded only if some rotations are selected.
				Rotation.clearRotations();
				rotations = Rotation.getRotations(this);
				if (generalSettingChanged) {
					updateRotation();
				}
				if (!generalSettingChanged
						|| !"".equals(scSettings.getCurrRotation())) {
					if (rotations == null || rotations.size() == 0) {
						finalizeSCRefresh();
					} else if (sync) {
						if (rotations == null || rotations.size() == 0) {
							finalizeSCRefresh();
						} else {
							setSelectedRotations();
							downloadRotationDays(false);
						}
					} else if (!"".equals(scSettings.getSelectedRotations()) ) {
						downloadRotationDays(false);
					} else {
						finalizeSCRefresh();
					}
				} else {
					finalizeSCRefresh();
				}
			} else if (methodName.equals(RotationDaysService.ROTATIONDAYS)) {
				// The day cache is cleared. Outside sync the days are reloaded here; during sync,
				// processSingleRotation or the rotation dialog reloads them later. A sync
				// continues with rotation selection, and an added rotation continues with the
				// current rotation dialog. Any other case downloads schedule times.
				RotationDays.clearRotationDays();
				if (!sync) {
					rotationDays = RotationDays.getRotationDays(
						ScheduleSettingsActivity.this,
						scSettings.getCurrRotation());
				}
				if (generalSettingChanged) {
					updateRotationDay();
				}
				if (sync  || (rotationDays != null && rotationDays.size() != 0)) {
					if (sync ) {
						if (rotations.size() == 1) {
							processSingleRotation();
						} else {
							alertOpened = true;
							showMultipleChoiceItems(getRotations(), getRotationSelection(),
									getResources().getString(R.string.sel_rotations), true);
							selected = ROTATION;
						}
					} else if (rotationChanged) {
						alertOpened = true;
						showSingleChoiceItems(
								scSettings.getSelectedRotations().split(","),
								getSelectedRotationCount(scSettings.getCurrRotation()),
								getResources().getString(R.string.sel_curr_rotation_header), true);
						selected = ROTATION;
					} else {
						downloadScheduleTimes(false);
					}
					
				} else {
					downloadScheduleTimes(false);
				}
			} else if (methodName.equals("getscheduletimes")) {
				// The cached times are cleared and reloaded for the current rotation before the
				// schedules for it are requested.
				ScheduleTime.clearScheduleTimes();
				scheduleTimes = ScheduleTime.getScheduleTimes(getBaseContext(), scSettings.getCurrRotation());
				downloadSchedules(false);
			} else if (methodName.equals(SectionSchedulesService.SCHEDULES)) {
				finalizeSCRefresh();
			}
		}
	}

	/**
	 * Joins all rotations into a comma separated string and sets it as the
	 * selected rotations of the schedule settings.
	 */
	private void setSelectedRotations() {
		// Joins every rotation in list order; rotations 1, 2 and 3 give "1,2,3", so a sync selects
		// them all.
		String rotationSelectedVal = "";
		for (int i = 0; i < rotations.size(); i++) {
			if (!"".equals(rotationSelectedVal)) {
				rotationSelectedVal += ",";
			}
			rotationSelectedVal += rotations.get(i).getRotation();
		}
		scSettings.setSelectedRotations(rotationSelectedVal);
	}

	private void downloadSkillGradesCheck() {
		// Skill grades are downloaded only when report cards are enabled, skill grades are shown
		// and marking periods are selected; otherwise the chain skips straight to schedule times.
		if (rcSettings.isEnable()
				&& rcSettings.isShowSkillGrades()
				&& !"".equals(rcSettings.getSelectedSkillMarkingPeriods())
				&& rcSettings.getSelectedSkillMarkingPeriods().split(",").length != 0) {
			downloadSkillGrades(false);
		} else {
			downloadScheduleTimes(false);
		}
	}

	/**
	 * If the data of the current school is not synced, the flag for active
	 * year changes is set to true and the user is taken to general settings,
	 * else school settings are downloaded.
	 */
	@Override
	protected void checkActiveYearChange() {
		if (!School.isDataSyncedForCurrentSchool(this,
				Utility.getCurrentSchoolId(this))) {
			// Clearing the flag stops a later onCreate from starting the sync again after general
			// settings has handled the year change.
			enabledFromSettings = false;
			GeneralSettingsActivity.activeYearChanged = true;
			finish();
			startActivity(new Intent(getBaseContext(),
					GeneralSettingsActivity.class));
		} else {
			downloadSchoolSettings();
		}
	}

	/**
	 * Downloads rotations when syncing (enabling the schedule module) or when
	 * no rotation changes are pending (then sync is started), otherwise
	 * downloads rotation days.
	 */
	private void processManagerSettings() {
		if (sync) {
			scSettings.setEnable(true);
			downloadRotations(false);
		} else if (rotationChanged) {
			downloadRotationDays(false);
		} else {
			// With no pending rotation change, a full sync starts, so the later replies follow the
			// sync branches in onSuccess.
			sync = true;
			downloadRotations(false);
		}
	}
	
	/**
	 * Displays appropriate error in case Schedule module is not enabled for
	 * logged in user, else resets the sync flags.
	 */
	private void finalizeSCSync() {
		// If schedules ended up disabled, the MODULE_DISABLED alert follows, and its OK deletes
		// the stored schedules.
		if (!scSettings.isEnable()) {
			alertOpened = true;
			alert = MODULE_DISABLED;
			DisplayAlert(getResources().getString(R.string.viewModuleAlert));
		} else {
			rotationChanged = false;
			sync = false;
			if (enabledFromSettings) {
				enabledFromSettings = false;
				finish();
			}
		}
	}

	/**
	 * Downloads manager settings if schedules are enabled, else disables the
	 * schedule settings and updates the sync time.
	 */
	private void processSchoolSettingsChanges() {
		if (scSettings.isEnable()) {
			downloadManagerSettings();
		} else {
			// Schedules are off, so the rows are grayed and the chain ends with the sync time
			// update.
			tvEnableScheduleValue.setTextColor(Color.LTGRAY);
			cbEnableSchedule.setChecked(false);
			disableOtherSettings();
			updateSyncTime();
		}
	}
	
	/**
	 * Compares current rotation to rotations size and sets current rotation to
	 * 1st rotation if the current rotation is greater than the total number of
	 * rotations.
	 */
	private void updateRotation() {
		// A current rotation that is not a number is left as it is. For current "4" with three
		// rotations, the value becomes "1"; for "2" it stays.
		int rotationNumber;
		try {
			rotationNumber = Integer.parseInt(scSettings.getCurrRotation());
		} catch (NumberFormatException e) {
			return;
		}
		if (rotationNumber > rotations.size()) {
			scSettings.setCurrRotation("1");
			tvRotationValue.setText(getResources().getString(
					R.string.currently)
					+ " " + scSettings.getCurrRotation());
		}
	}

	/**
	 * Compares current rotation day to rotation days size and sets current rotation day to
	 * 1st rotation day if the current rotation day is greater than the total number of
	 * rotation days.
	 */
	private void updateRotationDay() {
		// Needs a non-null rotationDays. An ID above the list size falls back to 1. For ID 3 with
		// days Mon, Tue, Wed, Thu, the result is "Wed"; for ID 5 it is "Mon"; an empty list gives
		// "".
		int rotationDayID = scSettings.getCurrRotationdayID();
		if (rotationDayID > rotationDays.size()) {
			rotationDayID = 1;
		}
		if (rotationDays.size() >= rotationDayID) {
			scSettings.setCurrRotationday(rotationDays.get(rotationDayID - 1).getDayName());
		} else {
			scSettings.setCurrRotationday("");
		}
		tvRotationDayValue.setText(getResources().getString(R.string.currently) + " "
				+ scSettings.getCurrRotationday());
	}

	/**
	 * Either updates the sync time or navigates to discipline settings if
	 * application is run for the first time or general settings changed.
	 */
	private void finalizeSCRefresh() {
		// On first run, the settings are saved and discipline settings opens. After a general
		// change, discipline settings opens without saving here. Otherwise the sync time update
		// runs, and its reply reaches finalizeSCSync.
		if (appIsFirstRun()) {
			finish();
			navigateToDisciplineSettings();
		} else if(generalSettingChanged) {
			generalSettingChanged = false;
			finish();
			navigateToDiscipline();
		} else {
			updateSyncTime();
		}
	}

	/**
	 * Saves the schedule settings details in the database and navigates user to
	 * discipline settings.
	 */
	private void navigateToDisciplineSettings() {
		scSettings.save(Utility
				.getCurrentSchoolId(ScheduleSettingsActivity.this));
		startActivity(new Intent(getBaseContext(),
				DisciplineSettingsActivity.class));
	}

	@Override
	public void onFailure(Exception exception, String methodName) {
		// Any failed service ends the pending rotation change and shows a SERVICE_FAILURE alert.
		// The message is chosen by exception type after the network check. The timeout and socket
		// checks compare exact classes, so their subclasses get the generic message.
		alert = SERVICE_FAILURE;
		alertOpened = true;
		rotationChanged = false;
		if (isNetworkException(exception)) {
			DisplayAlert(exception.getMessage());
		} else if (SAXException.class.equals(exception.getClass())) {
			DisplayAlert(getResources().getString(R.string.service_error) + " "
					+ exception.getMessage());
		} else if (ConnectTimeoutException.class.equals(exception.getClass())
				|| SocketTimeoutException.class.equals(exception.getClass())
				|| SocketException.class.equals(exception.getClass())) {
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		} else {
			DisplayAlert(getResources().getString(
					R.string.unable_process_request));
		}
	}

	@Override
	public void onAlertOK(int selectedButton) {
		alertOpened = false;
		switch (alert) { 
		// Restores the backup, redraws it, and turns schedules off if a sync was running. A screen
		// opened from settings or a general change marks the school data as synced and closes. On
		// first run the user goes back to initial login.
		case SERVICE_FAILURE:
			alert = 0;
			resetSettings();
			loadSettings();
			if (sync) {
				scSettings.setEnable(false);
				tvEnableScheduleValue.setTextColor(Color.LTGRAY);
				cbEnableSchedule.setChecked(false);
				disableOtherSettings();
				sync = false;
			}
			if (enabledFromSettings || generalSettingChanged) {
				enabledFromSettings = false;
				generalSettingChanged = false;
				GeneralSettingsActivity.activeYearChanged = false;
				School.updateSchoolDataSyncToTrue(this, Utility.getCurrentSchoolId(this));
				finish();
			} else if (appIsFirstRun()) {
				finish();
				startActivity(new Intent(getBaseContext(),
						InitialLoginActivity.class));
			}
			resetFlags();
			break;
		case INFORMATION:
			alert = 0;
			break;
		case UPDATE_SYNC_ERROR:
			alert = 0;
			finalizeSCSync();
			break;
		case MODULE_DISABLED:
			alert = 0;
			deleteSchedules();
			rotationChanged = false;
			sync = false;
			if (enabledFromSettings) {
				enabledFromSettings = false;
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called after a failure so that neither flag carries into the next download chain.
	 */
	private void resetFlags() {
		rotationChanged = false;
		managerSettingsSynced = false;
	}

	/**
	 * Restores old values from saved settings to the current schedule settings
	 * object.
	 */
	private void resetSettings() {
		// Restores the rotation values saved by backupSettings; clearing the day and time caches
		// makes later reads reload them instead of using data from the failed download.
		scSettings.setCurrRotation(currRotation);
		scSettings.setCurrRotationday(currRotationday);
		scSettings.setCurrRotationdayID(currRotationdayID);
		scSettings.setSelectedRotations(selectedRotations);
		// resetting rotation days in case any sync failures
		RotationDays.clearRotationDays();
		ScheduleTime.clearScheduleTimes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.setMenu(ScheduleSettingsActivity.this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sync item only sets result code 1 and saves; the method returns false for every
		// item.
		switch (item.getItemId()) {
		case R.id.itemSync:
			/* sending on result code to parent activity to perform sync */
			setResult(1);
			scSettings.save(Utility
					.getCurrentSchoolId(ScheduleSettingsActivity.this));
			break;
		case R.id.itemSignOut:
			Intent intent = new Intent(getBaseContext(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			menuManager.onMenuClick(ScheduleSettingsActivity.this, item);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the current settings for the school before finishing; other keys are not
		// handled here.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				scSettings.save(Utility
						.getCurrentSchoolId(ScheduleSettingsActivity.this));
				finish();
				return true;
			}
		}
		return false;
	}
}
