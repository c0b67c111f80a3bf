/*
 * Asks the server whether this device is still active (request 31) and reports the answer to a
 * callback that is also the hosting Activity. doInBackground turns every outcome into a String,
 * either the parsed answer or a marker for the exception type. onPostExecute maps that String to
 * onSuccess for "Y" or "N", and to onFailure with a rebuilt exception for anything else. A "Y"
 * also refreshes the login alarms. Through the CustomAsyncTask detach and attach hooks, the dialog
 * and the callback move to whichever activity attached last.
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
import com.ralnovel.xmlparser.CheckMobileDeviceActiveParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CheckMobileDeviceActiveService extends CustomAsyncTask<String, Integer, String> {

    /**
     * Request code handed to the callback on every outcome.
     */
    public static String DEVICEACTIVE = "deviceactive";
    final String Y = "Y";
    final String N = "N";

    IDownloadCallback dc = null;
    /**
     * Carries a SAXException message from the background thread to onPostExecute, which only
     * receives the result string.
     */
    String saxExceptionMsg = "";
    private ProgressDialog mProgress;
    Context context;
    private String parseResult;

    /**
     * Static flag read and cleared here; onPostExecute resets it after a "Y" when no data is
     * synced yet for the current school.
     */
    public static boolean activeYearChanged;

    public CheckMobileDeviceActiveService(IDownloadCallback downloadCallback) {
        // The callback must be an Activity, as both casts require; it is the first context and the
        // first receiver of results.
        super((Activity) downloadCallback);
        this.context = (Context) downloadCallback;
        this.dc = downloadCallback;
    }

    @Override
    protected void onActivityDetached() {

        // hide the dialog
        if (mProgress != null) {
            // With the field cleared here, onPostExecute skips the dismiss while no activity is
            // attached.
            mProgress.dismiss();
            mProgress = null;
        }

    }

    @Override
    protected void onActivityAttached() {

        // the recreated screen shows the progress and gets the result
        context = mActivity;
        // The recreated activity becomes the new context and callback, so it must also implement
        // IDownloadCallback.
        dc = (IDownloadCallback) mActivity;
        // show progress dialog
        showProgressDialog();

    }

    private void showProgressDialog() {

        mProgress = new ProgressDialog(context);
        mProgress.setTitle(context.getResources().getString(R.string.please_wait));
        mProgress.setMessage(context.getResources().getString(R.string.check_account_validity));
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

            // Unlike the download services, this task takes the base URL as the first execute
            // argument instead of reading it from preferences.
            String baseUrl = params[0];

            // request 31: device active check
            InputSource source = new WebService(context, baseUrl
                    + context.getResources().getString(R.string.path), false).execute(
                    31, false, "", Utility.getCurrentSchoolId(context));

            parseResult = new CheckMobileDeviceActiveParser(context, source, Utility.getCurrentSchoolId(context)).parse();

        } catch (SAXException e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;

            saxExceptionMsg = e.getMessage();
            return "SAXException";

        } catch (SocketTimeoutException e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;

            return "SocketTimeoutException";

        } catch (SocketException e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;

            // A SocketException reports the timeout marker too, so onPostExecute turns both into a
            // ConnectTimeoutException.
            return "SocketTimeoutException";

        } catch (ConnectTimeoutException e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;

            return "ConnectTimeoutException";

        } catch (Exception e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;

            // Any other exception returns its message, which may be null or any text;
            // onPostExecute passes it on inside a plain Exception.
            return e.getMessage();
        }

        // A parsed answer other than "Y" or "N", for example "X", also ends in onFailure(new
        // Exception("X")).
        return parseResult;

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Without an attached activity the dialog was already closed in onActivityDetached.
        if (mActivity != null) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        if (Y.equalsIgnoreCase(result) || N.equalsIgnoreCase(result)) {

            // Both answers count as success, and the callback reads result to tell an active
            // device from an inactive one.
            dc.onSuccess(result, DEVICEACTIVE);

            if (Y.equalsIgnoreCase(result)) {

                setAlarms();
                if (activeYearChanged
                        && !School.isDataSyncedForCurrentSchool(context, Utility.getCurrentSchoolId(context)))
                    activeYearChanged = false;
            }

        } else if ("SAXException".equals(result))
            dc.onFailure(new SAXException(saxExceptionMsg), DEVICEACTIVE);
        else if ("SocketTimeoutException".equals(result)
                || "ConnectTimeoutException".equals(result))
            dc.onFailure(new ConnectTimeoutException(""), DEVICEACTIVE);
        else
            dc.onFailure(new Exception(result), DEVICEACTIVE);
    }

    /**
     * Same sequence as the receivers' onSuccess, with cancelAlarms run before the new expiry is
     * saved and the warning alarm is set again.
     */
    private void setAlarms() {
        Utility.loggedIn(context);
        Utility.cancelAlarms(context);
        Utility.saveLoginValidity(Utility.getExpiryTime(context), context);
        Utility.setWarningAlarm(Utility.getExpiryTime(context), context);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
