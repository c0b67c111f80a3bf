/*
 * Runs one server request in the background behind a non-cancelable progress dialog, then reports
 * the outcome to the callback under the POSTMOBILEAPPSETTINGS key. The caller's IDownloadCallback
 * must also be a Context. doInBackground sends the request through WebService and does not read
 * its return value. onPostExecute passes either the caught exception or the static status string
 * to the callback.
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

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class PostMobileAppSettingsService extends AsyncTask<Context, Integer, AsyncTaskResult<String>>
{
	ProgressDialog progressDialog;
	public static final String POSTMOBILEAPPSETTINGS=  "postmobileappsettings";
    IDownloadCallback dc=null;
    Context context;
    /**
     * Static, so every instance shares it; this class never assigns it, so onSuccess receives
     * whatever other code has set, or "false" by default.
     */
    public static String status="false";

    /**
     * The callback is cast to Context, so a callback that is not a Context throws
     * ClassCastException here.
     */
    public PostMobileAppSettingsService(final IDownloadCallback callback) 
    {
    	this.context = (Context) callback;
		dc=callback;
	}

   // can use UI thread here
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.uploading_settings));
		progressDialog.setCancelable(false);
		progressDialog.show();       
    }

   // automatically done on worker thread (separate from UI thread)
    @Override
    protected AsyncTaskResult<String> doInBackground(final Context ... params)
    {
    	// Outside the try, so calling execute without a Context throws instead of producing an
    	// error result.
    	context = params[0];
		try 
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
			// Success depends only on whether execute throws; the base URL is the stored url
			// preference, empty if unset, plus the path resource.
			new WebService(context, prefs.getString("url", "")+ params[0].getResources().getString(R.string.path),false)
			.execute(40,false,"",Utility.getCurrentSchoolId(context));
			// The dialog is cleared on this path and on each catch path, so onCancelled later
			// finds it null.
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
	protected void onPostExecute( AsyncTaskResult<String> asyncTaskResult)
	{
		super.onPostExecute(asyncTaskResult);

		// Runs on the UI thread, and an error in the result takes precedence over success.
		if(asyncTaskResult.getError()!=null)
		{
			dc.onFailure(asyncTaskResult.getError(), POSTMOBILEAPPSETTINGS);
        }
		else
		{
			dc.onSuccess(status, POSTMOBILEAPPSETTINGS);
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
		// Needed because a finished doInBackground has already dismissed and nulled the dialog.
		if (progressDialog != null) 
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
    }
}
