/*
 * Downloads student attendance for the current school on a background thread and passes the
 * outcome to an IDownloadCallback. The callback object must also be a Context, because the
 * constructor casts it to one for the progress dialog that onPreExecute shows. doInBackground
 * joins the stored "url" preference to the path resource and sends request code 3 for the current
 * school id through WebService. It hands the response to StudentAttendanceParser. Any exception is
 * wrapped in the result rather than thrown, and onPostExecute then calls onFailure or onSuccess
 * tagged with STUDENTATTENDANCE.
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
import com.ralnovel.xmlparser.StudentAttendanceParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class StudentAttendanceService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {

    /**
     * Sent with every callback so that one IDownloadCallback serving several downloads can tell
     * which one finished.
     */
    public static final String STUDENTATTENDANCE = "student_attendance";
    IDownloadCallback dc = null;
    Context context;
    ProgressDialog progressDialog;

    /**
     * This task never reads the flag itself; it only forwards it unchanged to WebService and to
     * the parser.
     */
    private boolean manualSync = false;

    /**
     * dc must be both a Context and a callback, or the cast throws ClassCastException before the
     * task can start.
     */
    public StudentAttendanceService(IDownloadCallback dc, boolean manualSync) {
        this.context = (Context) dc;
        this.dc = dc;
        this.manualSync = manualSync;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(
                R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(R.string.downld_stud_attendance_info));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... ctx) {
        // From here on, the Context given to execute replaces the one taken from the callback.
        this.context = ctx[0];
        try {

            InputSource result;
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(ctx[0]);

            // When the "url" preference is unset it falls back to "", so the request URL is then
            // just the path resource.
            result = new WebService(
                    context,
                    prefs.getString("url", "")
                            + ctx[0].getResources().getString(R.string.path),
                    this.manualSync)
                    .execute(3, false, "", Utility.getCurrentSchoolId(context));
            // The parser receives the same school id that the request used, so the response is
            // read for the school it was fetched for.
            new StudentAttendanceParser(context, result,
                    this.manualSync, Utility.getCurrentSchoolId(context)).parse();
            progressDialog.dismiss();
            progressDialog = null;
            // A result holding "" and no error is what onPostExecute treats as success.
            return new AsyncTaskResult<String>("");

        } catch (SocketTimeoutException e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        } 
        catch (SocketException e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        } 
        catch (ConnectTimeoutException e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        } catch (Exception e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        }
    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);
        // Whatever its type, any stored error goes to onFailure; onSuccess is always called with
        // "" rather than with the result's value.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), STUDENTATTENDANCE);
        } else {
            dc.onSuccess("", STUDENTATTENDANCE);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * A cancelled task gets onCancelled instead of onPostExecute, so the dialog is closed here and
     * neither callback method runs.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
