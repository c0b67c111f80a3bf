package com.ralnovel.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.RotationDays;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.receiver.LogoutAlarmReceiver;
import com.ralnovel.receiver.ScheduleAutoSyncReceiver;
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
import com.ralnovel.util.ANRExceptionHandler;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.MenuOption;
import com.ralnovel.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.spec.KeySpec;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base for the app's screens. Every instance listens for the "kill" broadcast, so a single
 * broadcast finishes all open screens. Each onResume checks the sign-in state. The download
 * methods below form a sync chain, in which every *Check method decides which service runs next.
 * onSuccess, onFailure and the dialog hooks do nothing here and are meant to be overridden.
 */
public class BaseActivity extends Activity implements IDownloadCallback {

	protected DemographicsSettings dbSettings;
	protected AttendanceSettings atSettings;
	protected ReportCardsSettings rcSettings;
	protected ScheduleSettings scSettings;
	protected GeneralSettings generalSettings;
	protected DisciplineSettings dsSettings;
	protected final String Y = "Y";
	protected final String N = "N";
	protected MenuOption menuManager;

	/**
	 * Only returned by compare().
	 */
	private final int DATE_EQUAL = 0;
	private final int DATE_AFTER = 1;
	private final int DATE_BEFORE = 2;

	/**
	 * Selects the sample size used by compressImage.
	 */
	public final int CAMERA = 0;
	public final int GALLERY = 1;

	/**
	 * Static, so they are shared by every screen and survive switching between them.
	 */
	public static boolean sectionsUpdated;
	public static boolean studentsUpdated;
	public static boolean staffUpdated;

	public static boolean reloadStudents, reloadAT, reloadRC, reloadSC,
			reloadDS, reloadDB;

	public static Incident selectedIncident;

	/**
	 * Compared against result codes in onActivityResult. FROM_DATE_PICKER is a request code.
	 */
	static final int FROM_DATE_SET = 0;
	static final int TO_DATE_SET = 1;
	static final String FROM_DATE_SELECTOR = "from_date_selector";

	static final int FROM_DATE_PICKER = 2;
	protected static boolean signedIn;

	/**
	 * Static, so it is shared between the date range dialog and the picker screen.
	 */
	public static String dateSet;
	private KillReceiver mKillReceiver;

	// to hold the list of images in gallery
	private HashMap<Long, Boolean> galleryList = new HashMap<Long, Boolean>();

	protected static String[] studentGuids;
	protected static int studentSelection;

	private static SecretKeySpec skeySpec;
	private static IvParameterSpec iv;
	private static final String AESSalt = "SALT_PLACEHOLDER";
	// Do not change this value to any other length.
	private static final String initializationVector = "8119745113154120";
	private static final String plainText = "PASSWORD_PLACEHOLDER";
	private static final int pswdIterations = 10;
	private static final int keySize = 128;
	private static final String cypherInstance = "AES/CBC/PKCS5Padding";
	private static final String secretKeyInstance = "PBKDF2WithHmacSHA1";

	protected static boolean refreshList;
	protected static TextView tvFromDate, tvToDate;

	private static String datakey = "";
	private static String datainitVector = "";

	MotionEvent downEvent;
	MotionEvent upEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied here, after super.onCreate but before subclasses call setContentView.
		setTheme(R.style.PopupActivity);
		menuManager = new MenuOption();

		// Registered here and unregistered in onDestroy. Every live screen receives "kill"
		// broadcasts.
		mKillReceiver = new KillReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("kill");
		registerReceiver(mKillReceiver, filter);
		// Replaces the process-wide handler each time any screen is created.
		Thread.setDefaultUncaughtExceptionHandler(new ANRExceptionHandler(this));
		datakey = 2131558630 + "";
		datainitVector = 2131558629 + "";
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePausedTime();
	}

	/**
	 * Save paused time to check whether the sign in has expired. Performed
	 * onPause()
	 */
	private void savePausedTime() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Written on every pause, including moves between this app's own screens. Expiry is
		// therefore measured from the last pause of any screen.
		editor.putLong("paused_time", System.currentTimeMillis());
		editor.apply();
		editor.apply();
	}

	/**
	 * Signs off if the sign in has expired, otherwise updates the current day
	 * of the schedule. Returns to the login screens if no database exists or
	 * the user has logged out. Performed onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Order matters. A missing database or a logout sends the user to setup first, then
		// sign-in expiry is checked, and only a valid session updates the schedule day.
		if (!DBHelper.isDBExists(this) || isloggedOut()) {
			// The setup screens are exempt, so they can still be shown while no database exists or
			// the user is logged out.
			if (!(this.getClass().equals(WebSrvcSettingsActivity.class))
					&& !this.getClass().equals(InitialLoginActivity.class)) {
				Utility.setFirstRunAsTrue(this);
				finish();
				// A logout leads to the web service settings screen. A missing database leads to
				// the initial login.
				if (isloggedOut())
					startActivity(new Intent(getBaseContext(),
							WebSrvcSettingsActivity.class));
				else
					startActivity(new Intent(getBaseContext(),
							InitialLoginActivity.class));
			}

		} else {
			// The login screens are exempt from expiry, so they can be shown once the session has
			// expired.
			if (signInTimeExpired()
					&& !this.getClass()
							.equals(WebSrvcSettingsActivity.class)
					&& !this.getClass().equals(InitialLoginActivity.class)
					&& !this.getClass().equals(LoginActivity.class))
				signOff();
			else {
				if (isSCCurrentDayToBeUpdatedInCurrentActivity())
					updateScheduleCurrentDay();
			}
		}
	}

	public boolean haveInternet() {
		NetworkInfo info = ((ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Only checks that an active network is reported. Its connection state is not examined.
		if (info == null)
			return false;
		return true;
	}

	/**
	 * Check if the time spent after exiting the app has exceeded 1 hour.
	 * 
	 * @return true, if exceeded and false otherwise.
	 */
	private boolean signInTimeExpired() {
		// With no saved pause time, the default is "now", so the difference is 0 and a first
		// resume never counts as expired.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		long stopTime = preferences.getLong("paused_time",
				System.currentTimeMillis());
		long curTime = System.currentTimeMillis();
		// 60 * 60 * 1000 = 3,600,000 ms, one hour. Exactly one hour is not yet expired.
		return curTime - stopTime > 60 * 60 * 1000;
	}

	/**
	 * Signs out the current session
	 */
	private void signOff() {
		signedIn = false;
		if (appIsFirstRun())
			appFirstRunSignOff();
		else
			menuSignOutClick();
	}

	/**
	 * Go to the initial login page when returning from paused state
	 */
	public void appFirstRunSignOff() {
		Intent intent = new Intent(this.getBaseContext(),
				InitialLoginActivity.class);
		// The broadcast also reaches this activity, so it finishes along with the other screens.
		sendBroadcast(new Intent("kill"));

		startActivity(intent);
	}

	/**
	 * Wipes local data from the system: cancels auto sync, logs out, clears
	 * the sync data of the schools, empties the student and staff tables and
	 * deletes the cached images.
	 */
	protected void wipeData() {
		// Auto sync is cancelled first, so that no scheduled sync starts while the tables are
		// being emptied.
		Utility.cancelAutoSync(getBaseContext());
		Utility.logout(this);
		Utility.setAccountValidity(this, false);

		School.clearDataSync(this);

		Student.emptyTable(this);
		Staff.emptyTable(this);
		String destinationPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// The package directory name is fixed here rather than taken from getPackageName.
		File file = new File(destinationPath + "/Android/data/"
				+ "com.ralnovel.activity" + "/cache/images");
		Utility.delete(file);
		Utility.setFirstRunAsTrue(this);
	}

	/**
	 * Covert the time in millisecond to hr
	 * 
	 * @param mills
	 *            time in millisecond
	 * @return time in hr
	 */
	protected int convertToHr(long mills) {
		// Integer division truncates. 5,399,999 ms gives 1.
		return (int) (mills / (1000 * 60 * 60));
	}

	/**
	 * Update Sync time
	 */
	protected void updateSyncTime() {
		// Final step of a sync round. Every module screen is flagged to reload, then the last sync
		// time is sent.
		reloadStudents = true;
		reloadDB = true;
		reloadAT = true;
		reloadRC = true;
		reloadSC = true;
		reloadDS = true;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String baseUrl = preferences.getString("url", "");
		new UpdateLastSyncTimeService(this).execute(baseUrl);
	}

	/**
	 * Download the settings of a school from server <br>
	 * <br>
	 * provides asynchronous callback methods to get results back to activity
	 */
	protected void downloadSchoolSettings() {
		new SchoolSettingsService(this).execute(this);
	}

	/**
	 * Download the settings of manager
	 */
	protected void downloadManagerSettings() {
		new ManagerSettingsService(this).execute(this);
	}

	/**
	 * Downloads the general App settings configurations
	 */
	protected void downloadAppSettings() {
		new GetMobileAppSettingsService(this).execute(this);
	}

	/**
	 * Log off from current session
	 */
	public void menuSignOutClick() {
		signedIn = false;
		Intent intent = new Intent(this.getBaseContext(), LoginActivity.class);
		sendBroadcast(new Intent("kill"));
		startActivity(intent);
	}

	/**
	 * Check the validation of user by hitting server
	 */
	protected void checkUserValidity() {
		// Clears the update flags of the previous round before a new sync begins.
		resetManualSyncFlags();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String baseUrl = preferences.getString("url", "");
		new CheckMobileDeviceActiveService(this).execute(baseUrl);

	}

	/**
	 * Check whether the current Activity requires current day of Schedule to be
	 * updated or not
	 * 
	 * @return True, if the Schedules needs to be updated in the current
	 *         Activity and False otherwise
	 * */
	private boolean isSCCurrentDayToBeUpdatedInCurrentActivity() {
		// A new screen that shows schedule data must be added here to get the daily rotation
		// update.
		if (this.getClass().equals(StudentListActivity.class)
				|| this.getClass().equals(DemographicsActivity.class)
				|| this.getClass().equals(AttendanceActivity.class)
				|| this.getClass().equals(ReportCardsActivity.class)
				|| this.getClass().equals(ScheduleActivity.class)
				|| this.getClass().equals(DisciplineActivity.class)
				|| this.getClass().equals(ScheduleSettingsActivity.class))
			return true;
		return false;
	}

	/**
	 * Update the current rotation day of the schedule settings by comparing
	 * the current date with the stored reference date. The day's ID is its
	 * 1-based position, as ScheduleSettingsActivity stores it.
	 * */
	private void updateScheduleCurrentDay() {
		// Moves the rotation by exactly one day per call, however many days have passed. For
		// example, with days A, B, C, current day C and a reference date four days old, the result
		// is A with ID 1. The reference date is then set to today, so later calls on the same day
		// compare equal and change nothing.
		ScheduleSettings scheduleSettings;
		try {
			scheduleSettings = ScheduleSettings.getScheduleSettings(this,
					Utility.getCurrentSchoolId(this));
			if (!"".equals(scheduleSettings.getCurrRotationday())
					&& !"".equals(scheduleSettings.getCurrRotation())
					&& scheduleSettings.isEnable()) {
				ArrayList<RotationDays> rotationDays = RotationDays
						.getRotationDays(this,
								scheduleSettings.getCurrRotation());
				if (rotationDays.size() > 0) {
					String currentSystemDate = getCurrentDateForSchedule();
					String prevStartDate = scheduleSettings.getReferenceDate();
					// A day name that is not in the list gives index 0, so it is treated as the
					// first rotation day.
					int currentRotationDayIndex = getIndex(rotationDays,
							scheduleSettings.getCurrRotationday());
					int currentSystemAndStartDateCompare = this.compare(
							currentSystemDate, prevStartDate);

					switch (currentSystemAndStartDateCompare) {
					case DATE_AFTER:
						// set current date as current start date
						scheduleSettings.setReferenceDate(currentSystemDate);
						// Wraps past the end. With 3 days, index 2 becomes 3 and then 0.
						currentRotationDayIndex++;
						// wrap around after the last rotation day
						if (currentRotationDayIndex == rotationDays.size())
							currentRotationDayIndex = 0;
						scheduleSettings
								.setCurrRotationdayID(currentRotationDayIndex + 1);
						scheduleSettings.setCurrRotationday(rotationDays.get(
								currentRotationDayIndex).getDayName());
						scheduleSettings
								.save(Utility.getCurrentSchoolId(this));
						break;
					case DATE_EQUAL:
						break;
					case DATE_BEFORE:
						scheduleSettings.setReferenceDate(currentSystemDate);
						// The current date is earlier than the reference date, so the rotation
						// steps back one day. With 3 days, index 0 becomes 2.
						currentRotationDayIndex--;
						if (currentRotationDayIndex == -1)
							currentRotationDayIndex = rotationDays.size() - 1;
						scheduleSettings
								.setCurrRotationdayID(currentRotationDayIndex + 1);
						scheduleSettings.setCurrRotationday(rotationDays.get(
								currentRotationDayIndex).getDayName());
						scheduleSettings
								.save(Utility.getCurrentSchoolId(this));
						break;
					}
				}
			}
		} catch (ADPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first match, or 0 when nothing matches or the list is empty.
	 */
	private int getIndex(ArrayList<RotationDays> rotationDays,
			String currentRotationDay) {
		int index = 0;
		for (int i = 0; i < rotationDays.size(); i++) {
			if (currentRotationDay.equals(rotationDays.get(i).getDayName())) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Compare two dates passed in arguments
	 * 
	 * @param currentDate
	 *            date to compare
	 * @param prevStartDate
	 *            date to compare
	 * @return constants DATE_EQUAL, DATE_BEFORE or DATE_AFTER based on the
	 *         result of comparison
	 * **/
	private int compare(String currentDate, String prevStartDate) {
		// Expects dd-MM-yyyy strings, as produced by getCurrentDateForSchedule, and compares year,
		// then month, then day. For example, "05-03-2024" against "28-02-2024" is DATE_AFTER
		// because the month is 3 > 2. If either string does not split into three parts, such as an
		// empty reference date, the result is DATE_EQUAL and the rotation is left alone. Every
		// part must be numeric, or Integer.valueOf throws NumberFormatException.
		String[] date = currentDate.split("-");
		String[] curStartDate = prevStartDate.split("-");
		if (date.length == 3 && curStartDate.length == 3) {
			if (Integer.valueOf(date[2]) > Integer.valueOf(curStartDate[2]))
				return DATE_AFTER;
			else if (Integer.valueOf(date[2]) < Integer
					.valueOf(curStartDate[2]))
				return DATE_BEFORE;
			else if (Integer.valueOf(date[1]) > Integer
					.valueOf(curStartDate[1]))
				return DATE_AFTER;
			else if (Integer.valueOf(date[1]) < Integer
					.valueOf(curStartDate[1]))
				return DATE_BEFORE;
			else if (Integer.valueOf(date[0]) > Integer
					.valueOf(curStartDate[0]))
				return DATE_AFTER;
			else if (Integer.valueOf(date[0]) < Integer
					.valueOf(curStartDate[0]))
				return DATE_BEFORE;
		}
		return DATE_EQUAL;
	}

	/**
	 * @return true if the user has logged out, otherwise false.
	 */
	protected boolean isloggedOut() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		return prefs.getBoolean("loggedout", false);
	}

	/**
	 * @return The login validity parameter of user received from server. If
	 *         it is not stored as an integer, 0 is returned
	 */
	protected int getLoginValidity() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		try {
			// A value stored under another type makes getInt throw ClassCastException, and 0 is
			// returned instead.
			return prefs.getInt("login_validity", 0);
		} catch (ClassCastException e) {
			return 0;
		}
	}

	/**
	 * @return The grace time received from the user
	 */
	public int getGraceTime() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to 1 when the server has not provided a value.
		return prefs.getInt("grace_time", 1);
	}

	/**
	 * Sets the user alarm for automatic logout with grace period returned from
	 * server
	 * 
	 * @param hours
	 *            the number of minutes to keep the session active
	 */
	protected void setLogoutAlarm(int hours) {

		Intent intent = new Intent(this, LogoutAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Calendar updateTime = Calendar.getInstance();
		updateTime.setTimeInMillis(System.currentTimeMillis());
		// The value is added as minutes despite the parameter name. For example, 90 sets the alarm
		// 90 minutes from now.
		updateTime.add(Calendar.MINUTE, hours);

		// The PendingIntent always has request code 0 and the same receiver, so a new call
		// replaces the previously set logout alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(),
				pendingIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate.
		unregisterReceiver(mKillReceiver);
	}

	protected void loadTopBar(Staff staff) throws ADPException {
		GeneralSettings generalSettings = GeneralSettings.getGeneralSettings(
				this, Utility.getCurrentSchoolId(this));
		ImageView studImageView = (ImageView) findViewById(R.id.imgStudent);
		studImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		TextView tvStudentName = (TextView) findViewById(R.id.tvStudentName);
		TextView tvStudentInfo = (TextView) findViewById(R.id.tvStudentInfo);
		TextView school;

		school = (TextView) findViewById(R.id.tvSchool);
		String encodedFile = staff.getImageData();
		if (encodedFile != null) {
			if (encodedFile.trim().equals("")) {
				studImageView.setImageResource(R.drawable.male_icon);
				// The listener is cleared so that a tap does not open the enlarged image of the
				// previously shown person when the top bar is reloaded after a swipe.
				studImageView.setOnClickListener(null);
			} else {
				final byte[] imageAsBytes = Base64.decode(
						encodedFile.getBytes(), 0);
				studImageView.setImageBitmap(BitmapFactory.decodeByteArray(
						imageAsBytes, 0, imageAsBytes.length));
				studImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Dialog imgDialog = new Dialog(BaseActivity.this,
								R.style.NewDialog);
						imgDialog.setContentView(R.layout.student_image_layout);
						ImageView imgView = (ImageView) imgDialog
								.findViewById(R.id.ivImage);
						imgView.setImageBitmap(BitmapFactory.decodeByteArray(
								imageAsBytes, 0, imageAsBytes.length));
						ImageButton btnClose = (ImageButton) imgDialog
								.findViewById(R.id.btnClose);
						btnClose.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								imgDialog.dismiss();
							}
						});
						imgDialog.show();
					}
				});
			}
		} else {
			studImageView.setImageResource(R.drawable.male_icon);
			studImageView.setOnClickListener(null);
		}
		String name = Staff.getName(generalSettings.getSelectedNameView(),
				staff);
		tvStudentName.setText(name);
		String id = staff.getAp_id();
		// Removes every "ST" in the id. For example, "ST0123" is shown as "#0123".
		id = id.replace("ST", "");
		tvStudentInfo.setText("#" + id);
		school.setText(generalSettings.getCurrentSchool());
		// detect swipe on the top bar
		initTopbarSwipe();
	}

	protected void loadTopBar(Student student) throws ADPException {
		GeneralSettings generalSettings = GeneralSettings.getGeneralSettings(
				this, Utility.getCurrentSchoolId(this));
		ImageView studImageView = (ImageView) findViewById(R.id.imgStudent);
		studImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		TextView tvStudentName = (TextView) findViewById(R.id.tvStudentName);
		TextView tvStudentInfo = (TextView) findViewById(R.id.tvStudentInfo);
		TextView school;

		school = (TextView) findViewById(R.id.tvSchool);
		String encodedFile = student.getImageName();
		// When the image name is null, the image view and its click listener are left as they
		// were.
		if (encodedFile != null) {
			if (encodedFile.trim().equals("")) {
				if (student.getGender().equalsIgnoreCase("F"))
					studImageView.setImageResource(R.drawable.female_icon);
				else
					studImageView.setImageResource(R.drawable.male_icon);
				studImageView.setOnClickListener(null);
			} else {
				final byte[] imageAsBytes = Base64.decode(encodedFile.getBytes(), 0);
				studImageView.setImageBitmap(BitmapFactory.decodeByteArray(
						imageAsBytes, 0, imageAsBytes.length));
				studImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog imgDialog = new Dialog(BaseActivity.this,
								R.style.NewDialog);
						imgDialog.setContentView(R.layout.student_image_layout);
						ImageView imgView = (ImageView) imgDialog
								.findViewById(R.id.ivImage);
						imgView.setImageBitmap(BitmapFactory.decodeByteArray(
								imageAsBytes, 0, imageAsBytes.length));
						ImageButton btnClose = (ImageButton) imgDialog
								.findViewById(R.id.btnClose);
						btnClose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								imgDialog.dismiss();
							}
						});
						imgDialog.show();
					}
				});
			}
		}
		String name = Student.getName(generalSettings.getSelectedNameView(),
				student);
		// An "I" status, in any case, adds " !" after the name.
		tvStudentName
				.setText(name
						+ (student.getStatus() != null
								&& student.getStatus().equalsIgnoreCase("I") ? " !"
								: ""));
		// Parsing drops leading zeros, so "00042" shows as "#42". A non-numeric record id throws
		// NumberFormatException.
		Integer id = Integer.parseInt(student.getRecordId());
		tvStudentInfo.setText(getResources().getString(R.string.grade_string)
				+ " " + student.getGrade() + "  #" + id.toString());
		school.setText(generalSettings.getCurrentSchool());
		// detect swipe on the top bar
		initTopbarSwipe();
	}

	protected void initTopbarSwipe() {
		LinearLayout lytStudentDetails = (LinearLayout) findViewById(R.id.lytStudentDetails);
		setGestureForTopbar(lytStudentDetails);
	}

	/**
	 * Sets the gesture for swipe left-right of top bar
	 * 
	 * @param lytStudentDetails
	 */
	private void setGestureForTopbar(LinearLayout lytStudentDetails) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts dp thresholds to pixels for this screen density. At densityDpi 320, 50 dp
		// becomes (int) (100 + 0.5) = 100 px.
		REL_SWIPE_MIN_DISTANCE = (int) (50.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * dm.densityDpi / 160.0f + 0.5);
		final GestureDetector mGestureDetector = new GestureDetector(this,
				new StudentGestureListener());
		lytStudentDetails.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mGestureDetector.onTouchEvent(event))
					return true;
				else
					return false;
			}
		});
	}

	private final class KillReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;

	/**
	 * Used to handle events of swipe left and right on top of the screen to
	 * navigate to next student from available students
	 * 
	 */
	private class StudentGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets GestureDetector receive the rest of the gesture, so
			// onFling can fire.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// A movement that drifts vertically by more than the allowed off-path distance is not
			// treated as a horizontal swipe.
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
				return false;
			// right to left swipe
			if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				// Load next student from the list
				loadDetailsForNextStudent();
			} else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				loadDetailsForPreviousStudent();
			}
			// The fling is consumed even when it is too short or too slow to change student.
			return true;
		}
	}

	/**
	 * Show the next selected student of the selected student array
	 */
	protected void loadDetailsForNextStudent() {
	}

	/**
	 * Show the previous student of the selected student array
	 */
	protected void loadDetailsForPreviousStudent() {
	}

	/**
	 * Set the title of the screen according to the givenrequired
	 * 
	 * @param id
	 *            the string resource id specifying the title
	 */
	protected void setHeaderTitle(int id) {
		TextView header = (TextView) findViewById(R.id.header_text);
		header.setText(getResources().getString(id));
	}

	/**
	 * Sets the height of the content according to the device height
	 * 
	 * @param layoutId
	 *            the layout id of the content layout
	 */
	protected void setClientLayoutHeight(int layoutId) {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		try {
			// getRealSize includes the system bars. Platforms without it fall back to getSize.
			display.getRealSize(size);
		} catch (NoSuchMethodError err) {
			display.getSize(size);
		}

		LinearLayout lytClient = (LinearLayout) findViewById(layoutId);
		// The layout must sit inside a LinearLayout, or this cast throws ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lytClient.getLayoutParams();
		// 220 raw pixels are subtracted whatever the screen density.
		params.height = size.y - 220;
		lytClient.setLayoutParams(params);
	}

	/**
	 * Restart the application
	 */
	public void restartApp() {
		// Going through the handler lets this be called from any thread. The handler belongs to
		// the thread that created the activity.
		restartAppHandler.sendMessage(Message.obtain(restartAppHandler));
	}

	private Handler restartAppHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		menuManager.setMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemSettings:
			startActivity(new Intent(getBaseContext(), SettingsActivity.class));
			break;
		default:
			menuManager.onMenuClick(this, item);
		}
		// Always returns false, including after handling the settings item.
		return false;
	}

	@Override
	public void onSuccess(String data, String taskType) {

	}

	@Override
	public void onFailure(Exception e, String taskType) {

	}

	private Handler alertViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Alerts are posted through this handler so that service callbacks can show them. The
			// dialog cannot be cancelled, so onAlertOK always receives the dialog's id.
			String alertMessage = (String) msg.obj;
			final int id = msg.what;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					BaseActivity.this);
			builder.setMessage(alertMessage)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									onAlertOK(id);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Displays alert with given message
	 * 
	 * @param message
	 *            the message to display
	 */
	public void DisplayAlert(String message) {
		// what is left at 0, so onAlertOK receives 0 for alerts shown this way.
		Message msg = Message.obtain(alertViewHandler);
		msg.obj = message;
		alertViewHandler.sendMessage(msg);
	}

	/**
	 * Displays the alert with given message and the id is passed back to
	 * calling method to identify the dialog
	 * 
	 * @param message
	 *            the message to display
	 * @param id
	 *            the identification code of the dialog
	 */
	public void DisplayAlert(String message, int id) {
		Message msg = Message.obtain(alertViewHandler);
		msg.obj = message;
		msg.what = id;
		alertViewHandler.sendMessage(msg);
	}

	/**
	 * Overrides the onAlertOK() function to execute code when the alert dialog
	 * displayed for user input is closed. The method is defined with the alert
	 * dialog id
	 * 
	 * @param id
	 *            the id of the dialog box
	 */
	public void onAlertOK(int id) {
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * @return The scale of the screen size
	 */
	public float getBaseMatrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowmanager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = windowmanager.getDefaultDisplay();
		d.getMetrics(metrics);
		return metrics.density;
	}

	/**
	 * Defines code to execute when an item of single choice is selected
	 */
	public void onSelect(String[] items, int which) {
	}

	/**
	 * Defines code to execute when multiple choice is selected
	 */
	public void onMultiSelect(String[] items, boolean[] selected) {
	}

	/**
	 * Close the current activity
	 */
	public void closeScreen() {
		finish();
	}

	/**
	 * Handle Click of tab bars, based on the tab selected
	 * 
	 * @param index
	 *            The index of the selecteed item in the tab
	 */
	public void switchTabInActivity(int index) {
		if (getParent() instanceof StaffTabBarActivity) {
			((StaffTabBarActivity) getParent()).switchTab(index);
			return;
		}
		TabBarActivity parentActivity = (TabBarActivity) getParent();
		parentActivity.switchTab(index);
	}

	/**
	 * Hide Scroll bars of the given ScrollView
	 * 
	 * @param scrollView
	 */
	protected void hideScrollBars(ScrollView scrollView) {
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
	}

	int selectedValue;

	/**
	 * Shows Alert dialog with menu items
	 * 
	 * @param dialogItems
	 *            the arrays of values to display
	 * @param selectedItem
	 *            the current selection
	 * @param title
	 *            the title of the alert to show
	 * @param isCancelable
	 *            if true, the dialog cannot be cancelled and has no cancel
	 *            button
	 */
	public void showSingleChoiceItems(final String[] dialogItems,
			int selectedItem, String title, boolean isCancelable) {
		final String[] items = dialogItems;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);

		// Held in a field rather than a local variable because the click listener writes it. If no
		// item is tapped, OK reports the initial selection.
		selectedValue = selectedItem;
		alert.setSingleChoiceItems(items, selectedItem,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						selectedValue = id;
					}
				});
		// OK sits in the negative button slot and Cancel in the positive slot. This placement is
		// used for every dialog in this class.
		alert.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onSelect(items, selectedValue);
						dialog.dismiss();

					}
				});
		if (isCancelable)
			alert.setCancelable(false);
		else
			alert.setPositiveButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onCancelSingleChoice();
						}
					});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or an outside tap also reports a cancel. The Cancel button reports it
				// through its own listener.
				onCancelSingleChoice();

			}
		});
		alert.show();

	}

	/**
	 * Shows Alert dialog with multiple choice items. The dialog is closed
	 * only when at least one item is selected
	 * 
	 * @param dialogItems
	 *            the arrays of values to display
	 * @param selections
	 *            the current selections, updated as the user checks items
	 * @param title
	 *            the title of the alert to show
	 * @param isCancelable
	 *            if true, the dialog cannot be cancelled and has no cancel
	 *            button
	 */
	protected void showMultipleChoiceItems(final String[] dialogItems,
			final boolean[] selections, String title, boolean isCancelable) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMultiChoiceItems(dialogItems, selections,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// The caller's array is changed in place, so it keeps the user's checks
						// even if the dialog is cancelled.
						selections[which] = isChecked;
					}
				});
		// This empty listener is replaced after show(). It is only needed so that a neutral button
		// is created.
		alert.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		if (isCancelable)
			alert.setCancelable(false);
		else
			alert.setPositiveButton(getResources().getString(R.string.cancel),
					null);

		final AlertDialog alertDialog = alert.create();
		alertDialog.show();

		// The button only exists after show(). Replacing its listener here keeps the dialog open
		// when nothing is checked; the builder's listener would always dismiss it.
		Button ok = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getCountofSelections(selections) > 0) {
					alertDialog.dismiss();
					onMultiSelect(dialogItems, selections);
				} else {
					DisplayAlert(getResources().getString(
							R.string.no_option_selected_msg));
				}
			}
		});
	}

	/**
	 * This method can be overridden to perform actions when the cancel button
	 * of single choice alert is pressed
	 */
	protected void onCancelSingleChoice() {

	}

	/**
	 * Overrides the onCancel() function to execute code when the alert dialog
	 * displayed for user input is cancelled
	 */
	protected void onCancel() {

	}

	/**
	 * Overrides the onDateSet() function to execute code when a regular date
	 * entered by user
	 * 
	 * @param from
	 *            the from date selected by date picker
	 * @param to
	 *            the to date selected by date picker
	 */
	public void onDateSet(String from, String to) {

	}

	int fromYear, fromDay, toYear, toDay;
	String fromMonth, toMonth;
	View layout;

	/**
	 * Create the dialog box for From and To date inputs
	 * 
	 * @param from
	 *            the default date to show in from field in text
	 * @param toDate
	 *            the default date to show in to date field in text Can be one
	 *            of,
	 *            <ul>
	 *            <li>date in dd-MMM-yyyy format</li>
	 *            <li>null to set current date</li>
	 *            <li>"Current Date" to indicate open(current) date</li>
	 *            </ul>
	 * @param isCancelable
	 *            if true, the dialog cannot be cancelled and has no cancel
	 *            button
	 */
	protected void showDateRangeDialog(String from, String toDate,
			boolean isCancelable) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.select_date_range));

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept in a field because onActivityResult looks up the date TextViews through it. Opening
		// another date range dialog replaces it.
		layout = inflater.inflate(R.layout.date_range_dialog, null);
		alert.setView(layout);

		LinearLayout fromLayout = (LinearLayout) layout
				.findViewById(R.id.lytFrom);
		tvFromDate = (TextView) layout.findViewById(R.id.tvFromDate);
		setFromDate(from);
		setFromLayout(from, fromLayout);

		LinearLayout toLayout = (LinearLayout) layout.findViewById(R.id.lytTo);
		tvToDate = (TextView) layout.findViewById(R.id.tvToDate);
		setToDate(toDate);
		setToLayout(toDate, toLayout);

		alert.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		if (isCancelable)
			alert.setCancelable(false);
		else
			alert.setPositiveButton(getResources().getString(R.string.cancel),
					null);

		final AlertDialog alert2 = alert.create();
		alert2.show();

		// Same pattern as in showMultipleChoiceItems: the dialog stays open while the From date is
		// after the To date.
		Button ok = alert2.getButton(DialogInterface.BUTTON_NEUTRAL);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fromDateAfterToDate(tvFromDate.getText().toString(),
						tvToDate.getText().toString())) {
					DisplayAlert(getResources().getString(R.string.validDateRange));
				} else {
					alert2.dismiss();
					onDateSet(tvFromDate.getText().toString(),
							tvToDate.getText().toString());
				}
			}
		});
	}

	/**
	 * Compare two dates and returns true if from date is after to date and
	 * false otherwise
	 * 
	 * @return boolean true, if from date is after to date and false otherwise
	 */
	protected boolean fromDateAfterToDate(String fromString, String toString) {
		// The "yy" pattern also accepts four-digit years, so "05-Mar-2024" parses as 2024. Month
		// names follow the default locale, as they do in getCurrentDate.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
		Date from = new Date();
		Date to = new Date();
		// The "Current Date" label stands for today.
		if (getResources().getString(R.string.current_date).equals(toString))
			toString = getCurrentDate();

		try {
			// If parsing fails, that side keeps the Date created above, which is "now". For
			// example, an unreadable From date with a To date in the past returns true.
			from = sdf.parse(fromString);
			to = sdf.parse(toString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (from.after(to))
			return true;
		return false;
	}

	/**
	 * Set To date in calendar panel
	 * 
	 * @param toDate
	 */
	private void setToDate(String toDate) {
		if (toDate == null
				|| getResources().getString(R.string.current_date).equals(
						toDate))
			tvToDate.setText(getResources().getString(R.string.current_date));
		else {
			if (toDate != null) {
				// Expects dd-MMM-yyyy. Fewer than three parts throws
				// ArrayIndexOutOfBoundsException, and a non-numeric day or year throws
				// NumberFormatException.
				String[] dateSplit = toDate.split("-");
				toDay = Integer.valueOf(dateSplit[0]);
				toMonth = dateSplit[1];
				toYear = Integer.valueOf(dateSplit[2]);
				// The day goes through Integer.valueOf, which drops a leading zero. "05-Mar-2024"
				// is shown as "5-Mar-2024".
				tvToDate.setText(toDay + "-" + toMonth + "-" + toYear);
			}
		}
	}

	/**
	 * Set From Date in calendar panel
	 * 
	 * @param fromDate
	 */
	private void setFromDate(String fromDate) {
		Calendar c = Calendar.getInstance();
		if (fromDate != null) {
			String[] from = fromDate.split("-");
			fromDay = Integer.valueOf(from[0]);
			fromMonth = from[1];
			fromYear = Integer.valueOf(from[2]);
			tvFromDate.setText(fromDay + "-" + fromMonth + "-" + fromYear);
		} else {
			// With no From date given, the field starts at the first of January of the current
			// year.
			tvFromDate.setText("01-Jan-" + c.get(Calendar.YEAR));
		}
	}

	/**
	 * calendar popup for To dates
	 * 
	 * @param fromDate
	 * @param toLayout
	 */
	private void setToLayout(String fromDate, LinearLayout toLayout) {
		toLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dateSet is filled with the field's current text before the picker opens, and
				// onActivityResult copies it back into the field.
				dateSet = tvToDate.getText().toString();
				Intent intent = new Intent(getBaseContext(),
						DatePickerActivity.class);
				startActivityForResult(intent, TO_DATE_SET);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on the result code, not the request code. The To picker is started with
		// request code TO_DATE_SET, and the From picker with FROM_DATE_PICKER.
		switch (resultCode) {
		case FROM_DATE_SET:
			// Result code 0 is also Activity.RESULT_CANCELED, so a cancelled picker arrives in
			// this case too. The request check drops a cancelled To picker. A cancelled From
			// picker writes back dateSet, which still holds the field's earlier text, so the field
			// does not change.
			if (requestCode != FROM_DATE_PICKER)
				break;
			TextView from = (TextView) layout.findViewById(R.id.tvFromDate);
			from.setText(dateSet);
			break;
		case TO_DATE_SET:
			// No request code check is made here. Any result equal to TO_DATE_SET rewrites the To
			// field of the most recently inflated date range dialog.
			TextView to = (TextView) layout.findViewById(R.id.tvToDate);
			to.setText(dateSet);
			break;
		}

	}

	/**
	 * Set the from date Layout
	 * 
	 * @param fromDate
	 * @param fromLayout
	 */
	private void setFromLayout(String fromDate, LinearLayout fromLayout) {
		fromLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateSet = tvFromDate.getText().toString();
				Intent intent = new Intent(getBaseContext(),
						DatePickerActivity.class);
				// Tells DatePickerActivity that the From date is being chosen.
				intent.putExtra(FROM_DATE_SELECTOR, true);
				startActivityForResult(intent, FROM_DATE_PICKER);
			}
		});

	}

	/**
	 * Get Current Date in the format dd-MMM-yyyy
	 * 
	 * @return Current date to the format dd-MMM-yyyy
	 */
	public String getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		String currentDate = sdf.format(calendar.getTime()).toString();
		return currentDate;
	}

	/**
	 * Get Current date in the format dd MMMM,yyyy to display in screens
	 * 
	 * @return Current date in the format dd MMMM,yyyy to display in screens
	 */
	public String getCurrentExpandedDate() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM,yyyy");
		Date date = calendar.getTime();
		String currentDate = sdf.format(date).toString();
		return currentDate;
	}

	/**
	 * Convert a month given in int to its short name
	 * 
	 * @param monthNum
	 *            the month number between 0-11
	 * @return the short name of the month
	 */
	public String getMonthForInt(int monthNum) {
		String monthStr = "invalid";

		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getShortMonths();
		// Month numbers are 0-based. Anything outside 0..11 returns "invalid".
		if (monthNum >= 0 && monthNum <= 11) {
			monthStr = months[monthNum];
		}
		return monthStr;
	}

	/**
	 * Convert a month given in int to full name
	 * 
	 * @param monthNum
	 *            the month number between 0-11
	 * @return the full name of the month
	 */
	public String getLongMonthForInt(int monthNum) {
		String monthStr = "invalid";

		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();
		if (monthNum >= 0 && monthNum <= 11) {
			monthStr = months[monthNum];
		}
		return monthStr;
	}

	/**
	 * Returns the integer value for the month sent
	 * 
	 * @param month
	 *            the month in String format
	 * @return The month in Integer format
	 */
	public int getMonthForString(String month) {
		String inputPattern = "MMM";
		// Only English short month names parse. The result is 0-based, so "Mar" gives 2.
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern,
				Locale.ENGLISH);
		Date date = null;
		try {
			date = inputFormat.parse(month);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.MONTH);
	}

	protected void scrollToLastView(final ScrollView sView) {
		// Posted so the scroll runs after layout, when the full content height is known.
		sView.post(new Runnable() {
			@Override
			public void run() {
				sView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Converts to Dispaly Pixels
	 * 
	 * @param dip
	 *            the value to convert to display pixes
	 * @return the value in display pixels
	 */
	public int dip(int dip) {
		// Rounds to the nearest pixel. 15 dp at density 1.5 gives (int) (22.5 + 0.5) = 23.
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Checks whether the application is opened for first time
	 * 
	 * @return true if the application is first run,otherwise false.
	 */
	public boolean appIsFirstRun() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// With no stored value, a fresh install counts as a first run.
		return prefs.getBoolean("FIRSTRUN", true);
	}

	/**
	 * Get Settings collected information from shared preferences
	 * 
	 * @return true if the settings are collected, false otherwise
	 */
	public boolean isSettingsCollected() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean isSettingsC = prefs.getBoolean(
				"settings_collected", false);
		Log.d("map values", "settings collected = " + isSettingsC);
		return isSettingsC;
	}

	/**
	 * Get account validity from shared preferences
	 * 
	 * @return true if the account is valid, false otherwise
	 */
	public boolean isAccountValid() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		return prefs.getBoolean("account_valid", false);
	}

	public int getCountofSelections(boolean[] mSelections) {
		int count = 0;
		for (int i = 0; i < mSelections.length; i++) {
			if (mSelections[i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Display Alert box to enter confirm
	 * 
	 * @param message
	 */
	public void confirm(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Yes is in the negative slot. The dialog cannot be cancelled, so exactly one of onConfirm
		// or onCancel runs.
		builder.setMessage(message)
				.setNegativeButton(getResources().getString(R.string.yes),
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

	protected String format(String stringData) {
		try {
			SimpleDateFormat sdfForReceive = new SimpleDateFormat("dd MMM,yyyy");
			FieldPosition fp = new FieldPosition(0);
			StringBuffer b = new StringBuffer();
			// Parsing and re-formatting with the same pattern normalises the text.
			// SimpleDateFormat is lenient by default, so "32 Jan,2024" becomes "01 Feb,2024".
			// Unparseable text throws IllegalArgumentException.
			Date date = sdfForReceive.parse(stringData);
			return sdfForReceive.format(date, b, fp).toString();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	protected void onConfirm() {

	}

	/**
	 * Show Edit text layout for adding comments to an incident
	 */
	public void showCommentLayout() {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.incident_comment_layout, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.enter_comment));
		alert.setView(layout);

		final EditText etComment = (EditText) layout
				.findViewById(R.id.etComment);
		alert.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The text is passed on as typed, and may be empty.
						onEnterComment(etComment.getText().toString());

					}
				});

		alert.setPositiveButton(getResources().getString(R.string.cancel), null);

		alert.show();
	}

	/**
	 * Show EditText with the given comment to add Edit to the given comment
	 * 
	 * @param tvComment
	 *            the TextView in which the selected comment is present
	 * @param commentIndex
	 *            the index of the comment in the TextView
	 */
	public void showEditCommentLayout(TextView tvComment,
			final int commentIndex) {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.incident_comment_layout, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.edit_comment));
		alert.setView(layout);

		final EditText etComment = (EditText) layout
				.findViewById(R.id.etComment);
		etComment.setText(tvComment.getText());
		alert.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onEditComment(etComment.getText().toString(),
								commentIndex);

					}
				});

		alert.setPositiveButton(getResources().getString(R.string.cancel), null);

		alert.show();

	}

	/**
	 * OverWritten to reuse the Edit Comment Layout in any other activity
	 * 
	 * @param toString
	 *            the new comment to enter
	 * @param commentIndex
	 *            the index of comment to add it
	 */
	protected void onEditComment(String toString, int commentIndex) {

	}

	/**
	 * OverWritten to reuse the Edit Comment Layout in any other activity
	 * 
	 * @param string
	 *            the post to add to the incident
	 */
	protected void onEnterComment(String string) {

	}

	/**
	 * @param normalTextEnc
	 *            the text should be encoded
	 * @return encoded string
	 */
	public static String encrypt(String normalTextEnc)
			throws Exception {
		skeySpec = new SecretKeySpec(getRaw(plainText,
				AESSalt), "AES");
		Cipher cipher = Cipher.getInstance(cypherInstance);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(
				initializationVector.getBytes()));
		byte[] encryptedTextBytes = cipher.doFinal(normalTextEnc
				.getBytes());

		return Base64.encodeToString(encryptedTextBytes, Base64.DEFAULT);
	}

	public static String decrypt(String encryptedTextEnc)
			throws Exception {
		byte[] encryptedTextBytes = Base64.decode(encryptedTextEnc,
				Base64.DEFAULT);
		skeySpec = new SecretKeySpec(getRaw(plainText,
				AESSalt), "AES");
		Cipher cipher = Cipher.getInstance(cypherInstance);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(
				initializationVector.getBytes()));

		byte[] decryptedTextBytes = null;
		decryptedTextBytes = cipher.doFinal(encryptedTextBytes);

		return new String(decryptedTextBytes, "UTF-8");
	}

	private static byte[] getRaw(String plainText, String encryptionKey) {
		byte[] rawKeyData = null;
		try {
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance(secretKeyInstance);
			KeySpec spec = new PBEKeySpec(plainText.toCharArray(),
					encryptionKey.getBytes(), pswdIterations, keySize);
			SecretKey key = factory.generateSecret(spec);
			rawKeyData = key.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
			rawKeyData = new byte[0];
		}
		return rawKeyData;
	}

	/**
	 * @param data
	 *            image data to be compressed
	 * @param flag
	 *            CAMERA or GALLERY, selects the sample size
	 * @return the compressed JPEG data
	 */
	protected byte[] compressImage(byte[] data, int flag) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// CAMERA halves each side. Anything else divides each side by 16, so a 4000x3000 gallery
		// image decodes to about 250x187.
		if (flag == CAMERA)
			options.inSampleSize = 2;
		else
			options.inSampleSize = 16;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				options);
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		// Quality 100, so the size reduction comes only from the sampling above.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
		byte[] scaledData = ostream.toByteArray();
		return scaledData;
	}

	/**
	 * @param exception
	 * @return true if the given exception is a Network Exception, or false
	 *         otherwise.
	 */
	protected boolean isNetworkException(Exception exception) {
		if (exception != null && exception.getMessage() != null) {
			String error = this.getResources().getString(R.string.netwrok_error);
			String message = exception.getMessage();
			// Only an exact match with the network error string counts.
			if (error.equals(message))
				return true;
		}
		return false;
	}

	/*
	 * Counts the number of true values present in array of boolean.
	 */
	protected int getSelectedCount(boolean[] values) {
		int count = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i])
				count++;
		return count;
	}

	/**
	 * 
	 * @return the string of Current date in the format dd-MM-yyyy
	 */
	public String getCurrentDateForSchedule() {
		Calendar calendar = Calendar.getInstance();
		// This format must match what compare() expects and what is stored as the schedule
		// reference date.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		String currentDate = sdf.format(calendar.getTime());
		return currentDate;
	}

	/**
	 * Fills photo list with photos ID.Photo ID is unique for each photo or
	 * image. The existing photos in gallery is compared against the photo to
	 * the captured photo and to delete the photo from gallery which is not
	 * saved by user
	 */
	public void fillPhotoList() {
		// Records the ids of every gallery image as they exist now. deleteImageCapturedFromGallery
		// later treats any id outside this set as newly captured.
		galleryList.clear();
		String[] projection = { MediaStore.Images.Media._ID };

		Cursor cursor = null;
		if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI != null) {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, null);
		}

		if (cursor != null && cursor.moveToFirst()) {
			do {
				galleryList.put(
						cursor.getLong(cursor
								.getColumnIndex(MediaStore.Images.Media._ID)),
						true);

			} while (cursor.moveToNext());
		}
	}

	/**
	 * Deleting image from gallery if image already captured through camera and
	 * discarded by the user
	 */
	protected void deleteImageCapturedFromGallery() {
		String[] projection = { MediaStore.Images.Media._ID };

		Cursor cursor = null;
		if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI != null) {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, "datetaken DESC ");
		}
		if (cursor != null && cursor.moveToFirst()) {
			do {
				boolean isDuplicate = false;
				try {
					// A photo id missing from the snapshot makes get return null, and unboxing
					// that into a boolean throws NullPointerException. The catch turns this into
					// "not in snapshot", which marks the image for deletion.
					isDuplicate = galleryList.get(cursor.getLong(cursor
							.getColumnIndex(MediaStore.Images.Media._ID)));
				} catch (NullPointerException exception) {

				}
				if (!isDuplicate) {
					getContentResolver()
							.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									MediaStore.Images.Media._ID
											+ "="
											+ cursor.getLong(cursor
													.getColumnIndex(MediaStore.Images.Media._ID)),
									null);
					// At most one image is deleted per call.
					break;
				}
			} while (cursor.moveToNext());
		}
		// The snapshot is cleared here, so fillPhotoList must run again before the next call. With
		// an empty snapshot, the newest image in the gallery is deleted.
		galleryList.clear();
	}

	/**
	 * To identify whether the any new field values selected by user
	 * 
	 * @param selectedModuleFields
	 *            the fields which was already selected by user
	 * @param newSelectedFields
	 *            the fields which user currently selected
	 * @return true if any field ID found by user, and false otherwise
	 */
	protected boolean isNewFieldsAdded(String selectedModuleFields,
			String newSelectedFields) {
		boolean isFieldsAdded = false;
		// True if any id in the new list is absent from the old one. Old "1,2,3" with new "2,4"
		// gives true because of 4. Ids are trimmed before comparing, and null on either side gives
		// false.
		if (newSelectedFields != null && selectedModuleFields != null) {
			String[] newSelectedValues = newSelectedFields.split(",");
			String[] moduleFields = selectedModuleFields.split(",");

			for (int i = 0; i < newSelectedValues.length; i++) {
				String newValue = newSelectedValues[i].trim();
				boolean isExists = false;
				for (int j = 0; j < moduleFields.length; j++) {
					isExists = newValue.equals(moduleFields[j].trim());
					if (isExists)
						break;
				}
				if (!isExists) {
					isFieldsAdded = true;
					break;
				}
			}
		}
		return isFieldsAdded;
	}

	/**
	 * Compare the current fields which user currently selected and selected
	 * fields already present in database with old fields IDs in database
	 * 
	 * @param selectedModuleFields
	 *            the fields which was already selected by user and was already
	 *            in database
	 * @param newSelectedFields
	 *            the fields which user currently selected
	 * @return comma separated value which represent field IDs for which new
	 *         field value table is required
	 */
	protected String getRemovedFields(String selectedModuleFields,
			String newSelectedFields) {
		String fieldsToSync = "";
		// Lists the old ids that no longer appear in the new list, in their old order. Old "1,2,3"
		// with new "2,4" gives "1,3". Null on either side gives "".
		if (selectedModuleFields != null && newSelectedFields != null) {
			String[] moduleFields = selectedModuleFields.split(",");
			String[] newSelectedValues = newSelectedFields.split(",");
			for (int i = 0; i < moduleFields.length; i++) {
				String existValue = moduleFields[i].trim();
				boolean isExists = false;
				for (int j = 0; j < newSelectedValues.length; j++) {
					isExists = existValue.equals(newSelectedValues[j].trim());
					if (isExists)
						break;
				}
				if (!isExists) {
					if (!("".equals(fieldsToSync)))
						fieldsToSync = fieldsToSync + ",";
					fieldsToSync = fieldsToSync + existValue;
				}
			}
		}
		return fieldsToSync;
	}

	/**
	 * Update Security Rights of the settings.
	 */
	protected void updateModuleSettings() {
		try {
			School school = School.getSchoolRights(this,
					Utility.getCurrentSchoolId(this));
			int activeYear = Utility.getCurrentSchoolId(this);
			dbSettings = DemographicsSettings
					.getDemographicsSettings(this, activeYear);
			atSettings = AttendanceSettings
					.getAttendanceSettings(this, activeYear);
			rcSettings = ReportCardsSettings
					.getReportCardsSettings(this, activeYear);
			scSettings = ScheduleSettings
					.getScheduleSettings(this, activeYear);
			dsSettings = DisciplineSettings
					.getDisciplineSettings(this, activeYear);

			// A module stays enabled only if its own setting is on and the school's rights for it
			// are not "0". The result is kept in the fields only and nothing is saved here.
			dbSettings.setEnable(dbSettings.isEnable()
					&& !school.getDb_rights().equals("0"));
			atSettings.setEnable(atSettings.isEnable()
					&& !school.getAt_rights().equals("0"));
			rcSettings.setEnable(rcSettings.isEnable()
					&& !school.getRc_rights().equals("0"));
			scSettings.setEnable(scSettings.isEnable()
					&& !school.getSc_rights().equals("0"));
			dsSettings.setEnable(dsSettings.isEnable()
					&& !school.getDs_rights().equals("0"));

		} catch (ADPException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Kill app by wiping all the local data and redirect to the web service
	 * settings screen. Method can be overwritten for any special logic needs
	 * to be performed
	 * 
	 * @throws ADPException
	 * 
	 * @see wipeData();
	 */
	protected void killApp() throws ADPException {
		// Local data is wiped before the other screens are finished and the settings screen opens.
		wipeData();
		Intent intent = new Intent("kill");
		sendBroadcast(intent);
		startActivity(new Intent(getBaseContext(), WebSrvcSettingsActivity.class));
		
	}

	protected void killApp(String webUrl) throws ADPException {
		wipeData();
		Intent intent = new Intent("kill");
		sendBroadcast(intent);
		Intent i = new Intent(this, WebSrvcSettingsActivity.class);
		// The given URL is passed to the settings screen under the "message" extra.
		i.putExtra("message", webUrl);
		startActivity(i);
	}

	/**
	 * Store the flag if a message about wiping data is shown to user.
	 * 
	 * @param isShown
	 *            true if message is showned or false otherwise
	 */
	protected void setMessageShown(boolean isShown) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("data_wipe_message_shown", isShown);
		editor.apply();
		editor.apply();
	}

	protected void syncIncidents() {
		new WriteIncidentDataService(this).execute(this);
	}

	protected void uploadIncidentsCheck() {

		if (incidentsNotInSync()) {
			School sch = null;
			try {
				sch = School.getSchoolRights(this,
						Utility.getCurrentSchoolId(this));
			} catch (ADPException e) {
				e.printStackTrace();
			}
			// Unsynced incidents are uploaded only with discipline rights "2". Otherwise the sync
			// chain goes no further from this point.
			if (sch != null && "2".equals(sch.getDs_rights()))
				syncIncidents();
		} else
			downloadSectionDetailsCheck();
	}
	
	protected boolean incidentsNotInSync() {
		ArrayList<Incident> list = Incident.getIncidentsNotInSync(
				this, Utility.getCurrentSchoolId(this));
		return list.size() > 0;
	}

	protected void downloadContactsCheck() {
		// With demographics disabled or no demographics fields selected, the sync goes straight to
		// its final step, updateSyncTime.
		if (dbSettings.isEnable()
				&& !"".equals(dbSettings.getSelectedDemographicsFieldIDs())) {
			try {
				ManagerSettings managerSettings = ManagerSettings
						.getManagerSettings(this, Utility.getCurrentSchoolId(this));
				if(managerSettings.isContactsEnabled()) {
					downloadRelations(true);
				} else {
					if (dbSettings.getSelectedStaffFieldIDs()!=null &&
							!"".equals(dbSettings.getSelectedStaffFieldIDs().trim())) 
						downloadStaffFieldsData(false);
					else
						downloadATCheck(true);
				}
					
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}else{
			updateSyncTime();
		}
	}

	protected void downloadSkillMarkingPeriodsCheck(boolean reloadsMarkingPeriods) {
		boolean isSkillsLoaded = false;
		if (rcSettings.isEnable()) {
			if (rcSettings.isShowSkillGrades()) {
				downloadSkillMarkingPeriods(reloadsMarkingPeriods);
				isSkillsLoaded = true;
			} 
			// Narratives are reloaded only when neither students nor sections were updated in this
			// round.
			if (!isSkillsLoaded)
				downloadNarrativesCheck(!(studentsUpdated || sectionsUpdated));
		} else if (scSettings.isEnable()) 
			downloadSchedules(false);
		else 
			downloadHomeRoomDetailsCheck();
	}

	/**
	 * For teachers, download the section info if neither Report Cards nor
	 * Schedules are enabled, otherwise continue with the home room details.
	 * For other users, continue with the notifications.
	 */
	protected void downloadSectionDetailsCheck() {

		// Teachers have user type "T".
		if (Utility.getUserType(this).equals("T")) {
			if (rcSettings.isEnable() || scSettings.isEnable())
				downloadHomeRoomDetailsCheck();
			else
				downloadSectionInfo(!staffUpdated);

		} else {
			downloadApnotifyCheck();
		}

	}

	protected void downloadApnotifyCheck() {
		// The notification sync flag is set before the rights are checked, whatever the outcome.
		NotificationList.getInstance().setSyncApnotify(true);
		try {
			School currentSchool = School.getSchoolRights(getApplicationContext(),
					Utility.getCurrentSchoolId(getApplicationContext()));
			if (currentSchool.getNs_rights().equalsIgnoreCase("2")) {
				new NotificationService(this, false).execute(this);
			} else {
				updateSyncTime();
			}
		}
		catch (ADPException e) {
			e.printStackTrace();
		}
	}

	protected void downloadHomeRoomDetailsCheck() {
		if (dbSettings.isEnable()
				&& !"".equals(dbSettings.getSelectedDemographicsFieldIDs()
						.trim())) 
			updateSyncTime();
		else
			downloadStudentFieldsValues(false);
	}

	protected void downloadRCCommentsCheck(boolean reload) {

		if (rcSettings.isShowComments())
			downloadRCComments(reload);
		else
			downloadSCCheck(false);
	}

	protected void downloadNarrativesCheck(boolean reload) {

		if (rcSettings.isShowNarratives())
			downloadNarratives(reload);
		else
			downloadRCCommentsCheck(reload);
	}

	protected void downloadSkillsInfoCheck(boolean reload) {

		if (!("".equals(rcSettings.getSelectedSkillMarkingPeriods()))
				&& rcSettings.getSelectedSkillMarkingPeriods().split(",").length != 0)
			downloadRCSkills(reload);
		else
			downloadNarrativesCheck(!(studentsUpdated || sectionsUpdated));
	}

	protected void downloadATCheck(boolean reload) {
		try {
			// Settings are read again before deciding the next step. If reading fails, the
			// previously loaded object is used.
			atSettings = AttendanceSettings.getAttendanceSettings(
					getBaseContext(),
					Utility.getCurrentSchoolId(getBaseContext()));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (atSettings.isEnable())
			downloadAttendanceCodes(reload);
		else
			downloadRCCheck(reload);
	}

	protected void downloadRCCheck(boolean reload) {
		try {
			rcSettings = ReportCardsSettings.getReportCardsSettings(
					getBaseContext(),
					Utility.getCurrentSchoolId(getBaseContext()));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (rcSettings.isEnable())
			downloadMarkingPeriods(reload);
		else
			downloadSCCheck(false);
	}

	protected void downloadSchedulesCheck(boolean reload) {
		// An empty current rotation skips schedules and moves on to discipline.
		if (("").equals(scSettings.getCurrRotation()))
			downloadDSCheck(true);
		else if (rcSettings.isEnable())
			downloadSchedules(reload);
		else
			downloadSectionInfo(!staffUpdated);
	}

	protected void downloadSCCheck(boolean reload) {
		try {
			scSettings = ScheduleSettings.getScheduleSettings(getBaseContext(),
					Utility.getCurrentSchoolId(getBaseContext()));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (scSettings.isEnable())
			downloadRotations(reload);
		else
			downloadDSCheck(true);
	}

	protected void downloadDSCheck(boolean reload) {
		try {
			dsSettings = DisciplineSettings.getDisciplineSettings(
					getBaseContext(),
					Utility.getCurrentSchoolId(getBaseContext()));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (dsSettings.isEnable())
			downloadDisciplineCodes(reload);
		else
			downloadSectionDetailsCheck();
	}

	protected void downloadStudentContactsCheck(boolean reload) {
		if (!"".equals(dbSettings.getSelectedContactFieldIDs())
				&& dbSettings.getSelectedContactFieldIDs().split(",").length != 0)
			downloadContactFieldsValues(reload);
		else if(dbSettings.getSelectedStaffFieldIDs()!=null && !"".equals(dbSettings.getSelectedStaffFieldIDs().trim())) {
			downloadStaffFieldsData(false);
		} else
			downloadATCheck(reload);
	}

	/*
	 * Download the student field values if any demographics fields are
	 * selected, otherwise continue with relations, staff field data or
	 * attendance
	 */
	protected void downloadStudentFieldValuesCheck(boolean reload) {
		if (dbSettings.getSelectedDemographicsFieldIDs() != null
				&& !"".equals(dbSettings.getSelectedDemographicsFieldIDs())
				&& dbSettings.getSelectedDemographicsFieldIDs().split(",").length != 0)
			downloadStudentFieldsValues(reload);
		else {
			try {
				if (ManagerSettings.getManagerSettings(this,
						Utility.getCurrentSchoolId(this)).isContactsEnabled()){
					downloadRelations(true);
				} else if (dbSettings.getSelectedStaffFieldIDs()!=null && !"".equals(dbSettings.getSelectedStaffFieldIDs().trim()))
					downloadStaffFieldsData(false);
				else {
					downloadATCheck(reload);
				}
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
	}

	protected void downloadDBCheck(boolean reload) {
		try {
			dbSettings = DemographicsSettings.getDemographicsSettings(
					getBaseContext(),
					Utility.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		if (dbSettings.isEnable())
			downloadDBFields(reload);
		else
			downloadATCheck(reload);
	}

	// DOWNLOAD SERVICES
	protected void downloadContactFields(boolean reload) {
		new GetContactFieldService(this, reload).execute(this);
	}
	
	protected void downloadStudentsInfo(boolean reload) {
		new StudentsService(this, reload).execute(this);
	}

	protected void postSettings() {
		new PostMobileAppSettingsService(this).execute(this);
	}

	protected void downloadStaffs(boolean reload) {
		new StaffService(this, reload).execute(this);
	}

	protected void downloadStaffFieldsData(boolean reload) {
		new StaffFieldDataService(this, reload).execute(this);
	}

	protected void downloadStudentFieldsValues(boolean reload) {
		new GetStudentsFieldDataService(this, reload).execute(this);
	}

	protected void downloadRelations(boolean reload) {
		new RelationsService(this, reload).execute(this);
	}

	protected void downloadDBFields(boolean reload) {
		new DBFieldsService(this, reload).execute(this);
	}

	protected void downloadContactFieldsValues(boolean reload) {
		new GetContactFieldDataService(this, reload).execute(this);
	}

	protected void downloadAttendanceCodes(boolean reload) {
		new AttendanceCodesService(this, reload).execute(this);
	}

	protected void downloadStudentAttendanceInfo(boolean reload) {
		new StudentAttendanceService(this, reload).execute(this);
	}

	protected void downloadStaffAttendanceInfo(boolean reload) {
		new StaffAttendanceService(this, reload).execute(this);
	}

	protected void downloadMarkingPeriods(boolean reload) {
		new CourseMarkingPeriodsService(this, reload).execute(this);
	}

	protected void downloadSectionInfo(boolean reload) {
		new SectionInfoService(this, reload).execute(this);
	}

	protected void downloadSectionGradesInfo(boolean reload) {
		new SectionGradesService(this, reload).execute(this);
	}

	protected void downloadSkillMarkingPeriods(boolean reload) {
		new SkillMarkingPeriodsService(this, reload).execute(this);
	}

	protected void downloadRCSkills(boolean reload) {
		new RCSkillsService(this, reload).execute(this);
	}

	protected void downloadSkillGrades(boolean reload) {
		new RCSkillGradesService(this, reload).execute(this);
	}

	protected void downloadNarratives(boolean reload) {
		new NarrativeService(this, reload).execute(this);
	}

	protected void downloadRCComments(boolean reload) {
		new RCCommentsService(this, reload).execute(this);
	}

	protected void downloadRotations(boolean reload) {
		new RotationDetailService(this, reload).execute(this);
	}

	protected void downloadRotationDays(boolean reload) {
		new RotationDaysService(this, reload).execute(this);
	}

	protected void downloadSchedules(boolean reload) {
		new SectionSchedulesService(this, reload).execute(this);
	}

	protected void downloadScheduleTimes(boolean reload) {
		new GetScheduleTimesService(this, reload).execute(this);
	}

	protected void downloadDisciplineCodes(boolean reload) {
		new DisciplineCodesService(this, reload).execute(this);
	}

	protected void downloadStudentIncidents(boolean reload) {
		new StudentIncidentsService(this, reload).execute(this);
	}

	protected void downloadSchoolsInfo(boolean reload) {
		new SchoolsService(this, reload).execute(this);
	}

	protected void checkActiveYearChange() {
		if (!School.isDataSyncedForCurrentSchool(this,
				Utility.getCurrentSchoolId(this))) {
			GeneralSettingsActivity.activeYearChanged = true;
			finish();
			startActivity(new Intent(getBaseContext(),
					GeneralSettingsActivity.class));

		} else {
			downloadSchoolSettings();
		}
	}

	protected boolean isCameraAvailable() {
		PackageManager pm = getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	protected void resetManualSyncFlags() {
		// These flags decide the reload arguments that the *Check methods pass along.
		staffUpdated = staffUpdated = studentsUpdated = sectionsUpdated = false;
	}

	/**
	 * Create a translucent review dialog with progress bar to absorb all user
	 * inputs
	 * 
	 * @return the transparent dialog
	 */
	protected Dialog getTransparentProgressDialog() {
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_progress_dialog);
		// Cannot be cancelled, so back does not dismiss it while work is running.
		dialog.setCancelable(false);
		return dialog;
	}

	protected void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Check whether an implicit intent is handlable by any application
	 * 
	 * @param intent
	 *            the intent to be checked
	 * @return True if intent can be handled by any application, false otherwise
	 */
	protected boolean isIntentAvailable(Intent intent) {
		PackageManager packageManager = getPackageManager();
		// MATCH_DEFAULT_ONLY matches the activities that startActivity would choose for an
		// implicit intent.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Schedules AutoSync to source user specified time
	 */
	protected void scheduleAutoSync() {
		try {

			GeneralSettings generalSettings = GeneralSettings
					.getGeneralSettings(this,
							Utility.getCurrentSchoolId(this));
			if (generalSettings.isEnableAutoSync()) {

				Intent intent = new Intent(getBaseContext(),
						ScheduleAutoSyncReceiver.class);
				// Request code 0 with the same receiver means a new schedule replaces the previous
				// one.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(
						getBaseContext(), 0, intent, 0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

				Calendar updateTime = Calendar.getInstance();
				updateTime.setTimeInMillis(System.currentTimeMillis());
				int alarmTime = getAlarmTime();
				// The first sync fires one full interval from now.
				updateTime.add(Calendar.HOUR, alarmTime);

				Log.d("Statusp base", "HOURS = " + alarmTime);
				// The interval is in milliseconds. "Every day" gives 24 * 60 * 60 * 1000 =
				// 86,400,000.
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
						updateTime.getTimeInMillis(), alarmTime * 60 * 60
								* 1000, alarmIntent);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * @return Alarm time to schedule auto sync
	 */
	private int getAlarmTime() {
		int alarmTime = 0;
		// Reads the generalSettings field, not the local copy in scheduleAutoSync. An interval
		// label that matches none of the three gives 0.
		if (getResources().getString(R.string.every_4_hours).equals(
				generalSettings.getSelectedAutoSyncInterval())) {
			alarmTime = 4;
		} else if (getResources().getString(R.string.every_day).equals(
				generalSettings.getSelectedAutoSyncInterval())) {
			alarmTime = 24;
		} else if (getResources().getString(R.string.every_week).equals(
				generalSettings.getSelectedAutoSyncInterval())) {
			alarmTime = 7 * 24;
		}
		return alarmTime;
	}

	/**
	 * Get date in format "dd MMMM,yyyy" , and return the
	 * date in format "dd-MMM-yyyy"
	 * 
	 * @return The date formated in "dd-MMM-yyyy"
	 */
	protected String formateDateForDatePicker(String fromDate) {
		try {
			// For example, "05 March,2024" becomes "05-Mar-2024". Month names follow the default
			// locale.
			SimpleDateFormat sdfForReceive = new SimpleDateFormat("dd MMMM,yyyy");
			FieldPosition fp = new FieldPosition(0);
			StringBuffer b = new StringBuffer();
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
			Date date = sdfForReceive.parse(fromDate);
			return sdf.format(date, b, fp).toString();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Get date in format "dd-MMM-yyyy" , and return the
	 * date in format "dd MMM,yyyy"
	 * 
	 * @return The date formated in "dd MMM,yyyy"
	 */
	protected String changeToShortMonth(String fromDate) {
		try {
			// For example, "05-Mar-2024" becomes "05 Mar,2024". Unparseable text throws
			// IllegalArgumentException.
			SimpleDateFormat sdfForReceive = new SimpleDateFormat("dd-MMM-yyyy");
			FieldPosition fp = new FieldPosition(0);
			StringBuffer b = new StringBuffer();
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM,yyyy");
			Date date = sdfForReceive.parse(fromDate);
			return sdf.format(date, b, fp).toString();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	protected String getUserId_2(){
		return "USER_ID_PLACEHOLDER";
	}
}
