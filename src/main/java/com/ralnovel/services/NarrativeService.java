/*
 * Downloads narrative information with a plain AsyncTask and reports to an IDownloadCallback
 * tagged with NARRATIVES. The server URL comes from the "url" entry in the default
 * SharedPreferences. The manualSync flag given to the constructor is passed to both WebService and
 * NarrativeParser. doInBackground returns an AsyncTaskResult holding either an empty string or the
 * caught exception. onPostExecute calls onFailure or onSuccess depending on which one it holds.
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
import com.ralnovel.xmlparser.NarrativeParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class NarrativeService extends
		AsyncTask<Context, Integer, AsyncTaskResult<String>> {

	public final static String NARRATIVES = "narratives";

	ProgressDialog progressDialog;
	IDownloadCallback dc = null;
	Context context;
	/**
	 * Set once in the constructor and passed unchanged to both the request and the parser.
	 */
	private boolean manualSync;

	/**
	 * dc must be a Context that implements IDownloadCallback, because the progress dialog is
	 * created on it.
	 */
	public NarrativeService(IDownloadCallback dc, boolean manualSync) {
		context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(
				R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(
				R.string.downld_narrative_info));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Context... params) {
		// This runs outside the try, so execute must be given a Context; a missing argument throws
		// instead of reaching onFailure.
		context = (Context) params[0];
		try {
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(params[0]);
			
			// If "url" is unset, the "" default leaves only the path resource as the address.
			InputSource iStream = new WebService(
					context,
					sp.getString("url", "") + params[0].getResources().getString(R.string.path), manualSync).execute(
					15, false, "",Utility.getCurrentSchoolId(context));
			NarrativeParser parser = new NarrativeParser(context,
					iStream, manualSync, Utility.getCurrentSchoolId(context));
			parser.parse();
			progressDialog.dismiss();
			progressDialog = null;
			// Success carries an empty string; the parse output itself is not returned.
			return new AsyncTaskResult<String>("");
		}
		catch (SocketTimeoutException ex) {
			// Every failure path dismisses the dialog and wraps the exception unchanged for the
			// listener.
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
		// A non-null getError means a catch in doInBackground produced the result.
		if (result.getError() != null) {
			dc.onFailure(result.getError(), NARRATIVES);
		} else {
			dc.onSuccess("", NARRATIVES);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The null check matters because doInBackground sets the field to null after dismissing
		// it.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
