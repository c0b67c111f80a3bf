/*
 * Supplies a lazily built list of three sync interval choices whose labels come from string
 * resources. The list is static and shared: it is built with the first context passed and returned
 * unchanged on later calls. Each entry's id stays empty unless set.
 */
package com.ralnovel.datatype;

import android.content.Context;

import com.ralnovel.activity.R;

import java.util.ArrayList;

public class AutoSyncInterval {

	private String interval;
	private String id;
	
	private static ArrayList<AutoSyncInterval> autoSyncIntervals;
	
	
	public AutoSyncInterval() {
		initialize();
	}
	
	private void initialize() {
		id = "";
		interval = "";
	}
	
	private AutoSyncInterval(String interval) {
		id = "";
		this.interval = interval;
	}
	
	public static ArrayList<AutoSyncInterval> getAutoSyncIntervals(Context context) {
		// Built once per process, and every caller gets the same list object, so a change made by
		// one is seen by all.
		if(autoSyncIntervals == null) {
			autoSyncIntervals = new ArrayList<AutoSyncInterval>();
			AutoSyncInterval autoSyncInterval;
			
			autoSyncInterval = new AutoSyncInterval(context.getResources().getString(R.string.every_4_hours));
			autoSyncIntervals.add(autoSyncInterval);
			
			autoSyncInterval = new AutoSyncInterval(context.getResources().getString(R.string.every_day));
			autoSyncIntervals.add(autoSyncInterval);
			
			autoSyncInterval = new AutoSyncInterval(context.getResources().getString(R.string.every_week));
			autoSyncIntervals.add(autoSyncInterval);
		}
		
		return autoSyncIntervals;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}
	
	
}
