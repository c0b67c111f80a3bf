/*
 * Overrides setMenu so that the given options menu gets the items of R.menu.schedule_menuoptions
 * through the activity's MenuInflater; super is not called, so the base class items are not added.
 */
package com.ralnovel.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.ralnovel.activity.R;

public class SchedulesMenuOption extends MenuOption {

	private Menu mMenu;

	@Override
	public void setMenu(Activity passedActivity, Menu passedMenu) {
		mMenu = passedMenu;
        
		passedActivity.getMenuInflater().inflate(R.menu.schedule_menuoptions, mMenu);
	}
	
	@Override
	public void onMenuClick(Activity passedActivity, MenuItem item){
		item.getItemId();
	}
}
