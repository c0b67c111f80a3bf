/*
 * Holds per-school display and date-range settings backed by the manager_Settings table, where
 * each flag is stored as "T" or "F" text. There are two static instances, one from
 * getManagerSettings and one from getSyncSettings. Each is created and loaded on first request,
 * then returned as-is until clear or clearSyncSettings drops it. save writes the current field
 * values back by checking for the school's row, then updating it or inserting a new one.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.interfaces.ISettings;
import com.ralnovel.util.DBHelper;

public class ManagerSettings implements ISettings {
	
	//Constants
	 private static final String MS_CONTACTSENABLED = "contacts_enabled";
	public static final String MS_DSENDDATE= "ds_end_date";
	public static final String MS_DSSTARTDATE= "ds_start_date";
	public static final String MS_DSUSECURRENTDATE= "use_curr_date";
	public static final String MS_SHOWENTRYNWITHDRAWALS= "show_entry_withdrawals";
	public static final String MS_SHOWINCIDENTIMAGES= "show_inc_images";
	public static final String MS_SHOWNARRATIVES= "show_narratives";
	public static final String MS_SHOWRCCOMMENTS= "show_rc_comments";	
	public static final String MS_SHOWSTUDENTIMAGES= "show_stud_images";
	
	//Table names
	private static final String TABLE_MANAGERSETTINGS = "manager_Settings";

	private static final String SCHOOL_ID = "school_id";
	
	/**
	 * Built on first request; the school id matters only on the call that creates each instance,
	 * and later calls with another id get the already loaded object.
	 */
	private static ManagerSettings managerSettings;
	private static ManagerSettings syncSettings;
	
	//manager_Settings field values
	private boolean showStudentImages;
	private boolean showEntryNWithdrawals;
	private boolean showRCComments;
	private boolean showNarratives;
	private String dsEndDate;
	private String dsStartDate;
	private boolean useCurrentDate;
	private boolean showIncidentImages;
	private boolean contactsEnabled;

	
	/**
	 * Used for every database access and held for the life of the instance.
	 */
	private Context context;
	
	/**
	 * Returns the cached instance if present; otherwise builds one with default values and loads
	 * the school's row into it.
	 */
	public static ManagerSettings getManagerSettings(Context context, int school_id) throws ADPException{
		if(managerSettings == null){
			managerSettings = new ManagerSettings(context,school_id);
			managerSettings.load(school_id);
		}
		return managerSettings;
	}
	
	/**
	 * Works like getManagerSettings but keeps its own cache, so the two instances can hold
	 * different schools or different states.
	 */
	public static ManagerSettings getSyncSettings(Context context, int school_id) throws ADPException{
		if(syncSettings == null){
			syncSettings = new ManagerSettings(context,school_id);
			syncSettings.load(school_id);
		}		
		return syncSettings;
	}
	
	public static void clearSyncSettings(){
		syncSettings = null;
	}
	
	private ManagerSettings(Context context, int school_id){
		this.context = context;
		initialize();
	}

	/**
	 * Defaults kept when no row exists for the school: every flag false and both dates empty.
	 */
	private void initialize(){
		showStudentImages = false;
		showEntryNWithdrawals = false;
		showRCComments = false;
		showNarratives = false;	
		dsStartDate = "";
		dsEndDate = "";		
		useCurrentDate = false;
		showIncidentImages = false;
		contactsEnabled = false;
	}
	
	/**
	 * Reads the school's rows; if several match, each overwrites the fields so the last one wins,
	 * and with none the defaults from initialize stay.
	 */
	@Override
	public void load(int schoolId) throws ADPException {
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		// DBHelper.getFieldNames builds the column list from the nine names; schoolId is inlined
		// into the SQL.
		String sql = "SELECT "+DBHelper.getFieldNames(MS_SHOWSTUDENTIMAGES,MS_SHOWENTRYNWITHDRAWALS,MS_SHOWRCCOMMENTS,
				MS_SHOWNARRATIVES,MS_DSSTARTDATE,MS_DSENDDATE,MS_DSUSECURRENTDATE,MS_SHOWINCIDENTIMAGES,
				MS_CONTACTSENABLED)
					+" FROM "+TABLE_MANAGERSETTINGS
					+" WHERE "+SCHOOL_ID+" = "+schoolId;
		Cursor cursor = database.rawQuery(sql, null);

		boolean _switch = false;
		
		if(cursor.moveToFirst()){
			 do{			  
				 // Dates are copied as stored and come back null when the column is NULL.
				 dsEndDate = cursor.getString(cursor.getColumnIndex(MS_DSENDDATE));
				 dsStartDate = cursor.getString(cursor.getColumnIndex(MS_DSSTARTDATE));
				 
				 // Only an exact, case-sensitive "T" gives true; "F", null, "t" or any other value
				 // gives false. The contacts flag below is the exception: it is tested
				 // case-insensitively against "F", so "f" also disables it.
				 _switch = "T".equals(cursor.getString(cursor.getColumnIndex(MS_SHOWSTUDENTIMAGES)));
				 this.showStudentImages = _switch;
				 
				 _switch = "T".equals(cursor.getString(cursor.getColumnIndex(MS_SHOWENTRYNWITHDRAWALS)));
				 this.showEntryNWithdrawals = _switch;
				 
				 _switch = "T".equals(cursor.getString(cursor.getColumnIndex(MS_SHOWINCIDENTIMAGES)));
				 this.showIncidentImages = _switch;
				 
				 _switch = "T".equals(cursor.getString(cursor.getColumnIndex(MS_SHOWNARRATIVES)));
				 this.showNarratives = _switch;
				 
				 _switch = "T".equals(cursor.getString(cursor.getColumnIndex(MS_SHOWRCCOMMENTS)));
				 this.showRCComments = _switch;
				 
				 _switch = "T".equals(cursor.getString(cursor.getColumnIndex(MS_DSUSECURRENTDATE)));
				 this.useCurrentDate = _switch;
				 // contacts enabled for T or nothing select default is true A value "F" only does not allow contacts to be selected.
				 contactsEnabled = "F".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(MS_CONTACTSENABLED))) ? false:true;
			 }while(cursor.moveToNext()); 
		}
		cursor.close();
	}
	
	/**
	 * Upsert by school: an existence check, then update or insert, as two separate statements.
	 */
	@Override
	public void save(int schoolId) {
		if(settingExistsForSchool(schoolId)){
			update(schoolId);
		}else{
			insert(schoolId);
		}
		
	}

	/**
	 * Writes every field, turning each flag into "T" or "F", plus school_id so that load and
	 * settingExistsForSchool can find the row.
	 */
	private void insert(int schoolId){
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		ContentValues cv = new ContentValues();
		
		cv.put(MS_DSENDDATE, dsEndDate);
		cv.put(MS_DSSTARTDATE, dsStartDate);
		
		if(showStudentImages){
			cv.put(MS_SHOWSTUDENTIMAGES, "T");
		}else{
			cv.put(MS_SHOWSTUDENTIMAGES, "F");
		}
		
		if(showIncidentImages){
			cv.put(MS_SHOWINCIDENTIMAGES, "T");
		}else{
			cv.put(MS_SHOWINCIDENTIMAGES, "F");
		}
		
		if(showEntryNWithdrawals){
			cv.put(MS_SHOWENTRYNWITHDRAWALS, "T");
		}else{
			cv.put(MS_SHOWENTRYNWITHDRAWALS, "F");
		}
		
		if(useCurrentDate){
			cv.put(MS_DSUSECURRENTDATE, "T");
		}else{
			cv.put(MS_DSUSECURRENTDATE, "F");
		}
		
		if(showRCComments){
			cv.put(MS_SHOWRCCOMMENTS, "T");
		}else{
			cv.put(MS_SHOWRCCOMMENTS, "F");
		}
		
		if(showNarratives){
			cv.put(MS_SHOWNARRATIVES, "T");
		}else{
			cv.put(MS_SHOWNARRATIVES, "F");
		}	
		
		cv.put(SCHOOL_ID, schoolId);
		if(contactsEnabled){
			cv.put(MS_CONTACTSENABLED, "T");
		}else{
			cv.put(MS_CONTACTSENABLED, "F");
		}
		
		database.insert(TABLE_MANAGERSETTINGS, null, cv);
	}
	
	/**
	 * Writes the same columns as insert except school_id, which only selects the rows to change;
	 * every matching row is rewritten.
	 */
	private void update(int schoolId){
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		ContentValues cv = new ContentValues();
		
		cv.put(MS_DSENDDATE, dsEndDate);
		cv.put(MS_DSSTARTDATE, dsStartDate);
		
		if(showStudentImages){
			cv.put(MS_SHOWSTUDENTIMAGES, "T");
		}else{
			cv.put(MS_SHOWSTUDENTIMAGES, "F");
		}
		
		if(showIncidentImages){
			cv.put(MS_SHOWINCIDENTIMAGES, "T");
		}else{
			cv.put(MS_SHOWINCIDENTIMAGES, "F");
		}
		
		if(showEntryNWithdrawals){
			cv.put(MS_SHOWENTRYNWITHDRAWALS, "T");
		}else{
			cv.put(MS_SHOWENTRYNWITHDRAWALS, "F");
		}
		
		if(useCurrentDate){
			cv.put(MS_DSUSECURRENTDATE, "T");
		}else{
			cv.put(MS_DSUSECURRENTDATE, "F");
		}
		
		if(showRCComments){
			cv.put(MS_SHOWRCCOMMENTS, "T");
		}else{
			cv.put(MS_SHOWRCCOMMENTS, "F");
		}
		
		if(showNarratives){
			cv.put(MS_SHOWNARRATIVES, "T");
		}else{
			cv.put(MS_SHOWNARRATIVES, "F");
		}		
	
		if(contactsEnabled){
			cv.put(MS_CONTACTSENABLED, "T");
		}else{
			cv.put(MS_CONTACTSENABLED, "F");
		}
		
		database.update(TABLE_MANAGERSETTINGS, cv, SCHOOL_ID + " = " + schoolId, null);
	}
	
	/**
	 * Drops only the manager instance; the sync instance is cleared separately by
	 * clearSyncSettings.
	 */
	public static void clear() {
		managerSettings = null;		
	}
	
	/**
	 * True when at least one row carries the school id; save uses it to choose between update and
	 * insert.
	 */
	private boolean settingExistsForSchool(int schoolId){
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		String sql = "SELECT * FROM " + TABLE_MANAGERSETTINGS + " WHERE " + SCHOOL_ID + " = " + schoolId;
		Cursor cursor = database.rawQuery(sql, null);		
		cursor.moveToFirst();
		boolean isSettingAvailable = cursor.getCount()>0;		
		cursor.close();
		return isSettingAvailable;
	}

	public boolean isShowStudentImages() {
		return showStudentImages;
	}

	public void setShowStudentImages(boolean showStudentImages) {
		this.showStudentImages = showStudentImages;
	}

	public boolean isShowEntryNWithdrawals() {
		return showEntryNWithdrawals;
	}

	public void setShowEntryNWithdrawals(boolean showEntryNWithdrawals) {
		this.showEntryNWithdrawals = showEntryNWithdrawals;
	}

	public boolean isShowRCComments() {
		return showRCComments;
	}

	public void setShowRCComments(boolean showRCComments) {
		this.showRCComments = showRCComments;
	}

	public boolean isShowNarratives() {
		return showNarratives;
	}

	public void setShowNarratives(boolean showNarratives) {
		this.showNarratives = showNarratives;
	}

	public String getDsStartDate() {
		return dsStartDate;
	}

	public void setDsStartDate(String dsStartDate) {
		this.dsStartDate = dsStartDate;
	}

	public String getDsEndDate() {
		return dsEndDate;
	}

	public void setDsEndDate(String dsEndDate) {
		this.dsEndDate = dsEndDate;
	}

	public boolean isUseCurrentDate() {
		return useCurrentDate;
	}

	public void setUseCurrentDate(boolean useCurrentDate) {
		this.useCurrentDate = useCurrentDate;
	}

	public boolean isShowIncidentImages() {
		return showIncidentImages;
	}

	public void setShowIncidentImages(boolean showIncidentImages) {
		this.showIncidentImages = showIncidentImages;
	}

	/**
	 * Round-trips through "T"/"F". An instance with no stored row starts false, while load treats
	 * a NULL value in an existing row as true.
	 */
	public void setContactsEnabled(boolean contactsEnabled) {
		this.contactsEnabled = contactsEnabled;
	}

	public boolean isContactsEnabled() {
		return contactsEnabled;
	}
}
