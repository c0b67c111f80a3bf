/*
 * Fetches one server response in the background and gives it to GetAppSettingsParser, with a
 * blocking progress dialog meanwhile. Unlike the sibling services, it has no manualSync flag and
 * always sends false to WebService. It passes the parser only the context and the input, without a
 * school id. Success or failure is reported to the IDownloadCallback under GETMOBILEAPPSETTINGS
 * from onPostExecute.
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
import com.ralnovel.xmlparser.GetAppSettingsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class GetMobileAppSettingsService extends
		AsyncTask<Context, Integer, AsyncTaskResult<String>> {

	public static final String GETMOBILEAPPSETTINGS = "getmobileappsettings";
	ProgressDialog progressDialog;
	Context context;
	IDownloadCallback dc = null;

	/**
	 * The callback doubles as the Context for the dialog and resources. Passing one that is not a
	 * Context throws ClassCastException here.
	 */
	public GetMobileAppSettingsService(IDownloadCallback dc) {
		this.context = (Context) dc;
		this.dc = dc;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(
				R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(
				R.string.sync_app_settings));
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... cont) {
		this.context = cont[0];
		try {

			SharedPreferences sharedPreference = PreferenceManager
					.getDefaultSharedPreferences(cont[0]);

			// The flag is fixed at false, since this task takes no sync mode from its caller.
			WebService service = new WebService(context, sharedPreference
					.getString("url", "")
					+ cont[0].getResources().getString(R.string.path), false);

			InputSource inputSource = service.execute(41, false, "",
					Utility.getCurrentSchoolId(context));

			GetAppSettingsParser parser = new GetAppSettingsParser(context,
					inputSource);
			parser.parse();

			progressDialog.dismiss();

			progressDialog = null;
			// Success carries an empty string. onPostExecute decides only on whether an error is
			// present.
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

		if (result.getError() != null) {
			dc.onFailure(result.getError(), GETMOBILEAPPSETTINGS);
		} else {
			dc.onSuccess("", GETMOBILEAPPSETTINGS);
		}

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		// On cancellation this replaces onPostExecute, so no callback fires. The dialog is
		// dismissed only if doInBackground has not already cleared it.
		super.onCancelled();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
