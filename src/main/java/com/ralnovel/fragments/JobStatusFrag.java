package com.ralnovel.fragments;

import java.util.ArrayList;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovel.activity.R;

/**
 * Job status panel of the notification screen's drawer: the status of each job sent from that
 * screen while the app runs, newest first, or a sentence while none was sent.
 */
public class JobStatusFrag extends Fragment {

	/** Filled where SendNotifications receives each order's id. */
	public static final ArrayList<String> jobs = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.jobstatuslayout, container, false);
		showJobs(view);
		return view;
	}

	/**
	 * Refills on every showing, because jobs can grow while the panel is hidden and onCreateView
	 * fills it only once.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			showJobs(getView());
		}
	}

	/**
	 * Leaves the layout's own text while the list is empty, so that sentence shows until the first
	 * job is added.
	 */
	private void showJobs(View view) {
		if (!jobs.isEmpty()) {
			((TextView) view.findViewById(R.id.tvJobStatus)).setText(TextUtils.join("\n\n", jobs));
		}
	}
}
