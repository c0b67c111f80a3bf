package com.ralnovel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovel.datatype.Comment;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.MarkingPeriod;
import com.ralnovel.datatype.Narrative;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Skill;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.SectionSchedulesService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.util.SettingsMenuOption;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**
 * Report cards settings.
 */
public class ReportCardsSettingsActivity extends BaseActivity implements IDownloadCallback{
	
	/**
	 * Checkbox and label views are looked up in loadSettings and looked up again in setListners,
	 * enableOtherSettings and disableOtherSettings, so each method works on the current layout
	 * views.
	 */
	CheckBox cbEnableReportCards, cbShowSkillGrades, cbShowNarratives, cbShowComments;
	TextView tvEnableReportCardsValue,tvSelectCourseMarkingPeriodsDetailedValue;
	TextView tvSelectCourseMarkingPeriodsSummaryValue, tvShowSkillGradesValue;
	TextView tvSelectSkillMarkingPeriodsValue, tvShowNarrativesValue, tvShowCommentsValue;
	/**
	 * Colour string for active labels. It is assigned in loadSettings, which must run before any
	 * Color.parseColor(LIGHT_BLUE) call, or parseColor receives null.
	 */
	String LIGHT_BLUE;
	
	/**
	 * Snapshot of the rcSettings values taken by backupSettings at the start of every click;
	 * resetSettings writes these back when a request fails.
	 */
	private String selectedDetailedCourseMarkingPeriods;
	private String selectedSummaryCourseMarkingPeriods;
	private boolean showSkillGrades;
	private String selectedSkillMarkingPeriods;
	private boolean showNarratives;
	private boolean showComments;
	
	/**
	 * Names the marking period dialog that is open (COURSE_MARKING_PERIODS_DETAILED,
	 * COURSE_MARKING_PERIODS_SUMMARY or SKILL_MARKING_PERIODS). onMultiSelect switches on it, so
	 * it must be set each time such a dialog is shown.
	 */
	int selected;
	
	/**
	 * Last dialog built by showDoubleChoiceItems. The summary and skill branches of onMultiSelect
	 * dismiss it once the selection is accepted.
	 */
	AlertDialog alertDialog;
	ArrayList<MarkingPeriod> courseMarkingPeriods;
	ArrayList<MarkingPeriod> skillMarkingPeriods;
	
	/**
	 * Static flags shared with other settings screens and read in onCreate: enabledFromSettings
	 * starts a full sync on open, and generalSettingChanged starts a refresh that ends by opening
	 * schedule settings.
	 */
	public static boolean enabledFromSettings = false;
	public static boolean generalSettingChanged = false;
	
	private PowerManager.WakeLock wl;
	
	/**
	 * Two separate numbering groups. SHOW_COMMENTS, SHOW_NARRATIVES, DOWNLOAD_SKILLS and
	 * DOWNLOAD_RC are values of confirm; the marking period constants are values of selected.
	 * Equal numbers, such as SHOW_NARRATIVES and SKILL_MARKING_PERIODS both being 2, do not clash
	 * because each group is tested only against its own field.
	 */
	static final int SHOW_COMMENTS = 3;	
	static final int SHOW_NARRATIVES = 2;
	static final int SKILL_MARKING_PERIODS = 2;
	static final int COURSE_MARKING_PERIODS_SUMMARY = 1;
	static final int COURSE_MARKING_PERIODS_DETAILED = 0;
	static final int DOWNLOAD_SKILLS = 1;
	static final int DOWNLOAD_RC = 0;
	
	/**
	 * Which question the next onConfirm or onCancel answers; every confirm(...) call sets it
	 * first.
	 */
	int confirm = 0;
	/**
	 * Running number of checked items in the open double-choice dialog, used to warn once more
	 * than two are checked.
	 */
	int count;
	/**
	 * True while a full sync runs after the module is switched on. It sends onSuccess, onConfirm,
	 * onCancel and onMultiSelect down the sync branches, and finalizeRCSync or a failure clears
	 * it.
	 */
	boolean sync = false;
	/**
	 * Flags recording which single change is being applied outside a full sync.
	 * processManagerSettings tests them in a fixed order, and finalizeRCSync, onFailure and
	 * onAlertOK clear them.
	 */
	boolean courseGradesChanged = false;
	boolean skillEnabled = false;
	boolean skillGradesChanged = false;
	boolean narrativesEnabled = false;
	boolean commentEnabled = false;
	/**
	 * Type keys given to getMarkingPeriods, getmarkingPeriodSelections, getMPId and
	 * getMarkingPeriodNames to choose the course or skill list.
	 */
	private final String COURSE = "course";
	private final String SKILL = "skill";
	/**
	 * Names the message that is open, so onAlertOK knows what to do when it is acknowledged; it is
	 * reset to 0 after handling.
	 */
	int alert;
	private final int SERVICE_FAILURE = 1;
	private final int INFORMATION = 2;
	private final int UPDATE_SYNC_ERROR = 3;
	private final int MPS_REMOVED = 4;
	private final int DETAIL_DISABLED = 5;
	private final int MODULE_DISABLED = 6;
	/**
	 * Set whenever a dialog or alert is opened and cleared by onConfirm, onCancel, onMultiSelect
	 * and onAlertOK. onCreate and intitializeOnAppStart check it so they do not open a second
	 * prompt over one already showing.
	 */
	boolean alertOpened = false;
	/**
	 * Set when the user opens a marking period row whose list is empty. processManagerSettings
	 * consumes the flag, downloads that list and sets managerSettingsDone, so the next accepted
	 * change in onMultiSelect downloads grades directly instead of checking the user again.
	 */
	boolean courseMPsEmpty = false;
	boolean skillMPsEmpty = false;
	boolean managerSettingsDone = false;
	ManagerSettings managerSettings;
	
	
	/**
	 * Order matters here. getSettings fills rcSettings, scSettings, managerSettings and the
	 * marking period lists before loadSettings reads them. If getSettings throws ADPException, the
	 * remaining setup in the try block is skipped and the error is only printed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this window is visible, across the whole prompt and download
		// chain.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		menuManager = new SettingsMenuOption();
		setContentView(R.layout.reportcardssettings);
		this.setHeaderTitle(R.string.reportcards);
		this.initializeControls();
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
		try {
			getSettings();
			School currentSchool = School.getSchoolRights(this.getBaseContext(), Utility.getCurrentSchoolId(this));
			setListners();		
			loadSettings();			
			intitializeOnAppStart(currentSchool);
		} catch (ADPException e) {
			e.printStackTrace();
		}
		// Opened from another settings screen after the module was enabled: start the full sync
		// path directly.
		if(enabledFromSettings){
			sync = true;
			checkUserValidity();			
		}
		else if(generalSettingChanged){
			// After a general settings change, an enabled module with no prompt showing refreshes
			// its marking periods; the coursemarkingperiods branch of onSuccess continues while
			// generalSettingChanged is set. Otherwise the flag is cleared and schedule settings
			// opens with its own flag set.
			if(rcSettings.isEnable() && !alertOpened)
				downloadMarkingPeriods(false);
			else{
				generalSettingChanged = false;
				finish();
				navigateToSchedule();
			}
		}
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Passes the general change on to the schedule screen through its static flag before opening
	 * it.
	 */
	private void navigateToSchedule(){
		ScheduleSettingsActivity.generalSettingChanged = true;
		startActivity(new Intent(this.getBaseContext(),ScheduleSettingsActivity.class));
	}

	/**
	 * Method to process on app first run.
	 * 
	 * @param currentSchool
	 */
	private void intitializeOnAppStart(School currentSchool){
		if(appIsFirstRun()){
				if(currentSchool != null && "0".equals(currentSchool.getRc_rights())){
					rcSettings.setEnable(false);
					rcSettings.save(Utility.getCurrentSchoolId(this));
					startActivity(new Intent(this.getBaseContext(), ScheduleSettingsActivity.class));
				}
				else if(!alertOpened)
					confirmRCDownload();
		}
	}
	
	/**
	 * The answer arrives in onConfirm or onCancel under the DOWNLOAD_RC case.
	 */
	private void confirmRCDownload(){
		alertOpened = true;
		confirm = DOWNLOAD_RC;
		confirm(getResources().getString(R.string.download_rc_msg));
	}

	@Override
	public void onConfirm() {
		alertOpened = false;
		switch(confirm){
			case DOWNLOAD_RC:
				// Turning the module on re-enables the rows, which also unchecks the three
				// secondary checkboxes, then opens the detailed course dialog with every period
				// preselected; this sets sync.
				rcSettings.setEnable(true);
				cbEnableReportCards.setChecked(rcSettings.isEnable());
				tvEnableReportCardsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
				this.enableOtherSettings();
				showDetailCourseMP();
				break;
			case DOWNLOAD_SKILLS:
				rcSettings.setShowSkillGrades(true);
				cbShowSkillGrades.setChecked(true);
				tvShowSkillGradesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
				this.enableSkillGradeSelection();
				// During sync the skill dialog reopens with the stored skill selection. Outside
				// first run and sync, the skill periods are downloaded first and the
				// skillmarkingperiods branch of onSuccess opens the dialog.
				alertOpened = true;
				if(appIsFirstRun())
					showSkillMPs();
				else if(sync){
					alertOpened = true;
					showDoubleChoiceItems(getMarkingPeriods(SKILL), getmarkingPeriodSelections(rcSettings.getSelectedSkillMarkingPeriods(), SKILL),getResources().getString(R.string.select_skill_grade_marking_periods_header), true);
					selected = SKILL_MARKING_PERIODS;
				}
				else downloadSkillMarkingPeriods(false);
				break;
			case SHOW_NARRATIVES:
				rcSettings.setShowNarratives(true);
				cbShowNarratives.setChecked(true);
				tvShowNarrativesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
				if(appIsFirstRun())
					finalizeRCRefresh();
				else if(sync){
					downloadSectionDataCheck();
				}else
					downloadNarratives(false);
				break;
			case SHOW_COMMENTS:
				rcSettings.setShowComments(true);
				cbShowComments.setChecked(true);
				tvShowCommentsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
				// With no braces, the final else below belongs to the outer first-run-or-sync
				// test: only a single comment toggle outside those flows downloads comments
				// directly.
				if(appIsFirstRun() || sync)
					if(managerSettings.isShowNarratives()){
						alertOpened = true;
						confirm = SHOW_NARRATIVES;
						confirm(getResources().getString(R.string.show_narratives_msg));
					}
					else if(sync){
						downloadSectionDataCheck();
					}else
						finalizeRCRefresh();
				else
					downloadRCComments(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Method to show skill marking periods.
	 */
	private void showSkillMPs() {
		if(skillMarkingPeriods == null || skillMarkingPeriods.size() == 0){
			if(managerSettings.isShowRCComments()){
				alertOpened = true;
				confirm = SHOW_COMMENTS;
				confirm(getResources().getString(R.string.show_comments_msg));
			}else if(managerSettings.isShowNarratives()){
				alertOpened = true;
				confirm = SHOW_NARRATIVES;
				confirm(getResources().getString(R.string.show_narratives_msg));
			}else finalizeRCRefresh();
		}else{
			alertOpened = true;
			showDoubleChoiceItems(getMarkingPeriods(SKILL), getmarkingPeriodSelectionsForFirstSync(),getResources().getString(R.string.select_skill_grade_marking_periods_header), true);
			selected = SKILL_MARKING_PERIODS;
		}
	}
	
	/**
	 * Preselects at most the first two skill periods, matching the two-item limit of the
	 * double-choice dialog. Example: three periods give [true, true, false]; a single period gives
	 * [true].
	 */
	private boolean[] getmarkingPeriodSelectionsForFirstSync(){
		String[] mpNames = getMarkingPeriods(SKILL);
		boolean[] selections = new boolean[mpNames.length];
		int selectedCount = mpNames.length < 2 ? mpNames.length : 2;
		for(int i=0; i < mpNames.length; i++){
			if(i < selectedCount)
				selections[i] = true;
			else
				selections[i] = false;
		}
		return selections;
	}

	/**
	 * Method to show course detailed marking periods.
	 */
	private void showDetailCourseMP(){
		if(courseMarkingPeriods != null && courseMarkingPeriods.size() != 0){
			sync = true;
			alertOpened = true;
			showMultipleChoiceItems(getMarkingPeriods(COURSE), getmarkingPeriodSelectionsForSync(),getResources().getString(R.string.select_course_marking_periods__detailed_header), true);
			selected = COURSE_MARKING_PERIODS_DETAILED;
		}else{
			finalizeRCRefresh();
		}
	}
	
	/**
	 * selectedCount equals the array length, so every course period ends up checked. Example: four
	 * periods give four true values.
	 */
	private boolean[] getmarkingPeriodSelectionsForSync(){
		String[] mpNames = getMarkingPeriods(COURSE);
		boolean[] selections = new boolean[mpNames.length];
		int selectedCount = mpNames.length;
		for(int i=0; i < mpNames.length; i++){
			if(i < selectedCount)
				selections[i] = true;
			else
				selections[i] = false;
		}
		return selections;
	}
	
	/**
	 * Enable the skill grade settings.
	 */
	private void enableSkillGradeSelection(){
		((TableRow) this.findViewById(R.id.trSelectSkillMarkingPeriods)).setEnabled(true);
		tvSelectSkillMarkingPeriodsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
	}
	
	/**
	 * Disable the skill grade settings.
	 */
	private void disableSkillGradeSelection(){
		((TableRow) this.findViewById(R.id.trSelectSkillMarkingPeriods)).setEnabled(false);
		tvSelectSkillMarkingPeriodsValue.setText(getResources().getString(R.string.currently));
		tvSelectSkillMarkingPeriodsValue.setTextColor(Color.LTGRAY);
	}
	
	/**
	 * Enable all other control settings.
	 */
	private void enableOtherSettings(){
		((TableRow) this.findViewById(R.id.trSelectCourseMarkingPeriodsDetailed)).setEnabled(true);
		tvSelectCourseMarkingPeriodsDetailedValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		((TableRow) this.findViewById(R.id.trSelectCourseMarkingPeriodsSummary)).setEnabled(true);
		tvSelectCourseMarkingPeriodsSummaryValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		((TableRow) this.findViewById(R.id.trShowSkillGrades)).setEnabled(true);
		tvShowSkillGradesValue.setTextColor(Color.LTGRAY);
		((TableRow) this.findViewById(R.id.trSelectSkillMarkingPeriods)).setEnabled(true);
		tvSelectSkillMarkingPeriodsValue.setTextColor(Color.LTGRAY);
		((TableRow) this.findViewById(R.id.trShowNarratives)).setEnabled(true);
		tvShowNarrativesValue.setTextColor(Color.LTGRAY);
		((TableRow) this.findViewById(R.id.trShowComments)).setEnabled(true);
		tvShowCommentsValue.setTextColor(Color.LTGRAY);
		cbShowSkillGrades = (CheckBox) this.findViewById(R.id.cbShowSkillGrades);
		cbShowSkillGrades.setEnabled(true);
		cbShowSkillGrades.setChecked(false);
		cbShowNarratives = (CheckBox) this.findViewById(R.id.cbShowNarratives);
		cbShowNarratives.setEnabled(true);
		cbShowNarratives.setChecked(false);
		cbShowComments = (CheckBox) this.findViewById(R.id.cbShowComments);
		cbShowComments.setEnabled(true);
		cbShowComments.setChecked(false);
	}
	
	/**
	 * Disable all other control settings.
	 */
	private void disableOtherSettings(){
		((TableRow) this.findViewById(R.id.trSelectCourseMarkingPeriodsDetailed)).setEnabled(false);
		tvSelectCourseMarkingPeriodsDetailedValue.setTextColor(Color.LTGRAY);
		((TableRow) this.findViewById(R.id.trSelectCourseMarkingPeriodsSummary)).setEnabled(false);
		tvSelectCourseMarkingPeriodsSummaryValue.setTextColor(Color.LTGRAY);
		((TableRow) this.findViewById(R.id.trShowSkillGrades)).setEnabled(false);
		tvShowSkillGradesValue.setTextColor(Color.LTGRAY);
		((TableRow) this.findViewById(R.id.trSelectSkillMarkingPeriods)).setEnabled(false);
		tvSelectSkillMarkingPeriodsValue.setTextColor(Color.LTGRAY);
		((TableRow) this.findViewById(R.id.trShowNarratives)).setEnabled(false);
		tvShowNarrativesValue.setTextColor(Color.LTGRAY);
		((TableRow) this.findViewById(R.id.trShowComments)).setEnabled(false);
		tvShowCommentsValue.setTextColor(Color.LTGRAY);
		cbShowSkillGrades = (CheckBox) this.findViewById(R.id.cbShowSkillGrades);
		cbShowSkillGrades.setEnabled(false);
		cbShowNarratives = (CheckBox) this.findViewById(R.id.cbShowNarratives);
		cbShowNarratives.setEnabled(false);
		cbShowComments = (CheckBox) this.findViewById(R.id.cbShowComments);
		cbShowComments.setEnabled(false);
	}

	@Override
	public void onCancel() {
		alertOpened = false;
		switch(confirm){
		case DOWNLOAD_RC:
			if(appIsFirstRun()){
				rcSettings.setEnable(false);
				rcSettings.save(Utility.getCurrentSchoolId(this));
				finish();
				navigateToScheduleSettings();
			}
			break;
		case DOWNLOAD_SKILLS:
			rcSettings.setShowSkillGrades(false);
			cbShowSkillGrades.setChecked(false);
			tvShowSkillGradesValue.setTextColor(Color.LTGRAY);
			// Declining skills also empties the stored skill periods, so later label and selection
			// code sees no skill choice.
			rcSettings.setSelectedSkillMarkingPeriods("");
			this.disableSkillGradeSelection();
			if(managerSettings.isShowRCComments()){
				alertOpened = true;
				confirm = SHOW_COMMENTS;
				confirm(getResources().getString(R.string.show_comments_msg));
			}else if(managerSettings.isShowNarratives()){
				alertOpened = true;
				confirm = SHOW_NARRATIVES;
				confirm(getResources().getString(R.string.show_narratives_msg));
			}else{
				finalizeRCRefresh();
			}
			break;
		case SHOW_COMMENTS:
			rcSettings.setShowComments(false);
			cbShowComments.setChecked(false);
			tvShowCommentsValue.setTextColor(Color.LTGRAY);
			if(managerSettings.isShowNarratives()){
				alertOpened = true;
				confirm = SHOW_NARRATIVES;
				confirm(getResources().getString(R.string.show_narratives_msg));
			}
			else if(sync){
				downloadSectionDataCheck();
			}else
				finalizeRCRefresh();
			break;
		// Narratives is the last question, so declining it ends the chain: a section data download
		// during sync, otherwise finalizeRCRefresh.
		case SHOW_NARRATIVES:
			rcSettings.setShowNarratives(false);
			cbShowNarratives.setChecked(false);
			tvShowNarrativesValue.setTextColor(Color.LTGRAY);
			if(sync){
				downloadSectionDataCheck();
			}else
				finalizeRCRefresh();
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Get the reportcards settings from data layer.
	 */
	private void getSettings() throws ADPException{
		// Both marking period lists and all three settings objects are read for the same school
		// id; later code indexes these lists in step with dialog rows.
		courseMarkingPeriods = MarkingPeriod.getCourseMarkingPeriods(this.getBaseContext(), Utility.getCurrentSchoolId(this));
		skillMarkingPeriods = MarkingPeriod.getSkillMarkingPeriods(this.getBaseContext(), Utility.getCurrentSchoolId(this));
		int schoolId = Utility.getCurrentSchoolId(this);
		rcSettings = ReportCardsSettings.getReportCardsSettings(this,schoolId);
		scSettings = ScheduleSettings.getScheduleSettings(this, schoolId);
		managerSettings = ManagerSettings.getManagerSettings(this, schoolId);
	}
	
	/**
	 * Method to initialize all the controls in the reportcards settings screen.
	 */
	private void initializeControls(){		
		this.hideScrollBars((ScrollView)findViewById(R.id.svReportCardsSettings));
	}
	
	/**
	 * Method to load the saved settings.
	 */
	private void loadSettings(){
		// Besides first display, onAlertOK calls this after resetSettings to redraw the restored
		// values. The disable helpers run last in their branches so their grey colours override
		// the defaults set above.
		LIGHT_BLUE = "#8fc6fa";
		tvEnableReportCardsValue = (TextView) this.findViewById(R.id.tvEnableReportCardsValue);
		tvSelectCourseMarkingPeriodsDetailedValue = (TextView) this.findViewById(R.id.tvSelectCourseMarkingPeriodsDetailedValue);
		tvSelectCourseMarkingPeriodsSummaryValue = (TextView) this.findViewById(R.id.tvSelectCourseMarkingPeriodsSummaryValue);
		tvShowSkillGradesValue = (TextView) this.findViewById(R.id.tvShowSkillGradesValue);
		tvSelectSkillMarkingPeriodsValue = (TextView) this.findViewById(R.id.tvSelectSkillMarkingPeriodsValue);
		tvShowNarrativesValue = (TextView) this.findViewById(R.id.tvShowNarrativesValue);
		tvShowCommentsValue = (TextView) this.findViewById(R.id.tvShowCommentsValue);
		
		cbEnableReportCards = (CheckBox) this.findViewById(R.id.cbEnableReportCards);
		cbShowSkillGrades = (CheckBox) this.findViewById(R.id.cbShowSkillGrades);
		cbShowNarratives = (CheckBox) this.findViewById(R.id.cbShowNarratives);
		cbShowComments = (CheckBox) this.findViewById(R.id.cbShowComments);
		tvEnableReportCardsValue.setText(getResources().getString(R.string.enable_reportcards_module));
		if(rcSettings.isEnable()){
			tvEnableReportCardsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbEnableReportCards.setChecked(true);
		}else{
			tvEnableReportCardsValue.setTextColor(Color.LTGRAY);
			cbEnableReportCards.setChecked(false);
			disableOtherSettings();
		}
		// Period labels show names, not ids, built by getMarkingPeriodNames from the stored
		// comma-separated id lists.
		tvSelectCourseMarkingPeriodsDetailedValue.setText(getResources().getString(R.string.currently) + " " + getMarkingPeriodNames(rcSettings.getSelectedDetailedCourseMarkingPeriods(), COURSE));
		tvSelectCourseMarkingPeriodsSummaryValue.setText(getResources().getString(R.string.currently) + " " + getMarkingPeriodNames(rcSettings.getSelectedSummaryCourseMarkingPeriods(), COURSE));
		tvShowSkillGradesValue.setText(getResources().getString(R.string.enable_view_skill_grades));
		if(rcSettings.isShowSkillGrades()){
			tvShowSkillGradesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbShowSkillGrades.setChecked(true);
		}
		else{
			tvShowSkillGradesValue.setTextColor(Color.LTGRAY);
			cbShowSkillGrades.setChecked(false);
			disableSkillGradeSelection();
		}
		tvSelectSkillMarkingPeriodsValue.setText(getResources().getString(R.string.currently) + " " + getMarkingPeriodNames(rcSettings.getSelectedSkillMarkingPeriods(), SKILL));
		tvShowNarrativesValue.setText(getResources().getString(R.string.enable_view_course_narratives));
		if(rcSettings.isShowNarratives()){
			tvShowNarrativesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbShowNarratives.setChecked(true);
		}
		else{
			tvShowNarrativesValue.setTextColor(Color.LTGRAY);
			cbShowNarratives.setChecked(false);
		}
		tvShowCommentsValue.setText(getResources().getString(R.string.enable_view_comments));
		if(rcSettings.isShowComments()){
			tvShowCommentsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbShowComments.setChecked(true);
		}
		else{
			tvShowCommentsValue.setTextColor(Color.LTGRAY);
			cbShowComments.setChecked(false);
		}
		// Manager settings can hide the comment and narrative rows regardless of the user's stored
		// choice.
		applyManagerSettings();
	}
	
	/**
	 * Each row is hidden together with its divider row; the "managersettings" result calls this
	 * again so visibility follows the latest download.
	 */
	private void applyManagerSettings(){
		TableRow trSC = (TableRow)findViewById(R.id.trShowComments);
		TableRow trSCDivider = (TableRow)findViewById(R.id.trShowCommentDivider);
		if(!managerSettings.isShowRCComments()){
			trSC.setVisibility(View.GONE);
			trSCDivider.setVisibility(View.GONE);
		}
		else{
			trSC.setVisibility(View.VISIBLE);
			trSCDivider.setVisibility(View.VISIBLE);
		}
		
		TableRow trSN = (TableRow)findViewById(R.id.trShowNarratives);
		TableRow trSNDivider = (TableRow)findViewById(R.id.trShowNarrativeDivider);
		if(!managerSettings.isShowNarratives()){
			trSN.setVisibility(View.GONE);
			trSNDivider.setVisibility(View.GONE);
		}
		else{
			trSN.setVisibility(View.VISIBLE);
			trSNDivider.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rows and checkboxes share one listener. A row click flips the checkbox in code, while a
	 * checkbox click has already been flipped by the framework, so its handler only reads the new
	 * state.
	 */
	private void setListners(){
		TableRow trEnableRC = (TableRow)findViewById(R.id.trEnableReportCards);
		trEnableRC.setOnClickListener(onClickListener);
		TableRow trSelectCMPsDetail = (TableRow)findViewById(R.id.trSelectCourseMarkingPeriodsDetailed);
		trSelectCMPsDetail.setOnClickListener(onClickListener);
		TableRow trSelectCMPsSummary = (TableRow)findViewById(R.id.trSelectCourseMarkingPeriodsSummary);
		trSelectCMPsSummary.setOnClickListener(onClickListener);
		TableRow trShowSkillGrades = (TableRow)findViewById(R.id.trShowSkillGrades);
		trShowSkillGrades.setOnClickListener(onClickListener);
		TableRow trSelectSkillMPs = (TableRow)findViewById(R.id.trSelectSkillMarkingPeriods);
		trSelectSkillMPs.setOnClickListener(onClickListener);
		TableRow trShowNarratives = (TableRow)findViewById(R.id.trShowNarratives);
		trShowNarratives.setOnClickListener(onClickListener);
		TableRow trShowComments = (TableRow)findViewById(R.id.trShowComments);
		trShowComments.setOnClickListener(onClickListener);
		
		cbEnableReportCards = (CheckBox) this.findViewById(R.id.cbEnableReportCards);
		cbEnableReportCards.setOnClickListener(onClickListener);
		cbShowSkillGrades = (CheckBox) this.findViewById(R.id.cbShowSkillGrades);
		cbShowSkillGrades.setOnClickListener(onClickListener);
		cbShowNarratives = (CheckBox) this.findViewById(R.id.cbShowNarratives);
		cbShowNarratives.setOnClickListener(onClickListener);
		cbShowComments = (CheckBox) this.findViewById(R.id.cbShowComments);
		cbShowComments.setOnClickListener(onClickListener);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Snapshot taken before any change so onAlertOK can restore it after a failed request.
			backupSettings();
			switch(v.getId()){
				case R.id.trEnableReportCards:
					// While an automatic sync runs, module and switch changes are refused. Row
					// clicks just return; checkbox clicks first undo the toggle the framework
					// already applied.
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						return;
					}
					if(cbEnableReportCards.isChecked()){
						cbEnableReportCards.setChecked(false);
						tvEnableReportCardsValue.setTextColor(Color.LTGRAY);
						rcSettings.setEnable(false);
					}else{
						cbEnableReportCards.setChecked(true);
						tvEnableReportCardsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setEnable(true);
					}
					// Switching on starts the full sync path through checkUserValidity; switching
					// off greys the rows and deletes report card data at once, with no
					// confirmation.
					if(rcSettings.isEnable()){
						sync = true;
						enableOtherSettings();
						checkUserValidity();
					}else {
						disableOtherSettings();
						deleteRCData();
					}
					break;
				case R.id.cbEnableReportCards:
					if(Common.autoSyncInProgress){
						cbEnableReportCards.setChecked(!cbEnableReportCards.isChecked());
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						return;
					}
					if(cbEnableReportCards.isChecked()){
						tvEnableReportCardsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setEnable(true);
					}else{
						tvEnableReportCardsValue.setTextColor(Color.LTGRAY);
						rcSettings.setEnable(false);
					}
					if(rcSettings.isEnable()){
						sync = true;
						enableOtherSettings();
						checkUserValidity();
					}else {
						disableOtherSettings();
						deleteRCData();
					}
					break;
				case R.id.trSelectCourseMarkingPeriodsDetailed:
					alertOpened = true;
					// An empty course period list cannot be shown, so the flag asks
					// processManagerSettings to download the periods once the user check chain
					// completes.
					if(courseMarkingPeriods == null || courseMarkingPeriods.size() == 0){
						if(Common.autoSyncInProgress){
							alertOpened = true;
							DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
							return;
						}
						courseMPsEmpty = true;
						checkUserValidity();
					}else{
						// A row click opens a cancelable dialog preselected from the stored
						// detailed ids.
						showMultipleChoiceItems(getMarkingPeriods(COURSE), getmarkingPeriodSelections(rcSettings.getSelectedDetailedCourseMarkingPeriods(), COURSE),getResources().getString(R.string.select_course_marking_periods__detailed_header),false);
						selected = COURSE_MARKING_PERIODS_DETAILED;
					}
					break;
				case R.id.trSelectCourseMarkingPeriodsSummary:
					alertOpened = true;
					// The summary dialog lists only the periods picked as detailed. alert =
					// INFORMATION makes onAlertOK just close the message.
					if(rcSettings.getSelectedDetailedCourseMarkingPeriods() == null || rcSettings.getSelectedDetailedCourseMarkingPeriods().split(",").length == 0){
						alert = INFORMATION;
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.marking_periods_empty_list));
					}else{
						showDoubleChoiceItems(getSelectedDetailedMarkingPeriods(), getSummaryMarkingPeriodSelections(rcSettings.getSelectedSummaryCourseMarkingPeriods()),getResources().getString(R.string.select_course_marking_periods__summary_header),false);
						selected = COURSE_MARKING_PERIODS_SUMMARY;
					}				
					break;
				case R.id.trShowSkillGrades:
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						return;
					}
					if(cbShowSkillGrades.isChecked()){
						cbShowSkillGrades.setChecked(false);
						tvShowSkillGradesValue.setTextColor(Color.LTGRAY);
						rcSettings.setShowSkillGrades(false);
					}else{
						cbShowSkillGrades.setChecked(true);
						tvShowSkillGradesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setShowSkillGrades(true);
					}
					// Turning skills on goes through enableSkills, which sets skillEnabled for
					// processManagerSettings; turning them off clears the stored skill periods and
					// deletes skill data.
					if(rcSettings.isShowSkillGrades())
						enableSkills();
					else{
						rcSettings.setSelectedSkillMarkingPeriods("");
						disableSkillGradeSelection();
						deleteSkillsInfo();
					}
					break;
				case R.id.cbShowSkillGrades:
					if(Common.autoSyncInProgress){
						cbShowSkillGrades.setChecked(!cbShowSkillGrades.isChecked());
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						return;
					}
					if(cbShowSkillGrades.isChecked()){
						tvShowSkillGradesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setShowSkillGrades(true);
					}else{
						tvShowSkillGradesValue.setTextColor(Color.LTGRAY);
						rcSettings.setShowSkillGrades(false);
					}
					if(rcSettings.isShowSkillGrades())
						enableSkills();
					else{
						rcSettings.setSelectedSkillMarkingPeriods("");
						disableSkillGradeSelection();
						deleteSkillsInfo();
					}
					break;
				case R.id.trSelectSkillMarkingPeriods:
					alertOpened = true;
					if(skillMarkingPeriods == null || skillMarkingPeriods.size() == 0){
						if(Common.autoSyncInProgress){
							alertOpened = true;
							DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
							return;
						}
						skillMPsEmpty = true;
						checkUserValidity();
					}else{
						showDoubleChoiceItems(getMarkingPeriods(SKILL), getmarkingPeriodSelections(rcSettings.getSelectedSkillMarkingPeriods(), SKILL),getResources().getString(R.string.select_skill_grade_marking_periods_header),false);
						selected = SKILL_MARKING_PERIODS;
					}
					break;
				case R.id.trShowNarratives:
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						return;
					}
					if(cbShowNarratives.isChecked()){
						cbShowNarratives.setChecked(false);
						tvShowNarrativesValue.setTextColor(Color.LTGRAY);
						rcSettings.setShowNarratives(false);
					}else{
						cbShowNarratives.setChecked(true);
						tvShowNarrativesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setShowNarratives(true);
					}
					// Turning narratives on sets narrativesEnabled so processManagerSettings
					// downloads them, or shows a disabled message if the manager settings do not
					// allow narratives; turning them off deletes stored narratives.
					if(rcSettings.isShowNarratives()){
						narrativesEnabled = true;
						checkUserValidity();
					}
					else
						Narrative.delete(ReportCardsSettingsActivity.this, Utility.getCurrentSchoolId(ReportCardsSettingsActivity.this));
					break;
				case R.id.cbShowNarratives:
					if(Common.autoSyncInProgress){
						cbShowNarratives.setChecked(!cbShowNarratives.isChecked());
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						return;
					}
					if(cbShowNarratives.isChecked()){
						tvShowNarrativesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setShowNarratives(true);
					}else{
						tvShowNarrativesValue.setTextColor(Color.LTGRAY);
						rcSettings.setShowNarratives(false);
					}
					if(rcSettings.isShowNarratives()){
						narrativesEnabled = true;
						checkUserValidity();
					}
					else
						Narrative.delete(ReportCardsSettingsActivity.this, Utility.getCurrentSchoolId(ReportCardsSettingsActivity.this));
					break;
				case R.id.trShowComments:
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						return;
					}
					if(cbShowComments.isChecked()){
						cbShowComments.setChecked(false);
						tvShowCommentsValue.setTextColor(Color.LTGRAY);
						rcSettings.setShowComments(false);
					}else{
						cbShowComments.setChecked(true);
						tvShowCommentsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setShowComments(true);
					}
					// Comments follow the same pattern as narratives, driven by commentEnabled and
					// managerSettings.isShowRCComments.
					if(rcSettings.isShowComments()){
						commentEnabled = true;
						checkUserValidity();
					}
					else
						Comment.delete(ReportCardsSettingsActivity.this, Utility.getCurrentSchoolId(ReportCardsSettingsActivity.this));
					break;
				case R.id.cbShowComments:
					if(Common.autoSyncInProgress){
						cbShowComments.setChecked(!cbShowComments.isChecked());
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						return;
					}
					if(cbShowComments.isChecked()){
						tvShowCommentsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						rcSettings.setShowComments(true);
					}else{
						tvShowCommentsValue.setTextColor(Color.LTGRAY);
						rcSettings.setShowComments(false);
					}
					if(rcSettings.isShowComments()){
						commentEnabled = true;
						checkUserValidity();
					}
					else
						Comment.delete(ReportCardsSettingsActivity.this, Utility.getCurrentSchoolId(ReportCardsSettingsActivity.this));
					break;
			}
		}
	};
	
	/**
	 * This method will enable the skills for download.
	 */
	private void enableSkills(){
		skillEnabled = true;
		this.enableSkillGradeSelection();
		checkUserValidity();
	}
	
	/**
	 * Method to back up the settings before a change.
	 */
	protected void backupSettings(){
		selectedDetailedCourseMarkingPeriods = rcSettings.getSelectedDetailedCourseMarkingPeriods();
		selectedSummaryCourseMarkingPeriods = rcSettings.getSelectedSummaryCourseMarkingPeriods();
		showSkillGrades = rcSettings.isShowSkillGrades();
		selectedSkillMarkingPeriods = rcSettings.getSelectedSkillMarkingPeriods();
		showNarratives = rcSettings.isShowNarratives();
		showComments = rcSettings.isShowComments();
	}
	
	/**
	 * Method to reset the backed up settings.
	 */
	private void resetSettings(){
		rcSettings.setSelectedDetailedCourseMarkingPeriods(selectedDetailedCourseMarkingPeriods);
		rcSettings.setSelectedSummaryCourseMarkingPeriods(selectedSummaryCourseMarkingPeriods);
		rcSettings.setShowSkillGrades(showSkillGrades);
		rcSettings.setSelectedSkillMarkingPeriods(selectedSkillMarkingPeriods);
		rcSettings.setShowNarratives(showNarratives);
		rcSettings.setShowComments(showComments);
	}
	
	/**
	 * Shows a multi-choice dialog that warns when more than two options are selected.
	 */
	private void showDoubleChoiceItems(String[] items, boolean[] selections, String title, boolean fromOK){
		// count starts from the preselected items so the warning counts existing checks. Example:
		// two preselected, checking a third makes count 3 and shows the alert.
		count = getSelectedCount(selections);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMultiChoiceItems(items, selections, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int item, boolean isSelected) {
    			if(isSelected)
    				count++;
    			else
    				count--;
    			if(isSelected && count>2)
    				DisplayAlert(getResources().getString(R.string.max_two_options_alert));
    			// tmpSelections refers to this same array, so the OK handler sees every change
    			// made here.
    			selections[item] = isSelected;
            }
		});
		final String[] mpNames = items;
		final boolean[] tmpSelections = selections;
		builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
			}
		});		
		if(fromOK)builder.setCancelable(false);
		else builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		alertDialog = builder.create();
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// OK with nothing checked shows a message and leaves the dialog open.
				if(getCountofSelections(tmpSelections) > 0)
					onMultiSelect(mpNames, tmpSelections);
				else
					DisplayAlert(getResources().getString(R.string.no_option_selected_msg));
			}
		});
	}
	
	protected void deleteSkillsInfo(){
		Skill.deleteSkillInfo(this, Utility.getCurrentSchoolId(this));
	}
	
	/**
	 * Section data is also removed only for user type "A" when the schedule module is absent or
	 * off; skills, narratives and comments are always removed.
	 */
	protected void deleteRCData(){
		if(Utility.getUserType(this).equals("A") && (scSettings == null || !scSettings.isEnable()))
			Section.deleteSectionInfo(this, Utility.getCurrentSchoolId(this));
		Skill.deleteSkillInfo(this, Utility.getCurrentSchoolId(this));
		Narrative.delete(this, Utility.getCurrentSchoolId(this));
		Comment.delete(this, Utility.getCurrentSchoolId(this));
	}
	
	/**
	 * Names of the detailed periods in course list order; these become the rows of the summary
	 * dialog, and getMPIdForSummary maps a row index back to an id.
	 */
	protected String[] getSelectedDetailedMarkingPeriods(){
		return getMarkingPeriodNames(rcSettings.getSelectedDetailedCourseMarkingPeriods(), COURSE).split(",");
	}
	
	/**
	 * Row i of the summary dialog stands for the i-th id of the stored detailed string. On first
	 * run the first two rows are checked; otherwise a row is checked when its id is in the stored
	 * summary list. Example: detailed "4,7,9" with summary "7" gives [false, true, false] if
	 * isPresent matches ids exactly.
	 */
	protected boolean[] getSummaryMarkingPeriodSelections(String selectedSummaryCourseMarkingPeriods){
		String[] mpIds = rcSettings.getSelectedDetailedCourseMarkingPeriods().split(",");
		boolean[] selections = new boolean[mpIds.length];
		String[] selectedMpIds;
		if(appIsFirstRun()){
			int selectedCount = mpIds.length < 2 ? mpIds.length : 2;
			for(int i=0; i < mpIds.length; i++){
				if(i < selectedCount)
					selections[i] = true;
				else
					selections[i] = false;
			}
		}else {
			selectedMpIds = selectedSummaryCourseMarkingPeriods.split(",");
			for(int i=0; i < mpIds.length; i++){
				selections[i] = Utility.isPresent(selectedMpIds, mpIds[i]);
			}
		
		}
		return selections;
	}

	/**
	 * Selections follow the full course or skill list order. The selected string must be non-null
	 * and the chosen list loaded, or split and size throw.
	 */
	protected boolean[] getmarkingPeriodSelections(String selectedMarkingPeriods, String type){
		ArrayList<MarkingPeriod> markingPeriods;
		if(type.equals(COURSE))
			markingPeriods = courseMarkingPeriods;
		else 
			markingPeriods = skillMarkingPeriods;
		boolean[] selections = new boolean[markingPeriods.size()];
		String[] mpIds = selectedMarkingPeriods.split(",");
		for(int i=0; i < markingPeriods.size(); i++){
			selections[i] = Utility.isPresent(mpIds, markingPeriods.get(i).getId());
		}
		return selections;	
	}
	
	protected String[] getMarkingPeriods(String type){
		ArrayList<MarkingPeriod> markingPeriods;
		if(type.equals(COURSE))
			markingPeriods = courseMarkingPeriods;
		else 
			markingPeriods = skillMarkingPeriods;
		String[] mpNames = new String[markingPeriods.size()];
		for(int i=0; i < markingPeriods.size(); i++){
			mpNames[i] = markingPeriods.get(i).getName();
		}
		return mpNames;
	}
	
	@Override
	public void onMultiSelect(String[] mpNames, boolean[] selections) {
		alertOpened = false;
		boolean changed = false;
		switch(selected){
		
		case COURSE_MARKING_PERIODS_DETAILED:
			{
			String sDetCMPs = "";
			// Ids are added in list order, not click order. Example: course ids 4, 7 and 9 with
			// rows 0 and 2 checked give "4,9".
			for(int i=0; i < mpNames.length && i < selections.length; i++){
				if(selections[i]){
					if(!sDetCMPs.equals(""))
						sDetCMPs = sDetCMPs + ",";
					sDetCMPs = sDetCMPs + getMPId(i, COURSE);
				}
			}
			// A changed selection outside first run and sync counts as a user edit: refused during
			// automatic sync, otherwise courseGradesChanged records whether grades must be
			// downloaded, and the summary dialog follows.
			if(!rcSettings.getSelectedDetailedCourseMarkingPeriods().equals(sDetCMPs)){
				if(!appIsFirstRun() && !sync){
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					}else{
						courseGradesChanged = isNewFieldsAdded(rcSettings.getSelectedDetailedCourseMarkingPeriods(), sDetCMPs);
						changed = true;
					}
				}
			}
			if(!Common.autoSyncInProgress){
				rcSettings.setSelectedDetailedCourseMarkingPeriods(sDetCMPs);
				tvSelectCourseMarkingPeriodsDetailedValue.setText(getResources().getString(R.string.currently) + " " + getMarkingPeriodNames(sDetCMPs, COURSE));
				// In first run, in sync, or after an edit, a summary choice must follow, so a
				// non-cancelable summary dialog opens over the detailed one.
				if(changed || sync || appIsFirstRun()){
					alertOpened = true;
					showDoubleChoiceItems(getSelectedDetailedMarkingPeriods(), getSummaryMarkingPeriodSelections(rcSettings.getSelectedSummaryCourseMarkingPeriods()),getResources().getString(R.string.select_course_marking_periods__summary_header), true);
					this.selected = COURSE_MARKING_PERIODS_SUMMARY;
				}
			}
			}break;
		case COURSE_MARKING_PERIODS_SUMMARY:
			// More than two summary periods keep the dialog open with a warning; the dialog is
			// dismissed only when the count is acceptable.
			if(this.getSelectedCount(selections) > 2){
				alertOpened = true;
				DisplayAlert(getResources().getString(R.string.max_two_options_alert));
			}else{
				alertDialog.dismiss();
				String sCMPs = "";
				for(int i=0; i < mpNames.length && i < selections.length; i++){
					if(selections[i]){
						if(!sCMPs.equals(""))
							sCMPs = sCMPs + ",";
						sCMPs = sCMPs + getMPIdForSummary(i);
					}
				}
				rcSettings.setSelectedSummaryCourseMarkingPeriods(sCMPs);
				tvSelectCourseMarkingPeriodsSummaryValue.setText(getResources().getString(R.string.currently) + " " + this.getMarkingPeriodNames(sCMPs, COURSE));
				// Next step: first run asks about skills; sync asks about skills when skill
				// periods exist, or goes on through processSkills; a plain edit downloads section
				// data only when course grades changed, right away if manager settings were just
				// processed, otherwise after checkUserValidity.
				if(appIsFirstRun())
					showSkillsConfirmDialog();
				else if(sync){
					if(skillMarkingPeriods != null && skillMarkingPeriods.size() > 0){
						alertOpened = true;
						confirm = DOWNLOAD_SKILLS;
						confirm(getResources().getString(R.string.download_skills_msg));
					}
					else
						processSkills();
				}else{
					if(courseGradesChanged){
						if(managerSettingsDone){
							managerSettingsDone = false;
							downloadSectionInfo(false);
						}
						else
							checkUserValidity();
					}
				}
			}
			break;
		case SKILL_MARKING_PERIODS:
			if(this.getSelectedCount(selections) > 2){
				alertOpened = true;
				DisplayAlert(getResources().getString(R.string.max_two_options_alert));
			}else{
				alertDialog.dismiss();
				String sDetCMPs = "";
				for(int i=0; i < mpNames.length && i < selections.length; i++){
					if(selections[i]){
						if(!sDetCMPs.equals(""))
							sDetCMPs = sDetCMPs + ",";
						sDetCMPs = sDetCMPs + getMPId(i, SKILL);
					}
				}
				// Same change detection as the detailed branch, but no follow-up dialog:
				// skillGradesChanged alone decides whether skill grades are downloaded.
				if(!rcSettings.getSelectedSkillMarkingPeriods().equals(sDetCMPs)){				
					if(!appIsFirstRun() && !sync){
						if(Common.autoSyncInProgress){
							alertOpened = true;
							DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						}else
							skillGradesChanged = isNewFieldsAdded(rcSettings.getSelectedSkillMarkingPeriods(), sDetCMPs);
					}
				}
				if(!Common.autoSyncInProgress){
					rcSettings.setSelectedSkillMarkingPeriods(sDetCMPs);
					tvSelectSkillMarkingPeriodsValue.setText(getResources().getString(R.string.currently) + " " + getMarkingPeriodNames(sDetCMPs, SKILL));
					// First run goes on to the comments and narratives questions; sync goes on
					// through processSkills; a newly enabled skill switch downloads skills; an
					// edited selection downloads them directly only when manager settings were
					// just processed.
					if(appIsFirstRun())
						showConfirmation();
					else if(sync)
						processSkills();
					else if(skillEnabled)
						downloadRCSkills(false);
					else if(skillGradesChanged){
						if(managerSettingsDone){
							managerSettingsDone = false;
							downloadRCSkills(false);
						}else
							checkUserValidity();
					}
				}
			}
		}
	}
	
	/**
	 * Returns "" when the index is past the end of the detailed list, so a summary row with no id
	 * adds an empty entry between commas.
	 */
	private String getMPIdForSummary(int index){
		String []mpIds = rcSettings.getSelectedDetailedCourseMarkingPeriods().split(",");
		return mpIds.length > index ? mpIds[index] : "";
	}
	
	/**
	 * Maps a dialog row back to an id by position in the loaded list; this assumes the dialog was
	 * built from the same list object, and returns "" for a missing list or an index past the end.
	 */
	private String getMPId(int index, String type){
		ArrayList<MarkingPeriod> lstMPs;
		if(COURSE.equals(type))
			lstMPs = courseMarkingPeriods;
		else
			lstMPs = skillMarkingPeriods;
		return lstMPs != null && lstMPs.size() > index ? lstMPs.get(index).getId() : "";
	}
	
	/**
	 * On first run with no skill periods, skill grades are switched off and the chain skips to
	 * comments or narratives; otherwise the DOWNLOAD_SKILLS question is asked.
	 */
	private void showSkillsConfirmDialog(){
		if(skillMarkingPeriods == null || skillMarkingPeriods.size() == 0){
			rcSettings.setShowSkillGrades(false);
			cbShowSkillGrades.setChecked(false);
			tvShowSkillGradesValue.setTextColor(Color.LTGRAY);
			rcSettings.setSelectedSkillMarkingPeriods("");
			this.disableSkillGradeSelection();
			if(managerSettings.isShowRCComments()){
				alertOpened = true;
				confirm = SHOW_COMMENTS;
				confirm(getResources().getString(R.string.show_comments_msg));
			}else if(managerSettings.isShowNarratives()){
				alertOpened = true;
				confirm = SHOW_NARRATIVES;
				confirm(getResources().getString(R.string.show_narratives_msg));
			}else{
				finalizeRCRefresh();
			}
		}else{
			alertOpened = true;
			confirm = DOWNLOAD_SKILLS;
			confirm(getResources().getString(R.string.download_skills_msg));
		}
	}
	
	/**
	 * Asks the comments question if allowed, else narratives, else finalizes; used after skill
	 * periods are chosen on first run.
	 */
	private void showConfirmation(){
			if(managerSettings.isShowRCComments()){
				alertOpened = true;
				confirm = SHOW_COMMENTS;
				confirm(getResources().getString(R.string.show_comments_msg));
			}else if(managerSettings.isShowNarratives()){
				alertOpened = true;
				confirm = SHOW_NARRATIVES;
				confirm(getResources().getString(R.string.show_narratives_msg));
			}else{
				finalizeRCRefresh();
			}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.setMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sign out opens the login screen with NEW_TASK and CLEAR_TOP, then the item is still
		// passed to menuManager.
		if(item.getItemId() == R.id.itemSignOut){
			Intent loginIntent = new Intent(this.getBaseContext(),LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					   Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
		}
		menuManager.onMenuClick(this, item);
		return false;
	}

	@Override
	public void onSuccess(String data, String type) {
		if(type.equalsIgnoreCase(UpdateLastSyncTimeService.UPDATESYNCTIME)){
			// Any reply other than "false" counts as success.
			if("false".equalsIgnoreCase(data)){
				alertOpened = true;
				alert = UPDATE_SYNC_ERROR;
				DisplayAlert(getResources().getString(R.string.update_sync_time_error_msg));
			}else{
				finalizeRCSync();
			}
		} else if(type.equalsIgnoreCase(CheckMobileDeviceActiveService.DEVICEACTIVE)){
			// Only "Y" lets the flow go on; any other reply cancels alarms and ends the app.
			if("Y".equals(data)){
				checkActiveYearChange();
			}else{
				Utility.cancelAlarms(this);
				try {
					killApp();
				} catch (ADPException e) {
					e.printStackTrace();
				}
			}
		} else if(type.equals("schoolsettings")){
			// The cached school is cleared before module settings are updated so school data is
			// read again.
			School.clearCurrentSchool();
			updateModuleSettings();
			processSchoolSettingsChanges();
		}else if (type.equals("managersettings")){
			applyManagerSettings();
			// Marking periods are reloaded here because processManagerSettings and the dialogs
			// after it index these lists.
			courseMarkingPeriods = MarkingPeriod.getCourseMarkingPeriods(this, Utility.getCurrentSchoolId(this));
			skillMarkingPeriods = MarkingPeriod.getSkillMarkingPeriods(this, Utility.getCurrentSchoolId(this));
			processManagerSettings();
		}else if (type.equals("coursemarkingperiods")){
			MarkingPeriod.clearCourseMarkingPeriods();
			courseMarkingPeriods = MarkingPeriod.getCourseMarkingPeriods(this.getBaseContext(), Utility.getCurrentSchoolId(this));
			updateSelectedMarkingPeriods();
			// During a general settings refresh with no detailed periods stored, nothing needs
			// fetching, so the refresh ends. Otherwise an empty course list also ends it, and a
			// non-empty one continues with section info, skill periods during sync, or the
			// detailed dialog.
			if(!generalSettingChanged || !"".equals(rcSettings.getSelectedDetailedCourseMarkingPeriods())){
				if(courseMarkingPeriods != null && courseMarkingPeriods.size() != 0){
					if(generalSettingChanged)
						downloadSectionInfo(false);
					else if(sync)
						downloadSkillMarkingPeriods(false);
					else{
						alertOpened = true;
						showMultipleChoiceItems(getMarkingPeriods(COURSE), getmarkingPeriodSelections(rcSettings.getSelectedDetailedCourseMarkingPeriods(), COURSE),getResources().getString(R.string.select_course_marking_periods__detailed_header), true);
						selected = COURSE_MARKING_PERIODS_DETAILED;
					}
				}
				else
					finalizeRCRefresh();
			}		
			else
				finalizeRCRefresh();
		}else if (type.equals("section_info")){
			Section.clearSectionInfoIds();
			downloadSectionGradesInfo(false);
		}else if (type.equals("sectiongrades")){
			// Outside first run, with schedules enabled and no pending general or course grade
			// change, schedules are fetched; their result uses the same routing as the remaining
			// branches here.
			if(!appIsFirstRun() && scSettings.isEnable() && !generalSettingChanged && !courseGradesChanged)
				downloadSchedules(false);
			else if(generalSettingChanged){
				// A general refresh downloads only the parts the user enabled, in the order
				// skills, comments, narratives, and opens schedule settings when none is on.
				if(rcSettings.isShowSkillGrades())
					downloadSkillMarkingPeriods(false);
				else if(rcSettings.isShowComments())
					downloadRCComments(false);
				else if(rcSettings.isShowNarratives())
					downloadNarratives(false);
				else
				{
					generalSettingChanged = false;
					finish();
					this.navigateToSchedule();
				}
			}
			else if(sync)
				downloadSkillDataCheck();
			else if(!courseGradesChanged){
				// A plain edit that did not change course grades asks about skills next; a course
				// grade change goes straight to the sync time update.
				alertOpened = true;
				confirm = DOWNLOAD_SKILLS;
				confirm(getResources().getString(R.string.download_skills_msg));
			}
			else
				this.updateSyncTime();
		}else if (type.equals(SectionSchedulesService.SCHEDULES)){
			if(generalSettingChanged){
				if(rcSettings.isShowSkillGrades())
					downloadSkillMarkingPeriods(false);
				else if(rcSettings.isShowComments())
					downloadRCComments(false);
				else if(rcSettings.isShowNarratives())
					downloadNarratives(false);
				else
				{
					generalSettingChanged = false;
					finish();
					this.navigateToSchedule();
				}
			}
			else if(sync)
				downloadSkillDataCheck();
			else if(!courseGradesChanged){
				alertOpened = true;
				confirm = DOWNLOAD_SKILLS;
				confirm(getResources().getString(R.string.download_skills_msg));
			}
			else
				this.updateSyncTime();
		}else if (type.equals("skillmarkingperiods")){
			MarkingPeriod.clearSkillMarkingPeriods();
			skillMarkingPeriods = MarkingPeriod.getSkillMarkingPeriods(this.getBaseContext(), Utility.getCurrentSchoolId(this));
			updateSelectedMarkingPeriods();
			// Skill periods are used only when the list is non-empty and, during a general
			// refresh, some skill periods are stored. With none, a newly enabled skill switch gets
			// a message, and sync still moves on to the course dialog.
			if((!generalSettingChanged || !"".equals(rcSettings.getSelectedSkillMarkingPeriods()))
					&& skillMarkingPeriods != null && skillMarkingPeriods.size() != 0){
					if(generalSettingChanged){						
						downloadRCSkills(false);
					}
					else if(sync){
						alertOpened = true;
						showMultipleChoiceItems(getMarkingPeriods(COURSE), getmarkingPeriodSelections(rcSettings.getSelectedDetailedCourseMarkingPeriods(), COURSE),getResources().getString(R.string.select_course_marking_periods__detailed_header), true);
						selected = COURSE_MARKING_PERIODS_DETAILED;
					}
					else{
						alertOpened = true;
						showDoubleChoiceItems(getMarkingPeriods(SKILL), getmarkingPeriodSelections(rcSettings.getSelectedSkillMarkingPeriods(), SKILL),getResources().getString(R.string.select_skill_grade_marking_periods_header), true);
						selected = SKILL_MARKING_PERIODS;
					}
			}else{
					if(skillEnabled){
						alertOpened = true;
						alert = INFORMATION;
						DisplayAlert(getResources().getString(R.string.no_skill_mps_msg));
					}
					if(sync){
						alertOpened = true;
						showMultipleChoiceItems(getMarkingPeriods(COURSE), getmarkingPeriodSelections(rcSettings.getSelectedDetailedCourseMarkingPeriods(), COURSE),getResources().getString(R.string.select_course_marking_periods__detailed_header), true);
						selected = COURSE_MARKING_PERIODS_DETAILED;
					}
					else
						processSkills();
			}
		}
		else if (type.equals("rcskills")){
			downloadSkillGrades(false);
		}
		else if (type.equals("rcskillgrades")){
			// During sync, comments come before narratives, each only if both the manager setting
			// and the user switch allow it.
			if(sync){
				if(managerSettings.isShowRCComments() && rcSettings.isShowComments())
					downloadRCComments(false);				
				else if(managerSettings.isShowNarratives() && rcSettings.isShowNarratives()){
					downloadNarratives(false);
				}
				else
					finalizeRCRefresh();
			}
			else
				processSkills();
		}else if (type.equals("rccomments")){
			// During a general refresh, narratives follow comments if enabled; otherwise schedule
			// settings opens.
			if(generalSettingChanged){
				if(rcSettings.isShowNarratives())
					downloadNarratives(false);				
				else{
					generalSettingChanged = false;
					finish();
					this.navigateToSchedule();
				}
			}
			else if(sync){
				if(managerSettings.isShowNarratives() && rcSettings.isShowNarratives())
					downloadNarratives(false);
				else
					finalizeRCRefresh();
			}
			else if(managerSettings.isShowNarratives() && !commentEnabled){
				alertOpened = true;
				confirm = SHOW_NARRATIVES;
				confirm(getResources().getString(R.string.show_narratives_msg));
			}
			else if(!commentEnabled){
				finalizeRCRefresh();
			}else this.updateSyncTime();
		}
		else if (type.equals("narratives")){
			finalizeRCRefresh();
		}
	}
	
	/**
	 * When the data is synced, the refresh continues by downloading school settings.
	 */
	@Override
	protected void checkActiveYearChange(){
		// Data for the current school is not synced: go back to the general settings.
		if(!School.isDataSyncedForCurrentSchool(this,Utility.getCurrentSchoolId(this))){
			enabledFromSettings = false;
			GeneralSettingsActivity.activeYearChanged = true;
			finish();
			startActivity(new Intent(this.getBaseContext(), GeneralSettingsActivity.class));
		}else
			downloadSchoolSettings();
	}

	/**
	 * Method to process the downloaded manager settings.
	 */
	private void processManagerSettings(){
		// Labels are refreshed first because the lists were just reloaded. Then only the first
		// matching case acts, in this order: full sync, course grade change, skill enable, skill
		// grade change, narrative or comment enable when allowed, a disabled message when not
		// allowed, then the pending empty-list downloads. If nothing matches, the chain stops
		// here.
		this.updateSelectedMarkingPeriods();
		if(sync){
			this.downloadMarkingPeriods(false);
		}else if(courseGradesChanged){
			// An empty detailed list after a change means no course periods are left, so a message
			// is shown and its OK finalizes the refresh instead of downloading grades.
			if(!"".equals(rcSettings.getSelectedDetailedCourseMarkingPeriods()))
				downloadSectionGradesInfo(false);
			else{
				alertOpened = true;
				alert = MPS_REMOVED;
				DisplayAlert(getResources().getString(R.string.course_mps_removed));
			}
		}else if(skillEnabled)
			downloadSkillMarkingPeriods(false);
		else if(skillGradesChanged){
			if(!"".equals(rcSettings.getSelectedSkillMarkingPeriods()))
				downloadSkillGrades(false);
			else{
				alertOpened = true;
				alert = MPS_REMOVED;
				DisplayAlert(getResources().getString(R.string.skill_mps_removed));
			}
		}else if(narrativesEnabled && managerSettings.isShowNarratives()){
			downloadNarratives(false);
		}
		else if(commentEnabled && managerSettings.isShowRCComments()){
			downloadRCComments(false);
		}else if(narrativesEnabled){
			alertOpened = true;
			alert = DETAIL_DISABLED;
			DisplayAlert(getResources().getString(R.string.view_narratives_disabled));
		}
		else if(commentEnabled){
			alertOpened = true;
			alert = DETAIL_DISABLED;
			DisplayAlert(getResources().getString(R.string.view_comments_disabled));
		}
		else if(courseMPsEmpty){
			courseMPsEmpty = false;
			managerSettingsDone = true;
			downloadMarkingPeriods(false);
		}
		else if(skillMPsEmpty){
			skillMPsEmpty = false;
			managerSettingsDone = true;
			downloadSkillMarkingPeriods(false);
		}
	}
	
	/**
	 * Called when the sync time update ends. If the module has been turned off meanwhile, the
	 * MODULE_DISABLED alert is shown and its OK deletes the data; otherwise all change flags and
	 * sync are cleared, and the screen closes only when it was opened from settings.
	 */
	private void finalizeRCSync(){
		if(!rcSettings.isEnable()){
			alertOpened = true;
			alert = MODULE_DISABLED;
			DisplayAlert(getResources().getString(R.string.viewModuleAlert));
		}else{
			courseGradesChanged = false;
			commentEnabled = false;
			skillEnabled = false;
			skillGradesChanged = false;
			narrativesEnabled = false;
			sync = false;
			if(enabledFromSettings){
				enabledFromSettings = false;
				finish();
			}
		}
	}
	
	/**
	 * A module turned off by school settings is shown off and the sync time is updated without
	 * downloading manager settings.
	 */
	private void processSchoolSettingsChanges(){		
		if(rcSettings.isEnable()){
			this.downloadManagerSettings();
		}else{
			tvEnableReportCardsValue.setTextColor(Color.LTGRAY);
			cbEnableReportCards.setChecked(false);
			disableOtherSettings();
			this.updateSyncTime();
		}
	}
	
	/**
	 * Picks the step after skills. A general refresh downloads enabled comments or narratives or
	 * opens schedule settings; first run asks the remaining questions; a skill change updates sync
	 * time; otherwise the comments then narratives questions follow, or section data or finalizing
	 * when neither is allowed.
	 */
	private void processSkills(){
		if(generalSettingChanged){
			if(managerSettings.isShowRCComments() && rcSettings.isShowComments()){
				downloadRCComments(false);
			}else if(managerSettings.isShowNarratives() && rcSettings.isShowNarratives()){
				downloadNarratives(false);
			}
			else{
				generalSettingChanged = false;
				finish();
				this.navigateToSchedule();
			}
		}
		else if(appIsFirstRun())
			processManagerSettingsOnAppFirstRun();
		else if(skillEnabled || skillGradesChanged)
			updateSyncTime();
		else if(managerSettings.isShowRCComments()){
			alertOpened = true;
			confirm = SHOW_COMMENTS;
			confirm(getResources().getString(R.string.show_comments_msg));
		}else if(managerSettings.isShowNarratives()){
			alertOpened = true;
			confirm = SHOW_NARRATIVES;
			confirm(getResources().getString(R.string.show_narratives_msg));
		}
		else{
			if(sync)
				downloadSectionDataCheck();
			else
				finalizeRCRefresh();
		}
	}
	
	/**
	 * Section info is fetched only when course periods exist and some detailed ones are stored;
	 * otherwise the check passes to skills.
	 */
	private void downloadSectionDataCheck(){
		if(courseMarkingPeriods != null && courseMarkingPeriods.size() > 0 && !"".equals(rcSettings.getSelectedDetailedCourseMarkingPeriods()))
			downloadSectionInfo(false);
		else
			downloadSkillDataCheck();
	}
	
	/**
	 * Falls through skills, comments, narratives, each only if available and enabled, then
	 * finalizes.
	 */
	private void downloadSkillDataCheck(){
		if(skillMarkingPeriods != null && skillMarkingPeriods.size() > 0)
			downloadSkillsInfoCheck(false);
		else if(managerSettings.isShowRCComments() && rcSettings.isShowComments())
			downloadRCComments(false);
		else if(managerSettings.isShowNarratives() && rcSettings.isShowNarratives())
			downloadNarratives(false);
		else
			finalizeRCRefresh();
	}
	
	/**
	 * With neither comments nor narratives allowed, first run ends by saving settings and opening
	 * schedule settings; navigateToScheduleSettings saves again before starting it.
	 */
	private void processManagerSettingsOnAppFirstRun(){
		if(managerSettings.isShowRCComments()){
			alertOpened = true;
			confirm = SHOW_COMMENTS;
			confirm(getResources().getString(R.string.show_comments_msg));
		}else if(managerSettings.isShowNarratives()){
			alertOpened = true;
			confirm = SHOW_NARRATIVES;
			confirm(getResources().getString(R.string.show_narratives_msg));
		}else{
			rcSettings.save(Utility.getCurrentSchoolId(this));
			finish();
			navigateToScheduleSettings();
		}
	}
	
	private void updateSelectedMarkingPeriods(){
		tvSelectCourseMarkingPeriodsDetailedValue.setText(getResources().getString(R.string.currently) + " " + getMarkingPeriodNames(rcSettings.getSelectedDetailedCourseMarkingPeriods(), COURSE));
		tvSelectCourseMarkingPeriodsSummaryValue.setText(getResources().getString(R.string.currently) + " " + getMarkingPeriodNames(rcSettings.getSelectedSummaryCourseMarkingPeriods(), COURSE));
		tvSelectSkillMarkingPeriodsValue.setText(getResources().getString(R.string.currently) + " " + getMarkingPeriodNames(rcSettings.getSelectedSkillMarkingPeriods(), SKILL));
	}
	
	/**
	 * First run and general refresh end by closing this screen and moving on; any other flow ends
	 * by updating the sync time, whose result goes to finalizeRCSync.
	 */
	private void finalizeRCRefresh(){
		if(appIsFirstRun()){
			finish();
			navigateToScheduleSettings();
		}else if(generalSettingChanged){
			generalSettingChanged = false;
			finish();
			this.navigateToSchedule();
		}else{
			updateSyncTime();
		}
	}
	
	private void navigateToScheduleSettings(){
		rcSettings.save(Utility.getCurrentSchoolId(this));
		startActivity(new Intent(this.getBaseContext(),ScheduleSettingsActivity.class));
	}
	
	/**
	 * Output names follow the loaded list order, not the order of ids in the string; a null string
	 * or missing list gives "".
	 */
	private String getMarkingPeriodNames(String selectedMarkingPeriods, String type){
		ArrayList<MarkingPeriod> markingPeriods;
		if(type.equals(COURSE))
			markingPeriods = courseMarkingPeriods;
		else 
			markingPeriods = skillMarkingPeriods;
		String names = "";
		if(selectedMarkingPeriods != null){
			String[] mpIds = selectedMarkingPeriods.split(",");
			if(markingPeriods != null)
				for(int i=0; i < markingPeriods.size(); i++){
					if(Utility.isPresent(mpIds, markingPeriods.get(i).getId())){
						if(!"".equals(names))
							names = names + ",";
						names = names + markingPeriods.get(i).getName();
					}
				}
		}
		return names;
	}

	@Override
	public void onFailure(Exception ex, String type) {
		courseGradesChanged = false;
		skillEnabled = false;
		skillGradesChanged = false;
		narrativesEnabled = false;
		commentEnabled = false;
		this.alertOpened = true;
		alert = SERVICE_FAILURE;
		if(isNetworkException(ex)){
			DisplayAlert(ex.getMessage());
		}else if(SAXException.class.equals(ex.getClass())){
			DisplayAlert(getResources().getString(R.string.service_error) + " " + ex.getMessage());
		}else if(ConnectTimeoutException.class.equals(ex.getClass()) || SocketTimeoutException.class.equals(ex.getClass()) || SocketException.class.equals(ex.getClass())){
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		}
		else{
			DisplayAlert(getResources().getString(R.string.unable_process_request));
		}
		
	}

	@Override
	public void onAlertOK(int which) {
		alertOpened = false;
		switch(alert){
		case SERVICE_FAILURE:
			alert = 0;
			// Restores the pre-click snapshot and redraws all views. A failure during the enabling
			// sync also switches the module back off.
			resetSettings();
			this.loadSettings();
			if(sync){
				rcSettings.setEnable(false);
				tvEnableReportCardsValue.setTextColor(Color.LTGRAY);
				cbEnableReportCards.setChecked(false);
				disableOtherSettings();
				sync = false;
			}
			// When opened from another settings screen, the school is marked as synced and the
			// screen closes; on first run the user returns to the initial login screen.
			if(enabledFromSettings || generalSettingChanged){
				enabledFromSettings = false;
				generalSettingChanged = false;
				GeneralSettingsActivity.activeYearChanged = false;
				School.updateSchoolDataSyncToTrue(this, Utility.getCurrentSchoolId(this));
				finish();
			}
			else if(appIsFirstRun()){				
				finish();
				startActivity(new Intent(this.getBaseContext(),InitialLoginActivity.class));
			}
			courseGradesChanged = false;
			skillEnabled = false;
			skillGradesChanged = false;
			narrativesEnabled = false;
			commentEnabled = false;
			break;
		case INFORMATION:
			alert = 0;
			break;
		case UPDATE_SYNC_ERROR:
			alert = 0;
			// The sync time error still completes the sync bookkeeping.
			this.finalizeRCSync();
			break;
		case MPS_REMOVED:
			alert = 0;
			this.finalizeRCRefresh();
			break;
		case DETAIL_DISABLED:
			alert = 0;
			this.updateSyncTime();
			break;
		case MODULE_DISABLED:
			alert = 0;
			// Deletes data that a module turned off during sync had downloaded, then clears the
			// same flags as finalizeRCSync.
			deleteRCData();
			courseGradesChanged = false;
			commentEnabled = false;
			skillEnabled = false;
			skillGradesChanged = false;
			narrativesEnabled = false;
			sync = false;
			if(enabledFromSettings){
				enabledFromSettings = false;
				finish();
			}
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back saves rcSettings and closes. finalizeRCSync and the general refresh paths call
		// finish without calling save.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					rcSettings.save(Utility.getCurrentSchoolId(this));
					finish();
					return true;
			}
		}
		return false;
	}

}
