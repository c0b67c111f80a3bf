/*
 * Downloads the current school's settings in the background and passes them to
 * SchoolSettingsParser, keeping a progress dialog that cannot be cancelled on screen meanwhile.
 * Unlike tasks that accept a manualSync flag, it always builds its WebService with false and gives
 * the parser only the context, response and school id. Results and errors travel in an
 * AsyncTaskResult to onPostExecute, which calls the callback's onSuccess or onFailure with the
 * SCHOOLSETTINGS tag.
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
import com.ralnovel.xmlparser.SchoolSettingsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class SchoolSettingsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	IDownloadCallback dc = null;
	Context context;
	ProgressDialog progressDialog;
	public static final String SCHOOLSETTINGS = "schoolsettings";
	
	/**
	 * No sync flag is taken here; the callback must be a Context or the cast below throws.
	 */
	public SchoolSettingsService(IDownloadCallback dc) {
		this.context = (Context) dc;
		this.dc = dc;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Uses the constructor's context, because doInBackground has not yet replaced it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.downld_schoolsettings));
		progressDialog.setCancelable(false);
		progressDialog.show();
	} 

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... params) {
		// The Context passed to execute is used from here on.
		context = params[0];
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// An unset "url" preference yields just the path resource.
			String url = prefs.getString("url", "") + params[0].getResources().getString(R.string.path) ;
			// The sync flag is fixed to false for every run of this task.
			WebService dws = new WebService(context, url, false);
			InputSource result = dws.execute(25, false, "", Utility.getCurrentSchoolId(context));
			SchoolSettingsParser parser = new SchoolSettingsParser(context, result, Utility.getCurrentSchoolId(context));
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
		
		// Reached only when no exception was thrown; getError is null, so the callback's onSuccess
		// runs.
		return new AsyncTaskResult<String>("");
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
        if (result.getError() != null) {
            // The callback learns of the failure only through this exception object.
            this.dc.onFailure(result.getError(), SCHOOLSETTINGS);
        } else {
            this.dc.onSuccess("", SCHOOLSETTINGS);
        }
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Null when doInBackground has already dismissed and cleared it.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;	
		}
	}
}
