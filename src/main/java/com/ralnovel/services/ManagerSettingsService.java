/*
 * Downloads manager settings with a plain AsyncTask and reports to an IDownloadCallback tagged
 * with MANAGERSETTINGS. The server URL comes from the "url" entry in the default
 * SharedPreferences. The response goes to ManagerSettingsParser, and the parse return value is not
 * used. doInBackground wraps either an empty string or the caught exception in an AsyncTaskResult.
 * onPostExecute routes on whether that result carries an error.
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
import com.ralnovel.xmlparser.ManagerSettingsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class ManagerSettingsService extends
		AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	public final static String MANAGERSETTINGS = "managersettings";

	ProgressDialog progressDialog;
	IDownloadCallback dc = null;
	Context context;

	/**
	 * dc must be a Context that implements IDownloadCallback, since the dialog in onPreExecute is
	 * built on it.
	 */
	public ManagerSettingsService(IDownloadCallback dc) {
		context = (Context) dc;
		this.dc = dc;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(
				R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(
				R.string.sync_manager_settings));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... params) {
		// This runs before the try, so calling execute without a Context throws here instead of
		// reaching onFailure. From here on the passed Context is used for preferences, resources
		// and the school id.
		context = (Context) params[0];
		try {
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(params[0]);
			
			// With no saved "url" preference the default is "", and the request goes to the path
			// resource alone.
			InputSource iStream = new WebService(
					context,
					sp.getString("url", "") + params[0].getResources().getString(R.string.path), false).execute(
					29, false, "",Utility.getCurrentSchoolId(context));
			ManagerSettingsParser parser = new ManagerSettingsParser(context,
					iStream, Utility.getCurrentSchoolId(context));
			parser.parse();
			progressDialog.dismiss();
			progressDialog = null;
			// An empty string is the success value; the parser produces no result for the
			// listener.
			return new AsyncTaskResult<String>("");
		}
		catch (SocketTimeoutException ex) {
			// All four catches dismiss the dialog and wrap the exception so onPostExecute can
			// report it.
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(ex);
		} catch (SocketException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		} catch (ConnectTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		} catch (Exception ex) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(ex);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
		// A non-null error means one of the catches ran. The listener receives that same exception
		// object.
		if (result.getError() != null) {
			dc.onFailure(result.getError(), MANAGERSETTINGS);
		} else {
			dc.onSuccess("", MANAGERSETTINGS);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The null check matters because doInBackground clears the field once it finishes.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
