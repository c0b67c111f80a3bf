/*
 * Downloads the current school's section information in the background and hands the response to a
 * parser, showing a blocking progress dialog while it runs. The caller passes an IDownloadCallback
 * that is also a Context, then starts the task with a Context argument. onPreExecute shows the
 * dialog, doInBackground fetches and parses, and onPostExecute reports the outcome to the
 * callback. The dialog field is used by all three stages and is set to null once it has been
 * dismissed.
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
import com.ralnovel.xmlparser.SectionInfoParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

/**
 * <H1>SectionInfoService</H1>
 */
public class SectionInfoService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
    /**
     * Receives the outcome in onPostExecute; the constructor also casts this same object to
     * Context.
     */
    IDownloadCallback dc = null;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Passed unchanged to both the web request and the parser.
     */
    private boolean manualSync;
    /**
     * Sent with every success or failure call, so the callback can tell which download the result
     * belongs to.
     */
    public static final String SECTIONINFO = "section_info";

    /**
     * Constructor to fill values
     *
     * @param dc
     * @param manualSync
     */
    public SectionInfoService(IDownloadCallback dc, boolean manualSync) {
        // The cast throws ClassCastException unless the callback object is itself a Context, such
        // as an Activity; onPreExecute builds the dialog from it.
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
                R.string.downld_section_info));
        // Non-cancelable, so the dialog stays up until doInBackground or onCancelled dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... context) {
        // Replaces the constructor's context with the one passed to execute; later steps use this
        // one.
        this.context = context[0];
        InputSource result;

        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context[0]);

            // The request URL is the stored "url" preference, or an empty string if it is unset,
            // followed by the path resource. The fixed first argument 13 and the current school id
            // are passed to execute.
            result = new WebService(
                    this.context,
                    prefs.getString("url", "")
                            + context[0].getResources().getString(R.string.path),
                    manualSync).execute(13, false, "",
                    Utility.getCurrentSchoolId(context[0]));

            SectionInfoParser siparser = new SectionInfoParser(this.context,
                    result, manualSync, Utility.getCurrentSchoolId(context[0]));
            // Exceptions from this parse or from the request above are handled by the catch
            // clauses below.
            siparser.parse();

            progressDialog.dismiss();
            progressDialog = null;
            // An empty string with no error tells onPostExecute that the download succeeded.
            return new AsyncTaskResult<>("");
        } catch (SocketTimeoutException e) {
            progressDialog.dismiss();
            progressDialog = null;
            // The exception is not rethrown; it travels in the result so that onPostExecute can
            // report it.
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
            // The catch-all comes after the specific network exceptions; each clause dismisses the
            // dialog and wraps the exception in the same way.
            progressDialog.dismiss();
            progressDialog = null;
            return new AsyncTaskResult<>(e);
        }

    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);
        // A non-null error always takes the failure path, whichever catch clause produced it.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), SECTIONINFO);
        } else
            dc.onSuccess("", SECTIONINFO);

    }

    /**
     * Adds nothing to the superclass behaviour; nothing in this class calls publishProgress.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The null check is needed because doInBackground may already have dismissed and cleared
        // the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
