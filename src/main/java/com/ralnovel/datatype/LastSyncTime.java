/*
 * Keeps one timestamp per school and service name, recording when that service last synced.
 * saveLastSyncTime checks for an existing row, then updates it or inserts one stamped with the
 * current time as text. getLastSyncTime reads the value back for the current school and returns an
 * empty string when no row exists.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LastSyncTime {

	static final String TABLE_LASTSYNCTIME = "Last_Sync_Time";
	static final String SCHOOL_ID = "school_id";
	static final String SERVICE_NAME = "service_name";
	static final String LAST_SYNC_TIME = "last_sync_time";
	
	/**
	 * Two separate statements rather than one transaction: the existence check runs first, then
	 * the update or insert.
	 */
	public static void saveLastSyncTime(Context context, String service_name, int schoolId) {
		
		if(syncTimeExistsForSchool(context,service_name,schoolId)) {
			updateLastSyncTime(context,service_name,schoolId);
		}
		else {
			insertLastSyncTime(context,service_name,schoolId);
		}
		
	}
	
	/**
	 * Takes the school from Utility.getCurrentSchoolId rather than from a parameter, unlike the
	 * save path; only the first matching row is read.
	 */
	public static String getLastSyncTime(Context context, String servicename) {
		
		int schoolId = Utility.getCurrentSchoolId(context);
		
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);

		String sql = "SELECT "+LAST_SYNC_TIME
					+" FROM "+TABLE_LASTSYNCTIME
					+" WHERE "+SCHOOL_ID+" = "+schoolId
					+" AND "+SERVICE_NAME+" = ?";

		// String.valueOf turns a null service name into the text "null" before it is bound.
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(servicename) });

		String lastSyncTime = "";
		
		if(cursor.moveToFirst()) {
			 lastSyncTime = cursor.getString(0);
		}
		
		cursor.close();

		return lastSyncTime;
	}
	
	private static void insertLastSyncTime(Context context, String service_name, int schoolId) {
		
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		
		ContentValues cv = new ContentValues();
		
		cv.put(SCHOOL_ID, schoolId);
		
		cv.put(SERVICE_NAME, service_name);
		
		String timestamp = getCurrentTime();
		
		cv.put(LAST_SYNC_TIME, timestamp);
		
		database.insert(TABLE_LASTSYNCTIME, null, cv);
		
	}

	/**
	 * Formats the current time as two-digit day, short month name, four-digit year and 24-hour
	 * time, using the default locale and time zone; the result is stored as text.
	 */
	private static String getCurrentTime() {
		final Calendar c = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		String dateString = simpleDateFormat.format(c.getTime());
		return dateString;
	}
	
	private static void updateLastSyncTime(Context context, String service_name, int schoolId) {
		
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		
		ContentValues values = new ContentValues();
		
		values.put(SCHOOL_ID, schoolId);
		
		values.put(SERVICE_NAME, service_name);
		
		String timestamp = getCurrentTime();
		
		values.put(LAST_SYNC_TIME, timestamp);
		
		// The school id is inlined and the service name bound; the values also rewrite school and
		// service with the same values the row was matched on.
		String where = SCHOOL_ID+" = "+schoolId+" AND "+SERVICE_NAME+" = ?";
		
		database.update(TABLE_LASTSYNCTIME, values, where, new String[] { String.valueOf(service_name) });
		
	}
	
	private static boolean syncTimeExistsForSchool(Context context, String service_name, int schoolId) {
		
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		
		String sql = "SELECT * FROM " + TABLE_LASTSYNCTIME  
				+" WHERE "+SCHOOL_ID+" = "+schoolId
				+" AND "+SERVICE_NAME+" = ?";

		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(service_name) });
		cursor.moveToFirst();
		
		// getCount reports all matching rows regardless of cursor position.
		boolean isSyncTimeAvailable = cursor.getCount() > 0;

		cursor.close();

		return isSyncTimeAvailable;
	}
}
