/*
 * Downloads one server response off the UI thread and parses it with GetContactFieldParser,
 * showing a non-cancelable progress dialog until the work ends. The request address is the saved
 * "url" preference joined to the path resource. The same school id and manualSync flag go to both
 * WebService and the parser. The outcome reaches the IDownloadCallback on the UI thread, tagged
 * with GETCONTACTFIELD.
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
import com.ralnovel.xmlparser.GetContactFieldParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class GetContactFieldService extends
		AsyncTask<Context, Integer, AsyncTaskResult<String>> {

	/**
	 * Sent with both onSuccess and onFailure, so one callback object serving several downloads can
	 * tell which one finished.
	 */
	public static final String GETCONTACTFIELD = "getcontactfield";
	ProgressDialog progressDialog;
	Context context;
	IDownloadCallback dc = null;
	private boolean manualSync;

	public GetContactFieldService(IDownloadCallback dc, boolean manualSync) {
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
				R.string.downld_stud_cntctfields_info));
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... cont) {
		this.context = cont[0];
		try {

			SharedPreferences sharedPreference = PreferenceManager
					.getDefaultSharedPreferences(cont[0]);

			WebService service = new WebService(context, sharedPreference
					.getString("url", "")
					+ cont[0].getResources().getString(R.string.path),
					this.manualSync);
			InputSource inputSource = service.execute(9, false, "",
					Utility.getCurrentSchoolId(context));

			// The school id is read again here rather than reused, so the parser receives whatever
			// Utility.getCurrentSchoolId returns at this moment.
			GetContactFieldParser parser = new GetContactFieldParser(context,
					inputSource, this.manualSync,
					Utility.getCurrentSchoolId(context));
			parser.parse();

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// An empty string marks success, and no data travels back. The parser's own work is
			// the product.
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
		// Runs on the UI thread after doInBackground. Any non-null error goes to onFailure;
		// otherwise onSuccess receives an empty payload.
		if (result.getError() != null) {
			dc.onFailure(result.getError(), GETCONTACTFIELD);
		} else {
			dc.onSuccess("", GETCONTACTFIELD);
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
