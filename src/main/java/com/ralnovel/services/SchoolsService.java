/*
 * Downloads the school list or school information in the background and passes the response to
 * SchoolParser, showing a blocking progress dialog until the download and parse finish or fail.
 * The constructor's callback also serves as the Context for the dialog, and execute must be given
 * a Context for the network and preference work. The outcome is delivered through an
 * AsyncTaskResult to the callback's onSuccess or onFailure, tagged SCHOOL.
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
import com.ralnovel.xmlparser.SchoolParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class SchoolsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	IDownloadCallback dc = null;
	Context context;
	ProgressDialog progressDialog;
	public static final String SCHOOL = "school";
	private boolean manualSync;
	
	public SchoolsService(IDownloadCallback dc, boolean manualSync) {
		// ClassCastException here if the callback is not a Context.
		this.context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Not cancelable by the user; it is closed in doInBackground or onCancelled.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.downld_school_info));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... params) {
		// Background work switches to the Context supplied to execute.
		context = params[0];
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			String url = prefs.getString("url", "") + params[0].getResources().getString(R.string.path) ;
			WebService dws = new WebService(context, url, manualSync);
			
			// The current school id is still sent with the request, although SchoolParser below is
			// not given it.
			InputSource result = dws.execute(1, false, "", Utility.getCurrentSchoolId(context));
			// The parser receives only the context, the response and the manualSync flag.
			SchoolParser parser = new SchoolParser(context, result, manualSync);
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
		
		// Empty payload with no error signals success to onPostExecute.
		return new AsyncTaskResult<String>("");
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
        if (result.getError() != null) {
            // Each run ends in exactly one of these two callback calls, tagged SCHOOL.
            this.dc.onFailure(result.getError(), SCHOOL);
        } else {
            this.dc.onSuccess("", SCHOOL);
        }
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Guards against dismissing a dialog already cleared on the success or error path.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;	
		}
	}
}
