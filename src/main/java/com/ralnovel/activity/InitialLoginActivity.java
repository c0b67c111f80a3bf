/*
 * Completes the first password entry for a user whose name is already stored in the default
 * preferences. Submitting puts the name and the typed password into the RalnoVelApp singleton and
 * starts LoginService against the stored "url", with this activity as its callback; results come
 * back through onSuccess and onFailure. An accepted login stores the encrypted password under
 * "redikerhash" and records the login and device info. It then picks the next screen from the
 * collected settings, from settings saved on the server, or from a setup alert that leads to
 * downloadSchoolsInfo. The confirm field remembers which confirm dialog is open, so onConfirm and
 * onCancel act on the right one.
 */
package com.ralnovel.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.LoginService;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public class InitialLoginActivity extends BaseActivity implements
		View.OnClickListener,IDownloadCallback {

	private Button btnLogin;
	private TextView tvWelcome, tvPwdMessage; 
	private String username;
	private EditText edpassword;
	/**
	 * Records which question the confirm dialog is asking: SERVER_SETTINGS is set just before the
	 * dialog opens, and onConfirm or onCancel resets it to 0.
	 */
	private int confirm =0;
	private final int SERVER_SETTINGS=1;
	/**
	 * Chooses the onAlertOK branch: INVALID_SCHOOL_CODE opens the web service settings screen, and
	 * any other value only clears the password.
	 */
	private int alert=0;
	private final int INVALID_SCHOOL_CODE=1;
	LinearLayout rootLayout;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial_login);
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
		
	}
	
	/**
	 * Orientation changes swap width and height, so the background and the size-dependent layout
	 * are recomputed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setBackground(rootLayout);
		setLayout();
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Sizes the welcome text and the input padding from the full display size. A 1080 x 1920
	 * screen gives 35 sp text (width over 550) and 200 px top padding (height over 1000); a 480 x
	 * 800 screen gives 18 sp and 50 px.
	 */
	@SuppressWarnings("deprecation")
	private void setLayout() {
		WindowManager windowManager = getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		// Falls back to getSize where the platform has no getRealSize method.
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
	
	private void setBackground(LinearLayout rootLayout) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { 
			rootLayout.setBackgroundResource(R.drawable.login_bg);
		} else {
			rootLayout.setBackgroundResource(R.drawable.login_bg_landscape);
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Override onResume method. 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The password field is emptied whenever the screen returns to the foreground.
		edpassword.setText("");
	}

	/**
	 * Method initialize variables and UI
	 */
	private void initialize() {
		tvWelcome = (TextView) findViewById(R.id.tvWelcome);
		tvPwdMessage = (TextView) findViewById(R.id.tvPwdMessage); 
		edpassword = (EditText) findViewById(R.id.login_edPassword);
		btnLogin = (Button) findViewById(R.id.login_submitBtn);
		SharedPreferences referenceName = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing username gives an empty string, so the welcome line then shows only the
		// greeting.
		username = referenceName.getString("username", "");
		tvWelcome.setText(getResources().getString(R.string.welcome) + " " + username);
		tvPwdMessage.setText(getResources().getString(R.string.enter_password));
	}

	/**
	 * set event listeners to login variable
	 */
	private void setListeners() {
		edpassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
				// Only key-down triggers a login, so the key-up of the same press does not submit
				// again; other keys return false so typing still reaches the field.
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||keyCode==KeyEvent.KEYCODE_ENTER) {					
					authenticateUser();
					return true;
				} 
				return false;
			}
		});
		 
		btnLogin.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		int eventsource_Id = v.getId();
		switch (eventsource_Id) {
		case R.id.login_submitBtn:
			authenticateUser();			
			break;
		default:
			break;
		}
	}
	
	/**
	 *  Method to authenticate the username and password entered  
	 */
	private void authenticateUser() {  
		SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this);
		String password = edpassword.getText().toString();
		String webServiceURL = referenceName.getString("url", "");
		RalnoVelApp appState = RalnoVelApp.getInstance();
        // onSuccess reads the password back from this singleton when it saves the encrypted copy.
        appState.setUserName(username);
        appState.setPassword(password);
		if (haveInternet()) {
			LoginService loginService = new LoginService(this);
			loginService.execute(webServiceURL);
		} else {
			// Offline, no service runs; the network error is routed through onFailure like any
			// failed request.
			onFailure(new Exception(getResources().getString(R.string.netwrok_error)),"");
		}
	}

	@Override
	public void onAlertOK(int reqCode) { 
		if(alert!=INVALID_SCHOOL_CODE)
				edpassword.setText("");
		else{
			// alert is reset so a later OK only clears the password, and the static flag is set
			// before WebSrvcSettingsActivity starts.
			alert=0;
			WebSrvcSettingsActivity.invalidSchoolCode = true;
			Intent startIntent = new Intent(getBaseContext(), WebSrvcSettingsActivity.class);
			startActivity(startIntent);
		}
	}

	/**
	 * Back on key-down finishes this screen and broadcasts "kill"; any other key returns false so
	 * default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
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
		if (type.equals(LoginService.LOGIN)) {
			// Compared case-insensitively; "false" shows the invalid-password alert, and any other
			// text changes nothing.
			if ("true".equalsIgnoreCase(response)) {
				SharedPreferences referenceName = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor ed = referenceName.edit();
				String encrypted = null;
				try {
					// the password the server accepted; a screen recreated meanwhile has cleared the field
					encrypted = encrypt(RalnoVelApp.getInstance().getPassword());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If encrypt threw, encrypted is still null, and putString with null removes the
				// "redikerhash" key instead of storing a value.
				ed.putString("redikerhash", encrypted);
				ed.apply();
				ed.apply();
				Utility.loggedIn(InitialLoginActivity.this);
				DeviceInfo.save(InitialLoginActivity.this);
				try {
					// If ADPException is thrown, generalSettings keeps its earlier value, possibly
					// null, which the check below handles.
					generalSettings = GeneralSettings.getGeneralSettings(InitialLoginActivity.this,Utility.getCurrentSchoolId(this));
				} catch (ADPException e) {
					e.printStackTrace();
				}
				referenceName.getBoolean("userinvalid", false);				
				// Collected settings with a non-blank current school go straight to
				// DisciplineSettingsActivity; finishing first keeps this screen off the back
				// stack.
				if (isSettingsCollected() && generalSettings!=null && 
						generalSettings.getCurrentSchool()!=null && !"".equals(generalSettings.getCurrentSchool().trim())) {					
					finish();
					Intent startIntent = new Intent(getBaseContext(), DisciplineSettingsActivity.class);
					startActivity(startIntent);
				} else if (Utility
						.isSettingsSavedOnServer(InitialLoginActivity.this)) {
					// Set before the dialog so that onConfirm knows the answer concerns
					// downloading the server settings.
					confirm = SERVER_SETTINGS;
					confirm(getResources().getString(R.string.server_settings_confirm));
				} else {
					displayAlert(getResources().getString(R.string.setup_msg));
				}
				
			} else if ("false".equalsIgnoreCase(response)) {
				DisplayAlert(getResources().getString(R.string.invaid_pwd));
			}
		}else if (type.equals("school")) { 			 
			// A "school" result clears the current school, then replaces this screen with
			// GeneralSettingsActivity.
			School.clearCurrentSchool();
			finish();
			Intent startIntent = new Intent(getBaseContext(),GeneralSettingsActivity.class);
			startActivity(startIntent);
		}
	}
	
	@Override
	protected void onConfirm() {	
		// Acts only on the server-settings question, then clears confirm so that confirm dialogs
		// of other kinds are ignored here.
		if(confirm==SERVER_SETTINGS){
			Utility.setSettingsCollected(this);
			downloadSchoolsInfo(false);
			confirm = 0;
		} 
	}
	
	@Override
	protected void onCancel() {
		// Declining falls back to the same setup alert that is shown when the server holds no
		// settings.
		confirm = 0;
		displayAlert(getResources().getString(R.string.setup_msg));
	}
	
	
	/**
	 * The dialog is not cancelable, so the only exit is OK, which starts
	 * downloadSchoolsInfo(false).
	 */
	private void displayAlert(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(getResources().getString(R.string.setup_title));
		// set dialog message
		alertDialogBuilder.setMessage(message).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								downloadSchoolsInfo(false);
							}
						});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
		
	@Override
	public void onFailure(Exception exception,String id) {
		// Classes match by exact equality rather than instanceof, so a subclass misses its own
		// branch; the SAX branch appends the parser message to the service error text.
		if(SAXException.class.equals(exception.getClass()))
			DisplayAlert(getResources().getString(R.string.service_error) + " " + exception.getMessage());
		else if(isNetworkException(exception))
			DisplayAlert(exception.getMessage());
		else if(ConnectTimeoutException.class.equals(exception.getClass()) || SocketTimeoutException.class.equals(exception.getClass()) || SocketException.class.equals(exception.getClass()))
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		else
			DisplayAlert(getResources().getString(R.string.unable_process_request));
	}

	/**
	 * Returns true without adding items, so the options menu is empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		return true;
	}
		
}
