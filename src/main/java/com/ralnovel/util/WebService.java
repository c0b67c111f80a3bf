/*
 * Builds XML requests for one web-service endpoint, posts them over HTTP and hands the response
 * body back as a SAX InputSource for parsing. The constructor refuses to continue without an
 * active network and builds one HTTP client that the instance reuses. execute either skips the
 * network for cached data or calls webGet. webGet loads a raw XML template, has prepareInputParam
 * replace its placeholder words according to an integer action code, posts the result and wraps
 * the response stream. The placeholder values come from default SharedPreferences, the application
 * singleton, per-school settings objects (their sync copies while Common.autoSyncInProgress is
 * set) and stored last-sync times, and webGet must store action and schoolID in fields before
 * prepareInputParam reads them.
 */
package com.ralnovel.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.RalnoVelApp;
import com.ralnovel.activity.BaseActivity;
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
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;

/**
 * Each instance keeps per-call state in fields: webGet writes action, schoolID and response, and
 * prepareInputParam reads them during the same call. Everything else is fixed at construction.
 */
public class WebService {

	/**
	 * Used for resources, preferences, the connectivity check and every settings lookup. The
	 * constructor dereferences it before storing it, so it must not be null.
	 */
	private Context context;
	/**
	 * Every action posts to this one path; only the XML body differs between actions.
	 */
	private String webServicePath;
	/**
	 * Built once in the constructor and reused by every webGet call on this instance.
	 */
	private HttpClient httpClient;
	/**
	 * Holds the latest response. Each webGet overwrites it, and the InputSource returned by webGet
	 * reads from this response's entity stream.
	 */
	private HttpResponse response = null;
	/**
	 * Action code from the most recent webGet call; it selects the branch in prepareInputParam.
	 */
	private int action;
	/**
	 * Fixed for the instance. A stored last-sync time is sent only when this is true; otherwise
	 * the last_sync_time placeholder is emptied.
	 */
	private boolean manualSync;
	/**
	 * School id from the most recent webGet call, passed to every settings lookup and to the
	 * attendance save.
	 */
	private int schoolID;
	/**
	 * Assigned only in the branches that read from the application singleton (0, 30, 34, 35, 36,
	 * 39, 40, 41 and 42); the other branches leave it as it was.
	 */
	private RalnoVelApp application;

	/**
	 * Throws a plain Exception with a localized message when offline. In that case no field is
	 * assigned and no client is built, so a half-built instance is never returned. manualSync
	 * decides how last-sync times are handled for every call made through this instance.
	 */
	public WebService(Context context, String webServicePath,boolean manualSync)
			throws Exception {

		//check for availability of network and throw exception if network not present
		if (!haveInternet(context)) {
			throw new Exception(context.getString(R.string.netwrok_error));
		}
		// Fields are assigned only after the network check passes.
		this.context = context;
		this.webServicePath = webServicePath;
		this.manualSync = manualSync;

		//Get the appropriate http client to facilitate http communication 
		httpClient = getNewHttpClient();
	}

	/**
	 * Get Http client component based on SSL setting 
	 * @return
	 */
	private HttpClient getNewHttpClient() {	
		
		// Any exception while the configured client is being built falls back to a
		// DefaultHttpClient with library defaults. That fallback has none of the HTTP/1.1, UTF-8
		// or timeout settings applied below.
		try {
			//Using SSL
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			// Sets the protocol version and the content charset on one parameter set, which both
			// the connection manager and the client then share.
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// UTF-8 matches the charset used to encode the StringEntity in webGet and the charset
			// named in its Content-Type header.
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			//set connection timeout to 90 sec
			int timeoutConnection = 90000;
			// Values are in milliseconds. The connection timeout limits only the time spent
			// setting up the TCP connection.
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

			// set socket timeout to 90 secs
			int timeoutSocket = 90000;
			// SO_TIMEOUT limits each wait for incoming data once connected, not the whole
			// exchange. A response that keeps arriving in pieces can therefore take longer than 90
			// seconds in total.
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			// The registry maps URL schemes to socket factories. The scheme of webServicePath
			// decides which entry is used.
			SchemeRegistry registry = new SchemeRegistry();
			// Plain HTTP defaults to port 80, and HTTPS defaults to port 443 using the library's
			// default SSL socket factory.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe pooled connection manager lets the single client serve requests from
			// more than one thread.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) { 
			//if SSL catches exception simply use http client
			return new DefaultHttpClient();
		}
	}

	/**
	 * Check for nework availability
	 * @param context - Application context
	 * @return
	 */
	public boolean haveInternet(Context context) {

		// Asks ConnectivityManager for the current default network. A null result means there is
		// no default network at all.
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		// Only a null entry counts as offline. A non-null entry is accepted whatever its
		// connection state is.
		if (info == null) {
			return false;
		}
		return true;
	}

	/**
	 * Escape special character from xml
	 * @param text
	 * @return
	 */
	public String escapeSpecialChars(String text){
		// Null and empty input both give "", so the possibly null result of getUserPasword can be
		// passed in directly. Non-empty input has the five XML-special characters replaced; for
		// example "Tom's" becomes "Tom&apos;s".
		if(text==null || text.isEmpty()){
			return "";
		}
		// "&" must be replaced first; otherwise the "&" of each entity added afterwards would be
		// escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return text.replaceAll("&", "&amp;").replaceAll(">", "&gt;")
				.replaceAll("<", "&lt;").replaceAll("'","&apos;").
				replaceAll("\"","&quot;");
	}


	/**
	 * Entry point for framework to call webservice
	 * @param action - Web service option 
	 * @param isCached - Set it false in future so need to call server and 
	 * 							            true in past so don't need to call server 
	 * @param gradeId - Gradelevel Id
	 * @param schoolId - School id
	 * @return
	 * @throws IOException
	 * @throws ADPException
	 */
	public InputSource execute(int action, boolean isCached, String gradeId, int schoolId) throws IOException, ADPException {
		
		//If data is being pulled from cache so don't need to call the webservice
		//If data needs to be refreshed then webservice needs to be called
		if (!isCached) {
			// When data has to be refreshed, the work goes through webGet, which performs a real
			// network round trip and can throw IOException.
			return webGet(action, gradeId, schoolId);
		} else {
			// Cached data needs no request. The returned InputSource has neither a byte stream nor
			// a reader, and the action and schoolID fields keep their previous values.
			return new InputSource();
		}
	}

	/**
	 * Call web service and get the input source for parsing
	 * @param action
	 * @param gradeId
	 * @param schoolId
	 * @return
	 * @throws IOException
	 * @throws ADPException
	 */
	public InputSource webGet(int action, String gradeId, int schoolId) throws IOException, ADPException {

		// Both fields must be set before prepareInputParam runs, because it reads them from here
		// rather than taking them as parameters.
		this.action = action;
		// schoolID picks which school's settings every branch loads.
		this.schoolID = schoolId;
		// Each call creates a new POST to the same fixed path.
		HttpPost httpPost = new HttpPost(webServicePath);
		// The header declares XML with UTF-8, matching the encoding of the entity built below.
		httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");

		// A separate parameter object that sets HTTP/1.1 as the protocol version.
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		basicHttpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		// The template is read fresh on every call. prepareInputParam consumes its placeholders,
		// so each request needs an untouched copy.
		String xmlRequest = getXMLAsString();
		// Only actions 2, 14, 35 and 39 read gradeId; all the other branches ignore it.
		xmlRequest = prepareInputParam(xmlRequest, gradeId);
		// The finished request string is encoded to UTF-8 bytes for the body.
		StringEntity xmlEntity = new StringEntity(xmlRequest,HTTP.UTF_8);
		// Sets the entity's own content type to plain text/xml.
		xmlEntity.setContentType("text/xml");

		httpPost.setEntity(xmlEntity);

		// Blocks until the response headers arrive, within the configured timeouts. Any
		// IOException from the exchange propagates to the caller.
		response = httpClient.execute(httpPost);

		// The body stream is handed over unread, whatever the status code. The caller's parser
		// consumes it directly from the connection held by the response field.
		return new InputSource(response.getEntity().getContent());
	}

	/**
	 * Fills the template's placeholder words for the current action and returns the request, or
	 * null for codes without a branch. replaceFirst treats the placeholder as a regex and gives
	 * "$" and "\" special meaning in the replacement. The password therefore goes through
	 * String.replace, which matches literally and replaces every occurrence. Within a branch,
	 * order matters when one placeholder contains another.
	 */
	private  String  prepareInputParam(String xmlRequest, String gradeId) throws ADPException {

		// General settings are loaded for every action, including those that never read them.
		GeneralSettings generalSettings;
		
		//If call is initated from Auto sync 
		if(Common.autoSyncInProgress){
			generalSettings = GeneralSettings.getSyncSettings(context,schoolID);
		}else{
			generalSettings = GeneralSettings.getGeneralSettings(context,schoolID);
		}
		
		// The default preferences hold schoolCode, username and userCode. A missing key yields "",
		// so the placeholder is emptied rather than left in place.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Codes with no case, such as 7, 23 and 27, fall through to default and give null.
		switch (action) {
		// Login authentication uses the username and password held by the application singleton
		// rather than the stored preferences. No settings and no last-sync time are involved.
		case 0:
			application = RalnoVelApp.getInstance();
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012AUTHAPUSER" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			// The username is only wrapped in CDATA, while the password below is also
			// entity-escaped before wrapping.
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",application.getUserName()));
			// String.replace swaps every literal "password" in the template, so a "$" or "\" in
			// the password is copied as is.
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(application.getPassword())));

			return xmlRequest;

		// Sends school code, stored credentials and this method's last-sync time only.
		case 1:
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012SC" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			// The stored password is decrypted on each use. If decryption fails, getUserPasword
			// returns null, which escapeSpecialChars turns into "".
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));

			// Each method keeps its own last-sync time, keyed by the same name sent as the method
			// name.
			String syncTime = LastSyncTime.getLastSyncTime(context,"2012SC");

			// The stored time is sent only on a manual sync that has a stored value. An automatic
			// sync always sends an empty value, even when a time is stored.
			if(manualSync && syncTime!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Uses the caller's gradeId for grades rather than the grade levels selected in the
		// settings.
		case 2:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			// The school name is CDATA-wrapped because it is free text; the year is inserted raw.
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("grades", gradeId);
			// Boolean.toString writes "true" or "false".
			xmlRequest = xmlRequest.replaceFirst("student_image", Boolean.toString(generalSettings.isShowStudentPictures()));

			String syncTime2 = LastSyncTime.getLastSyncTime(context,"2012GS");

			if(manualSync && syncTime2!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime2);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Attendance request; the date range comes from the attendance settings, with missing ends
		// given defaults that are then saved.
		case 3:

			AttendanceSettings attendanceSettings;

			if(Common.autoSyncInProgress){
				attendanceSettings = AttendanceSettings.getSyncSettings(context,schoolID);
			}else{
				attendanceSettings = AttendanceSettings.getAttendanceSettings(context,schoolID);
			}

			// A missing start date defaults to the first of January of the current year, written
			// in the same dd-MMM-yyyy shape that getCurrentDate produces.
			if (attendanceSettings.getFromDate()==null) {
				attendanceSettings.setFromDate("01-Jan-"+Calendar.getInstance().get(Calendar.YEAR));
			}
			// A missing end date defaults to the current_date resource text. This is a marker that
			// is resolved to a real date further down, not a date itself.
			if (attendanceSettings.getToDate()==null) {
				attendanceSettings.setToDate(context.getResources().getString(R.string.current_date));
			}
			// Saving keeps the defaults, so later reads of these settings see the same range. The
			// save happens before the request is even sent.
			attendanceSettings.save(schoolID);

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012STUAT" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name",String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			// Uses the grade levels selected in the settings, not gradeId.
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			// replaceAll sets every occurrence of activestudents, while most branches replace only
			// the first.
			xmlRequest = xmlRequest.replaceAll("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("start_date", attendanceSettings.getFromDate());
			String endDate;
			// A saved end date equal to the marker means "today" and is turned into today's date
			// each time a request is built. Any other value is sent as stored.
			if (context.getResources().getString(R.string.current_date).equals(attendanceSettings.getToDate())) {
				endDate = getCurrentDate();
			} else {
				endDate = attendanceSettings.getToDate();
			}
			// Shows whether entry and withdrawal codes are wanted, sent as a "true" or "false"
			// flag.
			if (attendanceSettings.isShowEntryNWithdrawls()) {
				xmlRequest = xmlRequest.replaceFirst("at_codes", "true");
			} else {
				xmlRequest = xmlRequest.replaceFirst("at_codes", "false");
			}
			xmlRequest = xmlRequest.replaceFirst("end_date", endDate);

			// Placeholders this method does not use are emptied, so the words themselves are not
			// sent.
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");

			String syncTime5 = LastSyncTime.getLastSyncTime(context,"2012STUAT");

			if(manualSync && syncTime5!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime5);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Basic branch: credentials, school name, year and last-sync time only.
		case 4:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012DB" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			String syncTime6 = LastSyncTime.getLastSyncTime(context,"2012DB");

			if(manualSync && syncTime6!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime6);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Same shape as action 4, with a different method name and its own last-sync key.
		case 5:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012ATC" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name",String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			String syncTime7 = LastSyncTime.getLastSyncTime(context,"2012ATC");

			if(manualSync && syncTime7!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime7);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Demographic field request; the student field list depends on the user type through
		// addHomeRoomFieldForTeacherLogin.
		case 6:

			DemographicsSettings settings;
			if(Common.autoSyncInProgress){
				settings = DemographicsSettings.getSyncSettings(context,schoolID);
			}else{
				settings = DemographicsSettings.getDemographicsSettings(context,schoolID);
			}

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GSFieldData" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			// The value returned by addHomeRoomFieldForTeacherLogin is inserted as the student
			// field list.
			xmlRequest = xmlRequest.replaceFirst("fields_stu", addHomeRoomFieldForTeacherLogin(settings));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");

			String syncTime8 = LastSyncTime.getLastSyncTime(context,"2012GSFieldData");

			if(manualSync && syncTime8!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime8);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Basic branch with its own method name and last-sync key.
		case 8:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GRCMTS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name",String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			String syncTime9 = LastSyncTime.getLastSyncTime(context,"2012GRCMTS");

			if(manualSync && syncTime9!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime9);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Basic branch with its own method name and last-sync key.
		case 9:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GCNTSFIELDS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			String syncTime10 = LastSyncTime.getLastSyncTime(context,"2012GCNTSFIELDS");

			if(manualSync && syncTime10!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime10);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Contact request; the global, relation and local contact selections all come from the
		// demographics settings.
		case 10:

			DemographicsSettings demographicsSettings;

			if(Common.autoSyncInProgress){
				demographicsSettings = DemographicsSettings.getSyncSettings(context,schoolID);
			}else{
				demographicsSettings = DemographicsSettings.getDemographicsSettings(context,schoolID);
			}

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GSTUCNTS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceFirst("school_name",String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", demographicsSettings.getSelectedContactFieldIDs());
			xmlRequest = xmlRequest.replaceFirst("cntcts_relations", demographicsSettings.getShowContacts());
			// A null local selection sends an empty value. Otherwise addPrimaryField makes sure
			// "2" is in the list; for example "4,7" is sent as "4,7,2".
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", demographicsSettings.getSelectedContactLocalFieldIDs()==null?"":addPrimaryField(demographicsSettings.getSelectedContactLocalFieldIDs()));
			// This method sends activestudents in upper case, "TRUE".
			xmlRequest = xmlRequest.replaceFirst("activestudents", "TRUE");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");

			String syncTime11 = LastSyncTime.getLastSyncTime(context,"2012GSTUCNTS");

			if(manualSync && syncTime11!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime11);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Basic branch with its own method name and last-sync key.
		case 11:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GSKINFO" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			String syncTime12 = LastSyncTime.getLastSyncTime(context,"2012GSKINFO");

			if(manualSync && syncTime12!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime12);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Grades are emptied, and every placeholder this method does not use is blanked.
		case 12:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GST" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("grades", "");
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "TRUE");
			xmlRequest = xmlRequest.replaceFirst("student_image", Boolean.toString(generalSettings.isShowStudentPictures()));
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");

			String syncTime13 = LastSyncTime.getLastSyncTime(context,"2012GST");

			if(manualSync && syncTime13!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime13);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Basic branch with its own method name and last-sync key.
		case 13:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GSECTINFO" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			String syncTime14 = LastSyncTime.getLastSyncTime(context,"2012GSECTINFO");

			if(manualSync && syncTime14!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime14);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Report-card grades request for the caller's gradeId and the detailed course marking
		// periods selected in the report-card settings.
		case 14:

			ReportCardsSettings reportCardsSettings;

			if(Common.autoSyncInProgress){
				reportCardsSettings = ReportCardsSettings.getSyncSettings(context,schoolID);
			}else{
				reportCardsSettings = ReportCardsSettings.getReportCardsSettings(context,schoolID);
			}

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012SECTIONGRADES" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("grades", gradeId);
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");
			// The marking periods come from the report-card settings (the sync copy during an
			// automatic sync).
			xmlRequest = xmlRequest.replaceFirst("marking_periods", reportCardsSettings.getSelectedDetailedCourseMarkingPeriods());

			String syncTime15 = LastSyncTime.getLastSyncTime(context,"2012SECTIONGRADES");

			if(manualSync && syncTime15!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime15);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// The marking periods are always sent as the fixed value "0", whatever the report-card
		// settings say.
		case 15:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012NARRATIVE" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			// replaceAll sets every occurrence of activestudents.
			xmlRequest = xmlRequest.replaceAll("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("marking_periods", "0");

			String syncTime16 = LastSyncTime.getLastSyncTime(context,"2012NARRATIVE");

			if(manualSync && syncTime16!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime16);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Same shape as action 15, except that the marking periods come from the skill selection
		// in the report-card settings.
		case 16:

			ReportCardsSettings settings3;

			if(Common.autoSyncInProgress){
				settings3 = ReportCardsSettings.getSyncSettings(context,schoolID);
			}else{
				settings3 = ReportCardsSettings.getReportCardsSettings(context,schoolID);
			}
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012SKILLGRADES" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("marking_periods", settings3.getSelectedSkillMarkingPeriods());

			String syncTime19 = LastSyncTime.getLastSyncTime(context,"2012SKILLGRADES");

			if(manualSync && syncTime19 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime19);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}
			return xmlRequest;

		// Schedule request; the rotation selection comes from the schedule settings.
		case 17:

			ScheduleSettings settings4;

			if(Common.autoSyncInProgress){
				settings4 = ScheduleSettings.getSyncSettings(context,schoolID);
			}else{
				settings4 = ScheduleSettings.getScheduleSettings(context,schoolID);
			}
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GETSC" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			// The placeholder word must match the template character for character, so
			// "roation_day" is kept exactly as written.
			xmlRequest = xmlRequest.replaceFirst("roation_day", settings4.getSelectedRotations());
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");

			String syncTime20 = LastSyncTime.getLastSyncTime(context,"2012GETSC");

			if(manualSync && syncTime20 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime20);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Same inputs as action 17 under a different method name and last-sync key.
		case 18:

			ScheduleSettings settings5;

			if(Common.autoSyncInProgress){
				settings5 = ScheduleSettings.getSyncSettings(context,schoolID);
			}else{
				settings5 = ScheduleSettings.getScheduleSettings(context,schoolID);
			}
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GSCDAYS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("roation_day", settings5.getSelectedRotations());
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");

			String syncTime21 = LastSyncTime.getLastSyncTime(context,"2012GSCDAYS");

			if(manualSync && syncTime21 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime21);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Grades are emptied, and every placeholder this method does not use is blanked.
		case 19:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012DSCODES" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("grades", "");
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "TRUE");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");

			String syncTime22 = LastSyncTime.getLastSyncTime(context,"2012DSCODES");

			if(manualSync && syncTime22 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime22);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Discipline incident request; the date range and the image flag come from the discipline
		// settings.
		case 20:

			DisciplineSettings disciplineSettings;

			if(Common.autoSyncInProgress){
				disciplineSettings = DisciplineSettings.getSyncSettings(context,schoolID);
			}else{
				disciplineSettings = DisciplineSettings.getDisciplineSettings(context,schoolID);
			}

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012STUINC" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceAll("activestudents", "true");
			// inc_start_date and inc_end_date are filled before start_date and end_date. Because
			// "start_date" is contained in "inc_start_date", a first-match replacement of the
			// shorter word could otherwise hit the longer placeholder.
			xmlRequest = xmlRequest.replaceFirst("inc_start_date", disciplineSettings.getDiscplineFromDate());
			// Compares against the literal text "Current Date", not the current_date resource used
			// by the attendance branches. A matching value is sent as today's date.
			if ("Current Date".equals(disciplineSettings.getDiscplineToDate())) {
				xmlRequest = xmlRequest.replaceFirst("inc_end_date", getCurrentDate());
			} else {
				xmlRequest = xmlRequest.replaceFirst("inc_end_date", disciplineSettings.getDiscplineToDate());
			}
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("roation_day", "");
			// The image flag comes from the discipline settings, while the student_image
			// placeholder is emptied.
			xmlRequest = xmlRequest.replaceFirst("incident_image", Boolean.toString(disciplineSettings.isShowImages()));
			xmlRequest = xmlRequest.replaceFirst("student_image", "");

			String syncTime23 = LastSyncTime.getLastSyncTime(context,"2012STUINC");

			if(manualSync && syncTime23 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime23);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Contact relations request, with the selected grade levels; the unused placeholders are
		// blanked.
		case 21 :

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GCNTSREL" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");

			String syncTime24 = LastSyncTime.getLastSyncTime(context,"2012GCNTSREL");

			if(manualSync && syncTime24 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime24);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}
			return xmlRequest;

		// Sends locally recorded incidents. It always reads the regular discipline settings, even
		// during an automatic sync, and it replaces no last_sync_time.
		case 22:

			DisciplineSettings disciplineSettings2 = DisciplineSettings.getDisciplineSettings(context,schoolID);

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012WRSTUINC" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceAll("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("inc_start_date", disciplineSettings2.getDiscplineFromDate());
			if ("Current Date".equals(disciplineSettings2.getDiscplineToDate())) {
				xmlRequest = xmlRequest.replaceFirst("inc_end_date", getCurrentDate());
			} else {
				xmlRequest = xmlRequest.replaceFirst("inc_end_date", disciplineSettings2.getDiscplineToDate());
			}
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("roation_day", "");

			// AddIncidentsXMLBuilder supplies the incident XML. quoteReplacement makes any "$" or
			// "\" in it literal instead of a group reference.
			xmlRequest = xmlRequest.replaceFirst("incidents", Matcher.quoteReplacement(AddIncidentsXMLBuilder.buildXMLInputForAddIncidents(context,schoolID)));

			return xmlRequest;

		// Uses the grade levels selected in the settings, plus this method's own last-sync key.
		case 24:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GETSCRROT" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");

			String syncTime26 = LastSyncTime.getLastSyncTime(context,"2012GETSCRROT");

			if(manualSync && syncTime26 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime26);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Sends only the school code, credentials and school name; no year and no last-sync time.
		case 25:

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012MOBILESETTINGS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));

			return xmlRequest;

		// Basic branch with its own method name and last-sync key.
		case 26 :
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GRCMP" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name",String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			String syncTime29 = LastSyncTime.getLastSyncTime(context,"2012GRCMP");

			if(manualSync && syncTime29!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime29);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Basic branch with its own method name and last-sync key.
		case 28 :

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GSKMP" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name",String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			String syncTime31 = LastSyncTime.getLastSyncTime(context,"2012GSKMP");

			if(manualSync && syncTime31!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime31);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Credentials, school name and year only; no last-sync time.
		case 29 :

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012MGRSETTINGS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			return xmlRequest;

		// Device registration. The school and user codes come from the application singleton, and
		// the device details come from DeviceInfo.getDeviceInfo rather than the database copy read
		// by the later device branches.
		case 30:

			application = RalnoVelApp.getInstance();
			DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(context);

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012REDAPMOBILEREG" );
			xmlRequest = xmlRequest.replaceFirst("school_code", application.getSchoolCode());
			xmlRequest = xmlRequest.replaceFirst("user_code", application.getUserCode());
			xmlRequest = xmlRequest.replaceFirst("imei_number", deviceInfo.getImeiNo());
			xmlRequest = xmlRequest.replaceFirst("os_info", deviceInfo.getOs());
			xmlRequest = xmlRequest.replaceFirst("model_no", deviceInfo.getBuildNo());
			// data_wiped is set to "true" only when the "register" preference is true. Otherwise
			// the placeholder is left untouched.
			if(registered()){
				xmlRequest = xmlRequest.replaceFirst("data_wiped", "true");
			}
			return xmlRequest;

		// Device details are read from the database copy, and this request carries no password.
		case 31:

			DeviceInfo deviceInfo2 = DeviceInfo.getDeviceInfoFromDB(context);
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012MOBILEACTIVE" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username","")));
			xmlRequest = xmlRequest.replaceFirst("imei_number", deviceInfo2.getImeiNo());
			xmlRequest = xmlRequest.replaceFirst("os_info", deviceInfo2.getOs());
			xmlRequest = xmlRequest.replaceFirst("model_no", deviceInfo2.getBuildNo());
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			return xmlRequest;

		// Sends the stored password and the device's IMEI, but no OS or model details.
		case 32:

			DeviceInfo deviceInfo3 = DeviceInfo.getDeviceInfoFromDB(context);
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012MOBILESYNCUPDATE" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("imei_number", deviceInfo3.getImeiNo());
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			return xmlRequest;

		// Like action 17, but it always reads the regular schedule settings, even during an
		// automatic sync.
		case 33:

			ScheduleSettings settings6 = ScheduleSettings.getScheduleSettings(context,schoolID);
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GETSCT" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("grades", generalSettings.getSelectedGradeLevels());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("roation_day", settings6.getSelectedRotations());
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");
			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("start_date", "");
			xmlRequest = xmlRequest.replaceFirst("end_date", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_global", "");
			xmlRequest = xmlRequest.replaceFirst("cntcts_local", "");

			String syncTime35 = LastSyncTime.getLastSyncTime(context,"2012GETSCT");

			if(manualSync && syncTime35 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime35);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Login check whose password comes from the application singleton, while the other
		// identifiers come from preferences.
		case 34:

			DeviceInfo deviceInfo5 = DeviceInfo.getDeviceInfo(context);
			application = RalnoVelApp.getInstance();

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012MOBILELOGIN" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(application.getPassword())));
			xmlRequest = xmlRequest.replaceFirst("imei_number", deviceInfo5.getImeiNo());
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());

			return xmlRequest;

		// Picture request for the caller's gradeId, with the password taken from the application
		// singleton.
		case 35:

			application = RalnoVelApp.getInstance();
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012STUPICS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(application.getPassword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("grades", gradeId);

			String syncTime38 = LastSyncTime.getLastSyncTime(context,"2012STUPICS");

			if(manualSync && syncTime38 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime38);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Sends the full device details from the database copy, with the password from the
		// application singleton.
		case 36:

			DeviceInfo deviceInfo6 = DeviceInfo.getDeviceInfoFromDB(context);
			application = RalnoVelApp.getInstance();

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012DEVACTSYNC" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(application.getPassword())));
			xmlRequest = xmlRequest.replaceFirst("imei_number", deviceInfo6.getImeiNo());
			xmlRequest = xmlRequest.replaceFirst("os_info", deviceInfo6.getOs());
			xmlRequest = xmlRequest.replaceFirst("model_no", deviceInfo6.getBuildNo());
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			return xmlRequest;

		// The selected staff field IDs are inserted into both fields_stu and fields_stf.
		case 37:
			DemographicsSettings demographicsSettings2;
			if(Common.autoSyncInProgress){
				demographicsSettings2 = DemographicsSettings.getSyncSettings(context,schoolID);
			}else{
				demographicsSettings2 = DemographicsSettings.getDemographicsSettings(context,schoolID);
			}

			xmlRequest = xmlRequest.replaceFirst("methodname", "2012GSTFieldData" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("fields_stu", demographicsSettings2.getSelectedStaffFieldIDs());
			xmlRequest = xmlRequest.replaceFirst("fields_stf", demographicsSettings2.getSelectedStaffFieldIDs());
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");

			String syncTime42 = LastSyncTime.getLastSyncTime(context,"2012GSTFieldData");

			if(manualSync && syncTime42 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime42);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;

		// Staff attendance; it follows the action 3 steps with grades emptied, including
		// defaulting and saving the date range.
		case 38:
			AttendanceSettings attendanceSettings2;
			if(Common.autoSyncInProgress){
				attendanceSettings2 = AttendanceSettings.getSyncSettings(context,schoolID);
			}else{
				attendanceSettings2 = AttendanceSettings.getAttendanceSettings(context,schoolID);
			} 

			if (attendanceSettings2.getFromDate()==null) {
				attendanceSettings2.setFromDate("01-Jan-"+Calendar.getInstance().get(Calendar.YEAR));
			}
			if (attendanceSettings2.getToDate()==null) {
				attendanceSettings2.setToDate(context.getResources().getString(R.string.current_date));
			}
			// The defaulted range is saved before the request is built, as in action 3.
			attendanceSettings2.save(schoolID);
			xmlRequest = xmlRequest.replaceFirst("methodname", "2012STAFFAT" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(getUserPasword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("grades", "");
			xmlRequest = xmlRequest.replaceAll("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("start_date", attendanceSettings2.getFromDate());
			String endDate2;
			// The current_date marker is resolved to today's date at request time, as in action 3.
			if (context.getResources().getString(R.string.current_date).equals(attendanceSettings2.getToDate())) {
				endDate2 = getCurrentDate();
			} else {
				endDate2 = attendanceSettings2.getToDate();
			}
			if (attendanceSettings2.isShowEntryNWithdrawls()) {
				xmlRequest = xmlRequest.replaceFirst("at_codes", "true");
			} else {
				xmlRequest = xmlRequest.replaceFirst("at_codes", "false");
			}
			xmlRequest = xmlRequest.replaceFirst("end_date", endDate2);

			xmlRequest = xmlRequest.replaceFirst("fields_stu", "");
			xmlRequest = xmlRequest.replaceFirst("db_completesync", "true");
			xmlRequest = xmlRequest.replaceFirst("fields_stf", "");

			String syncTime44 = LastSyncTime.getLastSyncTime(context,"2012STAFFAT");

			if(manualSync && syncTime44!=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime44);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}

			return xmlRequest;


		// Same shape as action 35 under a different method name and last-sync key.
		case 39:

			application = RalnoVelApp.getInstance();
			xmlRequest = xmlRequest.replaceFirst("methodname", "2013STFPICS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(application.getPassword())));
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("activestudents", "true");
			xmlRequest = xmlRequest.replaceFirst("grades", gradeId);

			String syncTime45 = LastSyncTime.getLastSyncTime(context,"2013STFPICS");

			if(manualSync && syncTime45 !=null){
				xmlRequest = xmlRequest.replaceFirst("last_sync_time",syncTime45);
			}else{
				xmlRequest = xmlRequest.replaceFirst("last_sync_time", "");
			}
			return xmlRequest;

		// Uploads the app settings. SettingsXMLBuilder supplies the XML that replaces
		// mobile_app_settings, together with the device details and credentials.
		case 40:
			DeviceInfo deviceInfo7 = DeviceInfo.getDeviceInfoFromDB(context);
			application = RalnoVelApp.getInstance();

			xmlRequest = xmlRequest.replaceFirst("methodname", "2013POSTAPPSETTINGS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(application.getPassword())));
			xmlRequest = xmlRequest.replaceFirst("imei_number", deviceInfo7.getImeiNo());
			xmlRequest = xmlRequest.replaceFirst("os_info", deviceInfo7.getOs());
			xmlRequest = xmlRequest.replaceFirst("model_no", deviceInfo7.getBuildNo());
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			// This replacement value is passed to replaceFirst directly, without quoteReplacement.
			xmlRequest = xmlRequest.replaceFirst("mobile_app_settings", SettingsXMLBuilder.buildXMLInputForSettings(context,schoolID));
			return xmlRequest;

		// Requests the stored app settings; it sends the same identity fields as action 40 but no
		// settings body.
		case 41:
			DeviceInfo deviceInfo8 = DeviceInfo.getDeviceInfoFromDB(context);
			application = RalnoVelApp.getInstance();

			xmlRequest = xmlRequest.replaceFirst("methodname", "2013GETAPPSETTINGS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(application.getPassword())));
			xmlRequest = xmlRequest.replaceFirst("imei_number", deviceInfo8.getImeiNo());
			xmlRequest = xmlRequest.replaceFirst("os_info", deviceInfo8.getOs());
			xmlRequest = xmlRequest.replaceFirst("model_no", deviceInfo8.getBuildNo());
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			return xmlRequest;

		// Sends the settings XML like action 40, under a notification method name.
		case 42:

			DeviceInfo deviceInfo9 = DeviceInfo.getDeviceInfoFromDB(context);
			application = RalnoVelApp.getInstance();

			xmlRequest = xmlRequest.replaceFirst("methodname", "2015NOTIFYSETTINGS" );
			xmlRequest = xmlRequest.replaceFirst("school_code", sharedPreferences.getString("schoolCode", ""));
			xmlRequest = xmlRequest.replaceFirst("user_code", sharedPreferences.getString("userCode", ""));
			xmlRequest = xmlRequest.replaceFirst("username", String.format("<![CDATA[%s]]>",sharedPreferences.getString("username", "")));
			xmlRequest = xmlRequest.replace("password", String.format("<![CDATA[%s]]>",escapeSpecialChars(application.getPassword())));
			xmlRequest = xmlRequest.replaceFirst("imei_number", deviceInfo9.getImeiNo());
			xmlRequest = xmlRequest.replaceFirst("os_info", deviceInfo9.getOs());
			xmlRequest = xmlRequest.replaceFirst("model_no", deviceInfo9.getBuildNo());
			xmlRequest = xmlRequest.replaceFirst("school_name", String.format("<![CDATA[%s]]>",generalSettings.getCurrentSchool()));
			xmlRequest = xmlRequest.replaceFirst("year", generalSettings.getYear());
			xmlRequest = xmlRequest.replaceFirst("mobile_app_settings", SettingsXMLBuilder.buildXMLInputForSettings(context,schoolID));
			// String.replace matches the whole element literally and always leaves it empty,
			// whatever manualSync is or any stored time.
			xmlRequest = xmlRequest.replace("<LASTSYNCTIME>last_sync_time</LASTSYNCTIME>", "<LASTSYNCTIME></LASTSYNCTIME>");
			return xmlRequest;

		default:
			// Unknown action codes give null.
			return null;
		}
	}

	/**
	 * Resolves the "current date" markers used by the attendance and discipline branches.
	 * Calendar.getInstance uses the device's default time zone, which decides which day counts as
	 * today.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		// Produces dates such as "05-Mar-2024"; the month name is always English.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
		// format already returns a String, so toString leaves it unchanged.
		return simpleDateFormat.format(calendar.getTime()).toString();
	}

	/**
	 * Adds "2" to a comma-separated ID list unless it is already there. For example, "4,7" gives
	 * "4,7,2", "4,2" is returned as is, and an empty string gives ",2". A null argument would
	 * throw, which is why the caller checks for null first.
	 */
	private String addPrimaryField(String localFieldIDs) {

		//Always use primary field as one of the local contact
		if (!Utility.isPresent(localFieldIDs.split(","),"2")) {
			// The ID is appended at the end, so any existing order is kept.
			localFieldIDs = localFieldIDs	+ ",2";
		}
		return localFieldIDs;
	}

	/**
	 * Builds the student field list for action 6. Only user type "T" is changed; every other user
	 * type gets the selection back unchanged.
	 */
	private String addHomeRoomFieldForTeacherLogin(DemographicsSettings settings) {

		// Reads the comma-separated field IDs from the settings.
		String selectedDemographicsfields = settings.getSelectedDemographicsFieldIDs();

		// For user type "T" the result always contains "27".
		if(Utility.getUserType(context).equals("T")){
			// An enabled, non-blank selection has "27" appended if it is missing; for example
			// "3,8" becomes "3,8,27". A disabled setting or a blank selection is replaced by "27"
			// alone.
			if(settings.isEnable() && !("".equals(selectedDemographicsfields.trim()))){
				if (!Utility.isPresent(selectedDemographicsfields.split(","),
						"27")) {
					selectedDemographicsfields = selectedDemographicsfields + ",27";
				}
			}else{	
				// The user's own selection is discarded here.
				selectedDemographicsfields = "27";
			}
		}

		return (selectedDemographicsfields);

	}
	
	/**
	 * Reads the "register" flag, which defaults to false when it has never been stored. Only
	 * action 30 consults it.
	 */
	private boolean registered() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean  sync = prefs.getBoolean("register", false);
		return sync;
	}


	/**
	 * Returns the raw service_request resource as a String, or null if reading fails.
	 */
	private String getXMLAsString() {
		// The template is opened from app resources on each call; the caller must not reuse an
		// earlier, already-filled copy.
		InputStream inputStream = context.getResources().openRawResource(R.raw.service_request);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int ctr;
		try {
			// The stream is copied one byte at a time until read() returns -1 at end of stream.
			ctr = inputStream.read();
			while (ctr != -1) {
				byteArrayOutputStream.write(ctr);
				ctr = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On failure, the stack trace is printed and null is returned.
			return null;
		}
		// toString decodes the bytes with the platform default charset.
		return byteArrayOutputStream.toString();
	}

	/**
	 * Decrypts the password stored in default preferences. A missing entry is decrypted from "",
	 * and any exception gives null.
	 */
	private String getUserPasword(){
		String password;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String encryptedPassword = sharedPreferences.getString("redikerhash", "");
		try {
			// BaseActivity.decrypt does the work; any exception it throws is caught below.
			password = BaseActivity.decrypt(encryptedPassword);
		} catch (Exception e1) {
			e1.printStackTrace();
			// A null result is safe for the branches, because escapeSpecialChars turns null into
			// "".
			password=null;
		}

		return password;
	}

	/**
	 * Writes sBody to a file named sFileName inside a "WEBSERVICE" folder at the root of external
	 * storage, creating the folder when it is absent.
	 */
	public void generateNoteOnSD(String sFileName, String sBody){
		try
		{
			File root = new File(Environment.getExternalStorageDirectory(), "WEBSERVICE");
			if (!root.exists())
			{
				// The mkdirs result is not checked; if the folder cannot be created, opening the
				// writer fails and is handled below.
				root.mkdirs();
			}
			File gpxfile = new File(root, sFileName);
			// FileWriter without the append flag replaces any existing file of the same name.
			FileWriter writer = new FileWriter(gpxfile);
			writer.append(sBody);
			writer.flush();
			writer.close();
		}
		catch(IOException e)
		{
			// A failure only prints a stack trace; the caller is not told.
			e.printStackTrace();
		}
	}
}
