package com.ralnovel.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

import com.ralnovel.activity.R;

/**
 * A class to set the appropriate Menu options to the student list screen
 * 
 */
public class StudentListMenuOption extends MenuOption {

	/**
	 * The menu passed to the last setMenu call.
	 */
	private Menu mMenu;

	/**
	 * Inflates the student list menu items into the given menu, adding to any items already there.
	 */
	@Override
	public void setMenu(Activity activity, Menu menu) {
		mMenu = menu;
		
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.studentlist_menuoptions, mMenu);
		
		return;
	}

}
