/*
 * Holds one school's schedule settings in memory and keeps them in the Schedule_Settings table,
 * one row per school id. getScheduleSettings and getSyncSettings each keep their own cached
 * instance. On first request, each instance is built with defaults by initialize and then filled
 * by load. Callers change fields through the setters and then call save, which updates the
 * school's row if it exists and inserts it otherwise. The enable flag is stored as the string "T"
 * or "F".
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.interfaces.ISettings;
import com.ralnovel.util.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScheduleSettings implements ISettings {
	private boolean enable;
	private String currRotation;
	private String currRotationday;
	private int currRotationdayID;
	private String referenceDate;
	private String selectedRotations;
	private String includedSections;
	private Context context;
	public final static String ENABLESCHEDULE = "enable";
	public final static String ROTATION = "curr_rotation";
	public final static String ROTATIONDAY = "curr_rotation_day";
	public final static String ROTATIONDAYID = "curr_rotation_day_id";
	public final static String REFERENCEDATE = "reference_date";
	/**
	 * Cache returned by getScheduleSettings; only clear resets it.
	 */
	private static ScheduleSettings scheduleSettings;
	/**
	 * Separate cache for getSyncSettings, so loading or clearing one instance never touches the
	 * other.
	 */
	private static ScheduleSettings syncSettings;
	private static final String SCHOOL_ID = "school_id";
	private static final String TABLE_SCHEDULESETTINGS = "Schedule_Settings";
	private static final String SELECTED_ROTATIONS = "selected_rotations";
	private static final String INCLUDED_SECTIONS = "included_sections";
	
	public static ScheduleSettings getScheduleSettings(Context context,
			int schoolID) throws ADPException {
		// Only null is checked, so a later call with a different schoolID still returns the
		// settings loaded for the first one, until clear is called.
		if (scheduleSettings == null) {
			scheduleSettings = new ScheduleSettings(context, schoolID);
			scheduleSettings.load(schoolID);
		}
		return scheduleSettings;
	}

	public static ScheduleSettings getSyncSettings(Context context, int schoolID) throws ADPException{
		if (syncSettings == null) {
			syncSettings = new ScheduleSettings(context, schoolID);
			syncSettings.load(schoolID);
		}
		return syncSettings;
	}
	
	public static void clearSyncSettings(){
		syncSettings = null;
	}
	
	private ScheduleSettings(Context context, int schoolID) {
		this.context = context;
		// Must run after context is assigned, because initialize reads a string resource through
		// it; the schoolID argument is not stored.
		initialize();
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getCurrRotation() {
		return currRotation;
	}

	public void setCurrRotation(String currRotation) {
		this.currRotation = currRotation;
	}

	public String getCurrRotationday() {
		return currRotationday;
	}

	public void setCurrRotationday(String currRotationday) {
		this.currRotationday = currRotationday;
	}

	public int getCurrRotationdayID() {
		return currRotationdayID;
	}

	public void setCurrRotationdayID(int currRotationdayID) {
		this.currRotationdayID = currRotationdayID;
	}

	/**
	 * Defaults used when no row exists: disabled, empty rotation and rotation day, day id -1,
	 * today's date as the reference, no selected rotations, and the R.string.all_qtrs text for
	 * sections.
	 */
	private void initialize() {
		enable = false;
		currRotation = "";
		currRotationday = "";
		currRotationdayID = -1;
		referenceDate = getCurrentDateForSchedule();
		selectedRotations = "";
		includedSections = context.getResources().getString(R.string.all_qtrs);
		
	}

	@Override
	public void load(int schoolID) throws ADPException{
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		String queryString = "SELECT "
				+ DBHelper.getFieldNames(ENABLESCHEDULE, ROTATION,
						ROTATIONDAY, ROTATIONDAYID, REFERENCEDATE, 
						SELECTED_ROTATIONS, INCLUDED_SECTIONS) + " FROM "+TABLE_SCHEDULESETTINGS+" WHERE "+SCHOOL_ID+" = "
				+ schoolID;
		// If no row matches, every field keeps its initialize default; if several rows matched,
		// the loop would keep the values of the last one.
		Cursor c = sqLiteDatabase.rawQuery(queryString, null);
		if (c.moveToFirst()) {
			do {
				// Only the exact string "T" enables; "F", null or any other value leaves enable
				// false.
				enable = "T".equals(c.getString(c.getColumnIndex(ENABLESCHEDULE)));
				currRotation = c.getString(c.getColumnIndex(ROTATION));
				currRotationday = c.getString(c.getColumnIndex(ROTATIONDAY));
				currRotationdayID = c.getInt(c.getColumnIndex(ROTATIONDAYID));
				referenceDate = c.getString(c.getColumnIndex(REFERENCEDATE));
				selectedRotations = c.getString(c.getColumnIndex(SELECTED_ROTATIONS));
				includedSections = c.getString(c.getColumnIndex(INCLUDED_SECTIONS));
				// An empty selection falls back to the current rotation read from this row.
				if(selectedRotations == null || "".equals(selectedRotations))
					selectedRotations = currRotation;
				// A null or empty value is replaced with the same resource string initialize uses,
				// so after load includedSections is never null.
				if(includedSections == null || "".equals(includedSections))
					includedSections = context.getResources().getString(R.string.all_qtrs); 
			} while (c.moveToNext());
		}
		c.close();
	}

	private String getCurrentDateForSchedule(){
		final Calendar c = Calendar.getInstance();
		// The pattern gives a two-digit day, a two-digit month and a four-digit year joined by
		// hyphens, taken from the device's default calendar and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		String strDate = sdf.format(c.getTime());
		return strDate;
	}
	
	@Override
	public void save(int schoolID){
		// Checking the row count first keeps repeated saves from adding a second row for the same
		// school.
		if(settingExistsForSchool(schoolID)){
			update(schoolID);
		}else{
			insert(schoolID);
		}
	}
	
	/**
	 * Unlike update, insert also writes school_id, which links the new row to later load and
	 * settingExistsForSchool queries.
	 */
	private void insert(int schoolID){
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
		values.put(ROTATION, currRotation);
		values.put(ROTATIONDAY, currRotationday);
		values.put(ROTATIONDAYID, currRotationdayID);
		values.put(SCHOOL_ID, schoolID);
		values.put(REFERENCEDATE, referenceDate);
		values.put(SELECTED_ROTATIONS, selectedRotations);
		values.put(INCLUDED_SECTIONS, includedSections);
		// Written as "T" or "F", the same form load compares against.
		if(enable){
			values.put(ENABLESCHEDULE, "T");
		}else{
			values.put(ENABLESCHEDULE, "F");
		}
		sqLiteDatabase.insert(TABLE_SCHEDULESETTINGS, null, values);
	}
	
	private void update(int schoolID){
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
		values.put(ROTATION, currRotation);
		values.put(ROTATIONDAY, currRotationday);
		values.put(ROTATIONDAYID, currRotationdayID);
		values.put(REFERENCEDATE, referenceDate);
		values.put(SELECTED_ROTATIONS, selectedRotations);
		values.put(INCLUDED_SECTIONS, includedSections);
		if(enable){
			values.put(ENABLESCHEDULE, "T");
		}else{
			values.put(ENABLESCHEDULE, "F");
		}
		// Rewrites every column except school_id on the rows whose school_id matches.
		sqLiteDatabase.update(TABLE_SCHEDULESETTINGS, values, SCHOOL_ID+" = "+schoolID, null);
	}

	/**
	 * Drops only the getScheduleSettings cache, so the next call reloads from the database; the
	 * sync cache is left as it is.
	 */
	public static void clear(){
		scheduleSettings  = null;
	}
	
	public void setReferenceDate(String referenceDate) {
		this.referenceDate = referenceDate;
	}

	public String getReferenceDate() {
		return referenceDate;
	}
	
	/**
	 * Any count above zero means a row exists for the school.
	 */
	private boolean settingExistsForSchool(int schoolID){
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		String queryString = "SELECT * FROM "+TABLE_SCHEDULESETTINGS+" WHERE "+SCHOOL_ID+" = "+schoolID;
		Cursor c = sqLiteDatabase.rawQuery(queryString, null);
		c.moveToFirst();
		int count = c.getCount();
		c.close();
		if(count > 0)
			return true;
		else
			return false;
	}
	
	public void setSelectedRotations(String selectedRotations) {
		this.selectedRotations = selectedRotations;
	}

	public String getSelectedRotations() {
		return selectedRotations;
	}
	
	public void setIncludedSections(String includedSections) {
		this.includedSections = includedSections;
	}

	public String getIncludedSections() {
		return includedSections;
	}
	
	/**
	 * Builds a new array of seven resource strings on each call, in fixed order. The last entry is
	 * the all-sections text that also serves as the includedSections default.
	 */
	public static String [] getSections(Context context){
		String[] sections = new String[] {
				context.getResources().getString(R.string.qtr1),
				context.getResources().getString(R.string.qtr2),
				context.getResources().getString(R.string.qtr3),
				context.getResources().getString(R.string.qtr4),
				context.getResources().getString(R.string.sem1),
				context.getResources().getString(R.string.sem2),
				context.getResources().getString(R.string.all_qtrs)};
		return sections;
	}
}
