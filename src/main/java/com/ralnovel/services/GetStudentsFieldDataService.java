/*
 * Requests data from the server in the background and parses it with GetStudentsFieldDataParser,
 * holding a non-cancelable progress dialog on screen until it ends. The address is the saved "url"
 * preference followed by the path resource. manualSync and the school id go to both the request
 * and the parser. The result reaches the IDownloadCallback under STUDENTFIELDVALUES, and any
 * thrown exception becomes the error in the returned AsyncTaskResult.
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
import com.ralnovel.xmlparser.GetStudentsFieldDataParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class GetStudentsFieldDataService extends
		AsyncTask<Context, Integer, AsyncTaskResult<String>> {

	/**
	 * Key reported with each callback. The field is static but not final, so a reassignment
	 * anywhere changes the key every later callback sends.
	 */
	public static String STUDENTFIELDVALUES = "studentfieldvalues";
	ProgressDialog progressDialog;
	Context context;
	IDownloadCallback dc = null;
	private boolean manualSync;

	public GetStudentsFieldDataService(IDownloadCallback dc, boolean manualSync) {
		this.context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(
				R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(
				R.string.downld_studfields_info));
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... cont) {
		this.context = cont[0];
		try {
			// With no "url" preference, the empty default makes the address just the path
			// resource.
			SharedPreferences sharedPreference = PreferenceManager
					.getDefaultSharedPreferences(cont[0]);

			WebService service = new WebService(context, sharedPreference
					.getString("url", "")
					+ cont[0].getResources().getString(R.string.path),
					this.manualSync);
			InputSource inputSource = service.execute(6, false, "",
					Utility.getCurrentSchoolId(context));

			GetStudentsFieldDataParser parser = new GetStudentsFieldDataParser(
					context, inputSource, this.manualSync,
					Utility.getCurrentSchoolId(context));
			parser.parse();

			// Dismissing here runs before onPostExecute hands control to the callback, so the
			// callback never sees the dialog still open.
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
		if (result.getError() != null) {
			dc.onFailure(result.getError(), STUDENTFIELDVALUES);
		} else {
			dc.onSuccess("", STUDENTFIELDVALUES);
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
