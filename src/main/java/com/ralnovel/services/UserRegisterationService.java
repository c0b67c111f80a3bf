/*
 * Registers the user with the server through request code 30 and reports the reply to an
 * IDownloadCallback under REGISTER. Like the sync-time task, it runs on CustomAsyncTask and moves
 * its context, callback and progress dialog to whichever Activity is attached. doInBackground
 * returns UserRegisterationParser's reply string, or a marker or message when an exception is
 * caught. onPostExecute compares that string with "Y" and several string resources to choose
 * onSuccess; for anything else it rebuilds an exception and calls onFailure.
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
import com.ralnovel.xmlparser.UserRegisterationParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UserRegisterationService extends
        CustomAsyncTask<String, Integer, String> {

    /**
     * Every onSuccess and onFailure call from this task carries this tag.
     */
    public static String REGISTER = "register";
    final String Y = "Y";
    IDownloadCallback dc = null;
    Context context;
    /**
     * This holds the SAXException message from the background thread until onPostExecute rebuilds
     * the exception; otherwise it stays "".
     */
    String saxExceptionMsg = "";
    private ProgressDialog mProgress;
    /**
     * Returned only when both the request and the parse finish without throwing.
     */
    private String parseResult;

    public UserRegisterationService(IDownloadCallback dc) {
        // Both casts happen here, so the callback must be an Activity and a Context as well as an
        // IDownloadCallback.
        super((Activity) dc);
        this.context = (Context) dc;
        this.dc = dc;
    }

    @Override
    protected void onActivityDetached() {
        // The dialog belongs to the Activity being detached, so it is closed now and rebuilt later
        // by onActivityAttached.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    protected void onActivityAttached() {
        // Results and the new dialog now go to the newly attached Activity, which must implement
        // IDownloadCallback.
        this.context = mActivity;
        this.dc = (IDownloadCallback) mActivity;
        showProgressDialog();
    }

    /**
     * Each call creates a new dialog on the current context, replacing whichever one mProgress
     * referred to before.
     */
    private void showProgressDialog() {
        mProgress = new ProgressDialog(context);
        mProgress.setTitle(context.getResources().getString(
                R.string.please_wait));
        mProgress.setMessage(context.getResources().getString(
                R.string.register_user));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @Override
    protected String doInBackground(String... arg0) {
        // The caller supplies the base URL as the first argument; the path resource is appended to
        // it below.
        String baseUrl = arg0[0];

        try {
            InputSource result;
            result = new WebService(
                    context,
                    baseUrl
                            + context.getResources().getString(R.string.path),
                    false)
                    .execute(30, false, "", Utility.getCurrentSchoolId(context));
            // The parser's reply text is returned as-is, and onPostExecute decides from it whether
            // registration counts as success.
            parseResult = new UserRegisterationParser(context, result).parse();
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
            // If getMessage returns null, onPostExecute matches nothing and reports an Exception
            // whose message is null.
            return e.getMessage();
        }
        return parseResult;
    }

    protected void onPostExecute(String xmlResult) {
        super.onPostExecute(xmlResult);

        // The dialog is closed only when an Activity is attached; while detached it is left alone.
        if (mActivity != null) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        // Known server answers are passed on as success; the caller tells them apart
        if ("Y".equalsIgnoreCase(xmlResult)
                || context.getResources().getString(R.string.invalid_user)
                        .equals(xmlResult)
                || context.getResources()
                        .getString(R.string.user_already_registered)
                        .equals(xmlResult)
                || context.getResources()
                        .getString(R.string.data_wipe_user_invalid_msg)
                        .equals(xmlResult)
                || context.getResources()
                        .getString(R.string.device_already_registered)
                        .equals(xmlResult)
                || context.getResources()
                .getString(R.string.invalid_schoolcode)
                .equals(xmlResult)
           ) {
            // Only "Y" is compared ignoring case, so "y" also succeeds. Each resource message must
            // match its text exactly.
            dc.onSuccess(xmlResult, REGISTER);
        } else if ("SAXException".equals(xmlResult)) {
            // saxExceptionMsg carries the parser's error text over from doInBackground into the
            // rebuilt exception.
            dc.onFailure(new SAXException(saxExceptionMsg), REGISTER);
        } else if ("SocketTimeoutException".equals(xmlResult)
                || "ConnectTimeoutException".equals(xmlResult)) {
            // Both timeout markers arrive as a ConnectTimeoutException with an empty message, so
            // the caller cannot tell which one occurred.
            dc.onFailure(new ConnectTimeoutException(""), REGISTER);
        } else {
            // Any unrecognised reply, including one from the server that is not a known message,
            // is reported as a failure carrying that text.
            dc.onFailure(new Exception(xmlResult), REGISTER);
        }

    }

    /**
     * Cancelling skips onPostExecute, so the dialog is closed here and no callback is made.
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
