/*
 * Holds app-wide constants for the rest of the program. These are string keys, server method name
 * strings, integer request codes, tab indexes, and rights and status values. The class has no
 * methods, so other classes read these values directly, and changing a string changes the key or
 * name they use. The only non-final fields are two public static booleans, autoSyncInProgress and
 * updateApnotify. They are shared by every class in the process and are reset to false whenever
 * the class is loaded again.
 */
package com.ralnovel.activity;

public class Common {
	public static final String SEED = "SEED_PLACEHOLDER";
	public static final String USERPASSWORD = "USERPASSWORD_PLACEHOLDER";
	// MIME File
	public static final String STUDENT_IMAGE = "student_image";
	public static final String MARKING_PERIODS = "marking_periods";
	public static final String INCIDENT_IMAGE = "incident_image";

	// Student Fields
	public static final String DEMO_FIELDS = "fields_stu";
	/**
	 * The student field list uses the key "fields_stu" plus a names key; staff fields below follow
	 * the same pair pattern with "fields_stf".
	 */
	public static final String DEMO_FIELD_NAMES = "demo_field_names";

	// Marking Period
	public static final String SUM_MARKING_PERIODS = "sum_marking_periods";
	public static final String INCLUDE_SECTIONS = "include_sections";
	public static final String CURR_ROTATION = "curr_rotation";
	public static final String SKILL_MARKING_PERIODS = "skill_marking_periods";
	public static final String GRADES = "grades";

	// Attendance codes
	public static final String AT_ENABLE = "at_enable";
	public static final String AT_CODES = "at_codes";

	// Discipline
	public static final String DS_ENABLE = "ds_enable";
	public static final String RC_ENABLE = "rc_enable";
	public static final String COMMENTS = "comments";

	// Student Data
	public static final String CNTCT_RELATIONS = "cntcts_relations";
	/**
	 * Global and local contact fields each have a fields key and a separate names key, as student
	 * and staff fields do.
	 */
	public static final String GLOBAL_CNTCT_FIELDS = "cntcts_global";
	public static final String GLOBAL_CNTCT_FIELD_NAMES = "global_cntct_field_names";
	public static final String LOCAL_CNTCT_FIELDS = "cntcts_local";
	public static final String LOCAL_CNTCT_FIELD_NAMES = "local_cntct_field_names";

	// demographics
	public static final String STUDENT_ADDRESS_ENABLED = "student_address_enabled";

	// Staff Data
	public static final String STF_FIELDS = "fields_stf";
	public static final String STF_FIELD_NAMES = "stf_field_names";

	// demographics
	public static final String STAFF_ADDRESS_ENABLED = "staff_address_enabled";

	// Narratives
	public static final String NARRATIVES = "narratives";

	// Skill
	public static final String SKILL_ENABLE = "skill_enable";

	// Schedule
	public static final String SC_ENABLE = "sc_enable";

	// Selected Year
	public static final String YEAR = "year";

	// Schedule
	public static final String HOMEROOM_FIELD = "27";
	public static final String SHOW_STAFF = "show_staff";
	/**
	 * The values are "roations" and "roation_day" exactly, so anything matching on the literal
	 * text must use the same letters.
	 */
	public static final String ROTATIONS = "roations";
	public static final String MHB = "MHB";
	public static final String ROTATION_DAY = "roation_day";

	// Active/Inactive Students
	public static final String ACTIVE_STUDENTS = "activestudents";

	// School Code
	public static final String SCHOOL_CODE = "school_code";

	
	/**
	 * Keys for device identity, account expiry and grace times, validity and last sync, grouped
	 * without a heading.
	 */
	public static final String IMEI_NUMBER = "imei_number";
	public static final String MODEL_NO = "model_no";
	public static final String OS_INFO = "os_info";
	public static final String EXPIRY_TIME = "expiry_time";
	public static final String GRACE_TIME = "grace_time";
	public static final String ACCOUNT_VALID = "account_valid";
	public static final String LAST_SYNC_TIME = "last_sync_time";
	public static final String USER_ID = "user_id";
	public static final String LOGIN_VALIDITY = "login_validity";
	
	// Calendar
	public static final String DATE = "date";
	/**
	 * One-letter string flags; they differ from the TRUE and FALSE strings below, so a value saved
	 * with one pair never equals the other. TEACHER also uses "T".
	 */
	public static final String T = "T";
	public static final String F = "F";

	/**
	 * PENALTY, INCIDENT and ADDNEWINCIDENT take 0, 1 and 2. AUTHENTICATEAPUSER also takes 0, so a
	 * 0 alone does not say which of these is meant.
	 */
	public static final int PENALTY = 0;
	public static final int INCIDENT = 1;
	public static final int ADDNEWINCIDENT = 2;
	public static final int AUTHENTICATEAPUSER = 0;
	/**
	 * Method name strings begin with four digits that are part of the value, so the whole string
	 * must be kept when one is changed or added.
	 */
	public static final String AUTHENTICATEAPUSER_METHOD = "2012AUTHAPUSER";

	public static final String GETSTUDENTS_METHOD = "2012GS";
	public static final String GETSCHOOLS_METHOD = "2012SC";
	public static final String GETDISCIPLINECODES_METHOD = "2012DSCODES";
	public static final String GETATTENDANCECODES_METHOD = "2012ATC";
	public static final String GETSTUDENTCONTACTS_METHOD = "2012GSTUCNTS";
	/**
	 * The only method strings so far with lower-case letters are this one and
	 * GETSTAFFFIELDDATA_METHOD, so matching on them is case-sensitive.
	 */
	public static final String GETSTUDENTFIELDSDATA_METHOD = "2012GSFieldData";

	public static final String GETSTAFFS_METHOD = "2012GST";
	public static final String GETDBFIELDS_METHOD = "2012DB";
	public static final String GETSTUDENTINCIDENTS_METHOD = "2012STUINC";
	public static final String WRITEINCIDENTDATA_METHOD = "2012WRSTUINC";
	public static final String GETSTUDENTATTENDANCE_METHOD = "2012STUAT";
	public static final String GETMARKINGPERIODS_METHOD = "2012GRCMP";
	public static final String GETSKILLMARKINGPERIODS_METHOD = "2012GSKMP";
	public static final String GETSECTIONSCHEDULES_METHOD = "2012GETSC";
	public static final String READDAYS_METHOD = "2012GSCDAYS";
	public static final String GETRCCOMMENTS_METHOD = "2012GRCMTS";
	public static final String GETRCSKILLS_METHOD = "2012GSKINFO";
	public static final String GETSECTIONINFO_METHOD = "2012GSECTINFO";
	public static final String GETSECTIONGRADES_METHOD = "2012SECTIONGRADES";
	public static final String GETNARRATIVES_METHOD = "2012NARRATIVE";
	public static final String GETSKILLGRADES_METHOD = "2012SKILLGRADES";
	public static final String GETRELATIONSHIP_METHOD = "2012GCNTSREL";
	public static final String GETROTATIONDETAILS_METHOD = "2012GETSCRROT";
	public static final String GETSCHOOLSETTINGS_METHOD = "2012MOBILESETTINGS";
	/**
	 * Same string as GETMARKINGPERIODS_METHOD, so both names send an identical value.
	 */
	public static final String GETCOURSEMARKINGPERIODS_METHOD = "2012GRCMP";
	/**
	 * Same string as GETROTATIONDETAILS_METHOD.
	 */
	public static final String GETROTATIONS_METHOD = "2012GETSCRROT";
	public static final String GETCONTACTFIELDS_METHOD = "2012GCNTSFIELDS";
	public static final String GETMANAGERSETTINGS_METHOD = "2012MGRSETTINGS";
	public static final String REGISTERUSER_METHOD ="2012REDAPMOBILEREG";
	public static final String CHECKACCOUNTVALIDITY_METHOD ="2012MOBILEACTIVE";
	public static final String UPDATELASTSYNCTIME_METHOD = "2012MOBILESYNCUPDATE";
	public static final String CHECKACCOUNT_UPDATESYNCTIME_METHOD ="2012DEVACTSYNC";
	public static final String LOGIN_WITH_SETTINGS_METHOD = "2012MOBILELOGIN";
	/**
	 * Has no _METHOD suffix but holds a method string like its neighbours; the request code with
	 * the matching name is GET_SCHEDULETIMES, 33.
	 */
	public static final String GETSCHEDULETIMES = "2012GETSCT";
	public static final String GETSTUDENTPICTURES_METHOD = "2012STUPICS";
	/**
	 * Starts with 2013, while the student pictures method starts with 2012.
	 */
	public static final String GETSTAFFPICTURES_METHOD = "2013STFPICS";	
	public static final String GETSTAFFFIELDDATA_METHOD = "2012GSTFieldData";
	public static final String GETSTAFFATTENDANCE_METHOD = "2012STAFFAT";
	
	/**
	 * The app settings methods use the 2013 prefix and the notification method uses 2015.
	 */
	public static final String POSTAPPSETTINGS_METHOD ="2013POSTAPPSETTINGS";
	public static final String GETAPPSETTINGS_METHOD ="2013GETAPPSETTINGS";
	public static final String GETNOTIFICATION_METHOD ="2015NOTIFYSETTINGS";
		
	/**
	 * Request codes from here to POST_APP_SETTINGS are distinct from one another and cover 1 to 42
	 * except 27. They are listed out of numeric order, so a new code must be checked against the
	 * whole list.
	 */
	public static final int GET_STAFF_PICTURE = 39;
	public static final int LOGIN_WITH_SETTINGS = 34;
	public static final int UPDATE_LASTSYNCTIME =32;
	public static final int GET_SCHEDULETIMES = 33;
	public static final int REGISTER_USER = 30;
	public static final int GET_MANAGER_SETTINGS = 29;
	public static final int CHECK_ACCOUNT_UPDATE_SYNCTIME = 36;
	public static final int GET_SCHOOLS = 1;
	public static final int GET_STUDENTS = 2;
	public static final int GET_ATTENDANCE_CODES = 5;
	public static final int GET_STUDENT_ATTENDANCE = 3;
	public static final int GET_STUDENT_PICTURES = 35;
	public static final int GET_ROATION_DAYS = 18;
	public static final int GET_MARKING_PERIODS = 7;
	public static final int GET_DISCIPLINE_CODES = 19;
	public static final int GET_SCHEDULE = 17;
	public static final int GET_SECTION_INFO = 13;
	public static final int GET_CONTACT_FIELD = 9;
	public static final int GET_RC_COMMENTS = 8;
	public static final int GET_DBFIELDS = 4;
	public static final int GET_STUDENT_INCIDENTS = 20;
	public static final int GET_SECTION_GRADES = 14;
	public static final int GET_RELATIONS = 21;
	public static final int WRITE_INCIDENTS = 22;
	public static final int GET_NARRATIVES = 15;
	public static final int GET_SKILL_GRADES = 16;
	public static final int GET_CONTACT_FIELD_DATA = 10;
	public static final int GET_STUDENTS_FIELD_DATA = 6;
	public static final int GET_STAFF = 12;
	public static final int GET_RC_SKILLS = 11;
	public static final int GET_SCHOOLSETTINGS = 25;
	public static final int GET_COURSE_MARKING_PERIODS = 26;
	public static final int GET_ROTATIONS = 23;
	public static final int GET_ROTATION_DETAILS = 24;
	/**
	 * These two tab indexes reuse 5 and 6, the values of GET_ATTENDANCE_CODES and
	 * GET_STUDENTS_FIELD_DATA. They only make sense where a tab index is expected.
	 */
	public static final int TAB_INCIDENT_DETAILS = 5;
	public static final int TAB_ADD_INCIDENT_DETAILS = 6;
	public static final int GET_SKILL_MARKING_PERIODS = 28;
	public static final int CHECK_ACCOUNTVALIDITY = 31;
	public static final int GET_STAFF_FIELD_DATA = 37;
	public static final int GET_STAFF_ATTENDANCE = 38;
	
	
	/**
	 * GET_NOTIFICATION, GET_APP_SETTINGS and POST_APP_SETTINGS hold 42, 41 and 40, the highest
	 * request codes here.
	 */
	public static final int GET_NOTIFICATION =42;
	
	public static final int GET_APP_SETTINGS =41;
	public static final int POST_APP_SETTINGS =40;
	
	public static final int DB_SETTINGS = 0;
	/**
	 * Name display styles numbered 0 to 2; a stored style value outside this range matches none of
	 * them.
	 */
	public static final int NAMEDISPLAY_LASTNAMECOMMAFIRSTNAME = 0;
	public static final int NAMEDISPLAY_FIRSTNAMESPACELASTNAME = 1;
	public static final int NAMEDISPLAY_FIRSTNAMESPACEMIDDLENAMESPACELASTNAME = 2;

	/**
	 * These tab indexes, except TAB_SCHEDULE, are package-private, so only classes in
	 * com.ralnovel.activity can read them.
	 */
	static final int TAB_DEMOGRAPHICS = 0;
	static final int TAB_ATTENDANCE = 1;
	static final int TAB_REPORT_CARD = 2;
	public static final int TAB_SCHEDULE = 3;
	static final int TAB_DISCIPLINE = 4;
	/**
	 * Equals TAB_REPORT_CARD (2), so a 2 alone does not tell the two tabs apart.
	 */
	static final int TAB_SCHEDULE_STAFF = 2;
	static final int BOTTOM_TABBAR_HEIGHT = 125;

	// constant operations for send and receive
	public static final String METHOD_NAME = "methodname";

	// constants for Authentication Status
	public static final String AUTHENTICATED = "3";
	/**
	 * Authentication status is carried as digit strings, so it is compared as text, not parsed as
	 * a number.
	 */
	public static final String NOT_AUTHENTICATED = "2";

	// Constants for School Values
	public static final String CURRENT_SCHOOL_ID = "current_school_id";

	// Constant value for User Info
	public static final String USER_NAME = "username";
	/**
	 * PASSWORD is the key "password", separate from the USERPASSWORD field above.
	 */
	public static final String PASSWORD = "password";
	public static final String USER_TYPE = "user_type";
	public static final String USER_CODE = "user_code";
	public static final String SCHOOL = "school_name";

	// Constant value for User Rights
	public static final String WRITE = "2";
	/**
	 * Rights levels are digit strings compared as text, so a value with padding or leading zeros
	 * matches none of them.
	 */
	public static final String READ = "1";
	public static final String NORIGHTS = "0";

	// Constant Value for clear Activity Stack
	public static final String CLEARACTIVITYSTACK = "kill";

	// Constant Values for pause button
	public static final String LOGGED_OUT = "loggedout";
	/**
	 * Key names for the login and pause times, listed under the pause button heading.
	 */
	public static final String LOGGEDIN_TIME = "loggedin_time";
	public static final String PAUSED_TIME = "paused_time";

	// Constants for Rotatation Minutes
	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";

	// Constants for LogIn Registration
	public static final String REGISTER = "register";

	// Constants for Incident data write
	public static final String INCIDENTS = "incidents";
	public static final String INC_START_DATE = "inc_start_date";
	public static final String INC_END_DATE = "inc_end_date";

	// AutoSync Variable
	public static boolean autoSyncInProgress = false;

	// FirstRun Variable
	public static final String FIRST_RUN = "FIRSTRUN";

	// Clear Tables Variable
	public static final String DB_ENABLE = "db_enable";
	/**
	 * Both paths sit under the same cache folder named after this package and are fixed strings,
	 * so renaming the package does not change them.
	 */
	public static final String DB_FULLPATH = "/Android/data/com.ralnovel.activity/cache/databases";
	public static final String IMAGE_FULLPATH = "/Android/data/com.ralnovel.activity/cache/images";
	public static final String DATA_WIPE_MSG_SHOWN = "data_wipe_message_shown";
	public static final String DATA_WIPED = "data_wiped";
	public static final String DB_SYNC = "db_completesync";

	// Settings Variable
	public static final String CONTACT_ADDRESS_ENABLED = "contact_address_enabled";

	public static final String MOBILE_APP_SETTINGS = "mobile_app_settings";

	// Schedule Attendance
	public static final String TRUE = "true";
	/**
	 * String forms of booleans, kept apart from the one-letter T and F flags.
	 */
	public static final String FALSE = "false";

	public static final String SETTINGS_COLLECTED = "settings_collected";
	public static final String SETTINGS_SAVED_ON_SERVER = "settings_saved_on_server";

	/**
	 * ADMIN and ACTIVE are both "A", so an "A" only has a meaning once you know whether it is a
	 * user type or a status.
	 */
	public static final String ADMIN = "A";
	public static final String ACTIVE = "A";
	public static final String INACTIVE = "I";
	public static final String TEACHER = "T";

	// Device registration status values
	public static final String DEVICE_INACTIVE = "0";
	/**
	 * Device status strings "0" and "1" share their values with NORIGHTS and READ.
	 */
	public static final String DEVICE_ACTIVE = "1";
	/**
	 * A second mutable public static flag like autoSyncInProgress; any class can change it, and
	 * the change lasts only while the process lives.
	 */
	public static boolean updateApnotify = false;

	public static final String PRIMARY_FIELD = "2";
	
	
}
