/*
 * Stores and loads student incidents in a local SQLite database, one row per incident keyed by
 * reference number and school. Flag columns hold the text 'T' or 'F' and track whether a row is
 * uploaded (issync) and whether it came from the server (is_in_AP). Readers query the main table
 * first and close the cursor, then have the related types fill each incident's infractions,
 * actions, staff, places, served actions and images. Writers follow the same split: the main table
 * is written first, then each related type saves its own rows.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class Incident {

	private static final String TABLE_STUDENT_INCIDENTS = "Student_Incidents";
	private static final String ID = "id";
	private static final String STUDENT_ID = "student_id";
	private static final String INCIDENT_REF_NO = "incident_ref_no";
	private static final String DATE = "date";
	private static final String FOLLOWUP_DATE = "followup_date";
	private static final String COMMENTS = "comments";
	private static final String SCHOOL_ID = "school_id";
	private static final String ISSYNC = "issync";
	private static final String ISINAP = "is_in_AP";

	private static final String TABLE_INCIDENT_INFRACTION = "Incident_Infraction";

	private static final String TABLE_INCIDENT_SERVEDLIST = "Incident_ServedList";
	
	private static final String TABLE_INCIDENT_IMAGE = "Incident_Image";

	private static final String TABLE_INCIDENT_ACTION = "Incident_Action";

	private static final String TABLE_PENALTY_CODES = "Penalty_Codes";

	private static final String TABLE_ACTION_CODES = "Action_Codes";

	private static final String TABLE_INFRACTION_CODES = "Infraction_Codes";

	private static final String TABLE_SERVED_CODES = "Served_Codes";

	private static final String TABLE_LOCATION_CODES = "Location_Codes";

	/**
	 * Stored text for a false flag in the issync and is_in_AP columns; every flag query compares
	 * the column with this text or T.
	 */
	private static final String F = "F";

	private static final String T = "T";

	private static final String TABLE_INCIDENT_STAFF = "Incident_Staff";

	private static final String TABLE_INCIDENT_LOCATION = "Incident_Location";

	/**
	 * Holds -1 until a row's id is read; only getIncidents fills it.
	 */
	private long id;
	private String studentId;
	private String incidentRefNo;
	private String date;
	private String followUpDate;
	private ArrayList<Penalty> penalties;
	private ArrayList<Action> actions;
	private ArrayList<Infraction> infractions;
	private ArrayList<Served> servedActions;
	private ArrayList<Staff> teachers;
	private ArrayList<Place> places;
	private ArrayList<String> comments;
	private ArrayList<Image> pictures;
	private boolean isInSync;
	private boolean isInAP;

	public Incident(){
		initialize();
	}
	
	/**
	 * Returns incidents for the given school that are still pending upload. Only four columns are
	 * read, so id stays -1 and the follow-up date stays empty.
	 */
	public static ArrayList<Incident> getIncidentsNotInSync(Context ctx, int schoolId){
		ArrayList<Incident> incidentList = new ArrayList<Incident>();
		
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(ctx);
		String selection = ISSYNC + "='"+F+"' AND "+SCHOOL_ID+" = "+schoolId;
		Cursor c = mDb.query(TABLE_STUDENT_INCIDENTS, new String[]{STUDENT_ID, INCIDENT_REF_NO, DATE, COMMENTS}, 
				selection, null, null, null, null);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			Incident incident = new Incident();
			incident.setStudentId(c.getString(c.getColumnIndex(STUDENT_ID)));
			incident.setDate(c.getString(c.getColumnIndex(DATE)));
			incident.setIncidentRefNo(c.getString(c.getColumnIndex(INCIDENT_REF_NO)));
			ArrayList<String> incidentComments = new ArrayList<String>();
			// The comments list always gets exactly one entry here, even when the column is null
			// or empty.
			incidentComments.add(c.getString(c.getColumnIndex(COMMENTS)));
			incident.setComments(incidentComments);
			incidentList.add(incident);
			
			c.moveToNext();
		}
		c.close();
		
		// Child data is loaded only after the cursor is closed, so just one cursor on the main
		// table is open at a time.
		for(int i = 0; i<incidentList.size(); i++){
			Incident currentIncident = incidentList.get(i);
			Infraction.loadInfractions(ctx, currentIncident);
			Action.loadActions(ctx, currentIncident);
			Staff.loadStaffs(ctx, currentIncident);
			Place.loadPlaces(ctx, currentIncident);
			Served.loadServedActions(ctx, currentIncident);
			Image.loadImages(ctx, currentIncident);			
		}
	
		return incidentList;
	}
	
	/**
	 * Delegates to each related type in turn; it takes no context and does not touch the database.
	 */
	public static void clearIncidentCodes(){
		Infraction.clearInfractionCodes();
		Action.clearActionCodes();
		Staff.clearStaffGuids();
		Penalty.clearPenaltyCodes();
		Served.clearServedCodes();
		Place.clearPlaceCodes();
	}
	
	/**
	 * Returns incidents for the student in the current school that are either not yet uploaded or
	 * marked as in AP. They are ordered by reference number, descending, and compared as stored
	 * values, not by date.
	 */
	public static ArrayList<Incident> getIncidents(Context ctx, Student student){
		ArrayList<Incident> incidentList = new ArrayList<Incident>();
		/*Get list of incidents for the student from DB*/
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(ctx);
		String selection = STUDENT_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(student.getGuid()))+" AND "+SCHOOL_ID+" = "+
							Utility.getCurrentSchoolId(ctx)+" AND ("+ISSYNC+" = '"+F+"' OR "+ISINAP+" = '"+T+"')";
		Cursor c = mDb.query(TABLE_STUDENT_INCIDENTS, 
				new String[]{ID, INCIDENT_REF_NO, DATE, FOLLOWUP_DATE, COMMENTS, ISSYNC}, 
					selection, null, null, null, INCIDENT_REF_NO+" DESC");

		c.moveToFirst();
		while (!c.isAfterLast()) {
			Incident incident = new Incident();
			incident.setId(c.getLong(c.getColumnIndex(ID)));
			incident.setIncidentRefNo(c.getString(c.getColumnIndex(INCIDENT_REF_NO)));
			incident.setDate(c.getString(c.getColumnIndex(DATE)));
			incident.setFollowUpDate(c.getString(c.getColumnIndex(FOLLOWUP_DATE)));
			
			String comment = c.getString(c.getColumnIndex(COMMENTS));
			// A null or empty comment leaves the empty list from initialize in place, so callers
			// never get a list holding a blank entry.
			if(comment != null && !"".equals(comment)){
				ArrayList<String> incidentComments = new ArrayList<String>();
				incidentComments.add(comment);	
				incident.setComments(incidentComments);
			}				
			
			String syncStatus = c.getString(c.getColumnIndex(ISSYNC));
			// Any value other than 'T', including null, counts as not synced. The is_in_AP column
			// is not read, so isInAP stays false on these objects.
			if(T.equals(syncStatus)){
				incident.setInSync(true);
			} else{
				incident.setInSync(false);
			}
			
			incidentList.add(incident);
			c.moveToNext();
		}
		c.close();
		
		/*Populate other info for each incident i.e. infractions, actions, staff etc.*/
		for(int i = 0; i<incidentList.size(); i++){
			Incident currentIncident = incidentList.get(i);
			Infraction.loadInfractions(ctx, currentIncident);
			Action.loadActions(ctx, currentIncident);
			Staff.loadStaffs(ctx, currentIncident);
			Place.loadPlaces(ctx, currentIncident);
			Served.loadServedActions(ctx, currentIncident);
			Image.loadImages(ctx, currentIncident);			
		}
		
		return incidentList;
	}

	/**
	 * A null incident does nothing. Otherwise each code type saves its codes for the school, in a
	 * fixed order.
	 */
	public static void saveIncidentCodes(Context context, Incident incident, int schoolId) throws ADPException{
		if(null != incident){
			Penalty.savePenaltyCodes(context, incident, schoolId);						
			Action.saveActionCodes(context, incident, schoolId);							
			Infraction.saveInfractionCodes(context, incident, schoolId);										
			Served.saveServedCodes(context, incident, schoolId);												
			Place.savePlaces(context, incident, schoolId);												
		}
	}

	/**
	 * Clears the five code tables for one school only; rows of other schools stay.
	 */
	public static void deleteIncidentCodes(Context ctx, int schoolId) {		
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(ctx);		
		String selection = SCHOOL_ID+" = "+schoolId;
		mDb.delete(TABLE_PENALTY_CODES, selection, null);		
		mDb.delete(TABLE_ACTION_CODES, selection, null);		
		mDb.delete(TABLE_INFRACTION_CODES, selection, null);		
		mDb.delete(TABLE_SERVED_CODES, selection, null);		
		mDb.delete(TABLE_LOCATION_CODES, selection, null);					
	}

	/**
	 * Removes the current school's rows from the main table and all six child tables, whatever
	 * their flags.
	 */
	public static void deleteStudentIncidents(Context context) {
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);
		
		String selection = SCHOOL_ID+" = "+Utility.getCurrentSchoolId(context);
		mDb.delete(TABLE_STUDENT_INCIDENTS, selection, null);
		mDb.delete(TABLE_INCIDENT_INFRACTION, selection, null);
		mDb.delete(TABLE_INCIDENT_ACTION, selection, null);
		mDb.delete(TABLE_INCIDENT_STAFF, selection, null);
		mDb.delete(TABLE_INCIDENT_LOCATION, selection, null);	
		mDb.delete(TABLE_INCIDENT_SERVEDLIST, selection, null);
		mDb.delete(TABLE_INCIDENT_IMAGE, selection, null);				
	}	
	
	/**
	 * Removes synced rows that are marked as in AP from the main table. In the child tables it
	 * keeps rows whose reference number belongs to an incident with is_in_AP = 'F'.
	 */
	public static void deleteStudentIncidentsInSync(Context context, int schoolId) {
		ArrayList<Incident> incidentsInAp = getIncidentsNotInAP(context);
		
		String studentIncidentSelection = "";
		String selection = "";
		// Builds a chain of exclusions. For refs A and B and school 5 the result is
		// "(incident_ref_no <> 'A' AND incident_ref_no <> 'B') AND school_id = 5"; with no such
		// incidents it is just "school_id = 5".
		for(int i=0; i<incidentsInAp.size(); i++){
			if(!"".equals(studentIncidentSelection)){
				studentIncidentSelection += " AND ";
			}else{
				studentIncidentSelection += "(";
			}
			studentIncidentSelection += INCIDENT_REF_NO+" <> "+DatabaseUtils.sqlEscapeString(String.valueOf(incidentsInAp.get(i).getIncidentRefNo()));						
		}
		if(!"".equals(studentIncidentSelection)){
			studentIncidentSelection += ") AND ";			
		}
		studentIncidentSelection += SCHOOL_ID+" = "+schoolId;
		
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);
		
		// The main-table filter uses the current school from Utility, while the child-table filter
		// uses the schoolId argument.
		selection = ISSYNC+" = '"+T+"' AND "+SCHOOL_ID+" = "+Utility.getCurrentSchoolId(context)+
						" AND "+ISINAP+" = '"+T+"'";
		mDb.delete(TABLE_STUDENT_INCIDENTS, selection, null);
		mDb.delete(TABLE_INCIDENT_INFRACTION, studentIncidentSelection, null);
		mDb.delete(TABLE_INCIDENT_ACTION, studentIncidentSelection, null);
		mDb.delete(TABLE_INCIDENT_STAFF, studentIncidentSelection, null);
		mDb.delete(TABLE_INCIDENT_LOCATION, studentIncidentSelection, null);	
		mDb.delete(TABLE_INCIDENT_SERVEDLIST, studentIncidentSelection, null);
		mDb.delete(TABLE_INCIDENT_IMAGE, studentIncidentSelection, null);				
	}	
	

	/**
	 * Loads the current school's incidents whose is_in_AP flag is 'F', fully populated like the
	 * other readers. Only the reference numbers are used by its caller.
	 */
	private static ArrayList<Incident> getIncidentsNotInAP(Context ctx) {
		ArrayList<Incident> incidentList = new ArrayList<Incident>();		
		
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(ctx);
		String selection = SCHOOL_ID+" = "+Utility.getCurrentSchoolId(ctx)+" AND "+ISINAP+" = '"+F+"'";
		Cursor c = mDb.query(TABLE_STUDENT_INCIDENTS, new String[]{STUDENT_ID, INCIDENT_REF_NO, DATE, COMMENTS}, 
				selection, null, null, null, null);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			Incident incident = new Incident();
			incident.setStudentId(c.getString(c.getColumnIndex(STUDENT_ID)));
			incident.setDate(c.getString(c.getColumnIndex(DATE)));
			incident.setIncidentRefNo(c.getString(c.getColumnIndex(INCIDENT_REF_NO)));
			ArrayList<String> incidentComments = new ArrayList<String>();
			incidentComments.add(c.getString(c.getColumnIndex(COMMENTS)));
			incident.setComments(incidentComments);
			incidentList.add(incident);
			
			c.moveToNext();
		}
		c.close();
		
		for(int i = 0; i<incidentList.size(); i++){
			Incident currentIncident = incidentList.get(i);
			Infraction.loadInfractions(ctx, currentIncident);
			Action.loadActions(ctx, currentIncident);
			Staff.loadStaffs(ctx, currentIncident);
			Place.loadPlaces(ctx, currentIncident);
			Served.loadServedActions(ctx, currentIncident);
			Image.loadImages(ctx, currentIncident);				
		}
	
		return incidentList;
	}

	/**
	 * Writes server-supplied incidents and their child data for one school. Afterwards the
	 * caller's list still has its size, but every entry is null.
	 */
	public static void saveStudentIncidents(Context context, ArrayList<Incident> incidentList, int schoolId) 
																											throws ADPException{
		if(null != incidentList){
			SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);								
			/*Insert Incident objects in the Incident table*/
			try{
				// One transaction wraps all main-table inserts, so they commit together. The
				// finally block ends the transaction even when an insert throws, which rolls back
				// every insert if setTransactionSuccessful was not reached.
				mDb.beginTransaction();
				for(int i=0; i<incidentList.size(); i++){
					Incident incident = incidentList.get(i);

					ContentValues values = new ContentValues();
					values.put(STUDENT_ID, incident.getStudentId());
					values.put(INCIDENT_REF_NO, incident.getIncidentRefNo());					
					values.put(DATE, incident.getDate());
					values.put(FOLLOWUP_DATE, incident.getFollowUpDate());
					
					// Comments are joined with no separator, so ["a","b"] is stored as "ab".
					// updateComments joins with a space instead.
					if(incident.getComments() != null){
						String comments = "";
						for(int j=0; j<incident.getComments().size(); j++){
							comments += incident.getComments().get(j);
						}					
						values.put(COMMENTS, comments);
					}	
					values.put(SCHOOL_ID, schoolId);
					// Both flags are 'T': the row counts as uploaded and as in AP. getIncidents
					// still returns it through the is_in_AP test.
					values.put(ISSYNC, T);
					values.put(ISINAP, T);
					
					// A row that clashes on a uniqueness constraint is replaced, not kept, so
					// saving the same server data twice does not fail.
					mDb.insertWithOnConflict(TABLE_STUDENT_INCIDENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				mDb.setTransactionSuccessful();

			}finally{
				mDb.endTransaction();	
			}
			
			// The child saves run after the transaction has ended, so they are not part of it.
			// Each one gets the full list and must run before clearList nulls the entries.
			Infraction.saveIncidentInfractions(context, incidentList, schoolId);											
			Action.saveIncidentActions(context, incidentList, schoolId);											
			Staff.saveIncidentStaffs(context, incidentList, schoolId);											
			Place.saveIncidentLocations(context, incidentList, schoolId);											
			Served.saveIncidentServedActions(context, incidentList, schoolId);											
			Image.saveIncidentImages(context, incidentList, schoolId);											
		}
		clearList(incidentList);
		System.gc();
	}
	
	/**
	 * Sets each slot to null but does not shrink the list; a null list is ignored.
	 */
	private static void clearList(ArrayList<Incident> list){
		if(null != list){
			/* Release references to the saved incidents, keeping the list size */
			for(int i=0; i<list.size(); i++){
				list.set(i, null);
			}
		}
	}
	
	/**
	 * Gives every field a non-null default so getters never return null on a new object. isInAP is
	 * not set here and keeps Java's default of false.
	 */
	private void initialize(){
		id = -1;
		studentId = "";
		incidentRefNo = "";
		date = "";
		followUpDate = "";
		penalties = new ArrayList<Penalty>();
		infractions = new ArrayList<Infraction>();
		actions = new ArrayList<Action>();
		servedActions = new ArrayList<Served>();
		teachers = new ArrayList<Staff>();
		places = new ArrayList<Place>();
		comments = new ArrayList<String>();
		pictures = new ArrayList<Image>();
		
		isInSync = false;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ArrayList<Infraction> getInfractions() {
		return infractions;
	}

	public void setInfractions(ArrayList<Infraction> infractions) {
		this.infractions = infractions;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public void setActions(ArrayList<Action> actions) {
		this.actions = actions;
	}

	public ArrayList<Staff> getTeachers() {
		return teachers;
	}

	public void setTeachers(ArrayList<Staff> teachers) {
		this.teachers = teachers;
	}

	public ArrayList<Place> getPlaces() {
		return places;
	}

	public void setPlaces(ArrayList<Place> places) {
		this.places = places;
	}

	public ArrayList<String> getComments() {
		return comments;
	}

	public void setComments(ArrayList<String> comments) {
		this.comments = comments;
	}

	public ArrayList<Image> getPictures() {
		return pictures;
	}

	public void setPictures(ArrayList<Image> pictures) {
		this.pictures = pictures;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public String getStudentId() {
		return studentId;
	}

	public void setInSync(boolean isInSync) {
		this.isInSync = isInSync;
	}

	public boolean isInSync() {
		return isInSync;
	}

	public void setPenalties(ArrayList<Penalty> penalties) {
		this.penalties = penalties;
	}

	public ArrayList<Penalty> getPenalties() {
		return penalties;
	}

	public void setServedActions(ArrayList<Served> servedActions) {
		this.servedActions = servedActions;
	}

	public ArrayList<Served> getServedActions() {
		return servedActions;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setFollowUpDate(String followUpDate) {
		this.followUpDate = followUpDate;
	}

	public String getFollowUpDate() {
		return followUpDate;
	}

	/**
	 * @param incidentRefNo the incidentRefNo to set
	 */
	public void setIncidentRefNo(String incidentRefNo) {
		this.incidentRefNo = incidentRefNo;
	}

	/**
	 * @return the incidentRefNo
	 */
	public String getIncidentRefNo() {
		return incidentRefNo;
	}
	
	/**
	 * Writes only the date column, on the row matching this incident's reference number in the
	 * current school; no other field is changed.
	 */
	public void updateDate(Context context){
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);		
		ContentValues values = new ContentValues();
		values.put(DATE, date);
		
		mDb.update(TABLE_STUDENT_INCIDENTS, values, INCIDENT_REF_NO+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(incidentRefNo))+" AND "+
							SCHOOL_ID+" = "+Utility.getCurrentSchoolId(context), null);
	}

	/**
	 * Stores a locally created incident with both flags 'F', so it counts as pending upload and as
	 * not in AP. The follow-up date and comments are not part of this insert.
	 */
	public void save(Context context) throws ADPException{
		/*Insert current incident in table*/
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);								
		try{
			mDb.beginTransaction();

			ContentValues values = new ContentValues();
			values.put(STUDENT_ID, studentId);
			values.put(INCIDENT_REF_NO, incidentRefNo);
			values.put(DATE, date);
			// The school comes from Utility at save time, not from a field of the object.
			values.put(SCHOOL_ID, Utility.getCurrentSchoolId(context));
			values.put(ISSYNC, F);
			values.put(ISINAP, F);
			
			mDb.insertWithOnConflict(TABLE_STUDENT_INCIDENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

			mDb.setTransactionSuccessful();

		}finally{
			mDb.endTransaction();	
		}		
	}

	/**
	 * Takes the highest id over all schools. The aggregate query always returns exactly one row,
	 * so moveToFirst always lands on it.
	 */
	public static long getLastId(Context context) {
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);
		Cursor c = mDb.rawQuery("SELECT max("+ID+") FROM " + TABLE_STUDENT_INCIDENTS, null);
		c.moveToFirst();				
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * Joins the comment list with single spaces, so ["late","again"] becomes "late again" and an
	 * empty list becomes "". It then overwrites the comments column of the matching row in the
	 * current school.
	 */
	public static void updateComments(Context context, Incident incident) {
		if(null != incident){
			String comments = "";			
			for(int i=0; i<incident.getComments().size(); i++){
				if(i!=0){
					comments += " ";
				}					
				comments += incident.getComments().get(i);							
			}		

			SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);								
			ContentValues values = new ContentValues();
			values.put(COMMENTS, comments);

			mDb.update(TABLE_STUDENT_INCIDENTS, values, INCIDENT_REF_NO+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(incident.getIncidentRefNo()))+" AND "+
					SCHOOL_ID+" = "+Utility.getCurrentSchoolId(context), null);							
		}
	}

	/**
	 * Deletes this incident's rows from the main table and five child tables using one shared
	 * filter by reference number and current school. It then asks each picture to delete itself.
	 */
	public void delete(Context context) {
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);		
		String selection = INCIDENT_REF_NO+"="+DatabaseUtils.sqlEscapeString(String.valueOf(incidentRefNo))+" AND "+SCHOOL_ID+" = "
							+Utility.getCurrentSchoolId(context);
		mDb.delete(TABLE_STUDENT_INCIDENTS, selection, null);
		mDb.delete(TABLE_INCIDENT_INFRACTION, selection, null);
		mDb.delete(TABLE_INCIDENT_ACTION, selection, null);
		mDb.delete(TABLE_INCIDENT_STAFF, selection, null);
		mDb.delete(TABLE_INCIDENT_LOCATION, selection, null);	
		mDb.delete(TABLE_INCIDENT_IMAGE, selection, null);			
		
		// Uses the in-memory pictures list, so only images loaded onto this object are passed to
		// Image.delete.
		for(int i=0; i<pictures.size(); i++){
			pictures.get(i).delete(context);
		}
	}

	/**
	 * Marks the school's count oldest pending rows as synced in one update: those the upload sent,
	 * not rows added after the upload began.
	 */
	public static void updateSyncFlag(Context context, int schoolId, int count) {
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);								
		ContentValues values = new ContentValues();
		values.put(ISSYNC, T);

		// The subquery takes pending ids in ascending order, and count is bound to LIMIT as an
		// argument. For pending ids 4, 7, 9 and 12 with count 3, rows 4, 7 and 9 become 'T' and 12
		// stays pending; a count of 0 changes nothing.
		mDb.update(TABLE_STUDENT_INCIDENTS, values, ID+" IN (SELECT "+ID+" FROM "+TABLE_STUDENT_INCIDENTS+" WHERE "+ISSYNC+" = '"+F+"' AND "+SCHOOL_ID+" = "+schoolId
				+" ORDER BY "+ID+" LIMIT ?)", new String[]{String.valueOf(count)});
	}	
	
	/**
	 * Compares dates as stored values, so the result follows their text order. Only the main table
	 * is pruned; child rows stay.
	 */
	public static void deleteStudentIncidentsBeforeDate(Context context, String date, int schoolId) {		
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);		
		String selection = DATE+" < "+DatabaseUtils.sqlEscapeString(String.valueOf(date))+" AND "+
							SCHOOL_ID+" = "+schoolId;
		mDb.delete(TABLE_STUDENT_INCIDENTS, selection, null);		
	}
	
	/**
	 * Same comparison as deleteStudentIncidentsBeforeDate but strict greater-than, so a row dated
	 * exactly at the bound survives both methods.
	 */
	public static void deleteStudentIncidentsAfterDate(Context context, String date, int schoolId) {		
		SQLiteDatabase mDb = DBHelper.getSQLiteDatabase(context);		
		String selection = DATE+" > "+DatabaseUtils.sqlEscapeString(String.valueOf(date))+" AND "+
							SCHOOL_ID+" = "+schoolId;
		mDb.delete(TABLE_STUDENT_INCIDENTS, selection, null);		
	}
	
	/**
	 * Set only by callers; none of the readers here fill it from the is_in_AP column.
	 */
	public void setInAP(boolean isInAP) {
		this.isInAP = isInAP;
	}

	public boolean isInAP() {
		return isInAP;
	}
}
