/*
 * Prepares and hands out the app's single SQLite database file, named by DB_NAME. Constructing a
 * DBHelper first puts that file in place. A copy found under the external cache path is moved into
 * the app's database folder. Failing that, when the folder has no file yet, one is copied from the
 * assets, and if that copy throws an IOException the full schema is built with CREATE TABLE
 * statements. getSQLiteDatabase lazily builds one shared helper and one shared writable
 * connection, onUpgrade walks an existing file forward one version step at a time, and small
 * static helpers join field names, reset AUTOINCREMENT counters and map null to an empty string.
 */
package com.ralnovel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Resolved once, when the class loads. DB_FULL_PATH and getDatabaseBoolean build on it
	 * together with DB_LOCATION, which ends in a separator so DB_NAME can be appended directly.
	 */
	private static  String SD_CARD=Environment.getExternalStorageDirectory().getAbsolutePath();
	private static  String DB_LOCATION="/Android/data/com.ralnovel.activity/cache/databases/";
	/**
	 * Stays empty until a constructor runs. Because it is static, every instance and the static
	 * helpers read the folder set by the most recently built DBHelper. createDataBase,
	 * copyDataBase, createDBWithSQLScripts and getNewDatabaseBoolean all rely on it already
	 * holding the folder with a trailing separator.
	 */
	private static  String DB_PATH="";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * the stored one is lower. The highest threshold in onUpgrade is "< 11", so raising this
	 * number needs a matching new block there.
	 */
	private static final int DATABASE_VERSION = 11;
	public static final String DB_NAME = "REDSOFTDB";
	/**
	 * Concatenated at class load from the static strings above it, so later changes to those
	 * strings do not reach it. It names the same file that getDatabaseBoolean checks for.
	 */
	private static String DB_FULL_PATH=SD_CARD+DB_LOCATION+DB_NAME;
	/**
	 * Shared instance created by getDBHelper. It is reused for the life of the process, along with
	 * the first context passed to it.
	 */
	private static DBHelper dbHelper = null;
	/**
	 * Shared connection handed out by getSQLiteDatabase. It is null until the first successful
	 * open and becomes null again only if opening throws.
	 */
	private static SQLiteDatabase db = null;

	/**
	 * Overwritten by every constructor call, so it holds the context of the latest DBHelper built,
	 * including the throwaway ones made in resetAutoIncrementNumber.
	 */
	public static Context cc;

	private Context context;


	/**
	 * Creates the helper only on the first call; later calls ignore their context argument. Being
	 * synchronized stops two threads from each building a helper, and each build would run the
	 * file preparation in the constructor.
	 */
	private static synchronized DBHelper getDBHelper(Context context) {
		if (dbHelper == null)
			dbHelper = new DBHelper(context);

		return dbHelper;
	}

	/**
	 * Returns the shared writable connection, opening it on first use through the shared helper.
	 * When getWritableDatabase throws an SQLiteException, the error is printed, db stays null and
	 * null is returned, so the next call tries again.
	 */
	public static synchronized SQLiteDatabase getSQLiteDatabase(Context context) {

		if (db == null) {
			dbHelper = getDBHelper(context);
			try {
				db = dbHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				// Callers must handle a null result. isDBExists turns exactly this case into
				// false.
				e.printStackTrace();
			}
		}
		return db;
	}

	/**
	 * Keeps a reference of the passed context in order to access the
	 * application assets and resources, then prepares the database file.
	 *
	 * @param context
	 */
	public DBHelper(Context context) {
		// The superclass constructor only records the name and version and does not open the file.
		// That lets createDataBase below put the file in place before the first
		// getWritableDatabase call; otherwise the helper would create an empty database at that
		// path.
		super(context, DB_NAME, null, DATABASE_VERSION);
		// Strips the file name from the path the platform assigns. For example,
		// ".../databases/REDSOFTDB" becomes ".../databases/", leaving the folder with its trailing
		// separator.
		DB_PATH = context.getDatabasePath(DB_NAME).getPath().replace(DB_NAME, "");
		this.context = context;
		cc=context;

		try {
			// Runs on every construction, not only the first. An IOException is printed and
			// swallowed here, so a DBHelper is always returned even if no file could be prepared.
			createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Moves a database found on the external storage into the application's
	 * database folder; otherwise, if no database exists there yet, copies it
	 * from the assets.
	 * */
	public void createDataBase() throws IOException {
		// External copy present: it takes priority even when the app folder already holds a
		// database, and FileOutputStream below truncates and replaces that file.
		if(getDatabaseBoolean()){
			String mPath =DB_PATH;
			String mPath2 = SD_CARD+DB_LOCATION;
			try {

				File folder1 = new File(mPath);
				if(!folder1.exists()){
					// The copy needs the target folder, which may not exist yet on a fresh
					// install.
					folder1.mkdirs(); 
				}

				// Reads the external file by the same path that getDatabaseBoolean checked a
				// moment earlier.
				InputStream myInput = new FileInputStream(mPath2+DB_NAME);

				// Path of the database in the application's database folder
				String outFileName = mPath+DB_NAME;

				OutputStream myOutput = new FileOutputStream(outFileName);

				// transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 only at end of stream, so each chunk of up to 1024 bytes is
				// written as it arrives. A 2500-byte file, for example, goes over in chunks of
				// 1024, 1024 and 452.
				while ((length = myInput.read(buffer)) != -1) 
				{
					myOutput.write(buffer, 0, length);
				}

				myInput.close();
				myOutput.flush();
				myOutput.close();

				File f= new File(mPath2+DB_NAME);
				// The external copy is deleted only after the streams are closed. Any exception in
				// the copy skips this line, so the source survives and is tried again by the next
				// constructor call.
				f.delete();
			}
			catch (FileNotFoundException e) {
				// All three handlers only print. No fallback runs on this branch, so a failed move
				// leaves the app folder as it was or partly written.
				e.printStackTrace();

			}
			catch (NullPointerException e) {
				e.printStackTrace();

			}
			catch (Exception e) {
				e.printStackTrace();

			}

		}
		else{
			// A database already in the app folder is kept as is, and any schema change is left to
			// onUpgrade.
			if(getNewDatabaseBoolean())
			{

			}else
			{
				try{
					if(new File(DB_PATH).isDirectory())
					{

					}else{
						// mkdirs creates any missing parent folders too. Its result is only
						// printed, and copyDataBase below fails with an IOException if the folder
						// still does not exist.
						boolean created = new File(DB_PATH).mkdirs();
						System.out.println(created);
					}
					// Must come after the folder check, because FileOutputStream cannot create
					// missing directories.
					copyDataBase();
				}catch(IOException ex)
				{
					// Reached for any IOException from the asset copy. A missing asset is the
					// typical case, since the open throws FileNotFoundException, a subclass of
					// IOException.
					createDBWithSQLScripts();
				}
			}
		}
	}

	/**
	 * Opens or creates the file at DB_PATH+DB_NAME directly, outside the helper, and runs one
	 * CREATE TABLE per table. A file made this way keeps stored version 0, so when the helper
	 * later opens it, SQLiteOpenHelper calls onCreate rather than onUpgrade and then stamps
	 * DATABASE_VERSION. None of the onUpgrade steps ever run on such a file, so these statements
	 * alone define its schema. execSQL throws on the first failing statement, which stops the
	 * rest.
	 */
	private void createDBWithSQLScripts(){
		SQLiteDatabase db1= SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null,
				SQLiteDatabase.CREATE_IF_NECESSARY);
		// String.format fills each %s in order, first with the table name and then with the
		// columns. The count of placeholders must equal the count of arguments: ten here, for
		// Schools and its nine columns.
		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,%s TEXT NOT NULL ,%s TEXT NOT NULL,%s TEXT, %s CHAR(1) ,%s CHAR(1) ,%s CHAR(1) ,%s CHAR(1) ,%s CHAR(1),%s CHAR(1))",
				"Schools", "id", "name", "year", "grade_visible", "db_rights", 
				"at_rights", "rc_rights", "sc_rights", "ds_rights", "data_synced"));

		db1.execSQL(String.format("CREATE TABLE %s (%s  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,%s TEXT NOT NULL ,%s TEXT,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT, %s CHAR(1),%s TEXT)",
				"Students", "id", "record_id", "unique_id", "school_id",
				"grade_level", "image", "guid", "lastname", "firstname",
				"middlename", "gender", "primary_cnt_id", "status", "householdids"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
				"Staff", "id", "lastname", "firstname", "apid", "unique_id",
				"school_id", "grade_level", "guid", "middlename", "image"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL ,%s TEXT NOT NULL ,%s CHAR(1) NOT NULL ,%s CHAR(1) ,%s CHAR(1) NOT NULL ,%s INTEGER, %s INTEGER)",
				"Staff_Fields", "id", "name", "type", "selected", 
				"rights", "school_id", "Number"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER)",
				"Staff_Field_Values", "id", "field_id", 
				"value", "staff_id", "school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, %s TEXT, %s DATETIME, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER)",
				"Staff_Attendance", "id",
				"staff_id",
				"date",
				"attendance_code_id",
				"type",
				"time",
				"school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL ,%s TEXT NOT NULL ,%s CHAR(1) NOT NULL ,%s CHAR(1) ,%s CHAR(1) NOT NULL ,%s INTEGER, %s INTEGER)",
				"Student_Fields", "id", "name", "type", "selected", 
				"rights", "school_id", "Number"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER,%s INTEGER,%s TEXT,%s INTEGER,%s INTEGER)",
				"Student_Field_Values", "id", "field_id", 
				"value", "student_id", "school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s CHAR(1), %s INTEGER)",
				"Relations",
				"id",
				"relationship",
				"display_order",
				"school_id"));

		// %S prints its argument in upper case, so this column is created as PRIMARY_CNT_ID.
		// SQLite matches column names regardless of case, so queries using primary_cnt_id still
		// find it.
		db1.execSQL(String.format("CREATE TABLE %s (%s  INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %S TEXT)",
				"Student_Contacts",
				"id",
				"student_id",
				"contact_id",
				"relationship",
				"school_id",
				"primary_cnt_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  ,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER  NOT NULL,%s INTEGER )",
				"Contacts","id", "lastname", "firstname", "middlename", 
				"HouseHoldID", "guid", "school_id"));

		// The id here is text compared with NOCASE collation, so equality tests and sorting on it
		// ignore ASCII letter case.
		db1.execSQL(String.format("CREATE TABLE %s (%s TEXT NOT NULL collate nocase, %s TEXT, %s CHAR, %s CHAR, %s CHAR, %s CHAR, %s INTEGER)",
				"Contact_Global_Field", "id", "name", "localglobal",
				"type", "rights", "selected", "school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s INTEGER, %s TEXT collate nocase, %s TEXT, %s INTEGER)",
				"Contact_Global_Field_Values",
				"id",
				"contact_id",
				"contact_field_id",
				"value",
				"school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s TEXT NOT NULL collate nocase, %s TEXT, %s CHAR, %s CHAR, %s CHAR, %s CHAR, %s INTEGER)",
				"Contact_Local_Field", "id", "name", "localglobal",
				"type", "rights", "selected", "school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s INTEGER, %s INTEGER, %s TEXT collate nocase, %s TEXT, %s INTEGER)",
				"Contact_Local_Field_Values",
				"id",
				"student_id", 
				"contact_id",
				"contact_field_id",
				"value",
				"school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT)",
				"Attendance_Codes", 
				"id", 
				"school_id", 
				"code",
				"description",
				"reg_code"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, %s INTEGER, %s DATETIME, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER)",
				"Student_Attendance", 
				"id", 
				"student_id", 
				"date",
				"attendance_code_id", 
				"type", "time", "school_id"));




		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s TEXT, %s INTEGER)",
				"Course_MarkingPeriods", "id", 
				"name3char", "name25char","type", 
				"school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s TEXT, %s INTEGER)",
				"Skill_MarkingPeriods",
				"id",
				"name3char", "name25char", "type",
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  NOT NULL ,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s DATETIME,%s INTEGER,%s TEXT,%s INTEGER)",
				"Section_Info", 
				"id", 
				"course_number", 
				"section_number", 
				"course_name",
				"course_description", 
				"alias", 
				"level", 
				"credits", 
				"department", 
				"room", 
				"meeting_time", 
				"staff_id", 
				"qtr", 
				"school_id"));

		// One text column per marking period, MP1 to MP13, all in a single row per student and
		// section. Skill_Grades and Narrative use the same layout, and Narrative adds MPX.
		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s CHAR(1))",
				"Section_Grades", 
				"id", 
				"student_id", 
				"section_info_id",
				"MP1", 
				"MP2", 
				"MP3", 
				"MP4", 
				"MP5", 
				"MP6", 
				"MP7",
				"MP8", 
				"MP9", 
				"MP10", 
				"MP11",
				"MP12", 
				"MP13", 
				"school_id",
				"withdraw"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL ,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER)",
				"Skill_Info", 
				"id", "section_number",
				"code", "group_header", "description", "school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER)",
				"Skill_Grades", 
				"id", 
				"student_id", 
				"section_info_id", 
				"skill_info_id", 
				"MP1", 
				"MP2", 
				"MP3", 
				"MP4", 
				"MP5", 
				"MP6", 
				"MP7",
				"MP8", 
				"MP9", 
				"MP10", 
				"MP11", 
				"MP12",
				"MP13", 
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s INTEGER, %s TEXT, %s INTEGER)",
				"Comment", 
				"id", "number", "description", "school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER)"
				,"Narrative", 
				"id",
				"student_id", 
				"section_info_id",
				"MP1",
				"MP2",
				"MP3",
				"MP4", 
				"MP5", 
				"MP6",
				"MP7", 
				"MP8", 
				"MP9", 
				"MP10", 
				"MP11", 
				"MP12",
				"MP13", 
				"MPX", 
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s INTEGER)",
				"Rotations",
				"id", "rotation", "school_id"));


		// Column names here start with capitals, such as Id and DayName. Unlike most tables,
		// callers must use these spellings, though SQLite itself compares them without regard to
		// case.
		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT NOT NULL , %s INTEGER NOT NULL, %s INTEGER, %s INTEGER )",
				"RotationDays", "Id", "DayName", 
				"CurrentDay", "school_id", "rotation_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s INTEGER NOT NULL , %s TEXT NOT NULL , %s TEXT NOT NULL , %s INTEGER NOT NULL, %s INTEGER, %s INTEGER )",
				"Schedules", 
				"Id", 
				"SectionInfoId", 
				"DayName",
				"Period",
				"PeriodOrder", 
				"school_id",
				"rotation_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s INTEGER , %s TEXT  , %s INTEGER)",
				"ScheduleTime", 
				"id", 
				"rotation_id",
				"time", 
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)",
				"Infraction_Codes", 
				"id", "code", 
				"description", 
				"action_id1", 
				"action_id2",
				"action_id3",
				"action_id4",
				"action_id5",
				"action_idgt5",
				"school_id",
				"aprefid"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s TEXT)",
				"Penalty_Codes",
				"id", 
				"code", 
				"description",
				"school_id",
				"aprefid"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s DOUBLE, %s INTEGER, %s TEXT)",
				"Action_Codes", 
				"id", 
				"code", 
				"description",
				"penalty_id",
				"penalty_amount", 
				"school_id",
				"aprefid"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s DOUBLE, %s INTEGER, %s TEXT)",
				"Served_Codes",
				"id", 
				"code", 
				"description",
				"penalty_id",
				"penalty_amount", 
				"school_id",
				"aprefid"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s TEXT)",
				"Location_Codes", 
				"id", 
				"code", 
				"description",
				"school_id",
				"aprefid"));



		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s TEXT, %s DATETIME, %s DATETIME, %s TEXT, %s INTEGER, %s CHAR(1), %s CHAR(1))",
				"Student_Incidents", 
				"id", 
				"student_id",
				"incident_ref_no",
				"date",
				"followup_date",
				"comments",
				"school_id",
				"issync",
				"is_in_AP"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER)",
				"Incident_Infraction", 
				"id", 
				"incident_ref_no",
				"infraction_id",
				"repeat",
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s INTEGER, %s DATETIME, %s INTEGER)",
				"Incident_Action", 
				"id", 
				"incident_ref_no",
				"action_id",
				"date",
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s INTEGER, %s INTEGER)",
				"Incident_Staff", 
				"id", 
				"incident_ref_no",
				"staff_id",
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s INTEGER, %s INTEGER)",
				"Incident_Location", 
				"id", 
				"incident_ref_no",
				"location_id",
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s INTEGER, %s DATETIME, %s INTEGER)",
				"Incident_ServedList", 
				"id", 
				"incident_ref_no",
				"served_id",
				"date",
				"school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s TEXT, %s INTEGER)",
				"Incident_Image", 
				"id", 
				"incident_ref_no",
				"imagepath",
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s TEXT, %s CHAR(1), %s INTEGER, %s TEXT, %s TEXT)",
				"General_Settings",
				"id",
				"grade_levels", 
				"filtered_gradelevels", 
				"show_pics",	
				"school_id", 
				"school_name", 
				"year"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s CHAR(1), %s TEXT, %s TEXT, %s CHAR(1), %s TEXT, %s TEXT, %s CHAR(1), %s CHAR(1), %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s CHAR(1))",
				"Demographic_Settings", 
				"id", 
				"enable", 
				"sel_db_fields", 
				"sel_db_field_ids",
				"show_contacts",
				"sel_contact_fields",
				"sel_contact_field_ids",
				"addressEnabled",
				"contactAddressEnabled",
				"school_id",
				"sel_contact_local_fields",
				"sel_contact_local_field_ids",
				"sel_staff_fields",
				"sel_staff_field_ids",
				"staffAddressEnabled"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s CHAR(1), %s TEXT, %s TEXT, %s CHAR(1), %s INTEGER)",
				"Attendance_Settings", 
				"id", 
				"enable",
				"from_date", 
				"to_date", 
				"show_entry_withdrawals", 
				"school_id"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s CHAR(1), %s TEXT, %s TEXT, %s CHAR(1), %s TEXT, %s CHAR(1), %s CHAR(1), %s INTEGER)",
				"ReportCard_Settings", 
				"id", 
				"enable", 
				"sel_detail_course_mps", 
				"sel_summary_course_mps", 
				"show_skill_grades", 
				"sel_skill_mps",
				"show_comments",
				"show_narratives",
				"school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s CHAR(1), %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT)",
				"Schedule_Settings",
				"id",
				"enable",
				"curr_rotation",
				"curr_rotation_day", 
				"curr_rotation_day_id", 
				"school_id", 
				"reference_date",
				"selected_rotations",
				"included_sections"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s CHAR(1), %s TEXT, %s TEXT, %s CHAR(1), %s INTEGER)",
				"Discipline_Settings", 
				"id", 
				"enable", 
				"from_date", 
				"to_date",
				"show_images", 
				"school_id"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s CHAR(1), %s CHAR(1), %s CHAR(1), %s CHAR(1), %s TEXT, %s TEXT, %s CHAR(1), %s CHAR(1), %s INTEGER, %s CHAR(1))",
				"Manager_Settings", 
				"id", 
				"show_stud_images", 
				"show_entry_withdrawals", 
				"show_rc_comments",
				"show_narratives",
				"ds_start_date", 
				"ds_end_date", 
				"use_curr_date", 
				"show_inc_images",
				"school_id",
				"contacts_enabled"));


		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s TEXT, %s TEXT)",
				"Device_Info",
				"id",
				"imei_no", 
				"build_no", 
				"os"));

		db1.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s TEXT, %s INTEGER)",
				"Last_Sync_Time",
				"id",
				"service_name", 
				"last_sync_time", 
				"school_id"));


		// Closes this separate connection so the helper can open the file on its own afterwards.
		if (db1 != null) {
			db1.close();
		}

	}

	/**
	 * Copies the database from the local assets folder into the application's
	 * database folder, from where it can be accessed and handled. This is
	 * done by transferring a byte stream.
	 * */
	private void copyDataBase() throws IOException {

		//Open your local db as the input stream
		try {


			// Throws FileNotFoundException when the assets hold no entry named DB_NAME. Because
			// that happens before the output file is opened, no empty file is left behind for the
			// script fallback to find.
			InputStream  myInput = context.getAssets().open(DB_NAME);

			// Path of the database in the application's database folder
			String  mPath = DB_PATH;
			String outFileName = mPath+DB_NAME;

			// Creates the file or truncates an existing one at that path.
			OutputStream  myOutput = new FileOutputStream(outFileName);

			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// Stops at end of stream, where read returns -1. With a non-empty buffer, an
			// InputStream read returns at least one byte or -1.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			//Close the streams
			myOutput.flush();
			myInput.close();
			myOutput.close();

		} catch (IOException e) {
			// Rethrown so that createDataBase can fall back to createDBWithSQLScripts. Any other
			// exception is only printed, and that fallback does not run.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Left empty because the file is prepared before the helper opens it. SQLiteOpenHelper calls
	 * this only when the stored version is 0, as for a file built by createDBWithSQLScripts.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {

	}

	/**
	 * Each block runs when oldVersion is below its threshold, in ascending order, so one call
	 * carries a file through every later step. For example, upgrading from version 3 skips the "<
	 * 2" and "< 3" blocks and runs those for 4 through 11. execSQL throws on a failing statement,
	 * which aborts the rest of the upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if(oldVersion<2){
			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT",
					"Schedule_Settings", 
					"selected_rotations"));

			// Drop and recreate gives the table its new layout but discards every row it held. The
			// same applies to each DROP/CREATE pair below.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", "ScheduleTime"));

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s INTEGER , %s TEXT  , %s INTEGER)",
					"ScheduleTime", 
					"id", 
					"rotation_id",
					"time", 
					"school_id"));

			// ALTER TABLE ADD appends the column at the end of the table with NULL in existing
			// rows.
			db.execSQL(String.format("ALTER TABLE %s ADD %s CHAR(1)",
					"Section_Grades", 
					"withdraw"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT", "Schedule_Settings",
					"included_sections"));
		}

		if(oldVersion<3){
			db.execSQL(String.format("ALTER TABLE %s ADD %s CHAR(1)",
					"Manager_Settings", 
					"contacts_enabled"));
		}

		if(oldVersion<4){
			// All five code tables are dropped first, then created again with their version 4
			// layouts.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", "Infraction_Codes"));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", "Penalty_Codes"));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", "Action_Codes"));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", "Served_Codes"));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", "Location_Codes"));

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)",
					"Infraction_Codes", 
					"id", "code", 
					"description", 
					"action_id1", 
					"action_id2",
					"action_id3",
					"action_id4",
					"action_id5",
					"action_idgt5",
					"school_id",
					"aprefid"));

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s TEXT)",
					"Penalty_Codes",
					"id", 
					"code", 
					"description",
					"school_id",
					"aprefid"));		


			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s DOUBLE, %s INTEGER, %s TEXT)",
					"Action_Codes", 
					"id", 
					"code", 
					"description",
					"penalty_id",
					"penalty_amount", 
					"school_id",
					"aprefid"));			


			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s DOUBLE, %s INTEGER, %s TEXT)",
					"Served_Codes",
					"id", 
					"code", 
					"description",
					"penalty_id",
					"penalty_amount", 
					"school_id",
					"aprefid"));		

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s INTEGER, %s TEXT)",
					"Location_Codes", 
					"id", 
					"code", 
					"description",
					"school_id",
					"aprefid"));	
		}

		if(oldVersion<5){
			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT",
					"Demographic_Settings",
					"sel_contact_local_fields"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT",
					"Demographic_Settings",
					"sel_contact_local_field_ids"));
		}

		if(oldVersion<6){
			// Table created outright, because files older than version 6 do not have it.
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , %s TEXT, %s TEXT, %s INTEGER)",
					"Last_Sync_Time",
					"id",
					"service_name", 
					"last_sync_time", 
					"school_id"));
		}

		if(oldVersion<7){

			// Five tables are rebuilt here, and their previous contents are lost.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s","Course_MarkingPeriods"));			
			db.execSQL(String.format("DROP TABLE IF EXISTS %s","Skill_MarkingPeriods"));			
			db.execSQL(String.format("DROP TABLE IF EXISTS %s","Skill_Info"));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s","Contact_Global_Field"));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s","Contact_Local_Field"));

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s TEXT, %s INTEGER)",
					"Course_MarkingPeriods", "id", 
					"name3char", "name25char","type", 
					"school_id"));

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL , %s TEXT, %s TEXT, %s TEXT, %s INTEGER)",
					"Skill_MarkingPeriods",
					"id",
					"name3char", "name25char", "type",
					"school_id"));

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL ,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER)",
					"Skill_Info",
					"id", "section_number",
					"code", "group_header", "description", "school_id"));

			db.execSQL(String.format("CREATE TABLE %s (%s TEXT NOT NULL collate nocase, %s TEXT, %s CHAR, %s CHAR, %s CHAR, %s CHAR, %s INTEGER)",
					"Contact_Global_Field", "id", "name", "localglobal",
					"type", "rights", "selected", "school_id"));

			db.execSQL(String.format("CREATE TABLE %s (%s TEXT NOT NULL collate nocase, %s TEXT, %s CHAR, %s CHAR, %s CHAR, %s CHAR, %s INTEGER)",
					"Contact_Local_Field", "id", "name", "localglobal",
					"type", "rights", "selected", "school_id"));

		}

		if(oldVersion <8){
			// Added as a new table for files below version 8, with the same layout the script path
			// uses.
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER)",
					"Staff_Field_Values", "id", "field_id", 
					"value", "staff_id", "school_id"));
		}

		if(oldVersion <9){
			db.execSQL(String.format("ALTER TABLE %s ADD %s CHAR(1)",
					"Students", "status"));
		}

		if(oldVersion <10){
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL ,%s TEXT NOT NULL ,%s CHAR(1) NOT NULL ,%s CHAR(1) ,%s CHAR(1) NOT NULL ,%s INTEGER, %s INTEGER)",
					"Staff_Fields", "id", "name", "type", "selected", 
					"rights", "school_id", "Number"));

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, %s TEXT, %s DATETIME, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER)",
					"Staff_Attendance", "id",
					"staff_id",
					"date",
					"attendance_code_id",
					"type",
					"time",
					"school_id"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT",
					"Demographic_Settings",
					"sel_staff_fields"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT",
					"Demographic_Settings",
					"sel_staff_field_ids"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s CHAR(1)",
					"Demographic_Settings",
					"staffAddressEnabled"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT", 
					"Staff", "image"));
		}

		if(oldVersion <11){

			// Each of these tables is dropped if present and then created, so repeated runs do not
			// fail on an existing table, though their rows are cleared.
			db.execSQL("DROP TABLE IF EXISTS APNotify_main");
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,%s INTEGER ,%s TEXT DEFAULT Y,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT)"
					,"APNotify_main", 
					"id",
					"schoolid", 
					"enable_apnotify",
					"primaryurl",
					"alturl",
					"username",
					"password",
					"didshortcode",
					"callerid", 
					"intschool", 
					"phoneprefix", 
					"textmsg", 
					"voicemsg", 
					"emailmsg", 
					"voicemsgtype", 
					"emaildispname", 
					"emailsubject", 
					"stuphonefld", 
					"stumobilefld", 
					"stfphonefld", 
					"stfmobilefld", 
					"stuemailfld", 
					"stfschemailfld", 
					"stfownemailfld",
					"unsubscribesignature",
					"unsubscribedisclaimertext",
					"unsubscribeemail"));


			db.execSQL("DROP TABLE IF EXISTS APNotify_Specs ");
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,%s INTEGER ,%s TEXT ,%s TEXT,%s TEXT,%s TEXT,%s TEXT)"
					,"APNotify_Specs", 
					"id",
					"schoolid", 
					"username",
					"spec_category",
					"text",
					"voice",
					"email"));

			db.execSQL("DROP TABLE IF EXISTS APNotify_Emails ");

			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,%s INTEGER ,%s TEXT ,%s TEXT)"
					,"APNotify_Emails", 
					"id",
					"schoolid", 
					"username",
					"emailid"));

			// Plain ALTER statements have no existence check, so they rely on the file still being
			// below version 11, without these columns.
			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT","Schools", "ns_rights"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT","Schools", "school_no"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT","Student_Contacts", "primary_cnt_id"));

			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT","Students", "householdids"));

		}
	}


	/**
	 * Opens the external copy read-write at DB_FULL_PATH. It returns null when opening throws an
	 * SQLiteException, for example when no file exists there.
	 */
	private static SQLiteDatabase getDatabase() {
		SQLiteDatabase checkDB = null;

		try{
			checkDB = SQLiteDatabase.openDatabase(DB_FULL_PATH, null, SQLiteDatabase.OPEN_READWRITE);

		}catch(SQLiteException e){
			//database doesn't exist yet.

		}
		return checkDB;
	}

	/**
	 * True when a file exists at the external cache path. That decides whether createDataBase
	 * moves it into the app folder.
	 */
	private static Boolean getDatabaseBoolean() {
		Boolean exists;
		try{

			File dir = new File(SD_CARD+DB_LOCATION+DB_NAME);
			exists= dir.exists();

		}catch(SQLiteException e){
			e.printStackTrace();
			exists=false;
		}
		return exists;
	}


	/**
	 * True when the app folder already holds the database. DB_PATH must already be set, since it
	 * is prefixed here.
	 */
	private static Boolean getNewDatabaseBoolean() {
		Boolean exists;
		try{
			File dir = new File(DB_PATH+DB_NAME);
			exists= dir.exists();

		}catch(SQLiteException e){
			e.printStackTrace();
			exists=false;
		}
		return exists;
	}	




	/**
	 * Answers by opening the shared connection. A call therefore also builds the shared helper and
	 * runs its file preparation.
	 */
	private static boolean checkDataBase(Context context) {
		return (getSQLiteDatabase(context) == null ? false : true);

	}

	/**
	 * False only when the shared connection could not be opened. An open that succeeds on an empty
	 * or newly built file still gives true.
	 */
	public static boolean isDBExists(Context context){
		return checkDataBase(context);
	}

	/**
	 * Joins the names with ", " and adds no separator after the last one. For example, ("id",
	 * "name", "year") gives "id, name, year", and no arguments give "".
	 */
	public static String getFieldNames(String...names){
		String str = "";
		int len = names.length;
		for (int i = 0; i < names.length; i++) {
			str = str + names[i];
			if((len-1)!=i)
			{
				str = str + ", ";
			}
		}

		return str;
	}

	/**
	 * SQLite's own table holding one row per AUTOINCREMENT table: name is the table name and seq
	 * is the largest id handed out so far.
	 */
	public static String TABLE_SEQUENCE = "sqlite_sequence";
	public static String NAME = "name";
	public static String SEQ = "seq"; 

	/**
	 * Builds a new DBHelper, which runs the constructor's file preparation again, and uses its own
	 * connection rather than the shared one. It closes both when done.
	 */
	public static void resetAutoIncrementNumber(Context context, String...tableNames){
		
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues newData = new ContentValues();
		// With seq at 0, SQLite hands out 1 as the next id only if the table is empty. Otherwise
		// the next id is still one more than the largest id present.
		newData.put(SEQ, 0);

		// The first loop pass replaces the starting value outright, so the clause has no WHERE
		// keyword. For example, ("Students", "Staff") gives "name = 'Students' OR name = 'Staff'".
		String where = "WHERE ";
		for (int i = 0; i < tableNames.length; i++) {
			if(0!=i)
				where = where + NAME+" = '"+tableNames[i]+"'";
			else
				where = NAME+" = '"+tableNames[i]+"'";

			if((tableNames.length-1)!=i)
				where = where + " OR ";
		}

		// Table names are inserted into the clause as quoted text and no bind arguments are
		// passed, so a name containing a quote breaks the statement.
		db.update(TABLE_SEQUENCE, newData, where, null);
		db.close();
		dbHelper.close();
	}

	/**
	 * Maps null to "" and returns any other value unchanged.
	 */
	public static String getValue(String value){
		return value==null?"":value;

	}

}
