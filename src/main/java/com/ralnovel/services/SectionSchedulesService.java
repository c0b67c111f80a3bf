/*
 * Fetches section schedules for the current school on a background thread, feeds the response to a
 * schedules parser, and keeps a non-cancelable progress dialog up meanwhile. The callback passed
 * to the constructor also serves as the Context for the dialog. The Context given to execute takes
 * over for the request and parsing. Completion is reported to the callback with the schedules key,
 * either with the caught exception or with an empty success value.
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
import com.ralnovel.xmlparser.SectionSchedulesParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

/**
 * <H1>SectionSchedulesService</H1>
 */
public class SectionSchedulesService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	/**
	 * Notified on completion; it must also be a Context because the constructor casts it.
	 */
	IDownloadCallback dc = null;
	ProgressDialog progressDialog;
	Context context;
	private boolean manualSync;
	/**
	 * Tag passed to onSuccess and onFailure to identify this download.
	 */
	public static String SCHEDULES = "schedules";

	/**
	 * Constructor to fill values
	 *
	 * @param dc
	 * @param manualSync
	 */
	public SectionSchedulesService(IDownloadCallback dc, boolean manualSync) {
		// Throws ClassCastException if the callback is not a Context.
		context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(
				R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(
				R.string.downld_schedule_info));
		// The user cannot dismiss the dialog; only this task closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... context) {
		InputSource result;

		// From here on, the Context passed to execute is used instead of the callback.
		this.context = context[0];
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context[0]);

			// Builds the URL from the "url" preference, which defaults to an empty string, plus
			// the path resource, then calls execute with 17 as its first argument and the current
			// school id.
			result = new WebService(this.context, prefs.getString("url",
					"") + context[0].getResources().getString(R.string.path),
					manualSync).execute(17, false,
					"", Utility.getCurrentSchoolId(context[0]));
			
			SectionSchedulesParser ssaparser = new SectionSchedulesParser(this.context,
					result, manualSync, Utility.getCurrentSchoolId(context[0]));
			// A failure in the request or in this parse skips the success return and falls into a
			// catch clause.
			ssaparser.parse();
			// Dismisses only when the field is still set; the catch clauses below dismiss without
			// checking.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// An empty value with no error signals success.
			return new AsyncTaskResult<>("");
		} catch (SocketTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<>(e);
		} catch (SocketException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<>(e);
		} catch (ConnectTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<>(e);
		} catch (Exception e) {
			progressDialog.dismiss();
			progressDialog = null;
			// Every clause ends the same way: close the dialog and return the exception inside the
			// result instead of throwing it.
			return new AsyncTaskResult<>(e);
		}

	}

	protected void onPostExecute(AsyncTaskResult<String> result) {
		
		// Runs on the UI thread after doInBackground; a stored error decides between onFailure and
		// onSuccess.
		if (result.getError() != null) {
			dc.onFailure(result.getError(), SCHEDULES);
		} else
			dc.onSuccess("", SCHEDULES);

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// doInBackground may already have cleared the field, so the check prevents dismissing a
		// null dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
