// Stand-in for android.support.v4.app.Fragment (not served at the version the app calls): a fragment created from a <fragment> tag by the stand-in FragmentActivity, which runs its lifecycle; FragmentTransaction hides and shows it.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

	FragmentActivity hostActivity;
	FragmentManager hostManager;
	int lifecycleState;
	int fragmentId;
	boolean fragmentAdded;
	boolean fragmentHidden;
	View fragmentView;

	public Fragment() {
	}

	public final FragmentActivity getActivity() {
		return hostActivity;
	}

	public Context getContext() {
		return hostActivity;
	}

	public final Resources getResources() {
		if (hostActivity == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		return hostActivity.getResources();
	}

	public final FragmentManager getFragmentManager() {
		return hostManager;
	}

	public void startActivity(Intent intent) {
		if (hostActivity == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		hostActivity.startActivityForResult(intent, -1);
	}

	public View getView() {
		return fragmentView;
	}

	public final boolean isAdded() {
		return hostActivity != null && fragmentAdded;
	}

	public final boolean isVisible() {
		return isAdded() && !fragmentHidden && fragmentView != null
				&& fragmentView.getWindowToken() != null
				&& fragmentView.getVisibility() == View.VISIBLE;
	}

	public void onAttach(Context context) {
	}

	/**
	 * These callbacks are empty, and nothing checks that an override calls super, unlike the
	 * support library, which throws SuperNotCalledException when it doesn't.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	public void onActivityCreated(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onHiddenChanged(boolean hidden) {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroyView() {
	}

	public void onDestroy() {
	}

	public void onDetach() {
	}
}
