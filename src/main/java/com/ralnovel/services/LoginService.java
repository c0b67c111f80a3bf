/*
 * Runs a login request off the UI thread and reports the outcome to an IDownloadCallback tagged
 * with LOGIN. onPreExecute shows a cancellable progress dialog. doInBackground fetches XML from
 * the base URL passed to execute, parses it with LoginParser, and turns each failure into a marker
 * string. onPostExecute maps that string back to an exception or a success. When the task's
 * activity is detached the dialog is dropped, and on attach the dialog and callback are rebuilt
 * against the new activity.
 */
package com.ralnovel.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnovel.activity.R;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.util.CustomAsyncTask;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.LoginParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LoginService extends CustomAsyncTask<String, Integer, String> {

	/**
	 * Passed in both onSuccess and onFailure so the listener can tell this task's results apart.
	 */
	public static String LOGIN = "login";
	private String parseResult;
	IDownloadCallback dc = null;
	/**
	 * Holds the caught SAXException's message, because doInBackground can only return a string;
	 * onPostExecute wraps it in a new SAXException.
	 */
	String saxExceptionMsg = "";
	Context context;
	private ProgressDialog mProgress;

	/**
	 * dc must be an Activity that implements IDownloadCallback, otherwise the casts throw
	 * ClassCastException.
	 */
	public LoginService(IDownloadCallback dc) {
		super((Activity) dc);
		context = (Context) dc;
		this.dc = dc;
	}

	@Override
	protected void onActivityDetached() {
		// The dialog was created on the old activity's context, so it is dismissed here and
		// rebuilt in onActivityAttached.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@Override
	protected void onActivityAttached() {
		// the recreated screen shows the progress and gets the result
		context = mActivity;
		dc = (IDownloadCallback) mActivity;
		showProgressDialog();
	}
	
	private void showProgressDialog() {
		mProgress = new ProgressDialog(context);
		mProgress.setTitle(context.getResources().getString(R.string.please_wait));
		mProgress.setMessage(context.getResources().getString(R.string.authentic_user));
		// Back or an outside touch cancels the dialog, and its listener then cancels the whole
		// task with interruption.
		mProgress.setCancelable(true);
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				LoginService.this.cancel(true);
				
			}
		});
		mProgress.show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgressDialog();
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			// execute must be given the base URL; with no arguments the
			// ArrayIndexOutOfBoundsException falls to the last catch and its message is returned.
			String BASE_URL = params[0];//login service use base url coming from login activity.
			InputSource iStream=new WebService(context,BASE_URL+context.getResources().getString(R.string.path),false).execute(0,false,"",Utility.getCurrentSchoolId(context));
			LoginParser parser = new LoginParser(context,iStream);
			parseResult = parser.parse();
		}catch (SAXException e) {
			// Each catch dismisses the dialog and returns a marker string instead of throwing, so
			// onPostExecute can decide how to fail.
			if (mProgress != null) mProgress.dismiss();
			mProgress = null;
			saxExceptionMsg = e.getMessage();
			return "SAXException";
		} catch (SocketTimeoutException ex) {
			if (mProgress != null) mProgress.dismiss();
			mProgress = null;
			return "SocketTimeoutException";
		}catch (SocketException e) {
			// A SocketException returns the same "SocketTimeoutException" marker, so the listener
			// receives a ConnectTimeoutException for it.
			if (mProgress != null) mProgress.dismiss();
			mProgress = null;
			return "SocketTimeoutException";
		}catch (ConnectTimeoutException e) {
			if (mProgress != null) mProgress.dismiss();
			mProgress = null;
			return "ConnectTimeoutException";
		} 
		catch ( Exception ex) {
			if (mProgress != null) mProgress.dismiss();
			mProgress = null;
			// The message may be null; in that case no check in onPostExecute matches, and the
			// listener gets new Exception(null).
			return ex.getMessage();
		}
		// Reached only when the request and parse completed without throwing.
		return parseResult;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mActivity != null) {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}
		// The check ignores case: for example, "TRUE" or "false" both reach onSuccess with the
		// parser's string unchanged. Any other parser output counts as a failure.
		if(("true").equalsIgnoreCase(result)||("false").equalsIgnoreCase(result)){
			dc.onSuccess(result, LOGIN);
		}else if("SAXException".equals(result)){
			dc.onFailure(new SAXException(saxExceptionMsg), LOGIN);
		}else if ("SocketTimeoutException".equals(result)
				|| "ConnectTimeoutException".equals(result)) {
			// The original exception is not passed on; the listener only gets an empty-message
			// ConnectTimeoutException.
			dc.onFailure(new ConnectTimeoutException(""), LOGIN);
		} else {
			dc.onFailure(new Exception(result), LOGIN);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// dc is not called on cancellation, so the listener receives neither onSuccess nor
		// onFailure.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
}
