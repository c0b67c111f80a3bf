package com.ralnovel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.Image;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.ScheduleTime;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.GetStudentsFieldDataService;
import com.ralnovel.services.SectionSchedulesService;
import com.ralnovel.services.StaffFieldDataService;
import com.ralnovel.services.StaffService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.util.SettingsMenuOption;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**
 * This activity is used to show Discipline module settings
 */
public class DisciplineSettingsActivity extends BaseActivity implements IDownloadCallback {
	/**
	 * Flag set when the module is enabled and its data has to be synced.
	 */
	boolean sync = false;

	/**
	 * Holds value to indicate what AlertDialog to be launched and invoked.
	 */
	private final int SERVICE_FAILURE = 1;

	/**
	 * Holds value to indicate what AlertDialog to be launched and invoked.
	 */
	private final int INFORMATION = 2;

	/**
	 * Holds value to indicate what AlertDialog to be launched and invoked.
	 */
	private final int DATE_ERROR = 3;

	/**
	 * Holds value to indicate what AlertDialog to be launched and invoked.
	 */
	private final int UPDATE_SYNC_ERROR = 4;

	/**
	 * Holds value to indicate what AlertDialog to be launched and invoked.
	 */
	private final int MODULE_DISABLED = 5;

	/**
	 * Holds value to indicate what AlertDialog to be launched and invoked.
	 */
	private final int INC_PIC_DISABLED = 6;

	/**
	 * Used to hold value to indicate what AlertDialog to be launched and invoked.
	 */
	int alert;

	/**
	 * Used to hold value to decide what should be done on user action in
	 * the AlertDialog
	 */
	int confirm;

	/**
	 * Flag to indicate whether an alert is displayed or not
	 */
	boolean alertOpened = false;

	/**
	 * Shows whether the user changed any general setting.
	 */
	public static boolean generalSettingChanged;

	/**
	 * Boolean value used to indicate whether the discipline module was
	 * enabled from the settings.
	 */
	public static boolean enabledFromSettings;

	/**
	 * Flag that indicates whether the images option is changed.
	 */
	boolean imageFlagChanged = false;

	/**
	 * Used as a constant to indicate whether chosen validation is about enabling
	 * discipline or about showing images in discipline
	 */
	private static final int ENABLE_DISCIPLINE = 0;

	/**
	 * Used as a constant to indicate whether chosen validation is about enabling
	 * discipline or about showing images in discipline
	 */
	private static final int IMAGE = 1;

	/**
	 * The main settings object
	 */
	DisciplineSettings disciplineSettings;

	/**
	 * Manager settings
	 */
	ManagerSettings managerSettings;

	/**
	 * Wake lock
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Backup value for discipline from date
	 */
	private String disciplineFromDate;

	/**
	 * Backup value for discipline to date
	 */
	private String disciplineToDate;

	/**
	 * Backup value for show images
	 */
	private boolean showImages;

	/**
	 * Flag to indicate whether the date range is changed
	 */
	boolean dateChanged = false;

	/**
	 * The color string which is blue
	 */
	String LIGHT_BLUE;

	/**
	 * Check box to enable the discipline module
	 */
	CheckBox cbEnableDiscipline;

	/**
	 * Check box to show images in discipline
	 */
	CheckBox cbShowImages;

	/**
	 * Text view showing the date range
	 */
	TextView tvDateRangeValue;

	/**
	 * Text view of the enable discipline option
	 */
	TextView tvEnableDisciplineValue;

	/**
	 * Text view of the show images option
	 */
	TextView tvShowImagesValue;

	/**
	 * Click handler for the setting rows and their check boxes
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The current dates and image flag are copied before any change so that resetSettings
			// can restore them if a later service call fails.
			backupSettings();
			switch (view.getId()) {
				case R.id.cbEnableDiscipline :
					// settings cannot be changed while an auto sync is running, so the click is undone
					if (Common.autoSyncInProgress) {
						cbEnableDiscipline.setChecked(!cbEnableDiscipline.isChecked());
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						break;
					}
					if (cbEnableDiscipline.isChecked()) {
						tvEnableDisciplineValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						disciplineSettings.setEnable(true);
					} else {
						tvEnableDisciplineValue.setTextColor(Color.LTGRAY);
						disciplineSettings.setEnable(false);
					}
					if (disciplineSettings.isEnable()) {
						enableOtherSettings();
						sync = true;
						// Enabling the module sets sync so that the later callbacks download
						// discipline codes and then ask the user for a date range.
						checkUserValidity();
						break;
					}
					disableOtherSettings();
					// Turning the module off deletes the stored incident codes for the current
					// school at once, without any server call.
					Incident.deleteIncidentCodes(DisciplineSettingsActivity.this,
							Utility.getCurrentSchoolId(DisciplineSettingsActivity.this));
					break;
				case R.id.cbShowImages :
					// settings cannot be changed while an auto sync is running, so the click is undone
					if (Common.autoSyncInProgress) {
						cbShowImages.setChecked(!cbShowImages.isChecked());
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						break;
					}
					if (cbShowImages.isChecked()) {
						tvShowImagesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						disciplineSettings.setShowImages(true);
					} else {
						tvShowImagesValue.setTextColor(Color.LTGRAY);
						disciplineSettings.setShowImages(false);
					}
					if (disciplineSettings.isShowImages()) {
						imageFlagChanged = true;
						checkUserValidity();
						break;
					}
					// Turning images off deletes the stored incident images at once; only turning
					// them on goes through checkUserValidity and a download.
					Image.deleteIncidentImages(DisciplineSettingsActivity.this);
					break;
				case R.id.trDateRange :
					alertOpened = true;
					showDateRangeDialog(disciplineSettings.getDiscplineFromDate(),
							disciplineSettings.getDiscplineToDate(), false);
					break;
				case R.id.trEnableDiscipline :
					// Unlike the check box case, a row click has not changed any state yet, so
					// only the alert is needed here.
					if (Common.autoSyncInProgress) {
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						break;
					}
					// toggle the check box together with the row
					if (cbEnableDiscipline.isChecked()) {
						cbEnableDiscipline.setChecked(false);
						tvEnableDisciplineValue.setTextColor(Color.LTGRAY);
						disciplineSettings.setEnable(false);
					} else {
						cbEnableDiscipline.setChecked(true);
						tvEnableDisciplineValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						disciplineSettings.setEnable(true);
					}
					if (disciplineSettings.isEnable()) {
						enableOtherSettings();
						sync = true;
						checkUserValidity();
						break;
					}
					disableOtherSettings();
					Incident.deleteIncidentCodes(DisciplineSettingsActivity.this,
							Utility.getCurrentSchoolId(DisciplineSettingsActivity.this));
					break;
				case R.id.trShowImages :
					if (Common.autoSyncInProgress) {
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
						break;
					}
					// toggle the check box together with the row
					if (cbShowImages.isChecked()) {
						cbShowImages.setChecked(false);
						tvShowImagesValue.setTextColor(Color.LTGRAY);
						disciplineSettings.setShowImages(false);
					} else {
						cbShowImages.setChecked(true);
						tvShowImagesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
						disciplineSettings.setShowImages(true);
					}
					if (disciplineSettings.isShowImages()) {
						imageFlagChanged = true;
						checkUserValidity();
						break;
					}
					Image.deleteIncidentImages(DisciplineSettingsActivity.this);
					break;
				default :
					break;
			}
		}
	};

	/**
	 * Activity life cycle
	 * Displays contents and set listeners to all objects displayed in
	 * UI
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//Set the default menu option item
		menuManager = new SettingsMenuOption();
		//Set the content view to layout xml
		setContentView(R.layout.disciplinesettings);
		//Set header text
		this.setHeaderTitle(R.string.discipline);
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		this.setListners();
		try {
			this.getSettingDetails();
			School school = School.getSchoolRights(getBaseContext(), Utility.getCurrentSchoolId(this));
			this.loadSettings();
			this.initializeOnAppStart(school);
		} catch (ADPException adpException) {
			adpException.printStackTrace();
		}
		// enabledFromSettings and generalSettingChanged are static, so they are set by another
		// screen before this one starts and stay set until processDSSync or the failure alert
		// clears them.
		if (enabledFromSettings) {
			sync = true;
			this.checkUserValidity();
		} else if (generalSettingChanged) {
			/* Download the discipline codes when the module is enabled and no alert is open,
			 * otherwise continue with the section details.
			 */
			if (!disciplineSettings.isEnable() || alertOpened) {
				this.downloadSectionDetailsCheck();
			} else {
				this.downloadDisciplineCodes(false);
			}
		}
	}

	/**
	 * Activity life cycle
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This method decides what to do on the first run of the app
	 * @param school
	 */
	private void initializeOnAppStart(School school) {
		if (this.appIsFirstRun()) {
			/* If the settings are already collected then the school settings are downloaded.
			 * If not, the module is disabled when the school has no discipline rights,
			 * otherwise the user is prompted to enable discipline.
			 */
			if (isSettingsCollected()) {
				downloadSchoolSettings();
			} else {
				// Discipline rights of "0" turn the module off without asking, and the other data
				// still syncs; a null school falls through to the prompt.
				if (school != null && "0".equals(school.getDs_rights())) {
					disciplineSettings.setEnable(false);
					disciplineSettings.save(Utility.getCurrentSchoolId(this));
					downloadDataAll();
				} else {
					// The prompt is skipped when an alert is already showing so that two dialogs
					// are not stacked.
					if (!alertOpened) {
						this.confirmDSDownload();
					}
				}
			}
		}
	}

	/**
	 * Displays confirmation to the user to enable discipline module.
	 */
	private void confirmDSDownload() {
		alertOpened = true;
		// confirm records which question is open, so onConfirm and onCancel know whether it was
		// the enable prompt or the images prompt.
		confirm = DisciplineSettingsActivity.ENABLE_DISCIPLINE;
		this.confirm(getResources().getString(R.string.download_ds_msg));
	}

	@Override
	/**
	 * Confirmation called by Alert messages, if OK is called here, this method decides
	 * what to do according to the situation.
	 */
	public void onConfirm() {
		// The confirm flag is not reset here, so it keeps its value until the next prompt sets it
		// again.
		alertOpened = false;
		switch (confirm) {
			case ENABLE_DISCIPLINE :
				disciplineSettings.setEnable(true);
				this.tvEnableDisciplineValue.setTextColor(Color.parseColor(LIGHT_BLUE));
				this.cbEnableDiscipline.setChecked(true);
				this.enableOtherSettings();
				// Accepting the enable prompt goes straight to the date range dialog; the
				// downloads start from onDateSet.
				this.showDates();
				break;
			case IMAGE :
				disciplineSettings.setShowImages(true);
				this.tvShowImagesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
				this.cbShowImages.setChecked(true);
				// On the first run every module downloads through postSettings; after that only
				// the student incidents are fetched again.
				if (this.appIsFirstRun()) {
					this.downloadDataAll();
				} else
					this.downloadStudentIncidents(false);
				break;
		}
	}

	/**
	 * Show dates from dates and to dates settings
	 */
	private void showDates() {
		this.setDisciplineDates();
		alertOpened = true;
		this.showDateRangeDialog(disciplineSettings.getDiscplineFromDate(), disciplineSettings.getDiscplineToDate(), true);
	}

	/**
	 * Sets from and to discipline dates
	 */
	private void setDisciplineDates() {
		// Default dates are taken from the manager settings only on the first run; later the saved
		// range is kept.
		if (appIsFirstRun()) {
			disciplineSettings.setDisciplineFromDate(managerSettings.getDsStartDate());
			if (managerSettings.isUseCurrentDate())
				disciplineSettings.setDisciplineToDate(getResources().getString(R.string.current_date));
			else
				disciplineSettings.setDisciplineToDate(managerSettings.getDsEndDate());
		}
	}

	@Override
	/**
	 * Implements IDownloadCallback method
	 * Called when the user declines the confirmation
	 */
	public void onCancel() {
		alertOpened = false;
		switch (confirm) {
			case ENABLE_DISCIPLINE :
				// Declining the enable prompt saves the module as disabled and still goes on with
				// the full download for the other modules.
				disciplineSettings.setEnable(false);
				disciplineSettings.save(Utility.getCurrentSchoolId(this));
				this.downloadDataAll();
				break;
			case IMAGE :
				disciplineSettings.setShowImages(false);
				this.tvShowImagesValue.setTextColor(Color.LTGRAY);
				this.cbShowImages.setChecked(false);
				if (this.appIsFirstRun())
					this.downloadDataAll();
				else
					this.downloadStudentIncidents(false);
				break;
		}
	}

	/**
	 * Activity life cycle
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Get the setting objects related to Discipline Settings
	 * @throws ADPException
	 */
	private void getSettingDetails() throws ADPException {
		int schoolID = Utility.getCurrentSchoolId(this);
		/* Get the discipline Settings and ManagerSetting objects from the local
		 * DB
		 */
		disciplineSettings = DisciplineSettings.getDisciplineSettings(this, schoolID);
		managerSettings = ManagerSettings.getManagerSettings(this, schoolID);
	}
	/**
	 * TextViews,CheckBoxes of Discipline settings is loaded on this screen
	 */
	private void loadSettings() {
		//Sets the color to Light blue.
		LIGHT_BLUE = "#8fc6fa";
		/*Gets the text view which displays the enable discipline module
		 * and sets the color according to the settings value
		 */
		this.tvEnableDisciplineValue = (TextView) this.findViewById(R.id.tvEnableDisciplineValue);
		/*Gets the text views which displays the date range for discipline
		 * To set the color accordingly LIGHT_BLUE or disabled state.
		*/
		this.tvDateRangeValue = (TextView) this.findViewById(R.id.tvDateRangeValue);
		/*Gets the text views which displays the value whether images to be
		 * shown in discipline or not
		 */
		this.tvShowImagesValue = (TextView) this.findViewById(R.id.tvShowImagesValue);
		//set the text color according to the discipline enable settings value
		if (disciplineSettings.isEnable()) {
			this.tvEnableDisciplineValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		} else {
			this.tvEnableDisciplineValue.setTextColor(Color.LTGRAY);
			this.disableOtherSettings();
		}
		// set the date range text when both dates are present
		if ((disciplineSettings.getDiscplineFromDate() == null || disciplineSettings.getDiscplineToDate() == null)
				|| (disciplineSettings.getDiscplineFromDate().trim().length() == 0 || disciplineSettings.getDiscplineToDate().trim().length() == 0)) {
			this.tvDateRangeValue.setText(getResources().getString(R.string.currently));
		} else {
			this.tvDateRangeValue.setText(getResources().getString(R.string.currently) + " " 
					+ disciplineSettings.getDiscplineFromDate() + " "
					+ getResources().getString(R.string.to_string) + " " + disciplineSettings.getDiscplineToDate());
		}
		//set the text color according to the Discipline enable settings value for Show images element
		if (disciplineSettings.isShowImages()) {
			tvShowImagesValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		} else {
			tvShowImagesValue.setTextColor(Color.LTGRAY);;
		}
		//set the label of the enable discipline option
		tvEnableDisciplineValue.setText(getResources().getString(R.string.enable_discipline_module));
		//sets the check mark in check box according to the setting value for enabling discipline module
		this.cbEnableDiscipline = (CheckBox) this.findViewById(R.id.cbEnableDiscipline);
		this.cbEnableDiscipline.setChecked(disciplineSettings.isEnable());
		//sets the check mark in check box according to the setting value for show images in discipline
		this.cbShowImages = (CheckBox) this.findViewById(R.id.cbShowImages);
		this.cbShowImages.setChecked(disciplineSettings.isShowImages());
		// Manager settings are applied last so that the show images row is hidden whenever the
		// manager turns incident images off, whatever the saved value is.
		this.applyManagerSettings();
	}

	/**
	 * Modifies the screen UI according to the manager settings
	 */
	private void applyManagerSettings() {
		//Gets the objects in UI corresponding to show Incidents in discipline element
		TableRow trShowImages = (TableRow) this.findViewById(R.id.trShowImages);
		TableRow trShowImageDivider = (TableRow) this.findViewById(R.id.trShowImageDivider);
		/* If show images option is disabled in the manager settings,
		 * then the same has to reflect in mobile UI
		 */
		if (!managerSettings.isShowIncidentImages()) {
			trShowImages.setVisibility(View.GONE);
			trShowImageDivider.setVisibility(View.GONE);

		} else {
			trShowImages.setVisibility(View.VISIBLE);
			trShowImageDivider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the click listener to the setting rows and check boxes
	 */
	private void setListners() {
		//Set listener to Enable discipline module click
		TableRow trEnableDiscipline = (TableRow) this.findViewById(R.id.trEnableDiscipline);
		trEnableDiscipline.setOnClickListener(this.onClickListener);
		//Set listener to Date Range for discipline module click
		TableRow trDateRange = (TableRow) this.findViewById(R.id.trDateRange);
		trDateRange.setOnClickListener(this.onClickListener);
		//Set listener of Check box for discipline module click
		this.cbEnableDiscipline = (CheckBox) this.findViewById(R.id.cbEnableDiscipline);
		// The check box references are looked up here and again in loadSettings; both lookups must
		// return the same view for the listener and the state to match.
		this.cbEnableDiscipline.setOnClickListener(this.onClickListener);
		//Set listener to show images in discipline module click
		TableRow trShowImages = (TableRow) this.findViewById(R.id.trShowImages);
		trShowImages.setOnClickListener(this.onClickListener);
		//Set listener to check box by which show images in discipline module is enable or not
		this.cbShowImages = (CheckBox) this.findViewById(R.id.cbShowImages);
		this.cbShowImages.setOnClickListener(this.onClickListener);
	}

	/**
	 * When discipline module enable check box is clicked by the user then this
	 * method is called.
	 * This will enable the other settings in discipline screen.
	 */
	private void enableOtherSettings() {
		//Enable the date range row
		TableRow trDateRange = (TableRow) this.findViewById(R.id.trDateRange);
		trDateRange.setEnabled(true);
		this.tvDateRangeValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		//enable the show images tablerow and uncheck its check box
		TableRow trShowImages = (TableRow) this.findViewById(R.id.trShowImages);
		trShowImages.setEnabled(true);
		this.cbShowImages = (CheckBox) this.findViewById(R.id.cbShowImages);
		this.cbShowImages.setEnabled(true);
		// Enabling the module always unchecks show images without changing
		// disciplineSettings.isShowImages, so the box and the stored flag can differ until the
		// user chooses again.
		this.cbShowImages.setChecked(false);
		//Date range in light blue, show images in gray
		this.tvDateRangeValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		this.tvShowImagesValue.setTextColor(Color.LTGRAY);
	}

	/**
	 * When discipline module enable check box is clicked by the user then this
	 * method is called.
	 * This will disable the other settings in discipline screen.
	 */
	private void disableOtherSettings() {
		TableRow trDateRange = (TableRow) this.findViewById(R.id.trDateRange);
		trDateRange.setEnabled(false);
		this.tvDateRangeValue.setTextColor(Color.LTGRAY);
		TableRow trShowImages = (TableRow) this.findViewById(R.id.trShowImages);
		trShowImages.setEnabled(false);
		this.cbShowImages = (CheckBox) this.findViewById(R.id.cbShowImages);
		this.cbShowImages.setEnabled(false);
		this.tvShowImagesValue.setTextColor(Color.LTGRAY);
	}
	/**
	 * Processes the from and to dates collected from user
	 * @param fromDate
	 * @param toDate
	 */
	@Override
	public void onDateSet(String fromDate, String toDate) {
		alertOpened = false;
		try {
			if (this.isValid(fromDate, toDate)) {
				// flag a change when either date differs from the saved one
				if (!(disciplineSettings.getDiscplineFromDate().equals(fromDate) 
						&& disciplineSettings.getDiscplineToDate().equals(toDate))) {
					dateChanged = true;
				}
				// During an auto sync the new dates are not applied; only an alert is shown, and
				// only when the range really changed.
				if (Common.autoSyncInProgress) {
					if (dateChanged) {
						alertOpened = true;
						this.DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					}
				} else {
					this.tvDateRangeValue.setText(getResources().getString(R.string.currently) + " " + fromDate + " "
							 + getResources().getString(R.string.to_string) + " " + toDate);
					disciplineSettings.setDisciplineFromDate(fromDate);
					disciplineSettings.setDisciplineToDate(toDate);
					//if it is the first run then the student incidents to be synced
					if (appIsFirstRun() || this.sync) {
						this.syncStudentIncidents();
					} else {
						if (dateChanged) {
							this.checkUserValidity();
						}
					}
				}
			}
		} catch (Resources.NotFoundException notFoundException) {
			notFoundException.printStackTrace();
		} catch (ParseException parseException) {
			parseException.printStackTrace();
		}
	}
	/**
	 * This method validates the from and to dates received from {@link #onDateSet}
	 * by comparing them with the discipline start and end dates of the manager settings.
	 * If from or to dates are in disabled ranges, alert is prompted to the user.
	 * @param fromDate
	 * @param toDate
	 * @return boolean value to indicate whether the dates are valid or not.
	 * @throws ParseException
	 */
	private boolean isValid(String fromDate, String toDate) throws ParseException {
		// Dates use the dd-MMM-yyyy pattern, for example 05-Jan-2020; text in any other form
		// throws ParseException, which onDateSet catches so the dialog closes without effect.
		SimpleDateFormat monitorDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		Date convertedDate = null;
		// check for valid starting date from manager settings
		if (!"".equals(managerSettings.getDsStartDate()) && monitorDateFormat.parse(managerSettings.getDsStartDate())
				.compareTo(monitorDateFormat.parse(fromDate)) > 0) {
			alert = DATE_ERROR;
			alertOpened = true;
			this.DisplayAlert(getResources().getString(R.string.inc_from_date_disabled_prefix) + " " + managerSettings
					.getDsStartDate() + " " + getResources().getString(R.string.inc_date_disabled_suffix));
			return false;
		} else {
			// check for valid ending date from manager settings
			if (managerSettings.isUseCurrentDate()) {
				// With the current date rule, a real to date is refused only when it is later than
				// now; the current_date label is always accepted.
				if (!getResources().getString(R.string.current_date).equals(toDate)) {
					convertedDate = monitorDateFormat.parse(toDate);
					if (new Date().compareTo(convertedDate) < 0) {
						alert = DATE_ERROR;
						alertOpened = true;
						this.DisplayAlert(getResources().getString(R.string.inc_to_date_disabled_prefix) + " " 
								+ getResources().getString(R.string.current_date) 
								+ " " + getResources().getString(R.string.inc_date_disabled_suffix));
						return false;
					}
				}
			} else {
				if (!"".equals(managerSettings.getDsEndDate())) {
					// if the to date is current date then pass the current date only
					if (getResources().getString(R.string.current_date).equals(toDate)) {
						// When the manager sets an end date, the current_date label stands for
						// today, so today must not be later than that end date.
						convertedDate = new Date();
					} else {
						convertedDate = monitorDateFormat.parse(toDate);
					}
					if (monitorDateFormat.parse(managerSettings.getDsEndDate())
							.compareTo(convertedDate) < 0) {
						alert = DATE_ERROR;
						alertOpened = true;
						this.DisplayAlert(getResources().getString(R.string.inc_to_date_disabled_prefix) + " " 
								+ managerSettings.getDsEndDate() + " " + getResources().getString(R.string.inc_date_disabled_suffix));
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * This method is called to sync the student incidents related to selected settings
	 */
	private void syncStudentIncidents() {
		// When the manager allows incident images, the user is asked about images first, and
		// onConfirm or onCancel then continues the same download.
		if (managerSettings.isShowIncidentImages()) {
			alertOpened = true;
			confirm = DisciplineSettingsActivity.IMAGE;
			this.confirm(getResources().getString(R.string.show_incident_image_confirm_msg));
		} else {
			if (this.appIsFirstRun()) {
				this.downloadDataAll();
			} else {
				this.downloadStudentIncidents(false);
			}
		}
	}

	/**
	 * Posts the collected settings; the remaining downloads follow from the
	 * success callback
	 */
	private void downloadDataAll() {
		// The rest of the chain runs from onSuccess: postmobileappsettings leads to students, then
		// staff, and on through the other modules.
		this.postSettings();
	}
	/**
	 * Original values of the Discipline settings are stored for later verification
	 * They are restored when a service call fails
	 */
	protected void backupSettings() {
		disciplineFromDate = disciplineSettings.getDiscplineFromDate() == null ? ""
				: disciplineSettings.getDiscplineFromDate();
		disciplineToDate = disciplineSettings.getDiscplineToDate() == null ? ""
				: disciplineSettings.getDiscplineToDate();
		showImages = disciplineSettings.isShowImages();
	}

	/**
	 * Creates the default menu options.
	 * This method and {@link #onOptionsItemSelected} are called when the 
	 * MENU button is clicked
	 * @param menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.setMenu(this, menu);
		return true;
	}
	/**
	 * Default menu options are handled
	 * Always returns false
	 * It starts the activity corresponding to selected menu option
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemSignOut :
			this.menuSignOutClick();
			break;
		case R.id.itemSync :
			this.setResult(1);
			disciplineSettings.save(Utility.getCurrentSchoolId(this));		
			break;
		default :
			menuManager.onMenuClick(this, item); 
			break;
		}
		return false;
	}
	/**
	 * ADP call back method
	 * Invoked when a service call succeeds
	 * @param customObject service response
	 * @param serviceName service name
	 */
	@Override
	public void onSuccess(String customObject,String serviceName) {
		if (serviceName.equalsIgnoreCase("postmobileappsettings")) {
			this.downloadStudentsInfo(false);
		} else if (serviceName.equalsIgnoreCase(UpdateLastSyncTimeService.UPDATESYNCTIME)) {
			// The sync time service reports failure in its body as "false", not through onFailure.
			if ("false".equalsIgnoreCase(customObject)) {
					alertOpened = true;
					alert = UPDATE_SYNC_ERROR;
					this.DisplayAlert(getResources().getString(R.string.update_sync_time_error_msg));
			} else {
				this.finalizeDSSync();
			}
		} else if (serviceName.equalsIgnoreCase(CheckMobileDeviceActiveService.DEVICEACTIVE)) {
			/* If the device is active continue with the active year check,
			 * otherwise cancel the alarms and close the app.
			 */
			if ("Y".equals(customObject)) {
				this.checkActiveYearChange();
			} else {
				Utility.cancelAlarms(this);
				try {
					this.killApp();
				} catch (ADPException adpException) {
					adpException.printStackTrace();
				}
			}
		} else if (serviceName.equals("schoolsettings")) {
			//Clears the cached current school.
			School.clearCurrentSchool();
			//Reload the module settings.
			this.updateModuleSettings();
			this.processSchoolSettingsChanges();
		} else if (serviceName.equalsIgnoreCase("managersettings")) {
			this.applyManagerSettings();
			this.processManagerSettings();
		}else if (serviceName.equals("disciplinecodes")) {
			//Clear the cached incident codes
			Incident.clearIncidentCodes();
			// when syncing after enabling the module, the user picks the date range
			if (!(this.appIsFirstRun()) && this.sync) {
				alertOpened = true;
				this.showDateRangeDialog(disciplineSettings.getDiscplineFromDate(), disciplineSettings.getDiscplineToDate(), true);
			} else {
				this.downloadStudentIncidents(false);
			}
		} else if (serviceName.equals("studentincidents")) {
			Student selectedStudent = RalnoVelApp.getInstance().getStudent();
			if (selectedStudent != null) {
				// The selected student's cached discipline data is cleared so that the new
				// incidents are read again.
				selectedStudent.setDiscipline(null);
			}
			// On a plain settings change the chain stops here; the first run and general setting
			// changes go on to download the other modules.
			if (!(this.appIsFirstRun()) && !generalSettingChanged) {
				this.updateSyncTime();
			} else {
				disciplineSettings.save(Utility.getCurrentSchoolId(this));
				this.downloadSectionDetailsCheck();
			}
		} else if (serviceName.equals("student")) {
			Student.clearIdsAndGuids();
			this.downloadStaffs(false);
		} else if (serviceName.equals(StaffService.STAFFS)) {
			Staff.clearStaffCodes();
			Staff.clearStaffGuids();
			Staff.clearStaffIds();
			this.downloadDbCheck();
		} else if (serviceName.equals(StaffFieldDataService.STAFFFIELDVALUES)) {
			this.downloadATCheck();
		} else if (serviceName.equals(GetStudentsFieldDataService.STUDENTFIELDVALUES)) {
			// Student field values run only when demographics fields are selected; contacts come
			// first, then staff fields, then the attendance check.
			if (dbSettings.isEnable() && !"".equals(dbSettings.getSelectedDemographicsFieldIDs())) {
				if (managerSettings.isContactsEnabled()) {
					this.downloadContactFieldsValues(false);
				} else {
					if (dbSettings.getSelectedStaffFieldIDs() == null
							|| "".equals(dbSettings.getSelectedStaffFieldIDs().trim())) {
						this.downloadATCheck();
					} else {
						this.downloadStaffFieldsData(false);
					}
				}

			} else {
				this.updateSyncTime();
			}
		} else if (serviceName.equals("getcontactfielddata")) {
			if (dbSettings.getSelectedStaffFieldIDs() == null
					|| "".equals(dbSettings.getSelectedStaffFieldIDs().trim())) {
				this.downloadATCheck();
			} else {
				this.downloadStaffFieldsData(false);
			}
		} else if (serviceName.equals("attendancecodes")) {
			this.downloadStudentAttendanceInfo(false);
		} else if (serviceName.equals("student_attendance")) {
			this.downloadStaffAttendanceInfo(false);
		} else if (serviceName.equals("staff_attendance")) {
			//Check for report cards setting
			this.downloadRCCheck();
		} else if (serviceName.equals("section_info")) {
			Section.clearSectionInfoIds();
			this.downloadSectionGradesInfo(false);
		} else if (serviceName.equals("sectiongrades")) {
			this.processSectionGradesDownload();
		} else if (serviceName.equals("rcskills")) {
			this.downloadSkillGrades(false);
		} else if (serviceName.equals("rcskillgrades")) {
			if (rcSettings.isShowComments()) {
				this.downloadRCComments(false);
			} else if (rcSettings.isShowNarratives()) {
				this.downloadNarratives(false);
			} else {
				this.downloadSCCheck();
			}
		} else if (serviceName.equals("rccomments")) {
			if (rcSettings.isShowNarratives()) {
				this.downloadNarratives(false);
			} else {
				this.downloadSCCheck();
			}
		} else if (serviceName.equals("narratives")) {
			this.downloadSCCheck();
		} else if (serviceName.equals(SectionSchedulesService.SCHEDULES)) {
			this.downloadScheduleTimes(false);
		} else if (serviceName.equals("getscheduletimes")) {
			ScheduleTime.clearScheduleTimes();
			this.downloadDSCheck();
		}
	}
	/**
	 * this method is called in on success for section grades
	 */
	private void processSectionGradesDownload() {
		if (!rcSettings.isEnable()) {
			if (scSettings.isEnable()) {
				this.downloadSchedules(false);
			} else {
				this.downloadHomeRoomDetailsCheck();
			}
		} else {
			if (rcSettings.isShowSkillGrades()) {
				this.downloadRCSkills(false);
			} else {
				if (rcSettings.isShowComments()) {
					this.downloadRCComments(false);
				} else if (rcSettings.isShowNarratives()) {
					this.downloadNarratives(false);
				} else {
					this.downloadSCCheck();
				}
			}
		}
	}
	/**
	 * This method check for user type and report cards & schedule card
	 * setting  to call section info WS
	 */
	@Override
	protected void downloadSectionDetailsCheck() {
		// Only users of type "T" get section data; all other users go straight to updating the
		// sync time.
		if (Utility.getUserType(this).equals("T")) {
			//get setting from local db
			try {
				rcSettings = ReportCardsSettings.getReportCardsSettings(this, Utility.getCurrentSchoolId(this));
				scSettings = ScheduleSettings.getScheduleSettings(this, Utility.getCurrentSchoolId(this));
			} catch (ADPException adpException) {
				adpException.printStackTrace();
			}
			// Section info is downloaded here only when neither report cards nor schedules are
			// enabled, because those paths fetch it on their own.
			if (!rcSettings.isEnable() && !scSettings.isEnable()) {
				this.downloadSectionInfo(false);
			} else {
				this.downloadHomeRoomDetailsCheck();
			}
		} else {
			this.updateSyncTime();
		}
	}
	/**
	 * Updates the sync time when demographics fields are selected,
	 * otherwise downloads the student field values
	 */
	@Override
	protected void downloadHomeRoomDetailsCheck() {
		//get setting from local db
		try {
			dbSettings = DemographicsSettings.getDemographicsSettings(this, Utility.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (dbSettings.isEnable() && !"".equals(dbSettings.getSelectedDemographicsFieldIDs().trim())) {
			this.updateSyncTime();
		} else {
			this.downloadStudentFieldsValues(false);
		}
	}

	/**
	 * When active year changed then this method is called
	 * if the data is not synced for the current school the general settings are opened,
	 * else the school settings are downloaded
	 */
	@Override
	protected void checkActiveYearChange() {
		if (!School.isDataSyncedForCurrentSchool(this, Utility.getCurrentSchoolId(this))) {
			//If data is not synced for selected school, then sync data for that school
			enabledFromSettings = false;
			GeneralSettingsActivity.activeYearChanged = true;
			//Finish the current activity
			this.finish();
			startActivity(new Intent(this.getBaseContext(), GeneralSettingsActivity.class));
		} else {
			this.downloadSchoolSettings();
		}
	}
	/**
	 * check attendance settings if dbSettings not enabled
	 * else if dbSettings is enabled
	 * if selectedDemographicsFields is not empty then call student field values API
	 * else call contacts or staff field value API or check attendance settings
	 */
	private void downloadDbCheck() {
		try {
			dbSettings = DemographicsSettings.getDemographicsSettings(this.getBaseContext(), Utility.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		// getSelectedDemographicsFieldIDs is trimmed without a null check here, while the staff
		// field IDs are checked for null.
		if (dbSettings.isEnable()) {
			if (!"".equals(dbSettings.getSelectedDemographicsFieldIDs().trim())) {
				this.downloadStudentFieldsValues(false);
			} else if (managerSettings.isContactsEnabled()) {
				this.downloadContactFieldsValues(false);
			} else if (dbSettings.getSelectedStaffFieldIDs() != null && !"".equals(dbSettings.getSelectedStaffFieldIDs().trim())) {
				this.downloadStaffFieldsData(false);
			} else {
				this.downloadATCheck();
			}
		} else {
			this.downloadATCheck();
		}
	}

	protected void downloadATCheck() {
		try {
			atSettings = AttendanceSettings.getAttendanceSettings(this.getBaseContext(), Utility.getCurrentSchoolId(this.getBaseContext()));
		} catch (ADPException adpException) {
			adpException.printStackTrace();
		}
		if (atSettings.isEnable()) {
			this.downloadAttendanceCodes(false);
		} else {
			this.downloadRCCheck();
		}
	}

	protected void downloadRCCheck() {
		try {
			rcSettings = ReportCardsSettings.getReportCardsSettings(this.getBaseContext(), Utility.getCurrentSchoolId(this.getBaseContext()));
		} catch (ADPException adpException) {
			adpException.printStackTrace();
		}
		if (rcSettings.isEnable()) {
			this.downloadSectionInfo(false);
		} else {
			this.downloadSCCheck();
		}
	}

	protected void downloadSCCheck() {
		//get schedule settings to check whether schedules are enabled
		try {
			scSettings = ScheduleSettings.getScheduleSettings(this.getBaseContext(), Utility.getCurrentSchoolId(this.getBaseContext()));
		} catch (ADPException adpException) {
			adpException.printStackTrace();
		}
		if (scSettings.isEnable()) {
			// Section info is fetched here only when report cards did not already fetch it;
			// otherwise the chain goes straight to schedules.
			if (!rcSettings.isEnable()) {
				this.downloadSectionInfo(false);
			} else {
				this.downloadSchedules(false);
			}
		} else {
			this.downloadDSCheck();
		}
	}

	protected void downloadDSCheck() {
		// Discipline is the last module in the chain; its codes success leads to incidents, which
		// return to downloadSectionDetailsCheck.
		if (disciplineSettings.isEnable()) {
			this.downloadDisciplineCodes(false);
		} else {
			this.downloadSectionDetailsCheck();
		}
	}
	/**
	 * Called on success of manager settings service, this method initiates the
	 * corresponding service call according to values in manager settings
	 */
	private void processManagerSettings() {
		this.tvDateRangeValue.setText(getResources().getString(R.string.currently) + " "
				+ disciplineSettings.getDiscplineFromDate() + " "
				+ getResources().getString(R.string.to_string) + " " + disciplineSettings.getDiscplineToDate());
		// if it is from first run then now student info is downloading on success student ids/guids will be cleared and next service 
		// will process
		if (this.appIsFirstRun()) {
			this.downloadStudentsInfo(false);
		} else if (sync) {
			this.downloadDisciplineCodes(false);
		} else {
			// student incidents are downloaded again when the image option or the date range changed
			if (imageFlagChanged) {
				if (managerSettings.isShowIncidentImages() || dateChanged)
					this.downloadStudentIncidents(false);
				else {
					alertOpened = true;
					alert = INC_PIC_DISABLED;
					this.DisplayAlert(getResources().getString(R.string.inc_pic_disabled));
				}
			} else {
				if (dateChanged)
					this.downloadStudentIncidents(false);
			}
		}
	}
	/**
	 * Alerts the user when the module is disabled, otherwise completes the sync
	 */
	private void finalizeDSSync() {
		// A plain resync with the module off asks the user first; MODULE_DISABLED then deletes the
		// codes and finishes.
		if (!generalSettingChanged && !this.appIsFirstRun() && !disciplineSettings.isEnable()) {
			alertOpened = true;
			alert = MODULE_DISABLED;
			this.DisplayAlert(getResources().getString(R.string.viewModuleAlert));
		} else {
			this.processDSSync();
		}
	}
	/**
	 * Resets the sync flags, marks the school data as synced where needed and closes the screen
	 */
	private void processDSSync() {
		// The change flags are cleared before the screen closes, so the next visit starts with no
		// pending changes.
		sync = false;
		dateChanged = false;
		imageFlagChanged = false;
		if (this.appIsFirstRun()) {
			/*Sets and updates the flag in school table to true,
			 * this  flag stores the sync status of the school.
			 */
			School.updateSchoolDataSyncToTrue(this,Utility.getCurrentSchoolId(this));
			this.finish();
			this.showStudentList();
		} else if (generalSettingChanged) {
			generalSettingChanged = false;
			/*Sets and updates the flag in school table to true,
			 * this  flag stores the sync status of the school.
			 */
			School.updateSchoolDataSyncToTrue(this,Utility.getCurrentSchoolId(this));
			if (GeneralSettingsActivity.activeYearChanged) {
				GeneralSettingsActivity.activeYearChanged = false;
				this.showStudentList();
			} 
			//Finish the current activity
			this.finish();
		} else if (enabledFromSettings) {
			enabledFromSettings = false;
			this.finish();
		}
	}

	/**
	 * If it is not the first run and discipline is disabled then the sync time
	 * is updated, else the manager settings are downloaded
	 */
	private void processSchoolSettingsChanges() {
		if (!this.appIsFirstRun() && !disciplineSettings.isEnable()) {
			this.tvEnableDisciplineValue.setTextColor(Color.LTGRAY);
			this.cbEnableDiscipline.setChecked(false);
			this.disableOtherSettings();
			// the module is disabled, so only the sync time is updated
			this.updateSyncTime();
		} else {
			this.downloadManagerSettings();
		}
	}
	/**
	 * After sync Student List activity will display
	 */
	private void showStudentList() {
		startActivity(new Intent(this.getBaseContext(), StudentListActivity.class));
	}
	/**
	 * Failure callback of network request
	 * @param exception
	 * @param serviceName
	 */
	@Override
	public void onFailure(Exception exception, String serviceName) {
		// The change flags are dropped on any failure; the saved values are restored only when the
		// alert is confirmed.
		imageFlagChanged = false;
		dateChanged = false;
		alert = SERVICE_FAILURE;
		alertOpened = true;
		// On the first run the user must pick retry or try again later, because a plain alert
		// would leave the setup unfinished.
		if (this.appIsFirstRun()) {
			if(isNetworkException(exception)){
				this.showConnectionError(exception.getMessage());
			} else if (SAXException.class.equals(exception.getClass())) {
				this.showConnectionError(getResources().getString(R.string.service_error) 
						+ " " + exception.getMessage());
			} else if (ConnectTimeoutException.class.equals(exception.getClass())
					|| SocketTimeoutException.class.equals(exception.getClass())
					|| SocketException.class.equals(exception.getClass())) {
				this.showConnectionError(getResources().getString(R.string.server_error_msg));
			} else {
				this.showConnectionError(getResources().getString(R.string.unable_process_request));
			}
		} else {
			if(isNetworkException(exception)){
				this.DisplayAlert(exception.getMessage());
			} else if (SAXException.class.equals(exception.getClass())) {
				this.DisplayAlert(getResources().getString(R.string.service_error) 
						+ " " + exception.getMessage());
			} else if (ConnectTimeoutException.class.equals(exception.getClass())
					|| SocketTimeoutException.class.equals(exception.getClass())
					|| SocketException.class.equals(exception.getClass())) {
				this.DisplayAlert(getResources().getString(R.string.server_error_msg));
			} else {
				this.DisplayAlert(getResources().getString(R.string.unable_process_request));
			}
		}
	}
	/**
	 * implements IDownloadCallback method
	 * Handles the OK button of the alert according to the alert shown
	 */
	@Override
	public void onAlertOK(int which) {
		alertOpened = false;
		switch (alert) {
			case SERVICE_FAILURE :
				alert = 0;
				// Settings are restored to the backup from the last click, and the screen is
				// redrawn from them.
				this.resetSettings();
				this.loadSettings();
				// A failed sync after enabling the module turns the module back off in memory and
				// on screen.
				if (this.sync) {
					disciplineSettings.setEnable(false);
					this.tvEnableDisciplineValue.setTextColor(Color.LTGRAY);
					this.cbEnableDiscipline.setChecked(false);
					this.disableOtherSettings();
					this.sync = false;
				}
				// on failure need to finish the activity
				if (enabledFromSettings || generalSettingChanged) {
					enabledFromSettings = false;
					generalSettingChanged = false;
					GeneralSettingsActivity.activeYearChanged = false;
					// Even after a failure the school is marked as synced so that the general
					// settings flow does not start again for it.
					School.updateSchoolDataSyncToTrue(this, Utility.getCurrentSchoolId(this));
					this.finish();
				}
				this.resetFlags();
				break;
			case INFORMATION :
				alert = 0;
				break;
			case DATE_ERROR :
				alert = 0;
				// After a date error the dialog opens again with the saved range, not with the
				// refused dates.
				alertOpened = true;
				this.showDateRangeDialog(disciplineSettings.getDiscplineFromDate(), disciplineSettings.getDiscplineToDate(), false);
				break;
			case UPDATE_SYNC_ERROR :
				alert = 0;
				this.finalizeDSSync();
				break;
			case MODULE_DISABLED :
				alert = 0;
				//the discipline module is disabled, so its incident codes are deleted
				Incident.deleteIncidentCodes(this, Utility.getCurrentSchoolId(this));
				this.processDSSync();
				break;
			case INC_PIC_DISABLED :
				alert = 0;
				this.updateSyncTime();
				break;
			default :
				break;
		}
	}

	/**
	 * Resets the discipline date changed and image display changed flags
	 */
	private void resetFlags() {
		imageFlagChanged = false;
		dateChanged = false;
	}
	/**
	 * Displays the connection error with the retry and try again later options
	 */
	public void showConnectionError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(DisciplineSettingsActivity.this );
		builder.setMessage(message)
		.setNegativeButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onRetry();
			}
		})

		.setPositiveButton(getResources().getString(R.string.try_again_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onTryAgainLater();
			}
		});
		builder.setCancelable(false);
		builder.show();	
	}
	/**
	 * This method is called on clicking try again later in the connection error dialog
	 */
	protected void onTryAgainLater() {
		alertOpened = false;
		//Sets the flag that the settings is collected
		Utility.setSettingsCollected(this);
		//Gets all the discipline settings from local DB
		try {
			dsSettings = DisciplineSettings.getDisciplineSettings(this, Utility.getCurrentSchoolId(this));
		} catch (ADPException adpException) {
			adpException.printStackTrace();
		}
		//save the settings
		if (dsSettings != null) {
			dsSettings.save(Utility.getCurrentSchoolId(this));
		}
		// The "kill" broadcast is sent to close the app after the settings are saved.
		sendBroadcast(new Intent("kill"));
	}
	/**
	 * This method is called on clicking retry in the connection error dialog
	 */
	protected void onRetry() {
		alertOpened = false;
		// Retry repeats the first step of the chain that failed, matching the choice made in
		// initializeOnAppStart.
		if (this.isSettingsCollected()) {
			this.downloadSchoolSettings();
		} else {
			this.postSettings();
		}
	}
	/**
	 * Sets back the saved settings after a service failure
	 */
	private void resetSettings() {
		disciplineSettings.setDisciplineFromDate(disciplineFromDate);
		disciplineSettings.setDisciplineToDate(disciplineToDate);
		disciplineSettings.setShowImages(showImages);
	}
}
