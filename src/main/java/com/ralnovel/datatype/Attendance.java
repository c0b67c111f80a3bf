/*
 * Reads, merges, saves and deletes attendance rows for students and staff, and the attendance code
 * table they join to, all through the database from DBHelper. The read methods join each
 * attendance row to its code for the current school and fold rows that share a date into one
 * Attendance: a C1 row fills the code1/time1 slot and a C2 row fills code2/time2. The save methods
 * go the other way, writing each Attendance as one row inside a single transaction and then
 * setting the caller's list entries to null. Each delete method is scoped by the school_id column.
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

public class Attendance {
	
	public static final String TABLE_STUDENT_ATTENDANCE = "Student_Attendance"; 
	
	/**
	 * Column names shared by the student and staff attendance tables; the staff table uses
	 * staff_id where the student table uses student_id.
	 */
	public static final String SA_ID = "id";
	public static final String SA_STUDENT_ID = "student_id";
	public static final String SA_STAFF_ID = "staff_id";
	public static final String SA_DATE = "date";
	public static final String SA_ATTENDANCE_CODE_ID = "attendance_code_id";
	public static final String SA_TYPE = "type";
	public static final String SA_TIME = "time";

	/**
	 * Columns of the code table; school_id is also written to and filtered on in both attendance
	 * tables.
	 */
	public static final String AC_CODE = "code";
	public static final String TABLE_ATTENDANCE_CODE = "Attendance_Codes"; 
	public static final String AC_ID = "id";
	public static final String AC_DESCRIPTION = "description";
	public static final String AC_SCHOOL_ID = "school_id";
	
	public static final String TABLE_STAFF_ATTENDANCE = "Staff_Attendance";
	
	static final String TYPE1 = "C1";
	static final String TYPE2 = "C2";

	private String date;
	private String code1;
	private String time1;
	private String code2;
	private String time2;
	private long studentId;
	private long attendance_code_id;
	private String type;
	private String description;
	
	private String guid;
	
	public Attendance() {
		initialize();
	}
	
	/**
	 * code2 must start empty, because insertOrUpdateAttendance treats an empty code2 as a slot-1
	 * row. Ids start at -1, and description is left null.
	 */
	private void initialize() {
		studentId = -1;
		attendance_code_id = -1;
		type = "";
		date = "";
		code1 = "";
		time1 = "";
		code2 = "";
		time2 = "";
		guid = "";
	}
	
	/**
	 * Folds this record into the list by date. The first entry with an equal date gets this
	 * record's slot-2 values when code2 is non-empty, or its slot-1 values otherwise, and this
	 * object is not added. With no matching date, this object itself is appended. Example: rows
	 * (D, C1, 08:00) then (D, C2, 15:00) give one entry for D with both slots filled. A row whose
	 * type matched neither constant has empty code1 and time1, and those empty values are copied
	 * onto an existing entry.
	 */
	private void insertOrUpdateAttendance(ArrayList<Attendance> attendances) {
		Attendance eachAttendance ;
		boolean attendanceFound = false;
		
		for(int i = 0 ; i < attendances.size() ; i++){
			eachAttendance = attendances.get(i);
			if (date.equals(eachAttendance.getDate())){
				if ("".equals(code2)) {
					eachAttendance.setCode1(code1);
					eachAttendance.setTime1(time1);
				} else {
					eachAttendance.setCode2(code2);
					eachAttendance.setTime2(time2);
				}
				attendanceFound = true;
				break;
			}
		}
		if (attendanceFound == false){
			attendances.add(this);
		}
	}
	

	public String getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * @return the code1
	 */
	public String getCode1() {
		return code1;
	}

	/**
	 * @param code1 the code1 to set
	 */
	public void setCode1(String code1) {
		this.code1 = code1;
	}

	/**
	 * @return the time1
	 */
	public String getTime1() {
		return time1;
	}

	/**
	 * @param time1 the time1 to set
	 */
	public void setTime1(String time1) {
		this.time1 = time1;
	}

	/**
	 * @return the code2
	 */
	public String getCode2() {
		return code2;
	}

	/**
	 * @param code2 the code2 to set
	 */
	public void setCode2(String code2) {
		this.code2 = code2;
	}

	/**
	 * @return the time2
	 */
	public String getTime2() {
		return time2;
	}

	/**
	 * @param time2 the time2 to set
	 */
	public void setTime2(String time2) {
		this.time2 = time2;
	}
	
	/**
	 * Returns one Attendance per distinct date for the student, in the order dates first appear in
	 * the cursor. The code slots hold the code's description, not its code. The student id is
	 * bound to the single ? parameter, while the school comes from Utility.getCurrentSchoolId.
	 */
	public static ArrayList<Attendance> getAttendances(Context context, Student student ){
		ArrayList<Attendance> attendances = new ArrayList<Attendance>();
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		String fields = DBHelper.getFieldNames("SA."+SA_DATE,"SA."+SA_TYPE,
				"SA."+SA_TIME,"AC."+AC_DESCRIPTION);
		fields += " FROM "+ TABLE_STUDENT_ATTENDANCE +" as SA INNER JOIN " + TABLE_ATTENDANCE_CODE+ " as AC ON (SA."+SA_STUDENT_ID
				+" = ?) AND (SA."+ SA_ATTENDANCE_CODE_ID+" = " +"AC."+AC_ID+")";
		fields += " WHERE AC."+AC_SCHOOL_ID+" = " +Utility.getCurrentSchoolId(context); 

		Cursor cursorAttendance = db.rawQuery("SELECT "+fields, new String[]{Long.toString(student.getStudentId())});

		Attendance eachAttendance;
		String type;
		
		// On an empty cursor isAfterLast is already true, so the loop never runs and an empty list
		// is returned.
		cursorAttendance.moveToFirst();
		while(cursorAttendance.isAfterLast() == false){
			eachAttendance = new Attendance();
			eachAttendance.setDate(cursorAttendance.getString(
					cursorAttendance.getColumnIndex("SA."+SA_DATE)));
			 
			type = cursorAttendance.getString(
					cursorAttendance.getColumnIndex("SA."+SA_TYPE));
			if (TYPE2.equals(type)){
				eachAttendance.setCode2(cursorAttendance.getString(
						cursorAttendance.getColumnIndex("AC."+AC_DESCRIPTION)));
				eachAttendance.setTime2(cursorAttendance.getString(
						cursorAttendance.getColumnIndex("SA."+SA_TIME)));
			} else if (TYPE1.equals(type)){
				eachAttendance.setCode1(cursorAttendance.getString(
						cursorAttendance.getColumnIndex("AC."+AC_DESCRIPTION)));
				eachAttendance.setTime1(cursorAttendance.getString(
						cursorAttendance.getColumnIndex("SA."+SA_TIME)));
			}
			
			// Must run after a slot is filled, because the merge branches on whether code2 is
			// empty.
			eachAttendance.insertOrUpdateAttendance(attendances);
			cursorAttendance.moveToNext();
		}
		cursorAttendance.close();
		return attendances;
	}
	
	/**
	 * Same read and merge as getAttendances, but against the staff table, matching staff_id to the
	 * staff member's guid string.
	 */
	public static ArrayList<Attendance> getStaffAttendances(Context context, Staff staff){
		ArrayList<Attendance> attendances = new ArrayList<Attendance>();
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		String fields = DBHelper.getFieldNames("SA."+SA_DATE,"SA."+SA_TYPE,
				"SA."+SA_TIME,"AC."+AC_DESCRIPTION);
		fields += " FROM "+ TABLE_STAFF_ATTENDANCE +" as SA INNER JOIN " + TABLE_ATTENDANCE_CODE+ " as AC ON (SA."+SA_STAFF_ID
				+" = ?) AND (SA."+ SA_ATTENDANCE_CODE_ID+" = " +"AC."+AC_ID+")";
		fields += " WHERE AC."+AC_SCHOOL_ID+" = " +Utility.getCurrentSchoolId(context);

		Cursor cursorAttendance = db.rawQuery("SELECT "+fields, new String[]{staff.getGuid()});

		Attendance eachAttendance;
		String type;
		
		cursorAttendance.moveToFirst();
		while(cursorAttendance.isAfterLast() == false){
			eachAttendance = new Attendance();
			eachAttendance.setDate(cursorAttendance.getString(
					cursorAttendance.getColumnIndex("SA."+SA_DATE)));
			 
			type = cursorAttendance.getString(
					cursorAttendance.getColumnIndex("SA."+SA_TYPE));
			if (TYPE2.equals(type)){
				eachAttendance.setCode2(cursorAttendance.getString(
						cursorAttendance.getColumnIndex("AC."+AC_DESCRIPTION)));
				eachAttendance.setTime2(cursorAttendance.getString(
						cursorAttendance.getColumnIndex("SA."+SA_TIME)));
			} else if (TYPE1.equals(type)){
				eachAttendance.setCode1(cursorAttendance.getString(
						cursorAttendance.getColumnIndex("AC."+AC_DESCRIPTION)));
				eachAttendance.setTime1(cursorAttendance.getString(
						cursorAttendance.getColumnIndex("SA."+SA_TIME)));
			}
			
			//For Staff
			eachAttendance.insertOrUpdateAttendance(attendances);

			cursorAttendance.moveToNext();
		}
		cursorAttendance.close();
		return attendances;
	}
	
	public static void deleteStudentAttendance(Context context, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		db.delete(TABLE_STUDENT_ATTENDANCE, AC_SCHOOL_ID + " = " + schoolId, null);
	}
	
	public static void deleteStaffAttendance(Context context, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		db.delete(TABLE_STAFF_ATTENDANCE, AC_SCHOOL_ID + " = " + schoolId, null);
	}
	
	public static void deleteAttendanceCodes(Context context, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		db.delete(TABLE_ATTENDANCE_CODE, AC_SCHOOL_ID + " = " + schoolId, null);
	}
	
	/**
	 * Writes each element as a code row: attendance_code_id becomes id, code1 becomes code, and
	 * description is copied, all tagged with schoolId. CONFLICT_REPLACE replaces any existing row
	 * with a conflicting key. All inserts share one transaction; if one throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back the batch. A null list
	 * writes nothing.
	 */
	public static void saveAttendanceCodes(Context context, ArrayList<Attendance> attendanceCodes, int schoolId) throws ADPException {
		if(attendanceCodes != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();
				Attendance attendanceCode;
				for( int i =0 ; i < attendanceCodes.size() ; i++) {
					attendanceCode = attendanceCodes.get(i);
					ContentValues cv = new ContentValues();
					cv.put(AC_ID, attendanceCode.getAttendance_code_id());
					cv.put(AC_CODE, attendanceCode.getCode1());
					cv.put(AC_DESCRIPTION, attendanceCode.getDescription());
					cv.put(AC_SCHOOL_ID, schoolId);
					
					db.insertWithOnConflict(TABLE_ATTENDANCE_CODE, null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
		}
		// Reached only after a commit or a null list. Each entry of the caller's list then becomes
		// null while its size stays the same.
		clearList(attendanceCodes);
		System.gc();
	}

	private static void clearList(ArrayList<Attendance> attendances) {
		if(attendances != null) {
			for(int i = 0; i < attendances.size(); i+=1){
				attendances.set(i,null); // release the reference
			}
		}
	}
	
	/**
	 * Each element becomes its own unmerged row with studentId, date, attendance_code_id, type and
	 * time1; code2 and time2 are not written. The transaction and replace rules are the same as in
	 * saveAttendanceCodes.
	 */
	public static void saveStudentAttendance(Context context, ArrayList<Attendance> attendances, int schoolId) throws ADPException {
		if(attendances != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();
				Attendance attendance;
				for( int i =0 ; i < attendances.size() ; i++) {
					attendance = attendances.get(i);
					ContentValues cv = new ContentValues();
					cv.put(SA_STUDENT_ID, attendance.getStudentId());
					cv.put(SA_DATE, attendance.getDate());
					cv.put(SA_ATTENDANCE_CODE_ID, attendance.getAttendance_code_id());
					cv.put(SA_TYPE, attendance.getType());
					cv.put(SA_TIME, attendance.getTime1());
					cv.put(AC_SCHOOL_ID, schoolId);
					
					db.insertWithOnConflict(TABLE_STUDENT_ATTENDANCE, null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
	
		}
		clearList(attendances);
		System.gc();
	}
	
	/**
	 * Same as saveStudentAttendance, but the guid goes into the staff_id column.
	 */
	public static void saveStaffAttendance(Context context, ArrayList<Attendance> attendances, int schoolId) throws ADPException {
		if(attendances != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();
				Attendance attendance;
				for( int i =0 ; i < attendances.size() ; i++) {
					attendance = attendances.get(i);
					ContentValues cv = new ContentValues();
					cv.put(SA_STAFF_ID, attendance.getGuid());
					cv.put(SA_DATE, attendance.getDate());
					cv.put(SA_ATTENDANCE_CODE_ID, attendance.getAttendance_code_id());
					cv.put(SA_TYPE, attendance.getType());
					cv.put(SA_TIME, attendance.getTime1());
					cv.put(AC_SCHOOL_ID, schoolId);
					
					db.insertWithOnConflict(TABLE_STAFF_ATTENDANCE, null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		clearList(attendances);
		System.gc();		
	}
	
	public void setAttendance_code_id(long attendance_code_id) {
		this.attendance_code_id = attendance_code_id;
	}

	public long getAttendance_code_id() {
		return attendance_code_id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setStudentId(long studentId) {
		this.studentId = studentId;
	}

	public long getStudentId() {
		return studentId;
	}
	
	/**
	 * Removes only this school's student rows whose code id is 200 or higher; the staff table is
	 * not touched.
	 */
	public static void deleteEntryNWithdrawals(Context context, int schoolId ) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		db.delete(TABLE_STUDENT_ATTENDANCE, SA_ATTENDANCE_CODE_ID + " >= 200 AND "+AC_SCHOOL_ID + " = " + schoolId,
				null);
	}

	/**
	 * Deletes the listed students' rows in one statement. The comma is added only once studentIds
	 * is non-empty, so ids 5 and 9 with school 3 give school_id = 3 AND student_id IN (5,9).
	 * Duplicate ids just repeat in the list.
	 */
	public static void deleteSelectedStudentAttendance(Context context,
			ArrayList<Attendance> studentAttendances, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		
		String whereClause = AC_SCHOOL_ID + " = " + schoolId;
		String studentIds = "";
		
		for (int i = 0; i < studentAttendances.size(); i++) {
			if( !"".equals(studentIds) ){
				studentIds+=",";
			}
			studentIds += studentAttendances.get(i).getStudentId();
		}
		whereClause += " AND "+ SA_STUDENT_ID + " IN ("+studentIds+")" ;
		
		db.delete(TABLE_STUDENT_ATTENDANCE, whereClause, null);
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return guid;
	}
	
}
