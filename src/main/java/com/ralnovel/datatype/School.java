/*
 * Models a row of the Schools table (name, year, grade levels, several rights strings, a school
 * number and a synced flag) and provides static reads and writes on that table. Reads build fresh
 * School objects from cursor rows, except getSchoolRights, which caches one object until
 * clearCurrentSchool runs; update calls clearCurrentSchool. The data_synced column holds "T" or
 * "F". save and updateCurrentActiveYear write "F", clearDataSync writes "F" to every row, and
 * updateSchoolDataSyncToTrue writes "T". Single rows are matched by id, except in update and the
 * list form of delete, which match by name.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;

import java.util.ArrayList;

public class School {
	private String year;
	private String name;
	private String db_rights;
	private String at_rights;
	private String rc_rights;
	private String ds_rights;
	private String ns_rights;
	private String school_no;
	private String sc_rights;
	private String grade_visible;
	private int id;
	private boolean dataSynced;
	/**
	 * Result cached by getSchoolRights; cleared by clearCurrentSchool and therefore by update.
	 */
	private static School currentSchool;
	public static final String TABLE_SCHOOL = "Schools";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String YEAR = "year";
	public static final String GRADE_LEVELS = "grade_visible";
	public static final String DB_RIGHTS = "db_rights";
	public static final String AT_RIGHTS = "at_rights";
	public static final String RC_RIGHTS = "rc_rights";
	public static final String DS_RIGHTS = "ds_rights";
	public static final String NS_RIGHTS = "ns_rights";
	public static final String SCHOOL_NO = "school_no";
	public static final String SC_RIGHTS = "sc_rights";
	public static final String DATA_SYNCED = "data_synced";
	public School(){
		initialize();
	}
	
	/**
	 * Starts at id -1 and empty strings, so any field a query does not select, such as name in
	 * getSyncedSchools, reads as empty rather than null.
	 */
	private void initialize(){
		id = -1;
		name = "";
		year = "";
		db_rights = "";
		at_rights = "";
		rc_rights = "";
		ds_rights = "";
		sc_rights = "";
		ns_rights = "";
		school_no = "";
		grade_visible = "";
		setDataSynced(false);
	}
	
	/**
	 * Throws ADPException when no school is marked "T". Otherwise each returned School has only
	 * its id and ds rights filled.
	 */
	public static ArrayList <School> getSyncedSchools(Context context) throws ADPException{
		ArrayList<School> schoolList = new ArrayList<School>();
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		String queryString = "SELECT "+DBHelper.getFieldNames(ID, DS_RIGHTS)+" FROM "+TABLE_SCHOOL+" WHERE "+DATA_SYNCED+" = 'T'";
		Cursor c = sqLiteDatabase.rawQuery(queryString, null);
		c.moveToFirst();
		if(c.getCount()==0){
			c.close();
			throw new ADPException("Empty School list");
		}
		c.moveToFirst();
		while(!c.isAfterLast()){
			School school = new School();
			// The id is read as text and parsed, so a value that Integer.valueOf cannot parse
			// after DBHelper.getValue throws NumberFormatException.
			school.setId(Integer.valueOf(DBHelper.getValue(c.getString(c.getColumnIndex(ID)))));
			school.setDs_rights(DBHelper.getValue(c.getString(c.getColumnIndex(DS_RIGHTS))));
				schoolList.add(school);
			c.moveToNext();
		}
		c.close();
		return schoolList;
	}
	
	/**
	 * Reads every school with all selected columns; an empty table throws ADPException instead of
	 * returning an empty list.
	 */
	public static ArrayList <School> getSchools(Context context) throws ADPException{
		ArrayList<School> schoolList = new ArrayList<School>();
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		String queryString = "SELECT "+DBHelper.getFieldNames(ID, NAME, YEAR, GRADE_LEVELS, DB_RIGHTS, 
				AT_RIGHTS, RC_RIGHTS, DS_RIGHTS, NS_RIGHTS, SCHOOL_NO, SC_RIGHTS, DATA_SYNCED)+" FROM Schools";
		Cursor c = sqLiteDatabase.rawQuery(queryString, null);
		c.moveToFirst();
		if(c.getCount()==0){
			c.close();
			throw new ADPException("Empty School list");
		}
		c.moveToFirst();
		while(!c.isAfterLast()){
			School school = new School();
			school.setId(Integer.valueOf(DBHelper.getValue(c.getString(c.getColumnIndex(ID)))));
			school.setName(DBHelper.getValue(c.getString(c.getColumnIndex(NAME))));
			school.setYear(DBHelper.getValue(c.getString(c.getColumnIndex(YEAR))));
			// Stored grade levels use '*' as a separator and come back with commas, so "K*1*2"
			// becomes "K,1,2". save and update write the value exactly as the object holds it.
			school.setGradeLevels(DBHelper.getValue(c.getString(c.getColumnIndex(GRADE_LEVELS))).replace("*", ","));
			school.setDb_rights(DBHelper.getValue(c.getString(c.getColumnIndex(DB_RIGHTS))));
			school.setAt_rights(DBHelper.getValue(c.getString(c.getColumnIndex(AT_RIGHTS))));
			school.setRc_rights(DBHelper.getValue(c.getString(c.getColumnIndex(RC_RIGHTS))));
			school.setDs_rights(DBHelper.getValue(c.getString(c.getColumnIndex(DS_RIGHTS))));
			school.setNs_rights(DBHelper.getValue(c.getString(c.getColumnIndex(NS_RIGHTS))));
			school.setSchool_no(DBHelper.getValue(c.getString(c.getColumnIndex(SCHOOL_NO))));
			school.setSc_rights(DBHelper.getValue(c.getString(c.getColumnIndex(SC_RIGHTS))));
			// Only "T" counts as synced.
			school.setDataSynced("T".equals(DBHelper.getValue(c.getString(c.getColumnIndex(DATA_SYNCED)))));
			schoolList.add(school);
			c.moveToNext();
		}
		c.close();
		return schoolList;
	}
	
	public static void insert(String aaa){
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getDb_rights() {
		return db_rights;
	}

	public void setDb_rights(String db_rights) {
		this.db_rights = db_rights;
	}

	public String getAt_rights() {
		return at_rights;
	}

	public void setAt_rights(String at_rights) {
		this.at_rights = at_rights;
	}

	public String getRc_rights() {
		return rc_rights;
	}

	public void setRc_rights(String rc_rights) {
		this.rc_rights = rc_rights;
	}

	public String getDs_rights() {
		return ds_rights;
	}

	public void setDs_rights(String ds_rights) {
		this.ds_rights = ds_rights;
	}

	public String getNs_rights() {
		return ns_rights;
	}

	public void setNs_rights(String ns_rights) {
		this.ns_rights = ns_rights;
	}

	public String getSchool_no() {
		return school_no;
	}

	public void setSchool_no(String school_no) {
		this.school_no = school_no;
	}

	public String getSc_rights() {
		return sc_rights;
	}

	public void setSc_rights(String sc_rights) {
		this.sc_rights = sc_rights;
	}
	
	public String getGradeLevels() {
		return grade_visible;
	}

	public void setGradeLevels(String grade_visible) {
		this.grade_visible = grade_visible;
	}
	
	/**
	 * Caches on the first call, so later ids are ignored until clearCurrentSchool. If no row
	 * matches, the cached School keeps its empty defaults. Only the rights columns and the school
	 * number are filled, not id, name or year.
	 */
	public static School getSchoolRights(Context context, int id) throws ADPException{
		SQLiteDatabase sqLiteDatabase;
		Cursor cursor;
		String queryString;
		if(currentSchool == null){
			currentSchool = new School();
			sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			queryString = "SELECT "+DBHelper.getFieldNames(DB_RIGHTS, AT_RIGHTS, RC_RIGHTS, SC_RIGHTS, DS_RIGHTS, NS_RIGHTS, SCHOOL_NO)+" FROM "+TABLE_SCHOOL+" WHERE ID = "+id;
			cursor = sqLiteDatabase.rawQuery(queryString, null);
			if(cursor.moveToFirst()){
				do{
					currentSchool.setDb_rights(cursor.getString(cursor.getColumnIndex(DB_RIGHTS)));
					currentSchool.setAt_rights(cursor.getString(cursor.getColumnIndex(AT_RIGHTS)));
					currentSchool.setRc_rights(cursor.getString(cursor.getColumnIndex(RC_RIGHTS)));
					currentSchool.setSc_rights(cursor.getString(cursor.getColumnIndex(SC_RIGHTS)));
					currentSchool.setDs_rights(cursor.getString(cursor.getColumnIndex(DS_RIGHTS)));
					currentSchool.setNs_rights(cursor.getString(cursor.getColumnIndex(NS_RIGHTS)));
					currentSchool.setSchool_no(cursor.getString(cursor.getColumnIndex(SCHOOL_NO)));
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return currentSchool;
	}
	
	public static void clearCurrentSchool(){
		currentSchool = null;
	}
	
	/**
	 * Empties both Schools and Students, then passes both table names to
	 * DBHelper.resetAutoIncrementNumber.
	 */
	public static void delete(Context context){
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		database.delete(School.TABLE_SCHOOL, null, null);
		database.delete("Students", null, null);
        DBHelper.resetAutoIncrementNumber(context, new String[]{School.TABLE_SCHOOL, "Students"});
	}
	
	/**
	 * Inserts every school in one transaction that commits only after the loop completes. id is
	 * not written, each row is marked "F", and a uniqueness conflict replaces the existing row.
	 */
	public static void save(Context context, ArrayList<School> schools) {
		ContentValues values;
				
		if (schools != null){
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			try{
				sqLiteDatabase.beginTransaction();
				for (int i = 0; i < schools.size(); i++) {
					School school = schools.get(i);
					values = new ContentValues();
					values.put(School.NAME, school.getName());
					values.put(School.YEAR, school.getYear());
					values.put(School.GRADE_LEVELS, school.getGradeLevels());
					values.put(School.DB_RIGHTS, school.getDb_rights());
					values.put(School.AT_RIGHTS, school.getAt_rights());
					values.put(School.RC_RIGHTS, school.getRc_rights());
					values.put(School.DS_RIGHTS, school.getDs_rights());
					values.put(School.SC_RIGHTS, school.getSc_rights());
					values.put(School.DATA_SYNCED, "F");
					values.put(School.NS_RIGHTS, school.getNs_rights());
					values.put(School.SCHOOL_NO, school.getSchool_no());
					sqLiteDatabase.insertWithOnConflict(School.TABLE_SCHOOL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				sqLiteDatabase.setTransactionSuccessful();
			}finally{
				sqLiteDatabase.endTransaction();
			}
			
		}
		// Afterwards the caller's list holds only nulls and must not be read for schools again.
		clearList(schools);
		System.gc();
	}
	
	private static void clearList(ArrayList<School> schools){
		int size;
		if(schools != null){
			size = schools.size();
			for(int i=0;i<size;i++){
				schools.set(i, null);
			}
		}
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Rows are matched by name, so the name itself is never changed here. The rights cache is
	 * cleared even when school is null, so the next getSchoolRights rereads the table.
	 */
	public static void update(Context context, School school){
		SQLiteDatabase sqLiteDatabase;
		ContentValues contentValues;
		if(school != null){
			sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			contentValues = new ContentValues();
			contentValues.put(School.YEAR, school.getYear());
			contentValues.put(School.GRADE_LEVELS, school.getGradeLevels());
			contentValues.put(School.DB_RIGHTS, school.getDb_rights());
			contentValues.put(School.AT_RIGHTS, school.getAt_rights());
			contentValues.put(School.RC_RIGHTS, school.getRc_rights());
			contentValues.put(School.SC_RIGHTS, school.getSc_rights());
			contentValues.put(School.DS_RIGHTS, school.getDs_rights());
			contentValues.put(School.NS_RIGHTS, school.getNs_rights());
			contentValues.put(School.SCHOOL_NO, school.getSchool_no());
			sqLiteDatabase.update(School.TABLE_SCHOOL, contentValues, School.NAME+" = ?", new String[]{String.valueOf(school.getName())});
		}
		clearCurrentSchool();
	}

	public void setDataSynced(boolean dataSynced) {
		this.dataSynced = dataSynced;
	}

	public boolean isDataSynced() {
		return dataSynced;
	}
	
	/**
	 * Marks every school as not synced.
	 */
	public static void clearDataSync(Context context){
		SQLiteDatabase sqLiteDatabase;
		ContentValues contentValues;
		sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		contentValues = new ContentValues();
		contentValues.put(DATA_SYNCED, "F");
		sqLiteDatabase.update(TABLE_SCHOOL, contentValues, null, null);
	}
	
	/**
	 * Marks one school as synced by id; this is the only write in the class that stores "T".
	 */
	public static void updateSchoolDataSyncToTrue(Context context, int schoolID){
		SQLiteDatabase sqLiteDatabase;
		ContentValues contentValues;
		sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		contentValues = new ContentValues();
		contentValues.put(DATA_SYNCED, "T");
		sqLiteDatabase.update(TABLE_SCHOOL, contentValues, ID+" = "+schoolID, null);
	}
	
	/**
	 * Returns an empty string when no row matches; if several rows matched, the last row's year
	 * would be kept.
	 */
	public static String getCurrentActiveYear(Context context, int schoolId){
		SQLiteDatabase sqLiteDatabase;
		Cursor cursor;
		String queryString, year = "";
		sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		queryString = "SELECT "+DBHelper.getFieldNames(YEAR)+" FROM "+TABLE_SCHOOL+" WHERE ID = "+schoolId;
		cursor = sqLiteDatabase.rawQuery(queryString, null);
		if(cursor.moveToFirst()){
			do{
				year = cursor.getString((cursor.getColumnIndex(YEAR))); 
			}while(cursor.moveToNext());
		}
		cursor.close();
		return year;
	}
	
	/**
	 * Changing the year also sets data_synced to "F", so isDataSyncedForCurrentSchool reports
	 * false for this school until updateSchoolDataSyncToTrue runs again.
	 */
	public static void updateCurrentActiveYear(Context context, String year, int schoolID){
		SQLiteDatabase sqLiteDatabase;
		ContentValues contentValues;
		sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		contentValues = new ContentValues();
		contentValues.put(DATA_SYNCED, "F");
		contentValues.put(YEAR, year);
		sqLiteDatabase.update(TABLE_SCHOOL, contentValues, ID+" = "+schoolID, null);
	}
	
	/**
	 * Returns false when no row matches or when the stored flag is anything other than "T".
	 */
	public static boolean isDataSyncedForCurrentSchool(Context context, int schoolID){
		boolean synced = false;
		SQLiteDatabase sqLiteDatabase;
		String queryString;
		Cursor c;
		sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		queryString = "SELECT "+DBHelper.getFieldNames(DATA_SYNCED)+" FROM "+TABLE_SCHOOL+" WHERE ID = "+schoolID;
		c = sqLiteDatabase.rawQuery(queryString, null);
		if(c.moveToFirst()){
			do{
				synced = "T".equals(c.getString(c.getColumnIndex(DATA_SYNCED)));
			}while(c.moveToNext());
		}
		c.close();
		return synced;
	}
	
	/**
	 * Builds one OR clause with a placeholder per school and binds the names to it, so all matches
	 * go in a single delete. For schools named A and B, the clause is "name = ? OR name = ?" with
	 * arguments A and B.
	 */
	public static void delete(Context context, ArrayList<School> schools){
		SQLiteDatabase sqLiteDatabase;
		String whereClause = "";
		String[] whereArgs = new String[schools.size()];
		sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		for(int i=0; i<schools.size(); i++){
			if(!"".equals(whereClause)){
				whereClause = whereClause + " OR ";
			}
			whereClause = whereClause + School.NAME + " = ?";
			whereArgs[i] = String.valueOf(schools.get(i).getName());
		}
		sqLiteDatabase.delete(School.TABLE_SCHOOL, whereClause, whereArgs);
	}
}
