/*
 * Sends request code 32 to the server and reports the parsed answer to an IDownloadCallback under
 * UPDATESYNCTIME. The class overrides CustomAsyncTask's onActivityDetached and onActivityAttached
 * hooks. These drop the progress dialog and then rebuild it, re-pointing the context and callback
 * at mActivity. doInBackground returns a String: either "true" or "false" from
 * UpdateLastSyncTimeParser, or a marker or message describing an exception. onPostExecute turns
 * that string back into onSuccess, or into a rebuilt exception for onFailure, with saxExceptionMsg
 * carrying the SAX detail between the two methods.
 */
package com.ralnovel.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.ralnovel.activity.R;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.util.CustomAsyncTask;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.UpdateLastSyncTimeParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UpdateLastSyncTimeService extends CustomAsyncTask<String, Integer, String> {

    /**
     * This tag is passed with every success and failure reported by this task.
     */
    public static String UPDATESYNCTIME = "updatesynctime";
    Context context;
    IDownloadCallback dc = null;
    private ProgressDialog mProgress;
    private String parseResult;

    /**
     * Written in the SAXException catch and read in onPostExecute to rebuild that exception; it
     * stays "" until a parse error occurs.
     */
    String saxExceptionMsg = "";

    public UpdateLastSyncTimeService(IDownloadCallback dc) {
        // Both casts run here, so the callback must be an Activity as well as an
        // IDownloadCallback.
        super((Activity) dc);
        this.context = (Context) dc;
        this.dc = dc;
    }

    @Override
    protected void onActivityDetached() {
        // Closing the dialog while no Activity is attached keeps it from outliving the old screen;
        // onActivityAttached shows a fresh one.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    protected void onActivityAttached() {
        // the recreated screen shows the progress and gets the result
        context = mActivity;
        // mActivity must implement IDownloadCallback, or this cast throws ClassCastException.
        dc = (IDownloadCallback) mActivity;
        showProgressDialog();
    }

    /**
     * Both onPreExecute and onActivityAttached call this. Each call builds a new dialog on the
     * current context and replaces the mProgress field.
     */
    private void showProgressDialog() {
        mProgress = new ProgressDialog(context);
        mProgress.setTitle(context.getResources().getString(
                R.string.please_wait));
        mProgress.setMessage(context.getResources().getString(
                R.string.update_sync_time));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    /*
     * Returns "true" or "false" for the parsing result, otherwise
     * "SAXException", "SocketTimeoutException", "ConnectTimeoutException"
     * or the message of any other exception
     */
    @Override
    protected String doInBackground(String... arg0) {
        // arg0[0] is the base URL, supplied by the caller rather than read from preferences; the
        // WebService flag is always false for this request.
        String baseUrl = arg0[0];

        try {
            InputSource result;

            result = new WebService(
                    context,
                    baseUrl
                            + context.getResources().getString(R.string.path),
                    false)
                    .execute(32, false, "", Utility.getCurrentSchoolId(context));
            // Boolean.toString yields exactly "true" or "false", the only two strings
            // onPostExecute treats as success.
            parseResult = Boolean.toString(new UpdateLastSyncTimeParser(context,
                    result).parse());
        } catch (SAXException et) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;
            saxExceptionMsg = et.getMessage();
            return "SAXException";
        } catch (SocketTimeoutException e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;
            return "SocketTimeoutException";
        } 
        catch (SocketException e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;
            return "SocketTimeoutException";
        }
        catch (ConnectTimeoutException e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;
            return "ConnectTimeoutException";
        } catch (Exception e) {
            if (mProgress != null) mProgress.dismiss();
            mProgress = null;
            // getMessage may return null. onPostExecute then matches no marker and reports new
            // Exception(null), an exception with no message.
            return e.getMessage();
        }

        return parseResult;
    }

    protected void onPostExecute(String xmlResult) {
        super.onPostExecute(xmlResult);

        // While no Activity is attached the dialog is left untouched here; the detach hook is what
        // handles it in that case.
        if (mActivity != null) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        // The comparison ignores case, and the string itself is handed to onSuccess so the caller
        // can read true or false.
        if ("true".equalsIgnoreCase(xmlResult)
                || "false".equalsIgnoreCase(xmlResult)) {
            dc.onSuccess(xmlResult, UPDATESYNCTIME);
        } else if ("SAXException".equals(xmlResult)) {
            dc.onFailure(new SAXException(saxExceptionMsg), UPDATESYNCTIME);
        }
        else if ("SocketTimeoutException".equals(xmlResult)
                || "ConnectTimeoutException".equals(xmlResult)) {
            // Both timeout markers become a ConnectTimeoutException with an empty message, so the
            // caller cannot tell which one occurred.
            dc.onFailure(new ConnectTimeoutException(""), UPDATESYNCTIME);
        } else {
            // Any other string, such as the message of an unexpected exception, becomes the
            // message of a plain Exception.
            dc.onFailure(new Exception(xmlResult), UPDATESYNCTIME);
        }

    }

    /**
     * A cancelled task skips onPostExecute, so only the dialog is closed and the callback is never
     * told.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
