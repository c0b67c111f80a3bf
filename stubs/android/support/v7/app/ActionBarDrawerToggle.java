// Stand-in for android.support.v7.app.ActionBarDrawerToggle (not served here): a DrawerLayout.DrawerListener that opens or closes the start drawer on the Home item.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final DrawerLayout toggledDrawerLayout;

	/**
	 * The activity and both description resources are ignored and no indicator icon is drawn,
	 * unlike the support toggle, which puts an animated indicator on the action bar.
	 */
	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		toggledDrawerLayout = drawerLayout;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home) {
			if (toggledDrawerLayout.isDrawerOpen(Gravity.START)) {
				toggledDrawerLayout.closeDrawer(Gravity.START);
			} else {
				toggledDrawerLayout.openDrawer(Gravity.START);
			}
			return true;
		}
		return false;
	}

	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	public void onDrawerOpened(View drawerView) {
	}

	public void onDrawerClosed(View drawerView) {
	}

	public void onDrawerStateChanged(int newState) {
	}
}
