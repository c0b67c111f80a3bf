/*
 * Represents one timed entry of a rotation and reads, writes and deletes such entries in the
 * ScheduleTime table. getScheduleTimes loads the id and time columns for one rotation of the
 * current school into a static list, which is reused until clearScheduleTimes. getScheduleTimesMap
 * indexes such a list by numeric id. save writes a caller's list in one transaction and then nulls
 * the list's elements.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleTime {
	private String id;
	private int rotationNum;
	private String time;
	private int schoolID;
	public final static String TABLE_SCHEDULETIME = "ScheduleTime";
	public final static String ID = "id";
	public final static String ROTATIONID = "rotation_id";
	public final static String TIME = "time";
	public final static String SCHOOLID = "school_id";
	private static ArrayList<ScheduleTime> scheduleTimes;
	private static HashMap<Integer, ScheduleTime> scheduleTimesMap;

	public ScheduleTime() {
		initialize();
	}

	private void initialize() {
		id = "";
		rotationNum = -1;
		time = "";
		schoolID = -1;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getRotationNum() {
		return rotationNum;
	}

	public void setRotationNum(int rotationNum) {
		this.rotationNum = rotationNum;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getSchoolID() {
		return schoolID;
	}

	public void setSchoolID(int schoolID) {
		this.schoolID = schoolID;
	}
	
	/**
	 * Rebuilds the shared map on every call. Entries with a null id or time are skipped, and a
	 * duplicate id keeps the later entry. An id that Integer.valueOf cannot parse throws
	 * NumberFormatException. For ids "3" and "7", the keys are 3 and 7.
	 */
	public static HashMap<Integer, ScheduleTime> getScheduleTimesMap(ArrayList<ScheduleTime> scheduleTimes){
		scheduleTimesMap = new HashMap<Integer, ScheduleTime>(scheduleTimes.size());
		for(ScheduleTime scheduleTime: scheduleTimes){
			if(scheduleTime.getId() != null && scheduleTime.getTime()!=null)
				scheduleTimesMap.put(Integer.valueOf(scheduleTime.getId()), scheduleTime);
		}
		return scheduleTimesMap;
	}
	
	public static void delete(Context context, int schoolID) {
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		database.delete(TABLE_SCHEDULETIME, SCHOOLID + " = " + schoolID, null);

	}

	public static ArrayList<ScheduleTime> getScheduleTimes(Context context,
			String rotationNum) {
		// The list is filled only while it is null, so the rotation number of the first call
		// decides the contents until clearScheduleTimes. Objects read here carry only id and time;
		// rotation and school stay at -1.
		if (scheduleTimes == null) {
			scheduleTimes = new ArrayList<ScheduleTime>();
			SQLiteDatabase sqLiteDatabase = DBHelper
					.getSQLiteDatabase(context);
			String selection = " WHERE " + ROTATIONID + " = " + rotationNum
					+ " AND " + SCHOOLID + " = "
					+ Utility.getCurrentSchoolId(context);
			String queryString = "Select " + DBHelper.getFieldNames(ID, TIME)
					+ " FROM " + TABLE_SCHEDULETIME + selection;
			Cursor c = sqLiteDatabase.rawQuery(queryString, null);
			if (c != null && c.moveToFirst()) {
				do {
					ScheduleTime scheduleTime = new ScheduleTime();
					scheduleTime.setId(c.getString(c
							.getColumnIndex(ID)));
					scheduleTime.setTime(c.getString(c
							.getColumnIndex(TIME)));
					scheduleTimes.add(scheduleTime);
				} while (c.moveToNext());
			}
			c.close();
		}
		return scheduleTimes;
	}
	
	public static void clearScheduleTimes(){
		if(scheduleTimes != null){
			for(int i=0; i<scheduleTimes.size(); i++){
				// Elements are nulled before the list is dropped, so anyone still holding the old
				// list sees only null entries.
				scheduleTimes.set(i, null);
			}
			scheduleTimes = null;
		}
	}
	
	/**
	 * All rows go in one transaction; endTransaction commits only if setTransactionSuccessful was
	 * reached, so an exception rolls back every insert. Each row takes schoolID from the parameter
	 * rather than from the object, and a row that conflicts on a uniqueness constraint replaces
	 * the stored one.
	 */
	public static void save(Context context, ArrayList<ScheduleTime> scheduleTimes, int schoolID) throws ADPException{
		if(scheduleTimes != null){
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			try{
				sqLiteDatabase.beginTransaction();
				for(int i=0; i< scheduleTimes.size(); i++){
					ScheduleTime scheduleTime = scheduleTimes.get(i);
					ContentValues values = new ContentValues();
					values.put(ScheduleTime.ID, scheduleTime.getId());
					values.put(ScheduleTime.ROTATIONID, scheduleTime.getRotationNum());
					values.put(ScheduleTime.TIME, scheduleTime.getTime());
					values.put(ScheduleTime.SCHOOLID, schoolID);
					sqLiteDatabase.insertWithOnConflict(ScheduleTime.TABLE_SCHEDULETIME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				sqLiteDatabase.setTransactionSuccessful();
			}finally{
				sqLiteDatabase.endTransaction();
			}
		}
		// Runs whether or not rows were written; afterwards the caller's list holds only nulls.
		clearList(scheduleTimes);
		System.gc();
	}
	
	private static void clearList(ArrayList<ScheduleTime> scheduleTimes){
		int size;
		if(scheduleTimes != null){
			size = scheduleTimes.size();
			for(int i=0; i<size;i++){
				scheduleTimes.set(i, null);
			}
		}
	}
}
