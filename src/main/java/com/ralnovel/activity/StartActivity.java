/*
 * Acts as a splash screen that first makes sure five runtime permissions are granted. Once all are
 * granted, it sets a background that depends on orientation and, after three seconds, opens either
 * the web service settings screen or the login screen, then finishes itself. Denied permissions
 * are requested again only when the system says a rationale should be shown; otherwise a toast
 * appears and the activity closes. The handler and runnable fields are shared with onBackPressed,
 * which cancels the pending navigation.
 */
package com.ralnovel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	Handler handler;
	Runnable runnable;
	LinearLayout rootLayout;
	/**
	 * Identifies this request in onRequestPermissionsResult; re-requests reuse it, so the same
	 * case handles each round.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 200;
	String[] PERMISSIONS = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
							android.Manifest.permission.RECORD_AUDIO,
							android.Manifest.permission.CAMERA,
							android.Manifest.permission.READ_PHONE_STATE,
							android.Manifest.permission.CALL_PHONE};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// When anything is missing, the splash flow starts from the all-granted branch of
		// onRequestPermissionsResult instead of here.
		if (!Utility.hasPermissions(this, PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_ID_MULTIPLE_PERMISSIONS);
		}else {
			rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
			setBackground(rootLayout);
			// FIRSTRUN defaults to true, so a missing key leads to the settings screen; nothing in
			// this class writes the key.
			final Class<?> activityClass = appIsFirstRun() ? WebSrvcSettingsActivity.class : LoginActivity.class;
			handler = new Handler();
			// start the next screen after 3 seconds
			runnable = new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getBaseContext(), activityClass);
					startActivity(intent);
					// make sure we close the splash screen so the user won't come back when it presses back key
					finish();
					// Applied right after startActivity and finish so the fade animations replace
					// the default transition.
					overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
				}
			};
			handler.postDelayed(runnable, 3000);// wait for 3 seconds 
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_ID_MULTIPLE_PERMISSIONS: {
				// An empty result array, which Android sends when the request is interrupted,
				// leaves the splash showing with no navigation scheduled.
				if (grantResults.length > 0) {
					List<String> deniedPermissions = new ArrayList<>();
					// permissions and grantResults are parallel arrays, so index i pairs each name
					// with its result.
					for (int i = 0; i < permissions.length; i++) {
						if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
							deniedPermissions.add(permissions[i]);
						}
					}
					if (deniedPermissions.size() > 0) {
						List<String> contactPermissions = new ArrayList<>();
						String[] deniedPermissionList = deniedPermissions.toArray(new String[deniedPermissions.size()]);
						for(int i=0; i<deniedPermissions.size(); i++){
							// Only permissions that still allow a rationale are asked for again;
							// e.g. if camera was denied with "don't ask again" and audio was
							// denied once, only audio is requested, and a later result with audio
							// granted counts as all granted.
							if(ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermissionList[i])){
								contactPermissions.add(deniedPermissionList[i]);
							}
						}
						if (contactPermissions.size() > 0) {
							// You can directly ask for the permission.
							String[] contactPermissionNames = contactPermissions.toArray(new String[contactPermissions.size()]);
							ActivityCompat.requestPermissions(this, contactPermissionNames, REQUEST_ID_MULTIPLE_PERMISSIONS);
						}else{
							Toast.makeText(this, "Please enable permissions", Toast.LENGTH_LONG).show();
							finish();
						}
					}else {
						rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
						setBackground(rootLayout);
						final Class<?> activityClass = appIsFirstRun() ? WebSrvcSettingsActivity.class : LoginActivity.class;
						handler = new Handler();
						// start the next screen after 3 seconds
						runnable = new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(getBaseContext(), activityClass);
								startActivity(intent);
								// make sure we close the splash screen so the user won't come back when it presses back key
								finish();
								overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
							}
						};
						handler.postDelayed(runnable, 3000);// wait for 3 seconds
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// If permissions were requested, rootLayout may still be null here, so no background is set.
		if (rootLayout != null) setBackground(rootLayout);
		super.onConfigurationChanged(newConfig);
	}
	
	private void setBackground(LinearLayout rootLayout){
		 if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			 rootLayout.setBackgroundResource(R.drawable.splash);
	     }
	     else{
	    	 rootLayout.setBackgroundResource(R.drawable.splash_landscape);
	     }
	}
	 @Override
	public void onBackPressed() {
		// Cancels the delayed runnable so the next screen does not open after the user leaves;
		// handler is null while permissions are still pending.
		if (handler != null) handler.removeCallbacks(runnable);
		super.onBackPressed();
	}
	
	private boolean appIsFirstRun() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean b = sp.getBoolean("FIRSTRUN", true);
		return b;
	}
}
