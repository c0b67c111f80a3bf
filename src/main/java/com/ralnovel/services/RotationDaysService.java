/*
 * Downloads rotation-day data for the current school in the background and feeds the response to
 * RotationDaysParser, with a progress dialog that cannot be cancelled shown until the work ends.
 * Construction takes a callback that doubles as the Context for the dialog, and execute must
 * receive a Context for the background work. The outcome is wrapped in an AsyncTaskResult and
 * delivered on the UI thread as onSuccess or onFailure, tagged with ROTATIONDAYS.
 */
package com.ralnovel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovel.activity.R;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.RotationDaysParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class RotationDaysService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	IDownloadCallback dc = null;
	Context context;
	ProgressDialog progressDialog;
	/**
	 * Identifies this task in callbacks to a receiver that handles several downloads.
	 */
	public static String ROTATIONDAYS = "rotationdays";
	private boolean manualSync;

	
	public RotationDaysService(IDownloadCallback dc, boolean manualSync) {
		// Only works when the callback object is a Context; otherwise the cast throws.
		this.context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// setCancelable(false) keeps Back from closing the dialog, so only this task's own dismiss
		// calls remove it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.downld_rotation_days));
		progressDialog.setCancelable(false);
		progressDialog.show();	
	}
	
	@Override
	protected AsyncTaskResult<String> doInBackground(Context... params) {
		// Background work uses the Context passed to execute rather than the callback.
		context = params[0];

		try {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String url = prefs.getString("url", "") + params[0].getResources().getString(R.string.path) ;
			WebService dws = new WebService(context, url, manualSync);
			
			InputSource result = dws.execute(18, false, "", Utility.getCurrentSchoolId(context));
			
			// Parsing runs here, before onPostExecute, so the parser's work is finished by the
			// time success is reported.
			RotationDaysParser parser = new RotationDaysParser(context, result, manualSync, Utility.getCurrentSchoolId(context));
			parser.parse();
			
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		catch (SocketTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}
		catch (SocketException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}
		catch (ConnectTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}
		catch (Exception e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}	 	
		
		return new AsyncTaskResult<String>("");
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
        // Exactly one of onFailure or onSuccess is called for each run.
        if (result.getError() != null) {
            this.dc.onFailure(result.getError(), ROTATIONDAYS);
        } else {
            this.dc.onSuccess("", ROTATIONDAYS);
        }
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The null check covers a dialog already cleared in doInBackground.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;	
		}
	}

}
