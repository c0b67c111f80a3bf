package com.ralnovel.util;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralnovel.activity.RalnoVelApp;

/**
 * AsyncTask that registers itself with RalnoVelApp while it runs, under its activity's class.
 * When that activity is recreated, the tasks are detached from the old instance and attached to
 * the new one, so a task that finishes afterwards sees the new activity in mActivity.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Static so the lifecycle callbacks are registered once per app instance, not once per task.
	 */
	private static Application registeredApp;

	private RalnoVelApp mApp;
	protected Activity mActivity;

	public CustomAsyncTask(Activity activity) {
		mActivity = activity;
		// getInstance also creates the app's task map.
		mApp = RalnoVelApp.getInstance();
		// Registers only for an app instance not seen before; otherwise every new task would add
		// another set of callbacks.
		if (registeredApp != mApp) {
			registeredApp = mApp;
			mApp.registerActivityLifecycleCallbacks(new RecreationCallbacks());
		}
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
		// mActivity is set before either hook runs, so the hooks see the new value.
		if (mActivity == null) {
			onActivityDetached();
		} else {
			onActivityAttached();
		}
	}

	protected void onActivityAttached() {
	}

	protected void onActivityDetached() {
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work, so a recreation during doInBackground
		// finds the task registered.
		mApp.addTask(mActivity, this);
	}

	@Override
	protected void onPostExecute(Result result) {
		// A subclass overriding this must call super, or the task stays registered after it ends.
		mApp.removeTask(this);
	}

	@Override
	protected void onCancelled() {
		// onPostExecute does not run for a cancelled task, so this end path also unregisters.
		mApp.removeTask(this);
	}

	/**
	 * Detaches the tasks of an activity destroyed for a configuration change and attaches them
	 * to the instance created from its saved state.
	 */
	private static class RecreationCallbacks implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Only a creation from saved state is a recreation; a fresh start has no tasks to take
			// over.
			if (savedInstanceState != null) {
				RalnoVelApp.getInstance().attach(activity);
			}
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Only a destruction for a configuration change detaches; other destructions leave the
			// tasks registered.
			if (activity.isChangingConfigurations()) {
				RalnoVelApp.getInstance().detach(activity);
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}
}
