/*
 * Downloads staff field data for the current school, parses it off the UI thread, and shows a
 * blocking progress dialog until the work finishes. The callback given to the constructor must
 * also be a Context, because the dialog is built from it. doInBackground then switches to the
 * Context passed to execute for preferences, resources and the school id. The task wraps either an
 * empty success value or the caught exception, and onPostExecute reports it to the callback under
 * the staff field values key.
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
import com.ralnovel.xmlparser.StaffFieldDataParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

/**
 * <H1>StaffFieldDataService</H1>
 * <p>
 * <p>
 * This service is used to download the data of stafffileds form the web service
 * .
 * </p>
 */
public class StaffFieldDataService extends
        AsyncTask<Context, Integer, AsyncTaskResult<String>> {
    /**
     * Receives onSuccess or onFailure once the task ends; the constructor also casts it to
     * Context.
     */
    IDownloadCallback dc = null;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Passed unchanged to the request and to the parser.
     */
    private boolean manualSync;
    /**
     * Key sent with the callback so it can recognise this download's result.
     */
    public static String STAFFFIELDVALUES = "stafffieldvalues";

    /**
     * Constructor to fill values
     *
     * @param dc
     * @param manualSync
     */
    public StaffFieldDataService(IDownloadCallback dc, boolean manualSync) {
        // ClassCastException results if the callback is not a Context.
        context = (Context) dc;
        this.dc = dc;
        this.manualSync = manualSync;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(
                R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(
                R.string.downld_staff_fields_data));
        // The dialog ignores back presses and outside touches; only the task closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... context) {

        // Replaces the constructor's context for the rest of the background work.
        this.context = context[0];
        InputSource result;

        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context[0]);

            // The URL is the "url" preference, or an empty string when it is missing, with the
            // path resource appended. execute is called with 37 as its first argument, false, an
            // empty string and the current school id.
            result = new WebService(
                    this.context,
                    prefs.getString("url", "")
                            + context[0].getResources().getString(R.string.path),
                    manualSync).execute(37, false,
                    "", Utility.getCurrentSchoolId(context[0]));

            StaffFieldDataParser sattxparser = new StaffFieldDataParser(
                    this.context, result, manualSync,
                    Utility.getCurrentSchoolId(context[0]));
            // If the request or this parse throws, execution moves to a catch clause and the
            // success branch is skipped.
            sattxparser.parse();

            // Here the dismissal is skipped when the field is already null; the catch clauses
            // dismiss without this check.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Success is signalled by an empty string and no error.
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
            // The broad catch is last so that the specific network exceptions are matched first;
            // each clause closes the dialog and returns the exception in the result.
            return new AsyncTaskResult<>(e);
        }

    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);
        // Runs on the UI thread; the presence of an error picks the failure callback.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), STAFFFIELDVALUES);
        } else
            dc.onSuccess("", STAFFFIELDVALUES);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The check is required because doInBackground may have cleared the dialog before
        // cancellation.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
