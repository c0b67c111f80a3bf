// Stand-in for android.support.v4.widget.DrawerLayout (not served here): a FrameLayout whose start/end-gravity children are drawers, still laid out but invisible while closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Drawers move only through these calls: there is no edge swipe, no tap on the content to close
 * them and no back-key closing, all of which the support DrawerLayout has.
 */
public class DrawerLayout extends FrameLayout {

	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}

	private static final int DRAWER_STATE_IDLE = 0;
	private static final int DRAWER_STATE_SETTLING = 2;

	private DrawerListener drawerListener;
	private final ArrayList<View> openedDrawers = new ArrayList<View>();

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawerListener(DrawerListener listener) {
		drawerListener = listener;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (isDrawerView(child)) {
			child.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens at once, with no slide or scrim. The listener gets a single onDrawerSlide at 1 between
	 * SETTLING and IDLE, unlike the support class, which reports a run of offsets as the drawer
	 * animates.
	 */
	public void openDrawer(View drawerView) {
		checkDrawerView(drawerView);
		if (openedDrawers.contains(drawerView)) {
			return;
		}
		if (drawerListener != null) {
			drawerListener.onDrawerStateChanged(DRAWER_STATE_SETTLING);
		}
		drawerView.setVisibility(View.VISIBLE);
		openedDrawers.add(drawerView);
		if (drawerListener != null) {
			drawerListener.onDrawerSlide(drawerView, 1f);
			drawerListener.onDrawerOpened(drawerView);
			drawerListener.onDrawerStateChanged(DRAWER_STATE_IDLE);
		}
	}

	public void closeDrawer(View drawerView) {
		checkDrawerView(drawerView);
		if (!openedDrawers.contains(drawerView)) {
			return;
		}
		if (drawerListener != null) {
			drawerListener.onDrawerStateChanged(DRAWER_STATE_SETTLING);
		}
		drawerView.setVisibility(View.INVISIBLE);
		openedDrawers.remove(drawerView);
		if (drawerListener != null) {
			drawerListener.onDrawerSlide(drawerView, 0f);
			drawerListener.onDrawerClosed(drawerView);
			drawerListener.onDrawerStateChanged(DRAWER_STATE_IDLE);
		}
	}

	public boolean isDrawerOpen(View drawerView) {
		checkDrawerView(drawerView);
		return openedDrawers.contains(drawerView);
	}

	public void openDrawer(int gravity) {
		openDrawer(findDrawerWithGravity(gravity));
	}

	public void closeDrawer(int gravity) {
		closeDrawer(findDrawerWithGravity(gravity));
	}

	public boolean isDrawerOpen(int gravity) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child) && horizontalGravity(child) == horizontalGravity(gravity)) {
				return openedDrawers.contains(child);
			}
		}
		return false;
	}

	private View findDrawerWithGravity(int gravity) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child) && horizontalGravity(child) == horizontalGravity(gravity)) {
				return child;
			}
		}
		throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
	}

	private int horizontalGravity(int gravity) {
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private int horizontalGravity(View child) {
		return horizontalGravity(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity);
	}

	private boolean isDrawerView(View child) {
		int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
			return false;
		}
		return (Gravity.getAbsoluteGravity(gravity, child.getLayoutDirection()) & (Gravity.LEFT | Gravity.RIGHT)) != 0;
	}

	private void checkDrawerView(View drawerView) {
		if (!isDrawerView(drawerView)) {
			throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
		}
	}
}
