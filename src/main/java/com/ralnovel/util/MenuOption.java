/*
 * Default options-menu helper: setMenu adds the items of R.menu.menuoptions through the activity's
 * MenuInflater, and each screen subclass overrides it to use its own resource.
 */
package com.ralnovel.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.ralnovel.activity.R;

public class MenuOption {

	private Menu mMenu;
	
	
	public void setMenu(Activity passedActivity, Menu passedMenu) {
		mMenu = passedMenu;
		passedActivity.getMenuInflater().inflate(R.menu.menuoptions, mMenu);
	}
	
	public void onMenuClick(Activity passedActivity, MenuItem item){
		item.getItemId();
	}
}
