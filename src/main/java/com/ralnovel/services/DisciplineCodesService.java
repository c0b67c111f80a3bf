/*
 * Runs one web request on a background thread and feeds the response to DisciplineCodesParser,
 * with a modal progress dialog shown meanwhile. onPreExecute shows the dialog. doInBackground
 * builds the address from the saved "url" preference plus the path resource, fetches and parses,
 * then dismisses the dialog. onPostExecute reports the outcome to the IDownloadCallback under
 * DISCIPLINECODES. Exceptions thrown inside the try are packed into the returned result rather
 * than escaping.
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
import com.ralnovel.xmlparser.DisciplineCodesParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class DisciplineCodesService extends
		AsyncTask<Context, Integer, AsyncTaskResult<String>> {

	public static final String DISCIPLINECODES = "disciplinecodes";
	ProgressDialog progressDialog;
	Context context;
	IDownloadCallback dc = null;
	private boolean manualSync;

	/**
	 * The callback is cast to Context, so it must also be one, such as an Activity, or this throws
	 * ClassCastException. onPreExecute builds the dialog from it before any Context reaches
	 * doInBackground.
	 */
	public DisciplineCodesService(IDownloadCallback dc, boolean manualSync) {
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
				R.string.downld_discipline_codes));
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... cont) {
		// execute needs at least one Context. With none, this line throws before the try, so the
		// callback never hears back.
		this.context = cont[0];
		try {

			SharedPreferences sharedPreference = PreferenceManager
					.getDefaultSharedPreferences(cont[0]);

			WebService service = new WebService(context, sharedPreference
					.getString("url", "")
					+ cont[0].getResources().getString(R.string.path),
					this.manualSync);
			InputSource inputSource = service.execute(19, false, "",
					Utility.getCurrentSchoolId(context));

			DisciplineCodesParser parser = new DisciplineCodesParser(context,
					inputSource, this.manualSync,
					Utility.getCurrentSchoolId(context));
			parser.parse();

			progressDialog.dismiss();

			progressDialog = null;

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
			dc.onFailure(result.getError(), DISCIPLINECODES);
		} else {
			dc.onSuccess("", DISCIPLINECODES);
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
