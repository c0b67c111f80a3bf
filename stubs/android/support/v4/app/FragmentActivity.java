// Stand-in for android.support.v4.app.FragmentActivity (not served at the version the app calls): creates the support fragments named by <fragment> tags in its layout and drives their lifecycle from its own.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * No fragment state is saved in onSaveInstanceState or restored on recreation, unlike the support
 * FragmentActivity, which saves and restores its fragments.
 */
public class FragmentActivity extends Activity {

	private final FragmentManager supportFragmentManager = new FragmentManager(this);

	public FragmentManager getSupportFragmentManager() {
		return supportFragmentManager;
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if (!"fragment".equals(name)) {
			return super.onCreateView(parent, name, context, attrs);
		}
		return supportFragmentManager.inflateFragment(parent, context, attrs);
	}

	@Override
	protected void onStart() {
		super.onStart();
		supportFragmentManager.dispatchState(FragmentManager.ACTIVITY_CREATED);
		supportFragmentManager.execPendingActions();
		supportFragmentManager.dispatchState(FragmentManager.STARTED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		supportFragmentManager.execPendingActions();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		supportFragmentManager.dispatchState(FragmentManager.RESUMED);
		supportFragmentManager.execPendingActions();
	}

	@Override
	protected void onPause() {
		super.onPause();
		supportFragmentManager.dispatchState(FragmentManager.STARTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		supportFragmentManager.dispatchState(FragmentManager.ACTIVITY_CREATED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		supportFragmentManager.dispatchState(FragmentManager.INITIALIZING);
	}
}
