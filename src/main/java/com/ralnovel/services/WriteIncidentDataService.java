/*
 * Runs one incident sync round trip off the UI thread. onPreExecute shows a progress dialog that
 * cannot be cancelled, doInBackground calls the web service and hands the returned XML to
 * WriteIncidentDataParser, and onPostExecute reports the outcome through IDownloadCallback. The
 * dialog field is shared by the lifecycle methods and set to null once dismissed, so onCancelled
 * only touches it while it is still showing. Each callback carries the WRITEINCIDENTDATA tag, so a
 * listener serving several tasks can tell which one finished.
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
import com.ralnovel.xmlparser.WriteIncidentDataParser;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

public class WriteIncidentDataService extends AsyncTask <Context, Integer, AsyncTaskResult<String>> {
	
	public static final String WRITEINCIDENTDATA = "writeincidentdata";
	/**
	 * Static, so every instance shares it; this class never changes it and only passes it to
	 * onSuccess.
	 */
	public static String status = "false"; 
	IDownloadCallback dc = null;
	ProgressDialog progressDialog;
	Context context;

	/**
	 * The callback must also be a Context, such as an Activity, because it is cast here for the
	 * dialog; any other callback makes construction throw ClassCastException.
	 */
	public WriteIncidentDataService(IDownloadCallback dc){
    	this.context = (Context)dc;
    	this.dc = dc;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(R.string.sync_incidents));
        progressDialog.setCancelable(false);
        progressDialog.show();
	}
	
	@Override
	protected AsyncTaskResult<String> doInBackground(Context...args) {
		// From here on, the Context passed to execute replaces the one taken from the constructor.
		this.context = args[0];
		try{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(args[0]);
			// The base URL is read from the default preferences under "url", and the resource path
			// is appended to it; with no saved URL, only the path remains.
			String urlForWebService = preferences.getString("url", "");
			 urlForWebService += args[0].getResources().getString(R.string.path);
			 WebService ws = new WebService(context, urlForWebService, false);
			InputSource source = ws.execute(22,false,"",Utility.getCurrentSchoolId(context));
			
			WriteIncidentDataParser parser = new WriteIncidentDataParser(context,source,Utility.getCurrentSchoolId(context));
			parser.parse();
			progressDialog.dismiss();
			progressDialog = null;
			
			return new AsyncTaskResult<String>("");
		}		
		catch (SocketTimeoutException timeOutException) {
			// Every exception is wrapped in the result instead of being thrown, so onPostExecute
			// can hand it to onFailure; the dialog is cleared first in each branch.
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(timeOutException);
		}
		catch(SocketException socketException){
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(socketException);
		}
		catch(ConnectTimeoutException connectionTimeOutException){
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(connectionTimeOutException);
		}
		catch(Exception e){
			progressDialog.dismiss();
			progressDialog = null;
			return new AsyncTaskResult<String>(e);
		}	
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
	
		// A result that carries an error goes to onFailure; any other result goes to onSuccess
		// with the shared status string.
		if(result.getError() != null){
			dc.onFailure(result.getError(), WRITEINCIDENTDATA);
		}else{
			dc.onSuccess(status, WRITEINCIDENTDATA);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
