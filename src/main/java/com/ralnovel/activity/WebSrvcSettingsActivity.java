package com.ralnovel.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnovel.services.UserRegisterationService;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**
 * First-run screen: takes the web service URL, school code and user code, registers the device
 * with UserRegisterationService and then opens InitialLoginActivity. The app comes back here after
 * a data wipe or log-out.
 */
public class WebSrvcSettingsActivity extends BaseActivity implements
		View.OnClickListener {

	// Set by the alarm receivers and auto-sync before they start this screen after a wipe.
	public static boolean dbCorrupted;
	// Set by InitialLoginActivity before it returns here.
	static boolean invalidSchoolCode;

	private EditText etUrl, etSchoolCode, etUserCode;
	private Button btnRegister;
	private String url, schoolCode, userCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.websrvc_settings);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// getActionBar returns null when the theme has no action bar.
			actionBar.hide();
		}

		setHeaderTitle(R.string.websrvc_title);
		initialize();
		showMessages();
	}

	/**
	 * The fields start with the values saved by the last registration, if any.
	 */
	private void initialize() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		etUrl = (EditText) findViewById(R.id.etUrl);
		etSchoolCode = (EditText) findViewById(R.id.etSchoolCode);
		etUserCode = (EditText) findViewById(R.id.etUserCode);
		btnRegister = (Button) findViewById(R.id.btnRegister);

		etUrl.setText(preferences.getString("url", ""));
		etSchoolCode.setText(preferences.getString("schoolCode", ""));
		etUserCode.setText(preferences.getString("userCode", ""));

		btnRegister.setOnClickListener(this);
	}

	/**
	 * Shows why the app came back here: the "message" extra of killApp(String), a wipe by the
	 * alarm receivers or auto-sync, or an invalid school code.
	 */
	private void showMessages() {
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			DisplayAlert(message);
		}
		// The static flags are cleared once shown, so each message appears only once.
		if (dbCorrupted) {
			dbCorrupted = false;
			setMessageShown(true);
			DisplayAlert(getResources().getString(R.string.data_wipe_msg));
		}
		if (invalidSchoolCode) {
			invalidSchoolCode = false;
			DisplayAlert(getResources().getString(R.string.invalid_schoolcode));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegister:
			registerUser();
			break;
		default:
			break;
		}
	}

	/**
	 * Request 30 reads the codes from RalnoVelApp; the preferences are written only once the
	 * server accepts the registration.
	 */
	private void registerUser() {
		// The trimmed values are the ones checked, sent and, on success, saved.
		url = etUrl.getText().toString().trim();
		schoolCode = etSchoolCode.getText().toString().trim();
		userCode = etUserCode.getText().toString().trim();

		// The checks run in the order URL, school code, user code; only the first empty field is
		// reported.
		if ("".equals(url)) {
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		} else if ("".equals(schoolCode)) {
			DisplayAlert(getResources().getString(R.string.invalid_schoolcode));
		} else if ("".equals(userCode)) {
			DisplayAlert(getResources().getString(R.string.invalid_user));
		} else {
			RalnoVelApp appState = RalnoVelApp.getInstance();
			// Set before the request, which reads the codes from RalnoVelApp.
			appState.setSchoolCode(schoolCode);
			appState.setUserCode(userCode);
			if (haveInternet()) {
				new UserRegisterationService(this).execute(url);
			} else {
				// Being offline is reported through the same onFailure path as a failed request.
				onFailure(new Exception(getResources().getString(R.string.netwrok_error)),
						UserRegisterationService.REGISTER);
			}
		}
	}

	@Override
	public void onSuccess(String response, String type) {
		if (UserRegisterationService.REGISTER.equals(type)) {
			// Only "Y", in any case, counts as an accepted registration.
			if ("Y".equalsIgnoreCase(response)) {
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(this).edit();
				editor.putString("url", url);
				editor.putString("schoolCode", schoolCode);
				editor.putString("userCode", userCode);
				editor.putBoolean("register", true);
				// apply updates the in-memory preferences at once and writes to disk later, so the
				// next screen already sees the values.
				editor.apply();

				// This screen is finished before the login starts, so Back does not return here.
				finish();
				startActivity(new Intent(getBaseContext(), InitialLoginActivity.class));
			} else {
				// The other accepted answers are the texts of the matching string resources.
				DisplayAlert(response);
			}
		}
	}

	@Override
	public void onFailure(Exception exception, String type) {
		// The exception classes are compared exactly, so a subclass of these exceptions falls
		// through to the later branches.
		if (SAXException.class.equals(exception.getClass()))
			DisplayAlert(getResources().getString(R.string.service_error) + " " + exception.getMessage());
		else if (isNetworkException(exception))
			DisplayAlert(exception.getMessage());
		else if (ConnectTimeoutException.class.equals(exception.getClass()) || SocketTimeoutException.class.equals(exception.getClass()) || SocketException.class.equals(exception.getClass()))
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		else
			DisplayAlert(getResources().getString(R.string.unable_process_request));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
