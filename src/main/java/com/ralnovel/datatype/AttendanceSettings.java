/*
 * Holds one school's attendance settings (an enable flag, a date range and an entry/withdrawal
 * flag), loaded from and saved to the Attendance_Settings table with booleans stored as T or F.
 * There are two independent cached instances, one from getAttendanceSettings and one from
 * getSyncSettings. Each is created and loaded on first request and then returned as is until
 * clear() or clearSyncSettings() drops it. save first checks for an existing row for the school,
 * then updates or inserts.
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

import java.util.Calendar;

public class AttendanceSettings implements ISettings {

	private static final String SCHOOL_ID = "school_id";

	private static final String ENABLEATTENDENCE = "enable";

	private static final String ATTENDENCEFROMDATE = "from_date";

	private static final String ATTENDENCETODATE = "to_date";

	private static final String SHOWENTRYNWITHDRAWLS = "show_entry_withdrawals";

	private static final String TABLE_ATTENDANCESETTINGS = "Attendance_Settings";

	private boolean enable;
	private String fromDate;
	private String toDate;
	private boolean showEntryNWithdrawls;

	private Context context;

	private static AttendanceSettings syncSettings = null;

	/**
	 * The context and schoolId matter only on the first call. Later calls return the cached object
	 * even for another school, until clear() is called.
	 */
	public static AttendanceSettings getAttendanceSettings(Context context, int schoolId)
			throws ADPException {
		if (attendanceSettings == null) {
			attendanceSettings = new AttendanceSettings(context, schoolId);
			attendanceSettings.load(schoolId);
		}
		return attendanceSettings;
	}

	public static AttendanceSettings getSyncSettings(Context context, int schoolId)
			throws ADPException {
		if (syncSettings == null) {
			syncSettings = new AttendanceSettings(context, schoolId);
			syncSettings.load(schoolId);
		}
		return syncSettings;
	}

	public static void clearSyncSettings() {
		syncSettings = null;
	}

	/**
	 * schoolId is not stored; callers pass it again to load and save.
	 */
	private AttendanceSettings(Context context, int schoolId) {
		this.context = context;
		initialize();
	}

	/**
	 * Defaults kept when no row exists: disabled, from 01-Jan- followed by the current year, to
	 * the current_date string resource, and entries and withdrawals hidden.
	 */
	private void initialize() {
		enable = false;
		fromDate = "01-Jan-" + Calendar.getInstance().get(Calendar.YEAR);
		toDate = context.getResources().getString(R.string.current_date);
		showEntryNWithdrawls = false;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @return the fromDate
	 */
	public String getFromDate() {
		return fromDate;
	}

	/**
	 * @param fromDate
	 *            the fromDate to set
	 */
	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	/**
	 * @return the toDate
	 */
	public String getToDate() {
		return toDate;
	}

	/**
	 * @param toDate
	 *            the toDate to set
	 */
	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	/**
	 * @return the showEntryNWithdrawls
	 */
	public boolean isShowEntryNWithdrawls() {
		return showEntryNWithdrawls;
	}

	/**
	 * @param showEntryNWithdrawls
	 *            the showEntryNWithdrawls to set
	 */
	public void setShowEntryNWithdrawls(boolean showEntryNWithdrawls) {
		this.showEntryNWithdrawls = showEntryNWithdrawls;
	}

	/**
	 * Cache behind getAttendanceSettings and clear(), kept separate from syncSettings.
	 */
	private static AttendanceSettings attendanceSettings;

	/**
	 * Overwrites the fields from the school's rows, and an enable or show value other than T, null
	 * included, reads as false. With no row the defaults stay; with several rows the last one read
	 * wins.
	 */
	@Override
	public void load(int schoolId) throws ADPException {

		String fields = DBHelper.getFieldNames(ENABLEATTENDENCE,
				ATTENDENCEFROMDATE, ATTENDENCETODATE,
				SHOWENTRYNWITHDRAWLS);

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		Cursor cursor = db.rawQuery("SELECT " + fields + " FROM "
				+ TABLE_ATTENDANCESETTINGS + " WHERE " + SCHOOL_ID + " = " + schoolId, null);
		
		String temp;
		if(cursor.moveToFirst()) {
			do {
				temp = cursor.getString(cursor
						.getColumnIndex(ENABLEATTENDENCE));
				enable = "T".equals(temp);

				fromDate = cursor.getString(cursor
						.getColumnIndex(ATTENDENCEFROMDATE));
				toDate = cursor
						.getString(cursor.getColumnIndex(ATTENDENCETODATE));

				
				temp = cursor
						.getString(cursor.getColumnIndex(SHOWENTRYNWITHDRAWLS));
				showEntryNWithdrawls = "T".equals(temp);
			} while(cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * A separate existence query runs first, so exactly one of update or insert runs.
	 */
	@Override
	public void save(int schoolId) {
		if (settingExistsForSchool(schoolId)) {
			update(schoolId);
		} else {
			insert(schoolId);
		}
	}

	/**
	 * The only write path that sets school_id; update relies on the row already carrying it.
	 */
	private void insert(int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		ContentValues cv = new ContentValues();
		if (enable) {
			cv.put(ENABLEATTENDENCE, "T");
		} else {
			cv.put(ENABLEATTENDENCE, "F");
		}

		if (showEntryNWithdrawls) {
			cv.put(SHOWENTRYNWITHDRAWLS, "T");
		} else {
			cv.put(SHOWENTRYNWITHDRAWLS, "F");
		}

		cv.put(ATTENDENCEFROMDATE, fromDate);
		cv.put(ATTENDENCETODATE, toDate);
		cv.put(SCHOOL_ID, schoolId);

		db.insert(TABLE_ATTENDANCESETTINGS, null, cv);
	}

	private void update(int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		ContentValues cv = new ContentValues();
		if (enable) {
			cv.put(ENABLEATTENDENCE, "T");
		} else {
			cv.put(ENABLEATTENDENCE, "F");
		}

		if (showEntryNWithdrawls) {
			cv.put(SHOWENTRYNWITHDRAWLS, "T");
		} else {
			cv.put(SHOWENTRYNWITHDRAWLS, "F");
		}

		cv.put(ATTENDENCEFROMDATE, fromDate);
		cv.put(ATTENDENCETODATE, toDate);

		db.update(TABLE_ATTENDANCESETTINGS, cv, SCHOOL_ID + " = " + schoolId, null);
	}

	public static void clear() {
		attendanceSettings = null;
	}

	/**
	 * Counts every matching row, and any count above zero leads save to update.
	 */
	private boolean settingExistsForSchool(int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ATTENDANCESETTINGS + " WHERE " + SCHOOL_ID + " = " + schoolId,
				null);
		cursor.moveToFirst();
		final int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

}
