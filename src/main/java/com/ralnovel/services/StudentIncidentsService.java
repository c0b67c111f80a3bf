/*
 * Fetches student incident data for the current school in the background and reports to an
 * IDownloadCallback under STUDENTINCIDENTS. onPreExecute shows a non-cancelable dialog, using the
 * callback as its Context. doInBackground sends request code 20 through WebService and parses the
 * reply with StudentIncidentsParser. onPostExecute picks onSuccess or onFailure depending only on
 * whether the result carries an error.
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
import com.ralnovel.xmlparser.StudentIncidentsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class StudentIncidentsService extends
        AsyncTask<Context, Integer, AsyncTaskResult<String>> {

    /**
     * This tag goes with both onSuccess and onFailure so the receiver can match the result to this
     * download.
     */
    public static final String STUDENTINCIDENTS = "studentincidents";
    IDownloadCallback dc = null;
    Context context;
    ProgressDialog progressDialog;
    private boolean manualSync = false;

    /**
     * The callback is cast to Context for the dialog, so passing a non-Context callback fails
     * here.
     */
    public StudentIncidentsService(IDownloadCallback dc, boolean manualSync) {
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
        progressDialog.setMessage(context.getResources().getString(R.string.downld_stud_incidents));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... ctx) {
        // ctx[0] is read before the try, so execute must be called with at least one Context; an
        // empty argument list throws ArrayIndexOutOfBoundsException outside the catches.
        this.context = ctx[0];
        try {

            InputSource result;
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(ctx[0]);

            // The base URL comes from the "url" preference, defaulting to "", and the path
            // resource is appended to it.
            result = new WebService(
                    context,
                    prefs.getString("url", "")
                            + ctx[0].getResources().getString(R.string.path),
                    this.manualSync)
                    .execute(20, false, "", Utility.getCurrentSchoolId(context));
            // Both manualSync and the school id are forwarded so that the parser works with the
            // same options as the request.
            new StudentIncidentsParser(context, result, this.manualSync, Utility.getCurrentSchoolId(context))
                    .parse();
            progressDialog.dismiss();
            progressDialog = null;

        } catch (SocketTimeoutException e) {
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        }
        catch (SocketException e) {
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
            return new AsyncTaskResult<>(e);
        }

        // This line is reached only when the try block completes. Every catch returns early, so an
        // error never falls through to this success value.
        return new AsyncTaskResult<String>("");
    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);
        // Any non-null error, of any exception type, is reported; otherwise onSuccess is called
        // with an empty payload.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), STUDENTINCIDENTS);
        } else {
            dc.onSuccess("", STUDENTINCIDENTS);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * Cancellation replaces onPostExecute, so this is the only place the dialog is closed for a
     * cancelled task, and the callback is not told.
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
