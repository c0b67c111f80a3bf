/*
 * Retrieves staff attendance data for the current school in the background and passes it to an
 * attendance parser, keeping a progress dialog on screen that the user cannot cancel. The
 * constructor takes a callback that must also be a Context; that Context builds the dialog. The
 * Context passed to execute is used for preferences, resources and the school id. Each outcome,
 * whether success or a caught exception, is packed into an AsyncTaskResult and delivered to the
 * callback under the staff attendance key.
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
import com.ralnovel.xmlparser.StaffAttendanceParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

/**
 * <H1>StaffAttendanceService</H1>
 */
public class StaffAttendanceService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
    /**
     * Target of the completion call; the same object is used as a Context through a cast.
     */
    IDownloadCallback dc = null;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Handed to both WebService and the parser without change.
     */
    private boolean manualSync;
    /**
     * Label that onPostExecute passes with every result so the callback knows which download
     * ended.
     */
    public static final String STAFFATTENDANCE = "staff_attendance";

    /**
     * Constructor to fill values
     *
     * @param dc
     * @param manualSync
     */
    public StaffAttendanceService(IDownloadCallback dc, boolean manualSync) {
        // Fails with ClassCastException when the callback is not a Context.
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
                R.string.downld_staff_attendance_info));
        // Not cancelable by the user; it closes only when the task dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... context) {
        // Overwrites the constructor's context, so the request and parser use the Context given to
        // execute.
        this.context = context[0];
        InputSource result;

        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context[0]);

            // Concatenates the "url" preference, defaulting to an empty string, with the path
            // resource, then runs the request with 38 as its first argument and the current school
            // id.
            result = new WebService(
                    this.context,
                    prefs.getString("url", "")
                            + context[0].getResources().getString(R.string.path),
                    manualSync).execute(38, false,
                    "", Utility.getCurrentSchoolId(context[0]));

            StaffAttendanceParser staffattparser = new StaffAttendanceParser(
                    this.context, result, manualSync,
                    Utility.getCurrentSchoolId(context[0]));
            // Any exception thrown while requesting or parsing jumps to the catch clauses, so the
            // success return below is reached only when both complete.
            staffattparser.parse();

            progressDialog.dismiss();
            progressDialog = null;
            // An empty string without an error is the success result.
            return new AsyncTaskResult<>("");
        } catch (SocketTimeoutException e) {
            progressDialog.dismiss();
            progressDialog = null;
            // Network and other failures are returned, not thrown, so the outcome reaches the
            // callback on the UI thread.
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
            // Handles everything the three network catch clauses above do not, in the same way.
            return new AsyncTaskResult<>(e);
        }

    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);
        // If an error is present, onFailure is called with it; otherwise onSuccess is called with
        // an empty string.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), STAFFATTENDANCE);
        } else
            dc.onSuccess("", STAFFATTENDANCE);

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Guards against a dialog that doInBackground already dismissed and set to null.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
