/*
 * Handles returning logins for a user set up earlier, showing the stored username and decrypting
 * the stored "redikerhash" password for comparison when the server cannot be reached. Submitting
 * first makes sure READ_PHONE_STATE is granted and device info is loaded, then runs
 * LoginWithSettingsService with this activity as its callback. A "3" response saves the password
 * and opens GeneralSettingsActivity or StudentListActivity, "2" reports a wrong password, and any
 * other value clears settings and shuts the app. On failure, a typed password that matches the
 * stored one lets the user in for the hours left before expiry or grace. The alert field then
 * tells onAlertOK which alarms to schedule.
 */
package com.ralnovel.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovel.datatype.DeviceInfo;
import com.ralnovel.datatype.School;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.LoginWithSettingsService;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public class LoginActivity extends BaseActivity implements View.OnClickListener, IDownloadCallback, ActivityCompat.OnRequestPermissionsResultCallback
{
	private Button btnLogin; 
	/**
	 * Re-read from isloggedOut in every onStart; a logged-out session sends onFailure to the
	 * grace-time branch.
	 */
	boolean loggedOut=false;
	/**
	 * password holds the decrypted stored password, which onFailure and setLogoutAlarmAndNavigate
	 * compare with the typed text.
	 */
	private String username, password;
	private TextView tvUserName;
	private EditText edpassword;
	// WakeLock
	private PowerManager.WakeLock wl;
	LinearLayout rootLayout;
	private android.app.AlertDialog.Builder _alert;

	private LoginWithSettingsService loginService = null;
	
	private int alert =0;
	/**
	 * Values for alert: onAlertOK sets a warning alarm for WARNING_TIME_EXISTS, a logout alarm for
	 * GRACE_TIME_EXISTS, and only clears the password for 0.
	 */
	private final int WARNING_TIME_EXISTS = 1;
	private final int GRACE_TIME_EXISTS = 2;
	/**
	 * Hours left, computed in the failure path and reused by onAlertOK when it schedules alarms.
	 */
	int loginValidityHrs=0;
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 

		// Keeps the display on while this window is visible; the portrait lock below applies only
		// when the portrait_only resource is true.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.login);

		if (getResources().getBoolean(R.bool.portrait_only)) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		ActionBar actionBar = getActionBar();
		if(actionBar!=null) {
			actionBar.hide();
		}

		setHeaderTitle(R.string.login);
 
		rootLayout = (LinearLayout)findViewById(R.id.rootLayout);
		setBackground(rootLayout); 
		setLayout();
		initialize();
		setListeners();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	}
	
	@SuppressWarnings("deprecation")
	private void setLayout() {
		WindowManager windowManager = getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		try {
			display.getRealSize(size);
		} catch (NoSuchMethodError err) {
			display.getSize(size);
		}
		int width = size.x;
		int height = size.y;
		
	    TextView tvWelcome = (TextView)findViewById(R.id.tvWelcome);
	    
	    LinearLayout lytInput = (LinearLayout)findViewById(R.id.lytInput);
	    if(width>550){
	    	tvWelcome.setTextSize(35);
	    }else{
	    	tvWelcome.setTextSize(18);
	    }
	    if(height>1000)
	    	lytInput.setPadding(0,200,0,0);
	    else if(height>700)
	    	lytInput.setPadding(0,50,0,0);
	    else 
	    	lytInput.setPadding(0,0,0,0);
	    
	    
	}
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		setBackground(rootLayout);
		setLayout();
	    super.onConfigurationChanged(newConfig); 
	}

	private void setBackground(LinearLayout rootLayout) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { 
			rootLayout.setBackgroundResource(R.drawable.login_bg);
		} else {
			rootLayout.setBackgroundResource(R.drawable.login_bg_landscape);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("Wakelock")
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();		
		// Requests cancellation of an in-flight login when the screen leaves the foreground;
		// onSuccess nulls the field once a result arrives.
		if(this.loginService!=null)
			this.loginService.cancel(true); 
	}
	
	@Override
	protected void onStart() {
		// Runs on every return to the screen, so the logged-out state is re-read and the password
		// field is cleared each time.
		loggedOut = isloggedOut();
		edpassword.setText("");
		super.onStart();
	}

	/**
	 * Method initialize variables and UI
	 */
	private void initialize() {
		tvUserName = (TextView) findViewById(R.id.tv_userName);
		edpassword = (EditText) findViewById(R.id.login_edPassword);
		btnLogin = (Button) findViewById(R.id.login_submitBtn);

		SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this);
		username = referenceName.getString("username", "");
		String encrypted = referenceName.getString("redikerhash", ""); 
		try {
			// Reads the hash written after a successful login; if decryption throws, password
			// keeps its previous value.
			password = decrypt(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		tvUserName.setText(username);
	}

	/**
	 * set event listeners to login variable
	 */
	private void setListeners() {
		edpassword.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||keyCode==KeyEvent.KEYCODE_ENTER) {
					checkDeviceImeiNo();
					return true;
				} 
				return false;
			}
		});
		btnLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		int eventsource_Id = v.getId();
		switch (eventsource_Id)
		{
			case R.id.login_submitBtn:
				checkDeviceImeiNo();
				break;
			default:
				break;
		}
	}

	
	/**
	 * Every login attempt passes through here so that device info is gathered first. Without
	 * READ_PHONE_STATE, the permission is requested with code 200, and onRequestPermissionsResult
	 * resumes the same steps.
	 */
	private void checkDeviceImeiNo(){
		if(!Utility.hasPermissions(this, Utility.PERMISSION_READ_PHONE_STATE))
			ActivityCompat.requestPermissions(this,Utility.PERMISSION_READ_PHONE_STATE, 200);
		else{
			DeviceInfo.getDeviceInfo(LoginActivity.this);
			DeviceInfo.getDeviceInfoFromDB(LoginActivity.this);
			authenticateUser();
		}	
	}
	
	/**
	 * Method to navigate to StudentListActivity.
	 */
	private void navigateToNextActivity()
	{
		finish();
		Intent startIntent = new Intent(getBaseContext(), StudentListActivity.class); 
		startActivity(startIntent);
	}
	
	/**
	 * Sets "userinvalid" in preferences before replacing this screen with WebSrvcSettingsActivity.
	 */
	private void navigateToRegActivity(){

		SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = referenceName.edit();
		ed.putBoolean("userinvalid", true);
		ed.apply();
		
		finish();
		Intent startIntent = new Intent(getBaseContext(), WebSrvcSettingsActivity.class); 
		startActivity(startIntent);
	}

	/**
	 *  Method to authenticate the username and password entered
	 */
	private void authenticateUser() {
		SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this);
		String password = edpassword.getText().toString();
		String webServiceURL = referenceName.getString("url", "");
		RalnoVelApp appState = RalnoVelApp.getInstance();
        appState.setUserName(username);
        appState.setPassword(password);
		if (haveInternet()) {
			// Kept in a field so that onPause can cancel it.
			loginService = new LoginWithSettingsService(this);
			loginService.execute(webServiceURL);
		} else {
			onFailure(new Exception(getResources().getString(R.string.netwrok_error)),"");
		}
	}

	@Override
	public void onAlertOK(int reqCode) {
		// OK on a validity alert records the alarm plan and then enters the app; for alert 0, such
		// as after a wrong-password alert, it only clears the field.
		switch (alert) {
		case WARNING_TIME_EXISTS:
			alert=0;
			// Stores the remaining hours and replaces any earlier alarms with a fresh warning
			// alarm.
			Utility.saveLoginValidity(loginValidityHrs,LoginActivity.this);
			Utility.cancelAlarms(LoginActivity.this);
			Utility.setWarningAlarm(loginValidityHrs, LoginActivity.this); 
			navigateToNextActivity();//WARNING VARIABLE EXISTS, NAVIGATE TO NEXT ACTIVITY
			break;
		case GRACE_TIME_EXISTS:
			alert=0;
			// In the grace branch, the existing alarms are replaced by a logout alarm set from
			// loginValidityHrs.
			Utility.cancelAlarms(LoginActivity.this);
			setLogoutAlarm(loginValidityHrs);
			navigateToNextActivity();//GRACE VARIABLE EXISTS NAVIGATE TO NEXT ACTIVITY
			break;
		default:
			edpassword.setText("");
			break;
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {

			// Back on key-down finishes this screen and broadcasts "kill"; any other key returns
			// false so default handling applies.
			case KeyEvent.KEYCODE_BACK:				
				finish();
				Intent intent = new Intent("kill");
		        sendBroadcast(intent);
				break;
			default:
				return false;
			}
		}
		return true;
	}

	@Override
	public void onSuccess(String response, String type) {
		
		// The six message preferences are blanked on every callback, whatever its type, and are
		// committed by the apply at the end.
		SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = referenceName.edit();
		ed.putString("textmsg","");
		ed.putString("voicetxtmsg","");
		ed.putString("emailmsg","");
		ed.putString("emailmsgsub","");
		ed.putString("emailmsgsign","");
		ed.putString("emailmsgname","");
		
		if (type.equalsIgnoreCase(LoginWithSettingsService.LOGINWITHSETTINGS)) {
			
			// The task has delivered its result, so onPause no longer needs to cancel it.
			loginService = null;
			// Response codes: "3" means accepted, "2" means wrong password, and any other value is
			// treated as an inactive device.
			if ("3".equalsIgnoreCase(response)) {
				
				String encrypted = null;
				try {
					// The hash comes from the typed password and is committed by the apply after
					// the if block, which still runs after finish and startActivity here.
					encrypted = encrypt(edpassword.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				ed.putString("redikerhash", encrypted);//saving the password
				
				if(!School.isDataSyncedForCurrentSchool(this,Utility.getCurrentSchoolId(this))){
					// The static flag is set before GeneralSettingsActivity starts because the
					// current school's data has not been synced; otherwise the user goes straight
					// to the student list.
					GeneralSettingsActivity.activeYearChanged = true;
					finish();
					Intent startIntent = new Intent(getBaseContext(), GeneralSettingsActivity.class);
					startActivity(startIntent);
				} else navigateToNextActivity();
				
			} else if ("2".equalsIgnoreCase(response)) {
				DisplayAlert(getResources().getString(R.string.invaid_pwd));
			} else {
				// settings_collected is cleared and committed before killApp runs.
				ed.putBoolean("settings_collected", false); 
				ed.apply();
				try {
					killApp(getResources().getString(R.string.device_inactive_msg));
				} catch (ADPException e) {
					e.printStackTrace();
				}
			}
		} 
		ed.apply();
		ed.apply();
	}
	

	@Override
	public void onFailure(Exception exception,String id) {
		// A session that is neither logged out nor expired, with a typed password matching the
		// stored one, may continue offline. For example, with an expiry of 72, a login 10 hours
		// ago and a grace of 24, loginValidityHrs is 62 and the alert shows 86 hours, as "3 days
		// 14 hours".
		if(!loggedOut && !loginExpired()){
			if (password.equals(edpassword.getText().toString())) {
				loginValidityHrs = getLoginValidityHrs();
				alert=WARNING_TIME_EXISTS;
				showMessage(exception,loginValidityHrs + getGraceTime());
			} else {
				DisplayAlert(getResources().getString(R.string.invaid_pwd));
			}
		}else{//INVALID SESSION HENCE DATA WIPE						 
			// An expired or logged-out session only gets the grace time that remains.
			alert=GRACE_TIME_EXISTS;
			setLogoutAlarmAndNavigate(exception);
		}
	}
	
	/**
	 * With a matching password, any hours still left within expiry plus grace are offered in an
	 * alert; at zero or below, alarms are cancelled and killApp shows the data-wipe message. A
	 * wrong password resets alert so that OK only clears the field.
	 */
	private void setLogoutAlarmAndNavigate(Exception exception) {
		
		if (password.equals(edpassword.getText().toString())) {
			loginValidityHrs = getDataValidityHrs(); 
			if(loginValidityHrs>0)
				showMessage(exception,loginValidityHrs);
			else{
				alert=0;
				Utility.cancelAlarms(LoginActivity.this);
				try {
					killApp(getResources().getString(R.string.data_wipe_msg));
				} catch (ADPException e) {
					e.printStackTrace();
				}
			}	
		} else {
			alert=0;
			DisplayAlert(getResources().getString(R.string.invaid_pwd));
		}
	}

	/**
	 * Expiry plus grace minus the hours elapsed since "loggedin_time". With an expiry of 72 and a
	 * grace of 24, 90 elapsed hours give 6, and 100 give -4, which leads to the data wipe.
	 */
	private int getDataValidityHrs() {
		SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this);
		long millis = referenceName.getLong("loggedin_time", 0);
		int graceTime = getGraceTime();
		return Utility.getExpiryTime(this) + graceTime - (convertToHr(System.currentTimeMillis())	- convertToHr(millis));
	}

	/**
	 * Formats hours over 24 as days plus leftover hours: 50 gives "2 days 2 hours", 48 gives "2
	 * days", and 24 stays "24 hours". The message prefix depends on the exception kind, checked in
	 * this order: network, then timeout or socket, then SAX; classes match exactly, not by
	 * subclass.
	 */
	private void showMessage(Exception exception, int loginValidityHrs) {
		String str = "";		
		if (loginValidityHrs > 24) {			
			str = str + loginValidityHrs / 24 + " " + getResources().getString(R.string.days);
			if (loginValidityHrs % 24 > 0)
				str = str + " " + loginValidityHrs % 24 + " " + getResources().getString(R.string.hours);
		}else 
			str = str + loginValidityHrs + " " + getResources().getString(R.string.hours);
					
		if(isNetworkException(exception))
			DisplayAlert(getResources().getString(R.string.login_validity_msg) + " " + str);
		else if(ConnectTimeoutException.class.equals(exception.getClass()) || SocketTimeoutException.class.equals(exception.getClass()) || SocketException.class.equals(exception.getClass()))
			DisplayAlert(getResources().getString(R.string.server_timeout_data_validity_msg) + " " + str);
		else if(SAXException.class.equals(exception.getClass()))
			DisplayAlert(getResources().getString(R.string.service_error) + " " + exception.getMessage() + " " + getResources().getString(R.string.sync_server_msg) + " " + str);
		else
			DisplayAlert(getResources().getString(R.string.unable_process_request) + " " + getResources().getString(R.string.sync_server_msg) + " " + str);
	}

	/**
	 * Hours left before expiry, without grace; the value turns negative once the elapsed hours
	 * exceed the expiry.
	 */
	private int getLoginValidityHrs() {			 
		SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this); 
		long login_time = referenceName.getLong("loggedin_time", 0);	
		return Utility.getExpiryTime(LoginActivity.this) - (convertToHr(System.currentTimeMillis()) - convertToHr(login_time));
	}

	private boolean loginExpired() {		
		SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing "loggedin_time" defaults to 0, the epoch, so the login counts as expired. The
		// cutoff is the login time plus getLoginValidity() minutes, and reaching it exactly
		// already counts as expired.
		long millis = referenceName.getLong("loggedin_time", 0);		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.add(Calendar.MINUTE, getLoginValidity());		
		return System.currentTimeMillis()-cal.getTimeInMillis()>=0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		
		// Only the first grant result is checked, and the request code is not. A denial, or an
		// empty result from an interrupted request, closes every activity in this task through
		// finishAffinity.
		if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			DeviceInfo.getDeviceInfo(LoginActivity.this);
			DeviceInfo.getDeviceInfoFromDB(LoginActivity.this);
			authenticateUser();
        }else{
        	finishAffinity();
        }		
	}
	
	
	
	/**
	 * Sends the task to the background, then ends the process; any exception along the way is
	 * ignored.
	 */
	@Override
    public void onBackPressed() {
        try {
            this.moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } catch (Exception ignored) {}
    }
	
	/**
	 * Returns true without adding items, so the options menu is empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	 

}
