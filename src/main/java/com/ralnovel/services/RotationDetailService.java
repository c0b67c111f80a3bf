/*
 * Retrieves rotation detail data for the current school off the UI thread and hands it to
 * RotationDetailParser while a blocking progress dialog is shown. The callback passed to the
 * constructor must also be a Context; onPreExecute builds the dialog from it, and doInBackground
 * switches to the Context given to execute. Any exception from the request or parsing is captured
 * in an AsyncTaskResult, and onPostExecute turns that into onFailure or onSuccess tagged
 * ROTATIONDETAIL.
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
import com.ralnovel.xmlparser.RotationDetailParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class RotationDetailService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	IDownloadCallback dc = null;
	Context context;
	ProgressDialog progressDialog;
	public static final String ROTATIONDETAIL = "rotationdetail";
	public static final int GET_ROTATION_DETAILS = 1;
	private boolean manualSync;	
	
	/**
	 * Constructor
	 * @param dc
	 * @param manualSync
	 */
	public RotationDetailService(IDownloadCallback dc, boolean manualSync) {
		// Casting the callback to Context throws ClassCastException for callbacks that are not
		// Contexts.
		this.context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Built and shown on the UI thread before doInBackground starts, so it is on screen for
		// the whole download.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.downld_rotation_details));
		progressDialog.setCancelable(false);
		progressDialog.show();		
	}
	@Override
	protected AsyncTaskResult<String> doInBackground(Context... params) {
		// Requires a Context argument to execute, since params[0] is read unchecked.
		context = params[0];

		try {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Base URL from preferences, empty when unset, with the path resource appended.
			String url = prefs.getString("url", "") + params[0].getResources().getString(R.string.path) ;
			WebService dws = new WebService(context, url, manualSync);
			
			InputSource result = dws.execute(24, false, "", Utility.getCurrentSchoolId(context));
			
			// The same manualSync flag given to the constructor is passed to both WebService and
			// the parser.
			RotationDetailParser parser = new RotationDetailParser(context, result, manualSync, Utility.getCurrentSchoolId(context));
			parser.parse();
			
			progressDialog.dismiss();
			progressDialog = null;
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
		
		// An empty value with a null error is what onPostExecute treats as success.
		return new AsyncTaskResult<String>("");
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
        // Called on the UI thread with whatever doInBackground returned.
        if (result.getError() != null) {
            this.dc.onFailure(result.getError(), ROTATIONDETAIL);
        } else {
            this.dc.onSuccess("", ROTATIONDETAIL);
        }
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Skips dismissal when doInBackground has already cleared the dialog.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}	
	} 	
}
