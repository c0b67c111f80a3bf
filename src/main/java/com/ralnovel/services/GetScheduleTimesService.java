/*
 * Downloads one server response on a worker thread and feeds it to GetScheduleTimesParser while a
 * modal dialog is shown. The request address comes from the "url" preference plus the path
 * resource. manualSync and the school id are passed to both the request and the parser. On
 * completion the IDownloadCallback gets onSuccess or onFailure with the GETSCHEDULETIMES key, and
 * a cancelled task only dismisses the dialog.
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
import com.ralnovel.xmlparser.GetScheduleTimesParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class GetScheduleTimesService extends
		AsyncTask<Context, Integer, AsyncTaskResult<String>> {

	public static final String GETSCHEDULETIMES = "getscheduletimes";
	ProgressDialog progressDialog;
	Context context;
	IDownloadCallback dc = null;
	private boolean manualSync;

	/**
	 * The callback is stored twice: once as the listener and once, cast, as the Context used to
	 * build the dialog. It must therefore be a Context.
	 */
	public GetScheduleTimesService(IDownloadCallback dc, boolean manualSync) {
		this.context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(
				R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(
				R.string.downld_schedule_times));
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... cont) {
		// Replaces the constructor's context with the first argument given to execute. An empty
		// argument list throws here, outside the try, so no failure callback follows.
		this.context = cont[0];
		try {

			SharedPreferences sharedPreference = PreferenceManager
					.getDefaultSharedPreferences(cont[0]);

			WebService service = new WebService(context, sharedPreference
					.getString("url", "")
					+ cont[0].getResources().getString(R.string.path),
					this.manualSync);

			InputSource inputSource = service.execute(33, false, "",
					Utility.getCurrentSchoolId(context));

			GetScheduleTimesParser parser = new GetScheduleTimesParser(context,
					inputSource, this.manualSync,
					Utility.getCurrentSchoolId(context));
			parser.parse();

			// The null check covers a dialog that onCancelled or an earlier path has already
			// cleared.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			return new AsyncTaskResult<String>("");

		} catch (SocketTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		} catch (SocketException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		} catch (ConnectTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		} catch (Exception e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}

	}

	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
		// A set error means one of the catch blocks ran. Its exception is passed to onFailure
		// unchanged.
		if (result.getError() != null) {
			dc.onFailure(result.getError(), GETSCHEDULETIMES);
		} else {
			dc.onSuccess("", GETSCHEDULETIMES);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
