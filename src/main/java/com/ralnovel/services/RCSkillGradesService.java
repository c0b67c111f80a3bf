/*
 * Fetches an XML source in the background and hands it to RCSkillGradesParser, with a
 * non-cancelable progress dialog shown until the work ends, and reports to the callback under the
 * RCSKILLGRADES key. The IDownloadCallback must also be a Context because it is cast for the
 * dialog. doInBackground then uses the Context given to execute for preferences, resources and the
 * school id. onPostExecute passes the caught exception to onFailure, or an empty string to
 * onSuccess.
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
import com.ralnovel.xmlparser.RCSkillGradesParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class RCSkillGradesService extends AsyncTask<Context, Integer, AsyncTaskResult<String>>
{
	ProgressDialog progressDialog;
	public static final String RCSKILLGRADES =  "rcskillgrades";
	IDownloadCallback dc =null;
	Context context;
    /**
     * Forwarded as given to WebService and to the parser.
     */
    private boolean manualSync;

	public RCSkillGradesService(final IDownloadCallback callback, boolean manualSync)
	{
		// A callback that is not a Context throws ClassCastException at this cast.
		this.context = (Context) callback;
		dc=callback;
		this.manualSync = manualSync;
	}

    // can use UI thread here
    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
    	progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.downld_skill_grades_info));
		progressDialog.setCancelable(false);
		progressDialog.show();        
    }

   // automatically done on worker thread (separate from UI thread)
    @Override
    protected AsyncTaskResult<String> doInBackground(final Context ... params)
    {
       	// Sits before the try, so an empty params array throws rather than becoming an error
       	// result.
       	context = params[0];
        try
        {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
        	// The address is the stored url preference, empty when unset, followed by the path
        	// resource.
        	InputSource result =new WebService ( context, prefs.getString("url", "")+params[0].getResources().getString(R.string.path), manualSync)
			.execute(16,false,"",Utility.getCurrentSchoolId(context));
			
			// The parser receives the fetched source together with manualSync and the current
			// school id.
			RCSkillGradesParser parser= new RCSkillGradesParser(context, result, manualSync,Utility.getCurrentSchoolId(context));
			parser.parse();

	    	// The dialog is cleared on success and on each failure path, so onCancelled later sees
	    	// null.
	    	progressDialog.dismiss();
	    	progressDialog = null;
	    	return new AsyncTaskResult<String>("");
        }
		catch (SocketTimeoutException soe)
		{
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(soe);
		}
		catch (SocketException soe)
		{
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(soe);
		}
		catch (ConnectTimeoutException cte)
		{
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(cte);
		}		
		catch (Exception e)
		{
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}
    }

	@Override
	public void onPostExecute(AsyncTaskResult<String> result)
	{
		super.onPostExecute(result);

		// An error in the result is reported instead of success; this runs on the UI thread.
		if(result.getError()!=null)
		{
			dc.onFailure(result.getError(), RCSKILLGRADES);
        }
		else
		{
			dc.onSuccess("", RCSKILLGRADES);
		}
	}

	@Override 
    protected void onProgressUpdate( Integer... values )
    {
        super.onProgressUpdate( values );
    }
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
		// Skips the dismiss when doInBackground has already closed and cleared the dialog.
		if (progressDialog != null) 
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
    }
}
