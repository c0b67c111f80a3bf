/*
 * Fetches relations data for the current school on a background thread and passes the response to
 * RelationsParser while a progress dialog that cannot be cancelled is on screen. The caller builds
 * the task with a callback that is also a Context, then calls execute with a Context. onPreExecute
 * shows the dialog, doInBackground downloads and parses, and onPostExecute reports to the callback
 * under the RELATIONS tag. Exceptions are caught and carried in an AsyncTaskResult rather than
 * thrown.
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
import com.ralnovel.xmlparser.RelationsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class RelationsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	IDownloadCallback dc = null;
	Context context;
	ProgressDialog progressDialog;
	/**
	 * Tag sent with every callback, so a receiver shared by several download tasks can tell which
	 * one finished.
	 */
	public static String RELATIONS = "relations";
	private boolean manualSync;
	
	public RelationsService(IDownloadCallback dc, boolean manualSync) {
		// The callback must itself be a Context, such as an Activity, or this cast throws
		// ClassCastException.
		this.context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.downld_relations_info));
		progressDialog.setCancelable(false);
		progressDialog.show();		
	}
	@Override
	protected AsyncTaskResult<String> doInBackground(Context... params) {
		// Overwrites the constructor's context with the first execute argument, so execute must be
		// given a Context.
		context = params[0];

		try {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The endpoint is the saved "url" preference, or empty if it was never set, followed
			// by the path string resource.
			String url = prefs.getString("url", "") + params[0].getResources().getString(R.string.path) ;
			WebService dws = new WebService(context, url, manualSync);
			InputSource result = dws.execute(21, false, "", Utility.getCurrentSchoolId(context));
			
			RelationsParser parser = new RelationsParser(context, result, manualSync, Utility.getCurrentSchoolId(context));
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
		
		// Success carries an empty string and no error, and onPostExecute decides only on
		// getError.
		return new AsyncTaskResult<String>("");
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
        if (result.getError() != null) {
            this.dc.onFailure(result.getError(), RELATIONS);
        } else {
            this.dc.onSuccess("", RELATIONS);
        }
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The dialog may already have been dismissed and cleared in doInBackground.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;	
		}
	}

}
