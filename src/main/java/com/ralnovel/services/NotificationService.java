/*
 * Runs a background download of notification data and reports the outcome to the caller, and holds
 * helpers that test the APNotify server settings before the send screen opens. The task is built
 * from an IDownloadCallback that must also be a Context. onPreExecute shows a progress dialog,
 * doInBackground fetches an XML source from the stored base URL plus the path resource and hands
 * it to NotificationParser, and onPostExecute routes either the caught exception or success to the
 * callback under AP_NOTIFY. The inner checckAPNotify task shares the outer dialog, context and
 * error flags: checkApNotify sets the flags on the worker thread, and the inner onPostExecute
 * reads them to choose between an alert and starting SendNotifications.
 */
package com.ralnovel.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralnovel.activity.R;
import com.ralnovel.activity.SendNotifications;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Student;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.NotificationParser;
import com.ralnovel.xmlparser.StudentParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.xml.sax.InputSource;

public class NotificationService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
    /**
     * Created in onPreExecute and dismissed and nulled by whichever path ends the work, so
     * onCancelled must check it for null.
     */
    ProgressDialog progressDialog;
    /**
     * Key passed with every callback result in this class so the receiver can tell which task
     * finished.
     */
    public static final String AP_NOTIFY = "notification";
    IDownloadCallback dc = null;
    /**
     * Starts as the callback cast to Context and is replaced in doInBackground by the Context
     * passed to execute, so both must serve for resources and preferences.
     */
    Context context;
    /**
     * Holds the latest student XML source fetched in downloadAndSaveData; each grade's response
     * overwrites the previous one.
     */
    InputSource result;
    /**
     * Kept as a field so onAlertOK can attach a listener to the builder that showAlert created.
     */
    AlertDialog.Builder alertBuilder = null;
    /**
     * Both flags are set only on the worker thread, by checkApNotify or checkPosts, and are only
     * ever set to true in this class; the inner task reads them after its background work ends.
     */
    Boolean isUrlError = false;
    Boolean isUserError = false;
    /**
     * Passed unchanged to WebService and the parsers; in downloadAndSaveData a false value also
     * deletes stored students before the first grade is parsed.
     */
    private boolean manualSync;

    /**
     * The callback is cast to Context, so an IDownloadCallback that is not a Context throws
     * ClassCastException here.
     */
    public NotificationService(IDownloadCallback callback, boolean manualSync) {
        this.context = (Context) callback;
        dc = callback;
        this.manualSync = manualSync;
    }


    // can use UI thread here
    protected void onPreExecute() {
        super.onPreExecute();
        // Built on the UI thread with the constructor's context; with cancelable off, the back
        // button cannot close it while the download runs.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(R.string.downld_notifications_info));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    // automatically done on worker thread (separate from UI thread)
    protected AsyncTaskResult<String> doInBackground(final Context... params) {
        // This line is outside the try, so calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException instead of returning an error result.
        context = params[0];
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(params[0]);
            // The endpoint is the stored url preference, empty if unset, followed by the path
            // string resource; the returned InputSource is read by the parser next.
            InputSource source = new WebService(
                    context,
                    prefs.getString("url", "")
                            + params[0].getResources().getString(R.string.path), manualSync).execute(42, false, "",Utility.getCurrentSchoolId(context));

            // The parser gets the same manualSync flag and reads the current school id again.
            NotificationParser parser1 = new NotificationParser(context, source, manualSync,Utility.getCurrentSchoolId(context));
            parser1.parse();

            // The dialog is cleared before returning on this path and on every catch path, so a
            // later onCancelled finds it null.
            progressDialog.dismiss();
            progressDialog = null;
            // An empty payload marks success; onPostExecute only checks whether an error is set.
            return new AsyncTaskResult<String>("");
        } catch (SocketTimeoutException soe) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<String>(soe);
        }
        catch (SocketException soe) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<String>(soe);
        }
        catch (ConnectTimeoutException cte) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<String>(cte);
        }
        catch (Exception e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<String>(e);
        }
    }

    /**
     * Fetches and parses student data once per selected grade level. The comma-separated setting
     * is split, and each piece is sent as the third execute argument. Example: a setting of "3,4"
     * makes two requests, with k = "3" and then k = "4". An empty setting splits to one empty
     * string, so one request is still made.
     */
    private void downloadAndSaveData(Context context) throws Exception {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // student information
        String grades[] = GeneralSettings.getGeneralSettings(context,Utility.getCurrentSchoolId(context))
                .getSelectedGradeLevels().split(",");
        // Guards the case where split returns an empty array, such as a setting made only of
        // commas; the do-while would otherwise read grades[0] and fail.
        if (grades.length > 0) {
            int i = 0;
            do {
                String k = grades[i];
                result = new WebService(
                        this.context,
                        prefs.getString("url", "")
                                + context.getResources().getString(R.string.path), manualSync).execute(
                        2, false, k,Utility.getCurrentSchoolId(this.context));
                // Stored students for the school are deleted once, before the first grade is
                // parsed and only on a non-manual sync, so later grades add to the fresh set
                // instead of wiping earlier ones.
                if (i == 0) {
                    if (!manualSync)
                        Student.delete(context,Utility.getCurrentSchoolId(this.context));
                }
                StudentParser parser1 = new StudentParser(this.context,
                        result,
                        manualSync,Utility.getCurrentSchoolId(this.context));
                parser1.parse();

                i++;
            } while (i < grades.length);
        }
        // Runs after the loop even when no grade was fetched.
        Student.clearIdsAndGuids();
    }

    /**
     * Runs on the UI thread; a set error goes to onFailure, otherwise onSuccess receives the
     * literal "ABC" with the AP_NOTIFY key.
     */
    protected void onPostExecute(AsyncTaskResult<String> mAsyncTaskResult) {
        super.onPostExecute(mAsyncTaskResult);

        if (mAsyncTaskResult.getError() != null) {
            dc.onFailure(mAsyncTaskResult.getError(), AP_NOTIFY);
        } else {
            dc.onSuccess("ABC", AP_NOTIFY);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * The null check covers a cancel that arrives after doInBackground has already dismissed and
     * cleared the dialog.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs on the inner task's worker thread. It reads the stored APNotify settings for the
     * current school and tries to connect to the primary URL, then the alternate one, each with a
     * 60000 ms connect timeout. It sets isUrlError and closes the dialog only when both attempts
     * fail.
     */
    public void checkApNotify(){

        HttpClient client = new DefaultHttpClient();
        APNotify apnotify = APNotify.getAPDetails(context, Utility.getCurrentSchoolId(context));
        String url = apnotify.getPrimaryUrl();
        // The alternate URL is used only when the primary one is empty; the reachability checks
        // below test the primary URL and then the alternate URL, not the url built here.
        if (url.length() == 0) {
            url = apnotify.getAltUrl();
        }
        url = url + "/PostAPI/Lists.aspx";
        //2nd parameter connection time out
        if (isConnectedToServer(apnotify.getPrimaryUrl(), 60000)) {
            System.out.println("apnotify url connecting");
        }
        else {
            if (isConnectedToServer(apnotify.getAltUrl(),  60000)) {
                System.out.println("apnotify url connecting");
            }
            else {
                // Looper.prepare() throws if this thread already has a Looper, so it is called
                // only when the thread has none.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // With this flag set, the inner task shows the URL error alert instead of starting
                // the send screen.
                isUrlError = true;
                progressDialog.dismiss();
                progressDialog = null;
                return;
            }
        }
    }

    /**
     * Posts form-encoded credentials from apnotify through the given request and client, then
     * converts the XML reply to JSON to judge it. A non-empty Exception text sets isUserError, and
     * a reply missing the expected elements sets isUrlError. Encoding, protocol and IO failures
     * only close the dialog and set no flag.
     */
    public void checkPosts(APNotify apnotify, StringEntity entity, HttpPost request, HttpClient client) {
        try {
            // The body carries the user name, the password and fixed ReturnType and DocType
            // fields; the content type set next makes the server read it as a form.
            StringEntity entity1 = new StringEntity("UserName=" + apnotify.getUserName() + "&UserPassword=" + apnotify.getPassword() + "&ReturnType=XML&DocType=SMS", "UTF-8");
            entity1.setContentType("application/x-www-form-urlencoded");

            request.setEntity(entity1);
            // Blocks until the server replies and reads the whole response body as a string.
            String result = EntityUtils.toString(client.execute(request).getEntity());

            String exception = "";

            JSONObject jObject = null;
            try {
                jObject = XML.toJSONObject(result);
                // A PostAPIResponse element with an Exception text marks the call as a user error;
                // an empty one means the account is valid. A missing inner element throws
                // JSONException and is treated as a URL error.
                if (jObject.has("PostAPIResponse")) {
                    JSONObject postAPIResponse = jObject.getJSONObject("PostAPIResponse");
                    JSONObject objectResult = postAPIResponse.getJSONObject("SaveTransactionalOrderResult");
                    exception = objectResult.getString("Exception");
                    if (exception.length() > 0) {
                        Looper.prepare();
                        isUserError = true;
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                // The printed exception text stays empty when the reply has no PostAPIResponse
                // element.
                System.out.println("EXCEPTION:" + exception + ":" + jObject);

            } catch (JSONException e) {
                e.printStackTrace();
                Looper.prepare();
                isUrlError = true;
                progressDialog.dismiss();
                progressDialog = null;
           }

        } catch (UnsupportedEncodingException e) {
            progressDialog.dismiss();
            progressDialog = null;
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            progressDialog.dismiss();
            progressDialog = null;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds a non-cancelable alert with one OK button whose click calls onAlertOK(0); the builder
     * is stored in alertBuilder for that call.
     */
    public void showAlert(String msg) {
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(msg).setCancelable(false).setPositiveButton(
                context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onAlertOK(0);
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
    /**
     * For action 0 it sets a cancel listener on the stored builder that dismisses the dialog; any
     * other value does nothing.
     */
    public void onAlertOK(int actionType) {
        switch (actionType) {
            case 0:
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }
    /**
     * Returns true when a connection to url opens within timeout milliseconds and false on any
     * exception. A malformed or empty url also returns false, so an empty alternate URL counts as
     * unreachable.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Tests the APNotify URLs before the send screen opens. As a non-static inner class, it works
     * on the outer instance's dialog, context, callback and error flags.
     */
    class checckAPNotify extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Overwrites the outer progressDialog field, so checkApNotify and this task's
            // onPostExecute act on this dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
            progressDialog.setMessage(context.getResources().getString(R.string.test_apnotify_url));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected AsyncTaskResult<String> doInBackground(Context... params) {
            // checkApNotify reports only through the flags, so the returned value is always the
            // empty success result.
            checkApNotify();
            return new AsyncTaskResult<String>("");
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<String> result) {
            super.onPostExecute(result);
            // The callback gets onSuccess before the flags are read, so it is told of success even
            // when an error alert follows.
            dc.onSuccess("ABC", AP_NOTIFY);
            // Both flags lead to the same alert message; the code that set either flag had already
            // dismissed the dialog on the worker thread.
            if (isUrlError) {
                showAlert(context.getResources().getString(R.string.error_url_apnotify));
            } else if (isUserError) {
                showAlert(context.getResources().getString(R.string.error_url_apnotify));
            }
            else {
                // Only this branch still has the dialog open, so it is dismissed here before
                // SendNotifications is started from the stored context.
                progressDialog.dismiss();
                progressDialog = null;
                Intent sendNotifications = new Intent(context, SendNotifications.class);
                context.startActivity(sendNotifications);
            }
        }

    }
}
