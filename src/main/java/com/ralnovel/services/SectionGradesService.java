/*
 * Downloads section grade data for each grade level selected in the current school's
 * GeneralSettings and parses every response with SectionGradesParser, under a progress dialog that
 * cannot be cancelled. doInBackground delegates to downloadAndSaveData, which issues one
 * WebService request per comma-separated grade entry and, unless this is a manual sync, clears the
 * stored section grades once before the first response is parsed. Errors from any request abort
 * the loop and reach the callback's onFailure through an AsyncTaskResult; otherwise onSuccess is
 * called with the SECTIONGRADES tag.
 */
package com.ralnovel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Section;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.SectionGradesParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class SectionGradesService extends AsyncTask<Context, Integer, AsyncTaskResult<String>> {
	IDownloadCallback dc = null;
	/**
	 * Holds the most recent response; each loop iteration overwrites it before parsing.
	 */
	InputSource result;
	Context context;
	ProgressDialog progressDialog;
	public static final String SECTIONGRADES = "sectiongrades";
	private boolean manualSync;
	
	/**
	 * Constructor
	 * @param dc
	 * @param manualSync
	 */
	public SectionGradesService(IDownloadCallback dc, boolean manualSync) {
		// The callback must also be a Context, or this cast throws.
		this.context = (Context) dc;
		this.dc = dc;
		this.manualSync = manualSync;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.downld_section_grades_info));
		progressDialog.setCancelable(false);
		progressDialog.show();		
	}
	@Override
	protected AsyncTaskResult<String> doInBackground(Context... params) {
		// After this assignment this.context and the downloadAndSaveData argument refer to the
		// same Context.
		context = params[0];
		
		try {
			// If currently selected grade levels are 0,9 & 10 then call the service 3 times
			downloadAndSaveData(context);
			progressDialog.dismiss();
			progressDialog = null;
	 	}
		catch (SocketTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}
		catch (SocketException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}
		catch (ConnectTimeoutException e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}
		catch (Exception e) {
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}
		
		return new AsyncTaskResult<String>("");
	}
	
	/**
	 * Downloads, parses and saves the data in the model class
	 */
	private void downloadAndSaveData(Context context) throws Exception{
		// Endpoint is the saved "url" preference followed by the path resource, shared by every
		// request in the loop.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String url = prefs.getString("url", "") + context.getResources().getString(R.string.path) ;
		
		GeneralSettings mSettings = GeneralSettings.getGeneralSettings(context, Utility.getCurrentSchoolId(context));
		
		String gradeLevels = mSettings.getSelectedGradeLevels();
		// For example "0,9,10" splits into "0", "9" and "10", giving three requests. String.split
		// returns at least one element, so the length check below always passes.
		String[] split = gradeLevels.split(",");
		if(split.length > 0){			
			for(int i=0;i<split.length; i++){
				String selectedGrades = split[i];
				// A new WebService is built per grade entry, and the entry is sent as the
				// request's string argument.
				WebService dws = new WebService(this.context, url, manualSync);
				result = dws.execute(14, false, selectedGrades, Utility.getCurrentSchoolId(this.context));
				
				// Remove stored section grades only for the first call
				if(i == 0) {
					// Deletion happens after the first download succeeds but before its parse, so
					// a failed first request leaves existing data untouched. Later iterations add
					// to what earlier ones stored.
					if (manualSync == false)
						Section.deleteSectionGrades(context, Utility.getCurrentSchoolId(this.context));
				}

				// Parsing each response inside the loop means a failure in a later grade entry
				// leaves earlier grades already saved.
				SectionGradesParser parser = new SectionGradesParser(this.context, result, manualSync, Utility.getCurrentSchoolId(this.context));
				parser.parse();
			}
		}
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
        // A failure from any grade entry is reported once here, with no record of which entry
        // failed.
        if (result.getError() != null) {
            this.dc.onFailure(result.getError(), SECTIONGRADES);
        } else {
            this.dc.onSuccess("", SECTIONGRADES);
        }
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;	
		}
	}

}
