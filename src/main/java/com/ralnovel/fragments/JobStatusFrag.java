package com.ralnovel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnovel.activity.R;

/**
 * Job status panel of the notification screen's drawer. The activity keeps the job ids of a send
 * only for its result dialog, so the panel shows where they are reported.
 */
public class JobStatusFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jobstatuslayout, container, false);
	}
}
