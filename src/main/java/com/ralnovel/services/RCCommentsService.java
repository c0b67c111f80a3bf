/*
 * Downloads an XML source in the background and hands it to RCCommentsParser, showing a
 * non-cancelable progress dialog meanwhile and reporting to the callback under the RCCOMMENTS key.
 * The constructor takes an IDownloadCallback that must also be a Context and uses it for the
 * dialog. doInBackground switches to the Context passed to execute, builds the endpoint from the
 * stored base URL plus the path resource, and parses the response. onPostExecute sends any caught
 * exception to onFailure, or an empty string to onSuccess.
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
import com.ralnovel.xmlparser.RCCommentsParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class RCCommentsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>>
{
	ProgressDialog progressDialog;
	public static final String RCCOMMENTS=  "rccomments";
	IDownloadCallback dc = null;
    Context context;
    /**
     * Passed unchanged to both WebService and the parser.
     */
    private boolean manualSync;

	public RCCommentsService(final IDownloadCallback callback, boolean manualSync)
	{
		// Casting means a callback that is not a Context fails here with ClassCastException.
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
		progressDialog.setMessage(context.getResources().getString(R.string.downld_rc_comments_info));
		progressDialog.setCancelable(false);
		progressDialog.show();        
    }
   // automatically done on worker thread (separate from UI thread)
    @Override
    protected AsyncTaskResult<String> doInBackground(final Context ... params)
    {
    	// Outside the try, so calling execute without arguments throws instead of producing an
    	// error result.
    	context = params[0];
    	try
    	{
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
        	// The stored url preference defaults to empty, which leaves only the path resource as
        	// the address.
        	InputSource result =new WebService ( context,prefs.getString("url", "")+params[0].getResources().getString(R.string.path), manualSync)
			.execute(8,false,"",Utility.getCurrentSchoolId(context));
   			// Parsing runs only after the fetch returns; a parse failure falls into the general
   			// Exception catch.
   			RCCommentsParser parser= new RCCommentsParser(context, result, manualSync,Utility.getCurrentSchoolId(context));
			parser.parse();

   			// The dialog is cleared before every return, so onCancelled can tell the work has
   			// already closed it.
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

		// Runs on the UI thread; a set error wins over success.
		if(result.getError()!=null)
		{
			dc.onFailure(result.getError(), RCCOMMENTS);
        }
		else
		{
			dc.onSuccess("", RCCOMMENTS);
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
		// Guards against a dialog that doInBackground has already dismissed and nulled.
		if (progressDialog != null) 
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
    }
}
