/*
 * Downloads the student list for every grade level chosen in the current school's GeneralSettings
 * and reports under STUDENT. downloadAndSaveData first collects one response per level using
 * request code 2. On a non-manual sync it then deletes the school's stored students, and only
 * after that parses each response with StudentParser, in grade order. Student.clearIdsAndGuids
 * runs once parsing finishes, and also when the setting yields no grade levels. Any exception is
 * wrapped by doInBackground and reaches the callback through onFailure.
 */
package com.ralnovel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Student;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.StudentParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class StudentsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {

    public static final String STUDENT = "student";
    /**
     * During parsing this field is set to each grade's response in turn; after the loop it still
     * holds the last one.
     */
    InputSource result;
    IDownloadCallback dc = null;
    Context context;
    ProgressDialog progressDialog;

    private boolean manualSync = false;

    /**
     * dc doubles as the Context for the progress dialog, so it must implement both types.
     */
    public StudentsService(IDownloadCallback dc, boolean manualSync) {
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
        progressDialog.setMessage(context.getResources().getString(R.string.downld_students_info));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Context... ctx) {
        // The Context passed to execute is the one used for every request, delete and parse that
        // follows.
        this.context = ctx[0];
        try {
            // If anything in this method throws, control jumps to the catches, and
            // clearIdsAndGuids at its end does not run.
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

        GeneralSettings generalSettings = GeneralSettings.getGeneralSettings(ctx, Utility.getCurrentSchoolId(ctx));
        String gradesToBeSynced = generalSettings.getSelectedGradeLevels();
        // As with any split on ",", an empty setting gives one empty level, and a setting of only
        // commas gives none.
        String[] gradeLevels = gradesToBeSynced.split(",");

        int index = 0;

        if (gradeLevels.length > 0) {

            // There is one slot per grade level, filled in the same order as gradeLevels, so the
            // parsing loop keeps that order.
            InputSource[] results = new InputSource[gradeLevels.length];
            do {
                String gradeLevel = gradeLevels[index];
                // Every response is fetched before anything is deleted, so a failed
                // request leaves the stored students in place.
                results[index] = new WebService(this.context, prefs.getString("url", "")
                        + ctx.getResources().getString(R.string.path),
                        this.manualSync).execute(2, false,
                        gradeLevel, Utility.getCurrentSchoolId(this.context));

                index = index + 1;

            } while (index < gradeLevels.length);

            // A full sync replaces the stored students, so clear them before the first grade level is parsed
            if (!this.manualSync) {
                // On a manual sync nothing is deleted before parsing, and the parser is told
                // manualSync is true.
                Student.delete(ctx, Utility.getCurrentSchoolId(this.context));
            }
            // The for-each visits results in index order, that is, in the order the grade levels
            // were listed.
            for (InputSource gradeResult : results) {
                result = gradeResult;
                new StudentParser(this.context, result, this.manualSync, Utility.getCurrentSchoolId(this.context))
                        .parse();
            }
        }
        // This runs after a normal parse and also when no grade levels were found; it is skipped
        // only when an exception leaves the method early.
        Student.clearIdsAndGuids();
    }

    protected void onPostExecute(AsyncTaskResult<String> result) {
        super.onPostExecute(result);

        // Errors from the fetch, the delete or the parse all arrive here the same way, under the
        // STUDENT tag.
        if (result.getError() != null) {
            dc.onFailure(result.getError(), STUDENT);
        } else {
            dc.onSuccess("", STUDENT);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * For a cancelled task only the dialog is closed; the callback receives neither onSuccess nor
     * onFailure.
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
