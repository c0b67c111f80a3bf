/*
 * Downloads the course marking periods for the current school and hands them to
 * CourseMarkingPeriodsParser while a dialog the user cannot cancel is shown. It is built with a
 * callback that is also a Context and run with a Context argument. The background step fetches
 * request 26 from the stored base URL, closes the dialog on every path and wraps either an empty
 * string or the caught exception. onPostExecute then reports to the callback with
 * COURSEMARKINGPERIODS as the request code.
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
import com.ralnovel.xmlparser.CourseMarkingPeriodsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class CourseMarkingPeriodsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
    /**
     * Request code sent with both callback methods, so a shared callback can tell this download
     * from the others.
     */
    public static final String COURSEMARKINGPERIODS = "coursemarkingperiods";
    ProgressDialog progressDialog;
    IDownloadCallback dc = null;
    Context context;
    private boolean manualSync;

    /**
     * The callback must also be a Context, or the cast throws ClassCastException; it serves the
     * dialog until doInBackground replaces the field.
     */
    public CourseMarkingPeriodsService(IDownloadCallback downloadCallback, boolean manualSync) {
        this.context = (Context) downloadCallback;
        this.dc = downloadCallback;
        this.manualSync = manualSync;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(R.string.downld_marking_periods_info));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... params) {

        // execute must be given at least one Context, which is then used for the request and the
        // parser.
        context = params[0];

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
            String baseUrl = prefs.getString("url", "");

            // request 26: course marking periods
            InputSource source = new WebService(context, baseUrl
                    + context.getResources().getString(R.string.path), manualSync)
                    .execute(26, false, "", Utility.getCurrentSchoolId(context));

            // manualSync goes unchanged to both the web request and the parser.
            CourseMarkingPeriodsParser parser = new CourseMarkingPeriodsParser(context, source, manualSync, Utility.getCurrentSchoolId(context));
            parser.parse();

            progressDialog.dismiss();
            // Clearing the field lets onCancelled skip a dialog that is already gone.
            progressDialog = null;

            return new AsyncTaskResult<String>("");

        } catch (SocketTimeoutException e) {

            // Every catch closes the dialog and wraps its exception, so the callback receives each
            // failure kind the same way.
            progressDialog.dismiss();
            progressDialog = null;

            return new AsyncTaskResult<String>(e);

        } catch (SocketException e) {

            progressDialog.dismiss();
            progressDialog = null;

            return new AsyncTaskResult<String>(e);

        } catch (ConnectTimeoutException e) {
            progressDialog.dismiss();
            progressDialog = null;

            return new AsyncTaskResult<String>(e);

        } catch (Exception e) {

            progressDialog.dismiss();
            progressDialog = null;

            return new AsyncTaskResult<String>(e);
        }

    }

    @Override
    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);

        // Runs on the main thread: a non-null error goes to onFailure, and otherwise onSuccess
        // gets an empty string.
        if (result.getError() != null)
            dc.onFailure(result.getError(), COURSEMARKINGPERIODS);
        else
            dc.onSuccess("", COURSEMARKINGPERIODS);

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
