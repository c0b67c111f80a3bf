/*
 * Shows a placeholder layout and triggers the click handler of the activity's dummyFrag image on
 * the first resume after its view is created, and again each time it is shown after being hidden.
 * fromBackground separates that first resume from resumes that follow a pause.
 */
package com.ralnovel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnovel.activity.R;

public class createFragment extends Fragment {
	boolean fromBackground = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dummylayout, container, false);
		fromBackground = false;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause sets the flag, so returning from the background does not click again; only the
		// resume right after onCreateView does.
		if (!fromBackground) {
			ImageView imageView = ((ImageView) getActivity().findViewById(R.id.dummyFrag));
			imageView.performClick();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		fromBackground = true;
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Becoming visible always triggers the click, whatever fromBackground holds.
		if (!hidden) {
			ImageView imageView = ((ImageView) getActivity().findViewById(R.id.dummyFrag));
			imageView.performClick();
		}
	}
}
