/*
 * Fetches an XML source in the background and parses it with RCSkillsParser while a non-cancelable
 * progress dialog is shown, then reports to the callback under the RCSKILLS key. The constructor's
 * IDownloadCallback must also be a Context, which is used to build the dialog. doInBackground
 * replaces it with the Context passed to execute before reading preferences and resources.
 * onPostExecute sends any caught exception to onFailure, or an empty string to onSuccess.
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
import com.ralnovel.xmlparser.RCSkillsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class RCSkillsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>>
{
	ProgressDialog progressDialog;
	public static final String RCSKILLS=  "rcskills";
	IDownloadCallback dc=null;
	Context context;
    /**
     * Handed unchanged to WebService and to the parser.
     */
    private boolean manualSync;

	public RCSkillsService(final IDownloadCallback callback, boolean manualSync)
	{
		// Throws ClassCastException when the callback is not also a Context.
		this.context = (Context) callback;
		dc=callback;
		this.manualSync = manualSync;
	}

   // can use UI thread here
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.downld_rc_skills_info));
		progressDialog.setCancelable(false);
		progressDialog.show();        
    }

   // automatically done on worker thread (separate from UI thread)
    @Override
    protected AsyncTaskResult<String> doInBackground(final Context ... params)
    {
    	// Outside the try, so execute called without a Context throws instead of returning an
    	// error result.
    	context = params[0];
    	try
    	{
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
        	// Combines the stored url preference, empty when unset, with the path resource to form
        	// the request address.
        	InputSource result =new WebService (context, prefs.getString("url", "")+params[0].getResources().getString(R.string.path), manualSync)
			.execute(11,false,"",Utility.getCurrentSchoolId(context));
			
			// Runs only after a successful fetch; a parse failure is caught by the final Exception
			// catch.
			RCSkillsParser parser= new RCSkillsParser(context, result, manualSync,Utility.getCurrentSchoolId(context));
			parser.parse();

   			// Clearing the field here and in each catch lets onCancelled know the dialog is
   			// already closed.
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
	protected void onPostExecute(AsyncTaskResult<String> result)
	{
		super.onPostExecute(result);

		// Runs on the UI thread and reports the error first when one is set.
		if(result.getError()!=null)
		{
			dc.onFailure(result.getError(), RCSKILLS);
        }
		else
		{
			dc.onSuccess("", RCSKILLS);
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
		// Needed because a finished doInBackground has already dismissed the dialog and set the
		// field to null.
		if (progressDialog != null) 
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
    }
}
