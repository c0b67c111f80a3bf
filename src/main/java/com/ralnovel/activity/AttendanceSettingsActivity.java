/*
 * Drives the attendance settings screen. It loads the stored AttendanceSettings and
 * ManagerSettings for the current school, shows them as rows with checkboxes, and turns user
 * changes into a chain of service calls. Row and checkbox clicks, the date range dialog and
 * confirm prompts update atSettings. Enabling the module, changing dates or turning on codes over
 * 200 goes through checkUserValidity, and onSuccess then moves step by step through the device
 * check, school settings, manager settings, attendance codes, student and staff attendance, and
 * the sync time update. The alert and confirm fields record which prompt is open, so onAlertOK,
 * onConfirm and onCancel know how to continue, while sync, dateChanged and showCodeChanged tell
 * the callbacks which downloads the current change needs.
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

import com.ralnovel.datatype.Attendance;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.util.SettingsMenuOption;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public class AttendanceSettingsActivity extends BaseActivity implements IDownloadCallback{

	/**
	 * Values of the confirm field, set before a confirm prompt so onConfirm and onCancel know
	 * which question was answered. They overlap numerically with the alert values below, which are
	 * kept in a separate field.
	 */
	private static final int ATT_CODES_OVER_200 = 1;
	private static final int ENABLE_ATTENDANCE = 0;
	/**
	 * These are static so other screens can set them before starting this one. enabledFromSettings
	 * makes onCreate start a sync at once, and generalSettingChanged makes it download codes or
	 * move on to report cards.
	 */
	public static boolean enabledFromSettings;
	public static boolean generalSettingChanged;
	ManagerSettings managerSettings;
	/**
	 * True while a full sync after enabling the module is pending. It routes manager settings to a
	 * full code download, makes the date dialog continue the sync, and on service failure turns
	 * the module back off.
	 */
	boolean sync =false;
	private final int SERVICE_FAILURE=1;
	private final int INFORMATION = 2;
	private final int UPDATE_SYNC_TIME_ERROR = 3;
	private final int VIEW_CODES_DISABLED=4;
	private final int MODULE_DISABLED = 5;
	String LIGHT_BLUE;
	/**
	 * Set while a prompt, alert or date dialog is showing; onCreate and intitializeOnAppStart
	 * check it so a second prompt is not opened over the first.
	 */
	boolean alertOpened = false;
	TextView tvEnableAttendanceValue,tvDateRangeValue,tvShowCodesValue;
	int alert;
	int confirm;
	// following to save the current values
	String currentFrom,currentTo;
	/**
	 * Part of the snapshot taken by backupSettings on every click and restored by resetSettings
	 * when a service call fails.
	 */
	boolean showEntryAndWithdrawals;
	/**
	 * Set by onDateSet when the picked range differs from the stored one outside first run and
	 * sync.
	 */
	boolean dateChanged = false;
	
	CheckBox cbEnableAttendance,cbShowCodes;
	private PowerManager.WakeLock wakeLock; 
	
	/**
	 * Set when codes over 200 are turned on, so processManagerSettings either downloads student
	 * attendance or reports that the manager has disabled the option.
	 */
	boolean showCodeChanged = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		menuManager = new SettingsMenuOption();
		setContentView(R.layout.attendancesettings);
		setHeaderTitle(R.string.attendance);
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		this.setListners();
		// Settings must be read before loadSettings, which reads atSettings and managerSettings;
		// if reading throws ADPException the trace is printed and both loadSettings and the first
		// run check are skipped.
		try {
			this.getSettingDetails();
			School school = School.getSchoolRights(AttendanceSettingsActivity.this, Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
			this.loadSettings();
			this.intitializeOnAppStart(school);
		} catch (ADPException e) {
			e.printStackTrace();
		}
		   
		// A pending enable from another screen starts the sync right away. A general settings
		// change downloads codes only when the module is on and no prompt is open; otherwise it
		// moves on to report cards.
		if(enabledFromSettings){
			sync = true;
			checkUserValidity();
		}else if(generalSettingChanged){
				if(atSettings.isEnable() && !alertOpened)
					downloadAttendanceCodes(false);
					else{
						generalSettingChanged = false;
						this.finish();
						navigateToReportCards();
					}
		}
	
	
	}

	protected void onResume(){
		super.onResume();
	}
	private void navigateToReportCards() {
		ReportCardsSettingsActivity.generalSettingChanged = true;
		Intent in = new Intent(getBaseContext(), ReportCardsSettingsActivity.class);
		startActivity(in);
	}
	/**
	 * On first run, a school whose at_rights is "0" gets the module saved as disabled and the user
	 * is sent to report cards. For any other school, including a null one, the user is asked
	 * whether to download attendance unless a prompt is already open.
	 */
	private void intitializeOnAppStart(School school) {
		if(appIsFirstRun()){
			if(school!=null && "0".equals(school.getAt_rights())){
				atSettings.setEnable(false);
				atSettings.save(Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
				Intent in = new Intent(getBaseContext(), ReportCardsSettingsActivity.class);
				startActivity(in);
			}
			else if(!alertOpened)
				this.confirmATDownload();
		}
	}
	private void confirmATDownload(){
		alertOpened = true;
		confirm=ENABLE_ATTENDANCE;
		confirm(getResources().getString(R.string.download_at_msg));
	}
	/**
	 * Branches on confirm. Accepting the enable prompt turns the module on and opens the date
	 * range dialog in its setup mode. Accepting the codes prompt turns the option on, then either
	 * saves and opens report cards on first run or downloads student attendance.
	 */
	public void onConfirm() {
		alertOpened = false;
		switch(confirm)
		{	case ENABLE_ATTENDANCE:	
				// enable me
				atSettings.setEnable(true);
				cbEnableAttendance.setChecked(atSettings.isEnable());
				tvEnableAttendanceValue.setTextColor(Color.parseColor(LIGHT_BLUE));
				this.enableOtherSettings();
				this.showDates();
				break;
			case ATT_CODES_OVER_200:
				tvShowCodesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
				cbShowCodes.setChecked(true);
				atSettings.setShowEntryNWithdrawls(true);
				if(this.appIsFirstRun()){
					atSettings.save(Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
					this.finish();
					Intent in = new Intent(getBaseContext(), ReportCardsSettingsActivity.class);
					startActivity(in);
				}
				else
					downloadStudentAttendanceInfo(false);
				break;
		}	
	}




	private void showDates() {
		alertOpened  = true;
		showDateRangeDialog(atSettings.getFromDate(), atSettings.getToDate(),true);
	}
	/**
	 * Declining the enable prompt only has an effect on first run, where the module is saved as
	 * disabled and report cards open. Declining the codes prompt turns the option off and
	 * continues the same way onConfirm does.
	 */
	public void onCancel() {
		alertOpened =false;
		switch(confirm)
		{	case ENABLE_ATTENDANCE:
				// not enabling
				if(appIsFirstRun()){
					atSettings.setEnable(false);
					tvEnableAttendanceValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					cbEnableAttendance.setChecked(false);
					atSettings.save(Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
					this.finish();
					Intent in = new Intent(getBaseContext(), ReportCardsSettingsActivity.class);
					startActivity(in);
				}
				break;
			case ATT_CODES_OVER_200:
				tvShowCodesValue.setTextColor(Color.LTGRAY);
				cbShowCodes.setChecked(false);
				atSettings.setShowEntryNWithdrawls(false);
				if(this.appIsFirstRun()){
					atSettings.save(Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
					this.finish();
					Intent in = new Intent(getBaseContext(), ReportCardsSettingsActivity.class);
					startActivity(in);
				}
				else
					downloadStudentAttendanceInfo(false);
				
		}
		
	}
	protected void onPause(){
		super.onPause();
	}


	/**
	 * Both objects are keyed by the current school id and must be loaded before loadSettings and
	 * applyManagerSettings use them.
	 */
	private void getSettingDetails() throws ADPException {

		atSettings = AttendanceSettings.getAttendanceSettings(AttendanceSettingsActivity.this,Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
	
		managerSettings = ManagerSettings.getManagerSettings(this, Utility.getCurrentSchoolId(this));
		
	}


	/**
	 * Applies atSettings to the views, drawing enabled items in LIGHT_BLUE and disabled ones in
	 * light gray. onAlertOK calls it again after a failure to redraw the restored values.
	 */
	private void loadSettings() {
		LIGHT_BLUE = "#8fc6fa";
		tvEnableAttendanceValue = (TextView)findViewById(R.id.tvEnableAttendanceValue);
		tvDateRangeValue = (TextView)findViewById(R.id.tvDateRangeValue);
		tvShowCodesValue = (TextView)findViewById(R.id.tvShowCodesValue);
		tvEnableAttendanceValue.setText(this.getResources().getString(R.string.enable_attendance_module));
		tvShowCodesValue.setText(this.getResources().getString(R.string.show_attendance_codes_over_200));
		cbEnableAttendance = (CheckBox)findViewById(R.id.cbEnableAttendance);
		cbEnableAttendance.setChecked(atSettings.isEnable());
		cbShowCodes = (CheckBox)findViewById(R.id.cbShowCodes);
		cbShowCodes.setChecked(atSettings.isShowEntryNWithdrawls());
		
		if(atSettings.isEnable())
			tvEnableAttendanceValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		else
			{
				tvEnableAttendanceValue.setTextColor(Color.LTGRAY);	
				this.disableOtherSettings();
			}
		// A null or blank from or to date shows only the label. Otherwise the text is the label,
		// the from date, the localized to word and the to date, separated by spaces.
		if(atSettings.getFromDate() == null || atSettings.getToDate() == null || atSettings.getFromDate().trim().length() == 0 || atSettings.getToDate().trim().length() == 0)
			tvDateRangeValue.setText(getResources().getString(R.string.currently));
		else
			tvDateRangeValue.setText(this.getResources().getString(R.string.currently) + " "+ atSettings.getFromDate() + " " + this.getResources().getString(R.string.to_string) + " " + atSettings.getToDate());
		if(atSettings.isShowEntryNWithdrawls())
			tvShowCodesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		else
			tvShowCodesValue.setTextColor(Color.LTGRAY);
		applyManagerSettings();

	}
	
	/**
	 * The manager setting decides whether the codes over 200 row and its divider are shown at all.
	 * onSuccess reapplies it when new manager settings arrive.
	 */
	private void applyManagerSettings(){
		TableRow code = (TableRow)findViewById(R.id.trShowCodes);
		TableRow divider=(TableRow) findViewById(R.id.trShowCodeDivider);
		if(!managerSettings.isShowEntryNWithdrawals()){
			
			code.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		else{
			code.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Rows and checkboxes share one listener, which tells them apart by view id.
	 */
	private void setListners() {
		((TableRow)findViewById(R.id.trEnableAttendance)).setOnClickListener(onClickListener);
		((TableRow)findViewById(R.id.trDateRange)).setOnClickListener(onClickListener);
		((TableRow)findViewById(R.id.trShowCodes)).setOnClickListener(onClickListener);
		cbEnableAttendance = (CheckBox)findViewById(R.id.cbEnableAttendance);
		cbEnableAttendance.setOnClickListener(onClickListener);
		cbShowCodes = (CheckBox)findViewById(R.id.cbShowCodes);
		cbShowCodes.setOnClickListener(onClickListener);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		
		
		// Every click first snapshots the current values so a failing service call can restore
		// them. Row clicks flip the checkbox themselves; a checkbox click has already flipped its
		// own state, so those branches read the new state instead.
		public void onClick(View v) {
			backupSettings();
			switch(v.getId())
			{
			case R.id.trEnableAttendance:
				// While an automatic sync runs, the change is refused with an alert before
				// anything is touched.
				if(Common.autoSyncInProgress){
					alertOpened = true;
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					return;
				}
				if(cbEnableAttendance.isChecked()){
					cbEnableAttendance.setChecked(false);
					tvEnableAttendanceValue.setTextColor(Color.LTGRAY);
					atSettings.setEnable(false);
					
				}else{
					cbEnableAttendance.setChecked(true);
					tvEnableAttendanceValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					atSettings.setEnable(true);
				}
				
				// Enabling starts a full sync through checkUserValidity with sync set. Disabling
				// deletes the stored attendance codes at once, without any service call.
				if(atSettings.isEnable()){
					sync = true;
					checkUserValidity();
					enableOtherSettings();
				}
				else{
					deleteAttendanceData();
					disableOtherSettings();
				}
				
				break;
			case R.id.trDateRange:
				alertOpened = true;
				showDateRangeDialog(atSettings.getFromDate(), atSettings.getToDate(),false);
				break;
			case R.id.trShowCodes:
				if(Common.autoSyncInProgress){
					alertOpened = true;
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					return;
				}
				if(cbShowCodes.isChecked()){
					cbShowCodes.setChecked(false);
					tvShowCodesValue.setTextColor(Color.LTGRAY);
					atSettings.setShowEntryNWithdrawls(false);
					
				}else{
					cbShowCodes.setChecked(true);
					tvShowCodesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					atSettings.setShowEntryNWithdrawls(true);
				}
				
				// Turning codes over 200 on needs a download and starts with checkUserValidity.
				// Turning it off deletes the stored entry and withdrawal data locally.
				if(atSettings.isShowEntryNWithdrawls()){
					showCodeChanged = true;
					checkUserValidity();
				}
				else
				Attendance.deleteEntryNWithdrawals(AttendanceSettingsActivity.this, Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
				break;
			case R.id.cbEnableAttendance:
				if(Common.autoSyncInProgress){
					// The checkbox already toggled on this click, so negating it puts back the
					// state it had before.
					cbEnableAttendance.setChecked(!cbEnableAttendance.isChecked());
					alertOpened = true;
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					return;
				}
				if(cbEnableAttendance.isChecked()){
					tvEnableAttendanceValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					atSettings.setEnable(true);
				}
				else{
					tvEnableAttendanceValue.setTextColor(Color.LTGRAY);
					atSettings.setEnable(false);
				}
					
				if(atSettings.isEnable()){
					sync = true;
					checkUserValidity();
					enableOtherSettings();
				}
				else{
					deleteAttendanceData();
					disableOtherSettings();
				}
				break;
			case R.id.cbShowCodes:
				if(Common.autoSyncInProgress){
					cbShowCodes.setChecked(!cbShowCodes.isChecked());
					alertOpened = true;
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					return;
				}
				if(cbShowCodes.isChecked()){
					tvShowCodesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
					atSettings.setShowEntryNWithdrawls(true);
				}
				else{
					tvShowCodesValue.setTextColor(Color.LTGRAY);
					atSettings.setShowEntryNWithdrawls(false);
				}
				if(atSettings.isShowEntryNWithdrawls()){
					showCodeChanged = true;
					checkUserValidity();
				}
				else
					Attendance.deleteEntryNWithdrawals(AttendanceSettingsActivity.this, Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
				break;
			}
		}
	};
	
	/**
	 * dateChanged is false when the dates equal the stored ones, on first run, or during sync. For
	 * example, stored 09/01 to 06/30 with the same dates picked gives false, while 10/01 to 06/30
	 * picked outside first run and sync gives true.
	 */
	public void onDateSet(String fromDate,String toDate) {
		alertOpened = false;
		if(atSettings.getFromDate() != null && atSettings.getToDate() != null && atSettings.getFromDate().equals(fromDate) && atSettings.getToDate().equals(toDate)
				|| appIsFirstRun() || sync)
			dateChanged = false;
		else
			dateChanged = true;
		// During an automatic sync nothing is stored. A real change also raises an alert, while an
		// unchanged pick is dropped silently.
		if(Common.autoSyncInProgress){
			if(dateChanged){
			alertOpened = true;
			DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
			}
			
		}
		else{
		tvDateRangeValue.setText(getResources().getString(R.string.currently) + " " + fromDate  + " " + getResources().getString(R.string.to_string) + " " + toDate);
		atSettings.setFromDate(fromDate);
		atSettings.setToDate(toDate);
		// A real change goes through checkUserValidity to download again. On first run or during
		// sync the dialog is a setup step and continues to the codes over 200 question.
		if(dateChanged)
			checkUserValidity();
		else
			if(appIsFirstRun() || sync)
			this.syncStudentAttendance();
		}
	}
	
	/**
	 * When the manager allows codes over 200, the user is asked first and onConfirm or onCancel
	 * continue. Otherwise, first run saves and moves to report cards, and later runs download
	 * student attendance.
	 */
	private void syncStudentAttendance() {
		if(managerSettings.isShowEntryNWithdrawals()){
			alertOpened = true;
			confirm=ATT_CODES_OVER_200;
			confirm(getResources().getString(R.string.download_att_codes_over200_msg));
		}
		else{
			if(appIsFirstRun()){
				atSettings.save(Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
				this.finish();
				Intent in = new Intent(getBaseContext(), ReportCardsSettingsActivity.class);
				startActivity(in);
			}
			else
				downloadStudentAttendanceInfo(false);
		}
		
	}

	/**
	 * Null dates are stored as empty strings, so after resetSettings a missing range comes back
	 * blank, which loadSettings still shows as no range.
	 */
	protected void backupSettings() {
		currentFrom = atSettings.getFromDate()==null?"":atSettings.getFromDate();
		currentTo = atSettings.getToDate()==null?"":atSettings.getToDate();
		showEntryAndWithdrawals = atSettings.isShowEntryNWithdrawls();
		
	}
	/**
	 * Re-enables the dependent rows and leaves the codes checkbox unchecked and gray.
	 */
	protected void enableOtherSettings(){
		((TableRow)findViewById(R.id.trDateRange)).setEnabled(true);
		tvDateRangeValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		((TableRow)findViewById(R.id.trShowCodes)).setEnabled(true);
		tvShowCodesValue.setTextColor(Color.LTGRAY);
		cbShowCodes = (CheckBox)findViewById(R.id.cbShowCodes);
		cbShowCodes.setEnabled(true);
		cbShowCodes.setChecked(false);
	
	
	}
	/**
	 * Grays out and disables the date range and codes rows; the codes checkbox keeps its checked
	 * state.
	 */
	protected void disableOtherSettings(){
		((TableRow)findViewById(R.id.trDateRange)).setEnabled(false);
		tvDateRangeValue.setTextColor(Color.LTGRAY);
		((TableRow)findViewById(R.id.trShowCodes)).setEnabled(false);
		tvShowCodesValue.setTextColor(Color.LTGRAY);
		cbShowCodes = (CheckBox)findViewById(R.id.cbShowCodes);
		cbShowCodes.setEnabled(false);
	}
	protected void deleteAttendanceData(){
		Attendance.deleteAttendanceCodes(this, Utility.getCurrentSchoolId(this));
	
		
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.setMenu(this, menu);
		return true;
	}
	
	/**
	 * Sign out is handled here and every other item goes to the menu manager; false is returned in
	 * both cases.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() != R.id.itemSignOut) {
			menuManager.onMenuClick(this, item);
		} else
			this.menuSignOutClick();
		return false;
	}
	/**
	 * Each handled response leads to the next step. An active device leads to the year check,
	 * school settings to manager settings, and manager settings to the download the flags call
	 * for. Codes lead to the date dialog or student attendance, student attendance to staff
	 * attendance, and staff attendance to the sync time update or, after a general settings
	 * change, to report cards.
	 */
	@Override
	public void onSuccess(String response, String serviceType) {
		if(serviceType.equalsIgnoreCase(UpdateLastSyncTimeService.UPDATESYNCTIME)){
  			
  			// A "false" reply raises an alert, and that alert's OK still calls finalizeATSync.
  			if("false".equalsIgnoreCase(response)){
  				alertOpened = true;
				alert = UPDATE_SYNC_TIME_ERROR;
				DisplayAlert(this.getResources().getString(R.string.update_sync_time_error_msg));
  			}
  			else{
  			finalizeATSync();
  			}
  		}
  		else if(serviceType.equalsIgnoreCase(CheckMobileDeviceActiveService.DEVICEACTIVE))
  		{
  			// Any reply other than "Y" cancels alarms and kills the app.
  			if("Y".equals(response))
  			{
  				checkActiveYearChange();
  			}
  			else
  			{
  				Utility.cancelAlarms(this);
  				try {
					killApp();
				} catch (ADPException e) {
					e.printStackTrace();
				}
  			}
  		}
		else if(serviceType.equals("schoolsettings"))
  		{
			// The cached school is cleared before module settings are applied, and
			// processSchoolSettingsChanges then checks whether attendance is still enabled.
			School.clearCurrentSchool();
  			updateModuleSettings();
  			processSchoolSettingsChanges();
  		}
		else if(serviceType.equals("managersettings"))
  		{
			applyManagerSettings();
  			processManagerSettings();
  		}
		else if(serviceType.equals("attendancecodes"))
		{
			// During first run or a sync, codes are followed by the date range dialog; otherwise,
			// as after a general settings change, they lead straight to student attendance.
			if(appIsFirstRun() || sync){
				alertOpened = true;
				showDateRangeDialog(atSettings.getFromDate(), atSettings.getToDate(),true);
			}
			else
				downloadStudentAttendanceInfo(false);
		}
		else if(serviceType.equals("student_attendance"))
		{
			downloadStaffAttendanceInfo(false);
			
			
		}else if(serviceType.equals("staff_attendance"))
		{
		if(generalSettingChanged){
			generalSettingChanged = false;
			this.finish();
			navigateToReportCards();
		}else{
			updateSyncTime();
		}
			
		}
		
	}
	/**
	 * If the current school's data is not marked synced, the pending enable is dropped and the
	 * general settings screen opens with activeYearChanged set; otherwise school settings are
	 * downloaded.
	 */
	protected void checkActiveYearChange()
	{
		if(!School.isDataSyncedForCurrentSchool(this, Utility.getCurrentSchoolId(this)))
			{
				enabledFromSettings=false;
				GeneralSettingsActivity.activeYearChanged=true;
				finish();
				Intent in = new Intent(getBaseContext(),
						GeneralSettingsActivity.class);
				startActivity(in);
				
				return;
			}
		else
			this.downloadSchoolSettings();
	}
		/**
		 * Picks the download from the flags in order: sync first, then a date change or an allowed
		 * codes change, then a codes change the manager disallows. That last case ends in an alert
		 * whose OK updates the sync time, and with no flag set nothing happens.
		 */
		private void processManagerSettings() {
			if(sync)
				this.downloadAttendanceCodes(false);
			else if(dateChanged || (showCodeChanged && managerSettings.isShowEntryNWithdrawals()))
					this.downloadStudentAttendanceInfo(false);
			else if(showCodeChanged){
				alertOpened = true;
				alert = VIEW_CODES_DISABLED;
				DisplayAlert(getResources().getString(R.string.view_codes_disabled));
			}
		}
		/**
		 * Ends the chain. If attendance is off by now, an alert whose OK deletes the codes is
		 * shown; otherwise the flags are cleared, and a screen opened for an enable from settings
		 * closes itself.
		 */
		private void finalizeATSync() {
			if(!atSettings.isEnable()){
				alertOpened = true;
				alert = MODULE_DISABLED;
				DisplayAlert(getResources().getString(R.string.viewModuleAlert));
			}else
			{
				sync = false;
				dateChanged = false;
				showCodeChanged = false;
				if(enabledFromSettings){
					enabledFromSettings = false;
					this.finish();
				}
			}
		}
		/**
		 * If attendance is off, the views are switched off and only the sync time is updated,
		 * skipping every attendance download.
		 */
		private void processSchoolSettingsChanges() {
			if(atSettings.isEnable()){
				downloadManagerSettings();
			}else{
				tvEnableAttendanceValue.setTextColor(Color.LTGRAY);
				cbEnableAttendance.setChecked(false);
				disableOtherSettings();
				updateSyncTime();
			}			
		}
	


	/**
	 * Back saves atSettings before finishing, so changes made here persist even without a sync,
	 * and the key is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				atSettings.save(Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
				this.finish();
				return true;

			default:
				break;
			}
		}
		return false;
	}
	/**
	 * Every failure shows one alert, and onAlertOK then restores values. Exception classes are
	 * compared exactly, so a subclass such as ConnectException, which extends SocketException,
	 * gets the generic message unless isNetworkException accepts it.
	 */
	@Override
	public void onFailure(Exception e, String serviceType) {
		alert= SERVICE_FAILURE;
		alertOpened = true;
		dateChanged = false;
		showCodeChanged = false;
		if(this.isNetworkException(e)){
			DisplayAlert(e.getMessage());
		}else if(SAXException.class.equals(e.getClass()))
			DisplayAlert(getResources().getString(R.string.service_error) + " " + e.getMessage());
		else if(ConnectTimeoutException.class.equals(e.getClass()) || SocketTimeoutException.class.equals(e.getClass()) || SocketException.class.equals(e.getClass()))
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		else
			DisplayAlert(getResources().getString(R.string.unable_process_request));
	}

	/**
	 * Restores the values backupSettings saved; the enable flag is not part of the snapshot and is
	 * handled in onAlertOK.
	 */
	private void resetSettings() {
		atSettings.setFromDate(currentFrom);
		atSettings.setToDate(currentTo);
		atSettings.setShowEntryNWithdrawls(showEntryAndWithdrawals);
		
		
		
	}
	/**
	 * Continues from whichever alert the alert field names, setting it back to 0 first.
	 */
	@Override
	public void onAlertOK(int which) {
		alertOpened = false;
		switch(alert) {
		case SERVICE_FAILURE: alert = 0;
							  resetSettings();
							  loadSettings();
							  
							  // A failed sync turns the module back off because the downloads it
							  // needed did not finish.
							  if(sync){
								  	
									atSettings.setEnable(false);
									tvEnableAttendanceValue.setTextColor(Color.LTGRAY);
									cbEnableAttendance.setChecked(false);
									disableOtherSettings();
									sync = false;
								  }
							  // When opened from another screen, the shared flags are cleared and
							  // updateSchoolDataSyncToTrue is called before closing; on first run
							  // the user goes back to the initial login screen instead.
							  if(enabledFromSettings || generalSettingChanged){
									
									enabledFromSettings=false;
									generalSettingChanged=false;
									GeneralSettingsActivity.activeYearChanged=false;
									School.updateSchoolDataSyncToTrue(AttendanceSettingsActivity.this, Utility.getCurrentSchoolId(AttendanceSettingsActivity.this));
									this.finish();
							  }
							  else{
								  if(appIsFirstRun()){
									  this.finish();
									  Intent in = new Intent(getBaseContext(), InitialLoginActivity.class);
									  startActivity(in);
								  }
							  }
							 resetFlags();
			break;
		case INFORMATION: alert = 0;
		
							  break;
		// A failure to record the sync time does not undo the sync, and the chain is finished
		// anyway.
		case UPDATE_SYNC_TIME_ERROR: alert = 0;
			finalizeATSync();
		break;
		 case VIEW_CODES_DISABLED: alert = 0;
		 				updateSyncTime();
		 				break;
		 // Attendance was found off at the end of the chain, so stored codes are deleted and all
		 // pending flags are cleared.
		 case MODULE_DISABLED: alert = 0;
	 			deleteAttendanceData();
	 			sync = false;
				dateChanged = false;
				showCodeChanged = false;
				if(enabledFromSettings){
					enabledFromSettings = false;
					this.finish();
				}
				break;
		}
		
	}

	private void resetFlags(){
		dateChanged = false;
		showCodeChanged = false;
	}
	
	
}
