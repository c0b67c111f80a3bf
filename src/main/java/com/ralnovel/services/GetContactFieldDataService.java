/*
 * Fetches one server response in the background and hands it to GetContactFieldDataParser while a
 * progress dialog blocks the screen. The dialog is created in onPreExecute and dismissed by
 * whichever of doInBackground or onCancelled runs its cleanup. The result goes to the
 * IDownloadCallback as success or failure, keyed by GETCONTACTFIELDDATA. Failures become an error
 * inside AsyncTaskResult rather than an uncaught exception.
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
import com.ralnovel.xmlparser.GetContactFieldDataParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class GetContactFieldDataService extends
		AsyncTask<Context, Integer, AsyncTaskResult<String>> {

	public static final String GETCONTACTFIELDDATA = "getcontactfielddata";
	ProgressDialog progressDialog;
	Context context;
	IDownloadCallback dc = null;
	private boolean manualSync;

	public GetContactFieldDataService(IDownloadCallback dc, boolean manualSync) {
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
				R.string.downld_cntctfields_info));
		// Because the dialog cannot be cancelled, the back key cannot close it. It stays up until
		// doInBackground or onCancelled dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... cont) {
		this.context = cont[0];
		try {
			SharedPreferences sharedPreference = PreferenceManager
					.getDefaultSharedPreferences(cont[0]);

			// If no "url" is saved, the empty default leaves only the path resource as the
			// address. manualSync is passed unchanged to both the request and the parser.
			WebService service = new WebService(context, sharedPreference
					.getString("url", "")
					+ cont[0].getResources().getString(R.string.path),
					this.manualSync);

			InputSource inputSource = service.execute(10, false, "",
					Utility.getCurrentSchoolId(context));

			GetContactFieldDataParser parser = new GetContactFieldDataParser(
					context, inputSource, this.manualSync,
					Utility.getCurrentSchoolId(context));
			parser.parse();

			// The null check lets this path pass over a dialog that is already gone.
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
			dc.onFailure(result.getError(), GETCONTACTFIELDDATA);
		} else {
			dc.onSuccess("", GETCONTACTFIELDDATA);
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
