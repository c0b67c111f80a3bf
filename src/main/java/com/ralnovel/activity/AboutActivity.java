/*
 * Shows the About screen: a header title and a version line made of the about_version string and
 * the versionName the package manager reports for this app's own package.
 */
package com.ralnovel.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen, opened from the About row of Settings: the app name and its version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setHeaderTitle(R.string.about_title);

		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			tvVersion.setText(getResources().getString(R.string.about_version) + " "
					+ packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the trace is printed and tvVersion keeps its text from
			// the layout.
			e.printStackTrace();
		}
	}
}
