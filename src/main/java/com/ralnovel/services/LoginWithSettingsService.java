/*
 * Performs login together with a settings download, and reports to an IDownloadCallback tagged
 * with LOGINWITHSETTINGS. It follows the same pattern as LoginService: the request runs in
 * doInBackground, failures become marker strings, and onPostExecute turns them into callback
 * calls. Its progress dialog cannot be cancelled. The parser's result is one of the codes "0" to
 * "3". A non-zero code marks the user as logged in and reschedules the session alarms before the
 * listener is told. Code "3" also calls School.isDataSyncedForCurrentSchool.
 */
package com.ralnovel.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.School;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.util.CustomAsyncTask;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.LoginWithSettingsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LoginWithSettingsService extends CustomAsyncTask<String, Integer, String> {

	public static String LOGINWITHSETTINGS = "loginwithsettings";
	final String Y = "Y";
	final String N = "N";
	private String parseResult;
	IDownloadCallback dc = null;
	String saxExceptionMsg = "";
	Context context;
	private ProgressDialog mProgress;

	/**
	 * dc must be an Activity that implements IDownloadCallback, because both casts depend on it.
	 */
	public LoginWithSettingsService(IDownloadCallback dc) {
		super((Activity) dc);
		context = (Context) dc;
		this.dc = dc;
	}

	@Override
	protected void onActivityDetached() {
		// The dialog belongs to the detached activity, so it is dropped here and recreated in
		// onActivityAttached.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@Override
	protected void onActivityAttached() {
		// the recreated screen shows the progress and gets the result
		context = mActivity;
		// The newly attached activity must also implement IDownloadCallback.
		dc = (IDownloadCallback) mActivity;
		showProgressDialog();
	}
	
	private void showProgressDialog() {
		mProgress = new ProgressDialog(context);
		mProgress.setTitle(context.getResources().getString(R.string.please_wait));
		mProgress.setMessage(context.getResources().getString(R.string.authentic_user));
		// No cancel listener is set, so the user cannot stop this task from the dialog.
		mProgress.setCancelable(false);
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
			// params[0] is the base URL. If it is missing, the generic catch returns the
			// exception's message.
			String BASE_URL = params[0];//loginWithSettings service use base url coming from loginActivity.
	     	InputSource inputStream=new WebService(context,BASE_URL+context.getResources().getString(R.string.path),false).execute(34, false, "",Utility.getCurrentSchoolId(context));
			// The parser receives the same current school id that was sent with the request.
			LoginWithSettingsParser parser = new LoginWithSettingsParser(context,inputStream, Utility.getCurrentSchoolId(context));
			parseResult = parser.parse();
		}
		catch (SAXException e) {
			// Each catch dismisses the dialog and encodes the failure as a string for
			// onPostExecute.
			if (mProgress != null) mProgress.dismiss();
			mProgress = null;
			saxExceptionMsg = e.getMessage();
			return "SAXException";
		}
		catch (SocketTimeoutException ex) {
			if (mProgress != null) mProgress.dismiss();
			mProgress = null;
			return "SocketTimeoutException";
		}catch (SocketException e) {
			// A SocketException is reported with the "SocketTimeoutException" marker, just like a
			// real timeout.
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
			return ex.getMessage();
		}
		// Reached only when no exception was thrown; the value is the parser's result code.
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
		// Only the exact strings "0" to "3" count as success. For example, "2" calls setAlarms and
		// then onSuccess, "0" goes straight to onSuccess without changing login state, and "3"
		// calls setAlarms and the school sync check.
		if("0".equals(result)||"1".equals(result)||"2".equals(result)||"3".equals(result)){
			if (!"0".equals(result)) {
				setAlarms();
				if ("3".equals(result)) {
					School.isDataSyncedForCurrentSchool(context, Utility.getCurrentSchoolId(context));
				}
			}
			dc.onSuccess(result, LOGINWITHSETTINGS);
		}else if("SAXException".equals(result)){
			dc.onFailure(new SAXException(saxExceptionMsg), LOGINWITHSETTINGS);
		}else if ("SocketTimeoutException".equals(result)
				|| "ConnectTimeoutException".equals(result)) {
			// The listener gets an empty-message ConnectTimeoutException for both timeout markers.
			dc.onFailure(new ConnectTimeoutException(""), LOGINWITHSETTINGS);
		} else {
			// Covers unexpected result codes and exception messages, including a null message.
			dc.onFailure(new Exception(result), LOGINWITHSETTINGS);
		}
	}
	
	private void setAlarms() {
    	// Mark the user as logged in and schedule the session expiry warning
    	Utility.loggedIn(context);
    	Utility.cancelAlarms(context);	// cancel all the previously set alarm, if any
    	Utility.saveLoginValidity(Utility.getExpiryTime(context), context);
    	// This must come after cancelAlarms, or the warning alarm set here would be cancelled with
    	// the old ones.
    	Utility.setWarningAlarm(Utility.getExpiryTime(context), context);
    }
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancelling reaches neither onSuccess nor onFailure.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
}
