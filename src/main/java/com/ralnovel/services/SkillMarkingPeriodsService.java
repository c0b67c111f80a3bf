/*
 * Downloads skill marking period data for the current school, parses it on a background thread,
 * and blocks the screen with a progress dialog until the work ends. The callback object doubles as
 * the Context for the dialog. doInBackground swaps in the Context given to execute before it makes
 * the web request. The result carries either an empty string or the caught exception, and
 * onPostExecute turns it into a success or failure call tagged with the marking periods key.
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
import com.ralnovel.xmlparser.SkillMarkingPeriodsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

/**
 * <H1>SkillMarkingPeriodsService</H1>
 */
public class SkillMarkingPeriodsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	/**
	 * Gets the final onSuccess or onFailure call; the constructor also casts it to Context.
	 */
	IDownloadCallback dc = null;
	ProgressDialog progressDialog;
	Context context;
	/**
	 * Forwarded to the web request and to the parser.
	 */
	private boolean manualSync;
	/**
	 * Identifies this download in the callback's onSuccess and onFailure calls.
	 */
	public static final String SKILLMARKINGPERIODS = "skillmarkingperiods";

	/**
	 * Constructor to fill values
	 *
	 * @param dc
	 * @param manualSync
	 */
	public SkillMarkingPeriodsService(IDownloadCallback dc, boolean manualSync) {
		// This requires the callback to be a Context; otherwise the cast throws
		// ClassCastException.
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
				R.string.downld_marking_periods_info));
		// setCancelable(false) keeps the dialog open until the task itself dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... context) {
		InputSource result;
		// Later steps use the Context passed to execute rather than the one from the constructor.
		this.context = context[0];

		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context[0]);

			// The endpoint is the saved "url" preference, or an empty string if none is saved,
			// joined with the path resource; execute receives 28 as its first argument together
			// with the current school id.
			result = new WebService(this.context, prefs.getString("url",
					"") + context[0].getResources().getString(R.string.path),
					manualSync).execute(28,
					false, "", Utility.getCurrentSchoolId(context[0]));

			SkillMarkingPeriodsParser sParser = new SkillMarkingPeriodsParser(
					this.context, result, manualSync,
					Utility.getCurrentSchoolId(context[0]));
			// If the request or this parse throws, control goes to the matching catch clause and
			// the success return is skipped.
			sParser.parse();

			progressDialog.dismiss();
			progressDialog = null;
			// Returns an empty string with no error so that onPostExecute calls onSuccess.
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
			// The catch-all is placed last, after the more specific network exceptions; all
			// clauses close the dialog and return the exception in the result.
			return new AsyncTaskResult<>(e);
		}

	}

	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
		// Called on the UI thread once doInBackground returns; any wrapped exception goes to
		// onFailure.
		if (result.getError() != null) {
			dc.onFailure(result.getError(), SKILLMARKINGPERIODS);
		} else
			dc.onSuccess("", SKILLMARKINGPERIODS);

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The dialog may already be dismissed and set to null by doInBackground, hence the check.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
