/*
 * Downloads staff records for the current school in the background, parses them, and shows a
 * blocking progress dialog until the work finishes. The callback passed to the constructor also
 * acts as the Context for the dialog. The Context handed to execute drives the request, the parser
 * and the school id lookup. The outcome is wrapped as an empty success value or a caught
 * exception, and onPostExecute sends it to the callback with the staffs key.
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
import com.ralnovel.xmlparser.StaffParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

/**
 * <H1>StaffService</H1>
 * <p>
 * <p>
 * This service is used to download the data of staff from the web service .
 * </p>
 */
public class StaffService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
    /**
     * Notified in onPostExecute; the constructor also casts it to Context.
     */
    IDownloadCallback dc = null;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Given unchanged to the request and the parser.
     */
    private boolean manualSync;
    /**
     * Tag included in the callback so it can tell this download apart from others.
     */
    public static String STAFFS = "staffs";

    /**
     * Constructor to fill values
     *
     * @param dc
     * @param manualSync
     */
    public StaffService(IDownloadCallback dc, boolean manualSync) {
        // A callback that is not a Context makes this cast throw ClassCastException.
        context = (Context) dc;
        this.dc = dc;
        this.manualSync = manualSync;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(
                R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(
                R.string.downld_staff_info));
        // Without user cancellation, the dialog stays up until the task calls dismiss.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... context) {

        // Switches to the Context passed to execute for all work that follows.
        this.context = context[0];
        InputSource result;
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context[0]);

            // The endpoint is the "url" preference, or an empty string by default, plus the path
            // resource. execute receives 12 as its first argument along with the current school
            // id.
            result = new WebService(
                    this.context,
                    prefs.getString("url", "")
                            + context[0].getResources().getString(R.string.path),
                    manualSync).execute(12, false, "",
                    Utility.getCurrentSchoolId(context[0]));

            StaffParser staffparser = new StaffParser(this.context, result,
                    manualSync, Utility.getCurrentSchoolId(context[0]));
            // Throwing here, or in the request above, sends control to a catch clause, so the
            // success return runs only after both finish.
            staffparser.parse();


            // Dismisses only if the field is still set; the catch paths below do not check.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // An empty string and no error make onPostExecute call onSuccess.
            return new AsyncTaskResult<>("");
        } catch (SocketTimeoutException e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        } catch (SocketException e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        } catch (ConnectTimeoutException e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        } catch (Exception e) {
            progressDialog.dismiss();
            progressDialog = null;
            // The catch-all follows the three network exceptions; every path closes the dialog and
            // returns the exception rather than throwing it.
            return new AsyncTaskResult<>(e);
        }

    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);
        // Runs on the UI thread; a stored exception always leads to onFailure.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), STAFFS);
        } else
            dc.onSuccess("", STAFFS);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The dialog may already be dismissed and null after doInBackground, so it is checked
        // first.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


}
