/*
 * Overrides setMenu so that the given options menu gets the items of R.menu.settings_menuoptions
 * through the activity's MenuInflater; super is not called, so the base class items are not added.
 */
package com.ralnovel.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.ralnovel.activity.R;

public class SettingsMenuOption extends MenuOption {

	private Menu mSettingsMenu;

	@Override
	public void setMenu(Activity passedActivity, Menu passedMenu) {
		mSettingsMenu = passedMenu;
        
		passedActivity.getMenuInflater().inflate(R.menu.settings_menuoptions, mSettingsMenu);
	}
	
	
	@Override
	public void onMenuClick(Activity passedActivity, MenuItem item){
		item.getItemId();
	}
}
