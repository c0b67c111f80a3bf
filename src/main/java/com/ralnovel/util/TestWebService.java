/*
 * Builds XML request bodies for a remote service from a raw XML template, posts them over HTTP and
 * returns each response body as text. The constructor refuses to create an instance without an
 * active network, and otherwise builds one HTTP client that all later requests share. Callers go
 * through execute or webGet, which store the action code and school ID in fields.
 * prepareInputParam then reads those fields, loads the template through getXMLAsString and
 * replaces its placeholder words with stored preferences, application credentials, per-school
 * settings and device details, chosen by action. Many actions also add the last sync time, but
 * only during a manual sync, and small helpers supply today's date, field-ID lists, the
 * registration flag and the decrypted stored password.
 */
package com.ralnovel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.BaseActivity;
import com.ralnovel.activity.RalnoVelApp;
import com.ralnovel.activity.Common;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DeviceInfo;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.ScheduleSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Webservice execution
 */
public class TestWebService {
	/**
	 * Holds the response of the latest request; webGet sets it and clears it back to null once the
	 * body is read, so it only carries a value during that call.
	 */
	private HttpResponse response = null;
	/**
	 * Client built once in the constructor and reused for every request from this instance; its
	 * connection manager is thread-safe.
	 */
	private HttpClient httpClient;
	/**
	 * Endpoint URL that every request is posted to; it is fixed at construction.
	 */
	private String webServicePath;
	/**
	 * Used for preferences, resources, settings lookups and device info throughout the request
	 * building.
	 */
	private Context context;
	/**
	 * When true, prepareInputParam fills the last_sync_time placeholder with the stored time for
	 * that action; when false that placeholder is always blanked.
	 */
	private boolean manualSync;
	/**
	 * Application singleton, fetched only in the cases that need its user name, password, school
	 * code or user code.
	 */
	private RalnoVelApp application;
	/**
	 * Copied from the webGet argument before the body is built, because prepareInputParam takes no
	 * action parameter and switches on this field instead.
	 */
	private int action;
	/**
	 * Also set by webGet before prepareInputParam runs; every settings lookup and save in that
	 * method uses it.
	 */
	private int schoolID;
	
	/**
	 * Checks connectivity first; with no active network it throws a plain Exception whose message
	 * is the localized network error string, and no instance is created.
	 */
	public TestWebService(Context context, String webServicePath, boolean manualSync) throws Exception{
		if(haveInternet(context)){
			this.context =  context;
			this.webServicePath = webServicePath;
			this.manualSync = manualSync;
			httpClient = getNewHttpClient();
		}
		else{
			throw new Exception(context.getString(R.string.netwrok_error));
		}
	}
	
	 /**
	  * Builds a client that speaks HTTP/1.1 with UTF-8 content, waits up to 90 seconds to connect
	  * and for socket reads, and maps http to port 80 and https to port 443.
	  */
	 private HttpClient getNewHttpClient() { 
        try { 
        	
            // The https scheme uses the default SSL socket factory with the browser-compatible
            // host name verifier set on it.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory(); 
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER); 

            HttpParams params = new BasicHttpParams(); 
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1); 
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8); 
            // Both timeouts are in milliseconds, so 90000 means 90 seconds for the connect and for
            // each wait on data.
            HttpConnectionParams.setConnectionTimeout(params, 90000); 
            HttpConnectionParams.setSoTimeout(params, 90000); 
            
          
            // The registry tells the connection manager which socket factory and default port
            // belong to each URL scheme.
            SchemeRegistry registry = new SchemeRegistry(); 
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe connection manager lets the single client serve requests from several
            // threads.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry); 

            return new DefaultHttpClient(ccm, params); 
        } catch (Exception e) { 
            return new DefaultHttpClient();
        } 
    } 
	/**
	 * Check for the Internet connection
	 */
	public boolean haveInternet(Context context){
		// Returns true exactly when the connectivity service reports an active network info
		// object, and false when it reports none.
		ConnectivityManager manager = (ConnectivityManager) context. getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = manager.getActiveNetworkInfo(); 
		if (info == null) { 
		    return false; 
		} else { 
		    return true; 
		 } 
		}
	
	
	/**
	 * With testOnly set, no request is made and an empty string comes back; otherwise all
	 * arguments are passed to webGet unchanged.
	 */
	public String execute(int action, boolean testOnly, String input, int schoolID) throws ClientProtocolException, IOException, ADPException{
		if(!testOnly){
			return webGet(action, input, schoolID);
		}
			return "";
	}
	/**
	 * Posts one request and returns the response body as text, or an empty string if there is no
	 * response or the body cannot be read. The input argument is not the body: it reaches
	 * prepareInputParam as the grade-level list used by several actions, while the body itself
	 * comes from the raw XML template.
	 */
	public String webGet(int action, String input, int schoolID) throws ClientProtocolException, IOException, ADPException{
		String result = "";
		BasicHttpParams params; 
		
		// Must be set before prepareInputParam runs, since that method reads these fields to
		// choose and fill the request.
		this.action = action;
		this.schoolID = schoolID;
		HttpPost request = new HttpPost(webServicePath); 
		
		// Declares the body as UTF-8 XML, matching the entity encoding set below.
		request.setHeader("Content-Type","text/xml;charset=UTF-8");
		params = new BasicHttpParams();
	    params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	    
		        
		// Loads the template and replaces it with the body filled for this action; for an action
		// code the switch has no case for, the result is null.
		input = prepareInputParam(getXMLAsString(), input);
		StringEntity entity = new StringEntity(input, HTTP.UTF_8);
		entity.setContentType("text/xml");
		request.setEntity(entity);
	
		// Blocking network call on the shared client; ClientProtocolException and IOException from
		// it propagate to the caller.
		response =  httpClient.execute(request);
		// A null response returns the empty result without further work.
		if(response == null){
			return result;
		}
		// Reads the whole entity as a string; a failure here is logged only when its message is
		// non-blank and is otherwise swallowed, leaving the result empty.
		try{
			result = EntityUtils.toString(response.getEntity());
			System.out.println("Response : "+ result);
		}catch (Exception e) {
			if(e.getMessage() != null && !"".equals(e.getMessage().trim())){
				Log.e("Web service error", e.getMessage());
			}
		}
		// Cleared so the field does not keep the finished response after the call.
		response = null;
		return result;
	}
	
	/**
	 * Fills the template's placeholder words for the current action and returns the result, or
	 * null for an unknown action. Most cases follow one pattern: the service method name replaces
	 * methodname, then credentials and school code go in, then settings-specific values, and for
	 * read actions the last sync time. replaceFirst treats its first argument as a regex and
	 * changes only the first match, so a placeholder that occurs twice keeps its second copy
	 * unless replaceAll is used.
	 */
	private String prepareInputParam(String input, String gradeLevels) throws ADPException{
		GeneralSettings generalSettings;
		
		// During automatic sync the sync copies of the settings are read instead of the regular
		// ones; the same choice is repeated for each settings type below.
		if(Common.autoSyncInProgress){
			generalSettings =  GeneralSettings.getSyncSettings(context, schoolID);
		}else{
			generalSettings =  GeneralSettings.getGeneralSettings(context, schoolID);
		}
		// Default shared preferences supply the stored school code, user name, user code,
		// encrypted password and registration flag.
		SharedPreferences configFile = PreferenceManager.getDefaultSharedPreferences(context);
		switch (action) {
			case 0:
				application = RalnoVelApp.getInstance();
				// The authentication request takes its user name and password from the application
				// object rather than preferences; Matcher.quoteReplacement makes any $ or \ in
				// them insert literally instead of being read as group references. It returns at
				// once without a sync time.
				return  input.replaceFirst("methodname", "2012AUTHAPUSER").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
						replaceFirst("username", Matcher.quoteReplacement(application.getUserName())).replaceFirst("password", Matcher.quoteReplacement(application.getPassword()));
			case 1:
				// Standard credential block: school code and user name from preferences, password
				// from getUserPasword, each passed through Matcher.quoteReplacement.
				input = input.replaceFirst("methodname", "2012SC").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword()));
							
				// Each action keeps its own last sync time, looked up under the same name string
				// that goes into methodname.
				String lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012SC");
				// The stored time is sent only for a manual sync that has one; otherwise the
				// placeholder is blanked. For example, with manualSync false and a stored time
				// present, the value sent is still empty.
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 2:
				
				// Besides the credentials, this request carries the current school, the year and
				// the caller's grade list, which is webGet's input argument.
				input = input.replaceFirst("methodname", "2012GS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).replaceFirst("grades", gradeLevels);
				
				// The student picture flag is written as the text true or false.
				input = input.replaceFirst("student_image", Boolean.toString(generalSettings.isShowStudentPictures()));
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GS");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
				
			case 3:
				// Attendance settings are read and, if their dates are missing, defaulted and
				// saved back before the request is built, so later reads see the same defaults.
				AttendanceSettings attendanceSettings;
				if(Common.autoSyncInProgress){
					attendanceSettings =  AttendanceSettings.getSyncSettings(context, schoolID);
				}else{
					attendanceSettings =  AttendanceSettings.getAttendanceSettings(context, schoolID);
				}
				
				if(attendanceSettings.getFromDate() == null){
					// A missing start date defaults to the first of January of the current year,
					// written as 01-Jan- followed by the four-digit year.
					attendanceSettings.setFromDate("01-Jan-" + Calendar.getInstance().get(Calendar.YEAR));
				}
				if(attendanceSettings.getToDate() == null){
					// A missing end date is stored as the current_date resource text rather than a
					// real date; it becomes today's date only when the request is built below.
					attendanceSettings.setToDate(context.getResources().getString(R.string.current_date));
				}
				// Persists the settings for this school every time this case runs, whether or not
				// a default was applied.
				attendanceSettings.save(schoolID);
				
				// replaceAll changes every activestudents occurrence to true; the grade list here
				// comes from general settings, not from the caller.
				input = input.replaceFirst("methodname", "2012STUAT").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).replaceAll("activestudents", "true")
				.replaceFirst("start_date", attendanceSettings.getFromDate());
				
				// Starts from the stored end date, which may be the marker text rather than a
				// date.
				String toDate = attendanceSettings.getToDate();
				
				// When the end date equals the current_date marker, getCurrentDate supplies
				// today's date instead, so a stored marker always tracks the day of the sync.
				if(context.getResources().getString(R.string.current_date).equals(attendanceSettings.getToDate())){
					toDate = getCurrentDate();
				}
				// Both branches fill the same placeholders; they differ only in sending at_codes
				// as true or false according to the entry-and-withdrawal setting, and both blank
				// the two field lists.
				if(attendanceSettings.isShowEntryNWithdrawls()){
					input = input.replaceFirst("at_codes", "true").replaceFirst("end_date", toDate).
							replaceFirst("fields_stu", "").replaceFirst("db_completesync", "true").replaceFirst("fields_stf", "");
				}
				else{
					input = input.replaceFirst("at_codes", "false").replaceFirst("end_date", toDate).replaceFirst("fields_stu", "").
					replaceFirst("db_completesync", "true").replaceFirst("fields_stf", "");
				}	
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012STUAT");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 4:
				
				// Short read request: credentials, school and year, then the sync time.
				input = input.replaceFirst("methodname", "2012DB").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear());
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012DB");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
				
			case 5:
				// Same shape as the previous case; only the method name and sync key differ.
				input = input.replaceFirst("methodname", "2012ATC").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear());
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012ATC");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
				
			case 6:
				// Demographics settings select which student fields this request asks for.
				DemographicsSettings demographicsSettings;
				if(Common.autoSyncInProgress){
					demographicsSettings =  DemographicsSettings.getSyncSettings(context, schoolID);
				}else{
					demographicsSettings =  DemographicsSettings.getDemographicsSettings(context, schoolID);
				}
				// fields_stu gets the selected demographics field list, with field 27 forced in
				// for teacher logins by addHomeRoomFieldForTeacherLogin.
				input = input.replaceFirst("methodname", "2012GSFieldData").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).
				replaceFirst("fields_stu", addHomeRoomFieldForTeacherLogin(demographicsSettings)).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("activestudents", "true").
				replaceFirst("db_completesync", "true");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GSFieldData");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 26:
				// Credentials, school and year only, then the sync time under this action's own
				// key.
				input = input.replaceFirst("methodname", "2012GRCMP").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear());;
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GRCMP");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
			case 28:
				
				// Same as the previous case with its own method name and sync key.
				input = input.replaceFirst("methodname", "2012GSKMP").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear());;
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GSKMP");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
			case 35:
				// Picture requests also send the user code from preferences and use the in-memory
				// application password instead of the decrypted stored one, along with the
				// caller's grade list.
				application = RalnoVelApp.getInstance();
				
				input = input.replaceFirst("methodname", "2012STUPICS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", "")))
				.replaceFirst("user_code", configFile.getString("userCode", ""))
				.replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", "")))
				.replaceFirst("password", Matcher.quoteReplacement(application.getPassword()))
				.replaceFirst("school_name", generalSettings.getCurrentSchool())
				.replaceFirst("year", generalSettings.getYear())
				.replaceFirst("activestudents", "true").
						replaceFirst("grades", gradeLevels);;
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012STUPICS");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
			case 37:
				
				// Same settings lookup as the student demographics case.
				if(Common.autoSyncInProgress){
					demographicsSettings =  DemographicsSettings.getSyncSettings(context, schoolID);
				}else{
					demographicsSettings =  DemographicsSettings.getDemographicsSettings(context, schoolID);
				}
				// Both fields_stu and fields_stf receive the selected staff field ID list.
				input = input.replaceFirst("methodname", "2012GSTFieldData").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("fields_stu", demographicsSettings.getSelectedStaffFieldIDs()).
				replaceFirst("fields_stf", demographicsSettings.getSelectedStaffFieldIDs()).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("activestudents", "true").
				replaceFirst("db_completesync", "true");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GSTFieldData");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
			case 38:
				
				
				// Repeats the attendance date defaulting and save from the student attendance
				// case, for the staff attendance request.
				if(Common.autoSyncInProgress){
					attendanceSettings =  AttendanceSettings.getSyncSettings(context, schoolID);
				}else{
					attendanceSettings =  AttendanceSettings.getAttendanceSettings(context, schoolID);
				}
				
				if(attendanceSettings.getFromDate() == null){
					attendanceSettings.setFromDate("01-Jan-" + Calendar.getInstance().get(Calendar.YEAR));
				}
				if(attendanceSettings.getToDate() == null){
					attendanceSettings.setToDate(context.getResources().getString(R.string.current_date));
				}
				attendanceSettings.save(schoolID);
				
				// The grade list is blanked for this request, while activestudents is replaced
				// everywhere it occurs.
				input = input.replaceFirst("methodname", "2012STAFFAT").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("grades", "").replaceAll("activestudents", "true").
				replaceFirst("start_date", attendanceSettings.getFromDate());
				
				// Same current_date marker handling as in the student attendance case.
				toDate = attendanceSettings.getToDate();
				
				if(context.getResources().getString(R.string.current_date).equals(attendanceSettings.getToDate())){
					toDate = getCurrentDate();
				}
				// Same at_codes true or false choice as in the student attendance case.
				if(attendanceSettings.isShowEntryNWithdrawls()){
					input = input.replaceFirst("at_codes", "true").replaceFirst("end_date", toDate).
							replaceFirst("fields_stu", "").replaceFirst("db_completesync", "true").replaceFirst("fields_stf", "");
				}
				else{
					input = input.replaceFirst("at_codes", "false").replaceFirst("end_date", toDate).replaceFirst("fields_stu", "").
					replaceFirst("db_completesync", "true").replaceFirst("fields_stf", "");
				}	
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012STAFFAT");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
			case 39:
				application = RalnoVelApp.getInstance();
				
				// Filled like the student picture request, with a different method name and sync
				// key.
				input = input.replaceFirst("methodname", "2013STFPICS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", "")))
				.replaceFirst("user_code", configFile.getString("userCode", ""))
				.replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", "")))
				.replaceFirst("password", Matcher.quoteReplacement(application.getPassword()))
				.replaceFirst("school_name", generalSettings.getCurrentSchool())
				.replaceFirst("year", generalSettings.getYear())
				.replaceFirst("activestudents", "true")
				.replaceFirst("grades", gradeLevels);;
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2013STFPICS");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
			case 11:
				// Credentials, school and year only.
				input = input.replaceFirst("methodname", "2012GSKINFO").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear());
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GSKINFO");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 12:
				
				// Sends activestudents as upper-case TRUE and blanks grades, both field lists,
				// both dates and both contact lists.
				input = input.replaceFirst("methodname", "2012GST").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("grades", "").
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("activestudents", "TRUE").
				replaceFirst("student_image", Boolean.toString(generalSettings.isShowStudentPictures())).
				replaceFirst("db_completesync", "true").replaceFirst("fields_stf", "").replaceFirst("fields_stu", "").
				replaceFirst("start_date", "").
				replaceFirst("end_date", "").
				replaceFirst("cntcts_global", "").replaceFirst("cntcts_local", "");
				
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GST");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 13:
				// Credentials, school and year only.
				input = input.replaceFirst("methodname", "2012GSECTINFO").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear());
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GSECTINFO");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
				
			case 14:
				// Report card settings provide the marking periods for this request.
				ReportCardsSettings reportCardsSettings;
				if(Common.autoSyncInProgress){
					reportCardsSettings =  ReportCardsSettings.getSyncSettings(context, schoolID);
				}else{
					reportCardsSettings =  ReportCardsSettings.getReportCardsSettings(context, schoolID);
				}
				// Uses the caller's grade list and the detailed course marking periods; every
				// other optional placeholder is blanked.
				input = input.replaceFirst("methodname", "2012SECTIONGRADES").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear()).
				replaceFirst("grades", gradeLevels).
				replaceFirst("activestudents", "true").replaceFirst("db_completesync", "true").replaceFirst("fields_stf", "").
				replaceFirst("fields_stu", "").replaceFirst("start_date", "").replaceFirst("end_date", "").
				replaceFirst("cntcts_global", "").replaceFirst("cntcts_local", "").
				replaceFirst("marking_periods", reportCardsSettings.getSelectedDetailedCourseMarkingPeriods());
				
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012SECTIONGRADES");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 15:
				// Marking periods are fixed at 0 here rather than read from settings.
				input = input.replaceFirst("methodname", "2012NARRATIVE").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).
				replaceAll("activestudents", "true").
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear()).
				replaceFirst("marking_periods", "0");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012NARRATIVE");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 16:
				if(Common.autoSyncInProgress){
					reportCardsSettings =  ReportCardsSettings.getSyncSettings(context, schoolID);
				}else{
					reportCardsSettings =  ReportCardsSettings.getReportCardsSettings(context, schoolID);
				}
				// Like the section grade request, but it takes the skill marking periods and the
				// grade list from general settings.
				input = input.replaceFirst("methodname", "2012SKILLGRADES").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).
				replaceFirst("activestudents", "true").replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("marking_periods", reportCardsSettings.getSelectedSkillMarkingPeriods());
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012SKILLGRADES");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
				
			case 17:
				// Schedule settings supply the selected rotations, which go into the roation_day
				// placeholder spelled exactly as it stands in the code.
				ScheduleSettings scheduleSettings;
				if(Common.autoSyncInProgress){
					scheduleSettings =  ScheduleSettings.getSyncSettings(context, schoolID);
				}else{
					scheduleSettings =  ScheduleSettings.getScheduleSettings(context, schoolID);
				}
				
				input = input.replaceFirst("methodname", "2012GETSC").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("grades",  generalSettings.getSelectedGradeLevels()).
				replaceFirst("activestudents", "true").replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("roation_day", scheduleSettings.getSelectedRotations()).replaceFirst("fields_stf", "").
				replaceFirst("fields_stu", "").
				replaceFirst("start_date", "").replaceFirst("end_date", "").
				replaceFirst("cntcts_global", "").replaceFirst("cntcts_local", "");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GETSC");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
				
			case 18:
				if(Common.autoSyncInProgress){
					scheduleSettings = ScheduleSettings.getSyncSettings(context, schoolID);
				}else{
					scheduleSettings = ScheduleSettings.getScheduleSettings(context, schoolID);
				}
				
				// Filled the same way as the previous schedule request, under a different method
				// name and sync key.
				input = input.replaceFirst("methodname", "2012GSCDAYS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).
				replaceFirst("activestudents", "true").replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("roation_day", scheduleSettings.getSelectedRotations()).replaceFirst("fields_stf", "").
				replaceFirst("fields_stu", "").replaceFirst("start_date", "").replaceFirst("end_date", "").
				replaceFirst("cntcts_global", "").replaceFirst("cntcts_local", "");
				
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GSCDAYS");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
				
			case 9:
				// Credentials, school and year only.
				input = input.replaceFirst("methodname", "2012GCNTSFIELDS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear());
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GCNTSFIELDS");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
			case 19:
				
				// Like the general staff request: upper-case TRUE for activestudents, empty
				// grades, and blank field, date and contact placeholders.
				input = input.replaceFirst("methodname", "2012DSCODES").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("grades", "").replaceFirst("year", generalSettings.getYear()).
				replaceFirst("activestudents", "TRUE").replaceFirst("db_completesync", "true")
				.replaceFirst("fields_stf", "").replaceFirst("fields_stu", "").replaceFirst("start_date", "").replaceFirst("end_date", "").
				replaceFirst("cntcts_global", "").replaceFirst("cntcts_local", "");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012DSCODES");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 20:
				// Discipline settings supply the incident date range and the image flag.
				DisciplineSettings disciplineSettings;
				if(Common.autoSyncInProgress){
					disciplineSettings =  DisciplineSettings.getSyncSettings(context, schoolID);
				}else{
					disciplineSettings =  DisciplineSettings.getDisciplineSettings(context, schoolID);
				}
				// inc_start_date is filled before start_date is blanked, because replaceFirst
				// matches substrings: if inc_start_date came first in the template, replacing
				// start_date first would change the inside of that longer word.
				input = input.replaceFirst("methodname", "2012STUINC").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).replaceAll("activestudents", "true").
				replaceFirst("inc_start_date", disciplineSettings.getDiscplineFromDate());
				// The marker compared here is the literal text Current Date, not the current_date
				// resource used by attendance; a match sends today's date.
				if("Current Date".equals(disciplineSettings.getDiscplineToDate()))
					input = input.replaceFirst("inc_end_date",getCurrentDate());
				else
					input = input.replaceFirst("inc_end_date",disciplineSettings.getDiscplineToDate());
				
				
				// student_image is blanked, while incident_image carries the discipline image flag
				// as true or false.
				input = input.replaceFirst("fields_stu", "").
				replaceFirst("db_completesync", "true").
				replaceFirst("fields_stf", "").replaceFirst("cntcts_global", "").replaceFirst("cntcts_local", "").
				replaceFirst("start_date", "").replaceFirst("end_date", "").replaceFirst("roation_day", "").replaceFirst("incident_image", Boolean.toString(disciplineSettings.isShowImages())).replaceFirst("student_image", "");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012STUINC");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 21:
				// The grade list and activestudents are filled; every other optional placeholder
				// is blanked.
				input = input.replaceFirst("methodname", "2012GCNTSREL").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).
				replaceFirst("activestudents", "true").
			
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("fields_stf", "").
				replaceFirst("fields_stu", "").
				replaceFirst("start_date", "").
				replaceFirst("end_date", "").
				replaceFirst("cntcts_global", "").
				replaceFirst("cntcts_local", "");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GCNTSREL");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 10:
				// Demographics settings choose the contact fields and the contacts flag sent in
				// cntcts_relations.
				if(Common.autoSyncInProgress){
					demographicsSettings =  DemographicsSettings.getSyncSettings(context, schoolID);
				}else{
					demographicsSettings =  DemographicsSettings.getDemographicsSettings(context, schoolID);
				}
				
				// cntcts_local is empty when no local contact fields are selected; otherwise
				// addPrimaryField makes sure field 2 is in the list.
				input = input.replaceFirst("methodname", "2012GSTUCNTS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("cntcts_global", demographicsSettings.getSelectedContactFieldIDs()).
				replaceFirst("cntcts_relations", demographicsSettings.getShowContacts()).
				
				replaceFirst("cntcts_local", demographicsSettings.getSelectedContactLocalFieldIDs() == null ? "" :addPrimaryField(demographicsSettings.getSelectedContactLocalFieldIDs())).
				replaceFirst("activestudents", "TRUE").replaceFirst("start_date", "").replaceFirst("end_date", "").replaceFirst("fields_stu", "").
				replaceFirst("db_completesync", "true").replaceFirst("fields_stf", "");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GSTUCNTS");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;
				
			case 22:
				// Reads the regular discipline settings whatever the sync state.
				disciplineSettings =  DisciplineSettings.getDisciplineSettings(context, schoolID);
				// Same credential and date filling as the incident read request.
				input = input.replaceFirst("methodname", "2012WRSTUINC").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).replaceAll("activestudents", "true").
				replaceFirst("inc_start_date", disciplineSettings.getDiscplineFromDate());
				// Same Current Date check as the incident read request.
				if("Current Date".equals(disciplineSettings.getDiscplineToDate()))
					input = input.replaceFirst("inc_end_date",getCurrentDate());
				else
					input = input.replaceFirst("inc_end_date",disciplineSettings.getDiscplineToDate());
				
				// The incidents placeholder receives XML built by AddIncidentsXMLBuilder for this
				// school; no sync time is added before returning.
				input = input.replaceFirst("fields_stu", "").
				replaceFirst("db_completesync", "true").
				replaceFirst("fields_stf", "").replaceFirst("cntcts_global", "").replaceFirst("cntcts_local", "").
				replaceFirst("start_date", "").replaceFirst("end_date", "").replaceFirst("roation_day", "").
				replaceFirst("incidents", AddIncidentsXMLBuilder.buildXMLInputForAddIncidents(context,schoolID));
				
				return input;
				
			case 25:
				// Settings request with credentials and school only, no year and no sync time.
				input = input.replaceFirst("methodname", "2012MOBILESETTINGS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool());
				return input;
				
			case 8:
				// Credentials, school and year, then the sync time.
				input = input.replaceFirst("methodname", "2012GRCMTS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear());;
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GRCMTS");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
				
			case 24:
				// Adds the general grade list and blanks both field lists.
				input = input.replaceFirst("methodname", "2012GETSCRROT").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).replaceFirst("fields_stu", "").replaceFirst("fields_stf", "").
				replaceFirst("activestudents", "true").
				replaceFirst("db_completesync", "true");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GETSCRROT");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				return input;

			case 30:
				// Device registration takes the school and user codes from the application object
				// and the device details from DeviceInfo.
				application = RalnoVelApp.getInstance();
				DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(context);
				
				input = input.replaceFirst("methodname", "2012REDAPMOBILEREG").replaceFirst("school_code", 
							application.getSchoolCode()).
				replaceFirst("user_code", application.getUserCode()).
				replaceFirst("imei_number", deviceInfo.getImeiNo()).
				replaceFirst("os_info", deviceInfo.getOs()).
				replaceFirst("model_no", deviceInfo.getBuildNo());
				
				// data_wiped is set to true only when the stored register flag is true; otherwise
				// that placeholder is left in the body as it is.
				if(registered()){
					input = input.replaceFirst("data_wiped", "true"); 
				}
				return input;
			
				
			case 31:
				deviceInfo = DeviceInfo.getDeviceInfo(context);
				// Device activation sends the codes and user name from preferences, device
				// details, school and year, with no password.
				input = input.replaceFirst("methodname", "2012MOBILEACTIVE").replaceFirst("school_code", 
						configFile.getString("schoolCode", "")).
				replaceFirst("user_code", configFile.getString("userCode", "")).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).
				replaceFirst("imei_number", deviceInfo.getImeiNo()).
				replaceFirst("os_info", deviceInfo.getOs()).
				replaceFirst("model_no", deviceInfo.getBuildNo()).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear());
				
				return input;	
				
			case 32:
				deviceInfo = DeviceInfo.getDeviceInfo(context);
				
				// Sends credentials with the decrypted stored password and the device IMEI,
				// without OS or model details.
				input = input.replaceFirst("methodname", "2012MOBILESYNCUPDATE").replaceFirst("school_code", 
							configFile.getString("schoolCode", "")).
							replaceFirst("user_code", configFile.getString("userCode", "")).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).
				replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("imei_number", deviceInfo.getImeiNo()).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear());
								
				return input;
				
			case 33:
				// Always reads the regular schedule settings whatever the sync state, then fills
				// like the other schedule requests.
				scheduleSettings =  ScheduleSettings.getScheduleSettings(context, schoolID);
				
				input = input.replaceFirst("methodname", "2012GETSCT").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("grades", generalSettings.getSelectedGradeLevels()).
				replaceFirst("activestudents", "true").replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("roation_day", scheduleSettings.getSelectedRotations()).replaceFirst("fields_stf", "").
				replaceFirst("fields_stu", "").
				replaceFirst("start_date", "").replaceFirst("end_date", "").
				replaceFirst("cntcts_global", "").replaceFirst("cntcts_local", "");
				
				lastSyncTime = LastSyncTime.getLastSyncTime(context, "2012GETSCT");
				if(manualSync && lastSyncTime != null){
					input = input.replaceFirst("last_sync_time", lastSyncTime);
				}
				else{
					input = input.replaceFirst("last_sync_time", "");
				}
				
				return input;
			case 34:
				deviceInfo = DeviceInfo.getDeviceInfo(context);
				application = RalnoVelApp.getInstance();
				// Sends the application password with the IMEI, school and year.
				input = input.replaceFirst("methodname", "2012MOBILELOGIN").replaceFirst("school_code", 
							configFile.getString("schoolCode", "")).
				replaceFirst("user_code", configFile.getString("userCode", "")).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).
				replaceFirst("password", Matcher.quoteReplacement(application.getPassword())).
				replaceFirst("imei_number", deviceInfo.getImeiNo()).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear());
				
				return input;
			case 36:
				deviceInfo = DeviceInfo.getDeviceInfo(context);
				application = RalnoVelApp.getInstance();
				// Same fields as device activation with the application password added.
				input = input.replaceFirst("methodname", "2012DEVACTSYNC").replaceFirst("school_code", 
							configFile.getString("schoolCode", "")).
				replaceFirst("user_code", configFile.getString("userCode", "")).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).
						replaceFirst("password", Matcher.quoteReplacement(application.getPassword())).
				replaceFirst("imei_number", deviceInfo.getImeiNo()).
				replaceFirst("os_info", deviceInfo.getOs()).
				replaceFirst("model_no", deviceInfo.getBuildNo()).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear());
				
				return input;	
			case 29:
				// Credentials, school and year, with no sync time.
				input = input.replaceFirst("methodname", "2012MGRSETTINGS").replaceFirst("school_code", Matcher.quoteReplacement(configFile.getString("schoolCode", ""))).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).replaceFirst("password", Matcher.quoteReplacement(getUserPasword())).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).replaceFirst("year", generalSettings.getYear());;
				
				return input;
				
			case 40:
				deviceInfo = DeviceInfo.getDeviceInfo(context);
				application = RalnoVelApp.getInstance();
				
				// mobile_app_settings receives XML built by SettingsXMLBuilder for this school,
				// along with credentials and device details.
				input = input.replaceFirst("methodname", "2013POSTAPPSETTINGS").replaceFirst("school_code", 
							configFile.getString("schoolCode", "")).
				replaceFirst("user_code", configFile.getString("userCode", "")).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).
				replaceFirst("password", Matcher.quoteReplacement(application.getPassword())).
				replaceFirst("imei_number", deviceInfo.getImeiNo()).
				replaceFirst("os_info", deviceInfo.getOs()).
				replaceFirst("model_no", deviceInfo.getBuildNo()).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear()).
				replaceFirst("mobile_app_settings", SettingsXMLBuilder.buildXMLInputForSettings(context,schoolID));
				
				return input;	
				
			case 41:
				deviceInfo = DeviceInfo.getDeviceInfo(context);
				application = RalnoVelApp.getInstance();
				
				// Same fields as the previous case, without the mobile_app_settings payload.
				input = input.replaceFirst("methodname", "2013GETAPPSETTINGS").replaceFirst("school_code", 
							configFile.getString("schoolCode", "")).
				replaceFirst("user_code", configFile.getString("userCode", "")).
				replaceFirst("username", Matcher.quoteReplacement(configFile.getString("username", ""))).
				replaceFirst("password", Matcher.quoteReplacement(application.getPassword())).
				replaceFirst("imei_number", deviceInfo.getImeiNo()).
				replaceFirst("os_info", deviceInfo.getOs()).
				replaceFirst("model_no", deviceInfo.getBuildNo()).
				replaceFirst("school_name", generalSettings.getCurrentSchool()).
				replaceFirst("year", generalSettings.getYear());
				
				return input;
				
			// Any action code not listed above falls through to here.
			default:
			  break;
		}
		
		// Null means no request body could be built for this action.
		return null;
	}

	/**
	 * Formats the current date as two-digit day, three-letter month and four-digit year joined by
	 * hyphens, the same shape as the 01-Jan default used for attendance; month names follow the
	 * default locale.
	 */
	private String getCurrentDate() {
		Calendar currentDate = Calendar.getInstance();
		SimpleDateFormat formatter= 
		new SimpleDateFormat("dd-MMM-yyyy");
		String dateNow = formatter.format(currentDate.getTime()).toString();
		return dateNow;
	}

	
	
	/**
	 * Appends field ID 2 when Utility.isPresent does not find it among the comma-separated IDs;
	 * for example "5,7" becomes "5,7,2", while a list already containing 2 comes back unchanged.
	 */
	private String addPrimaryField(String fieldIDs){
		if(!Utility.isPresent(fieldIDs.split(","), "2")){
			return fieldIDs + ",2" ;
		}else{
			return fieldIDs;
		}	
	}
	/**
	 * Returns the demographics field ID list to request, making sure ID 27, commented below as the
	 * Home Room field, is included for teacher logins.
	 */
	private String addHomeRoomFieldForTeacherLogin(DemographicsSettings demographicsSettings){
		String selectedDemographicsFields = demographicsSettings.getSelectedDemographicsFieldIDs();
		// Only user type T gets this treatment; other users get the selected list as stored.
		if(Utility.getUserType(context).equals("T")){
			// With demographics enabled and a non-blank list, 27 is appended only if missing, so
			// "4,9" becomes "4,9,27".
			if(demographicsSettings.isEnable() && !"".equals(selectedDemographicsFields.trim())){
				if(!Utility.isPresent(selectedDemographicsFields.split(","), "27")){
					selectedDemographicsFields += "," + "27";
				}	
			}else{
				// A disabled or blank selection is replaced by 27 alone, so a teacher request
				// always names at least this field.
				selectedDemographicsFields = "27";	//Home Room field ID
			}
		}
		return selectedDemographicsFields;
	}
	
	private boolean registered() {
		
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference counts as not registered.
		return mPrefs.getBoolean("register", false);
	}
	
	/**
	 * Reads the service_request raw resource into a string; this is the template whose placeholder
	 * words prepareInputParam replaces. Returns null if reading fails.
	 */
	private String getXMLAsString(){
		InputStream is = context.getResources().
				openRawResource(R.raw.service_request);

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int i;
		// Copies one byte at a time until read returns -1 at end of stream.
		try {
			i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On a read error the stack trace is printed and null is returned rather than a
			// partial template.
			return null;
		}
		// Decodes the collected bytes with the platform default charset.
		return bo.toString();
}
	/**
	 * Returns the stored password in plain form, or null when decryption fails.
	 */
	private String getUserPasword() {
		String secretKey = "hashadmin";
		String strEncrytedPass = "";
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// An empty string is used when no encrypted password has been stored.
		strEncrytedPass = mPrefs.getString("redikerhash","");
		
		String password = null;
		try {
			// Decryption is delegated to BaseActivity.decrypt; any exception from it is printed
			// and turned into a null result.
			password = BaseActivity.decrypt(strEncrytedPass);
		} catch (Exception e) {
			e.printStackTrace();
			password = null;
		}
		
		return password;
	}

	/**
	 * Writes sBody to a file named sFileName in a WEBSERVICE folder on external storage; an
	 * existing file of that name is overwritten because FileWriter opens without append.
	 * IOExceptions are printed, not thrown.
	 */
	public void generateNoteOnSD(String sFileName, String sBody){
	    try
	    {
	        File root = new File(Environment.getExternalStorageDirectory(), "WEBSERVICE");
	        if (!root.exists()) 
	        {
	            // Creates any missing parent folders as well as the WEBSERVICE folder itself.
	            root.mkdirs();
	        }
	        File gpxfile = new File(root, sFileName);
	        FileWriter writer = new FileWriter(gpxfile);
	        writer.append(sBody);
	        writer.flush();
	        writer.close();
	    }
	    catch(IOException e)
	    {
	         e.printStackTrace();
	    }
	}
}
