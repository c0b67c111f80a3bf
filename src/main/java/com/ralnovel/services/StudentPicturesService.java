/*
 * Syncs student pictures one grade level at a time and reports the outcome under STUDENTPICTURES.
 * The grade levels come from the current school's GeneralSettings as a comma-separated string.
 * downloadAndSaveData sends one request with code 35 per level and parses each response with
 * StudentPicturesParser before requesting the next. An exception at any level stops the loop;
 * levels already parsed are not undone. The exception then reaches onPostExecute as the error.
 */
package com.ralnovel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.StudentPicturesParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class StudentPicturesService extends
        AsyncTask<Context, Integer, AsyncTaskResult<String>> {

    public static final String STUDENTPICTURES = "student_pictures";
    /**
     * Holds only the most recent grade level's response, because each pass of the loop overwrites
     * it.
     */
    InputSource result;
    IDownloadCallback dc = null;
    Context context;
    ProgressDialog progressDialog;
    private boolean manualSync = false;

    public StudentPicturesService(IDownloadCallback dc, boolean manualSync) {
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
        progressDialog.setMessage(context.getResources().getString(R.string.sync_student_pictures));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... ctx) {
        this.context = ctx[0];
        try {
            // Throws on the first grade level that fails; the catches below turn that into an
            // error result instead of a success.
            downloadAndSaveData(ctx[0]);
            progressDialog.dismiss();
            progressDialog = null;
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

    private void downloadAndSaveData(Context ctx) throws Exception {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        GeneralSettings generalSettings = GeneralSettings.getGeneralSettings(ctx,
                Utility.getCurrentSchoolId(ctx));
        // For example, "1,2,3" becomes three grade levels and therefore three requests.
        String gradesToBeSynced = generalSettings.getSelectedGradeLevels();
        // String.split turns "" into one empty element rather than an empty array, so an empty
        // setting still sends one request, with "" as the grade level.
        String[] gradeLevels = gradesToBeSynced.split(",");

        int index = 0;

        // Only a value made entirely of commas, such as ",", splits to zero elements. This check
        // skips the do-while, which would otherwise read position 0 of an empty array.
        if (gradeLevels.length > 0) {

            do {
                // Levels are used exactly as split, without trimming, so "1, 2" sends " 2" as the
                // second level.
                String gradeLevel = gradeLevels[index];
                // The URL is built the same way for every level; only the grade level argument
                // changes between requests.
                result = new WebService(this.context, prefs.getString("url", "")
                        + ctx.getResources().getString(R.string.path), this.manualSync).execute(
                        35, false, gradeLevel, Utility.getCurrentSchoolId(this.context));

                // Each response is parsed before the next request is sent, so levels are processed
                // in the order they appear in the setting.
                new StudentPicturesParser(this.context, result, this.manualSync, Utility.getCurrentSchoolId(this.context))
                        .parse();

                index = index + 1;

            } while (index < gradeLevels.length);
        }
    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);

        // A failure at any single grade level is reported as a failure of the whole picture sync.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), STUDENTPICTURES);
        } else {
            dc.onSuccess("", STUDENTPICTURES);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * When the task is cancelled, onPostExecute is skipped, so only the dialog is closed and the
     * callback hears nothing.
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
