/*
 * Syncs staff pictures for the current school by requesting them in the background and handing the
 * response to a pictures parser. A non-cancelable progress dialog is shown on the UI thread before
 * the work starts. The callback object supplies the dialog's Context, and the Context passed to
 * execute is used for the request. Unlike the local variable in the other tasks, the response is
 * kept in a field. The outcome goes back to the callback tagged with the staff pictures key.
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
import com.ralnovel.xmlparser.StaffPicturesParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

/**
 * <H1>StaffPicturesService</H1>
 */
public class StaffPicturesService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
    /**
     * Gets the final success or failure call; the constructor also uses it as a Context.
     */
    IDownloadCallback dc = null;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Holds the response from WebService so the parser can read it; the onPostExecute parameter of
     * the same name hides this field inside that method.
     */
    InputSource result;
    /**
     * Forwarded to WebService and to the parser.
     */
    private boolean manualSync;
    /**
     * Passed to onSuccess and onFailure so the callback knows this result is for staff pictures.
     */
    public static final String STAFFPICTURES = "staff_pictures";

    /**
     * Constructor to fill values
     *
     * @param dc
     * @param manualSync
     */
    public StaffPicturesService(IDownloadCallback dc, boolean manualSync) {
        // The cast needs the callback to be a Context, for example an Activity; otherwise it
        // throws ClassCastException.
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
                R.string.sync_staff_pictures));
        // The user cannot close the dialog; it stays up until this task dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... context) {

        // After this assignment, this.context and context[0] are the same object, so the mixed
        // uses below read the same school id.
        this.context = context[0];
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this.context);
            // Builds the URL from the "url" preference, which is empty if unset, and the path
            // resource, then calls execute with 39 as its first argument and the current school
            // id.
            result = new WebService(this.context,
                    prefs.getString("url", "")
                            + this.context.getResources().getString(
                            R.string.path), manualSync).execute(
                    39, false, "",
                    Utility.getCurrentSchoolId(this.context));

            StaffPicturesParser staffParser = new StaffPicturesParser(this.context, result,
                    manualSync, Utility.getCurrentSchoolId(context[0]));
            // An exception from the request or this parse skips the rest of the try block and is
            // handled below.
            staffParser.parse();
            progressDialog.dismiss();
            progressDialog = null;
            // The empty string with no error is read as success in onPostExecute.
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
            // The general handler comes after the network-specific ones; all of them close the
            // dialog and return the exception instead of throwing it.
            return new AsyncTaskResult<>(e);
        }
    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);
        // Chooses onFailure whenever an exception was stored in the result.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), STAFFPICTURES);
        } else
            dc.onSuccess("", STAFFPICTURES);

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Needed because the dialog may already have been dismissed and cleared in doInBackground.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
