/*
 * Stores rotation names per school in the Rotations table, and deletes a school's rotations,
 * rotation days and schedules together. getRotations fills a static list once from the current
 * school's rows and keeps returning it until clearRotations resets it. save writes a batch of
 * names in one transaction, then sets the entries of the caller's list to null.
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

public class Rotation {
	
	public static final String TABLE_ROTATIONS = "Rotations";
	public static final String TABLE_SCHEDULES = "Schedules";
	public static final String TABLE_ROTATION_DAYS = "RotationDays";
	public static final String ROTATION = "rotation";
	public static final String SCHOOL_ID = "school_id";
	
	private int id;
	private String rotation;
	/**
	 * Static cache filled by getRotations; it reflects the school that was current when it was
	 * filled.
	 */
	private static ArrayList<Rotation> rotations;

	
	public int getId() {
		return id;
	}
	
	public void setId(int v) {
		id = v;
	}
	
	public String getRotation() {
		return rotation;
	}
	
	public void setRotation(String v) {
		rotation = v;
	}

	/**
	 * Clears all three tables for the school with the same where clause, each delete running on
	 * its own with no shared transaction.
	 */
	public static void delete(Context context, int schoolId) {
		
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		
		String where = Rotation.SCHOOL_ID + " = " + schoolId;
		db.delete(Rotation.TABLE_ROTATIONS, where, null);
		db.delete(Rotation.TABLE_ROTATION_DAYS, where, null);
		db.delete(Rotation.TABLE_SCHEDULES, where, null);
		
	}

	/**
	 * Only the rotation column is read, so each Rotation keeps id at its default of 0; no rows
	 * give an empty, still cached, list.
	 */
	public static ArrayList<Rotation> getRotations(Context context) {
		if (rotations==null) {
			rotations = new ArrayList<Rotation>();
			
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			
			String ss = "";
			ss += " WHERE " + Rotation.SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);
			
			Cursor cursor = db.rawQuery("Select " + DBHelper.getFieldNames(Rotation.ROTATION) + " FROM " + Rotation.TABLE_ROTATIONS + ss, null);
			
			if (cursor!=null){
				if (cursor.moveToFirst()) {
					do {
						Rotation r = new Rotation();
						r.setRotation(cursor.getString(cursor.getColumnIndex(Rotation.ROTATION)));
						rotations.add(r);
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
		}
		return rotations;
	}
	
	/**
	 * Sets the cache to null so the next getRotations reloads from the database for the
	 * then-current school.
	 */
	public static void clearRotations() {
		if (rotations!=null){
			for (int i=0;i<rotations.size();i++) {
				rotations.set(i, null);
			}
			rotations = null;
		}
	}

	/**
	 * A null list writes nothing; otherwise each string becomes one row for schoolId, replacing
	 * colliding rows, and an exception rolls back the whole batch.
	 */
	public static void save(Context context, ArrayList<String> rotationsList, int schoolId) throws ADPException {
		if (rotationsList!=null){

			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();
				for (int i=0; i<rotationsList.size(); i++){
					ContentValues values = new ContentValues();
					values.put(Rotation.ROTATION, rotationsList.get(i));
					values.put(Rotation.SCHOOL_ID, schoolId);
					db.insertWithOnConflict(Rotation.TABLE_ROTATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		// After saving, the caller's list keeps its size but every entry is null.
		clearList(rotationsList);
		System.gc();
	}
	
	private static void clearList(ArrayList<String> list){
		if (list!=null){
			for (int i=0;i<list.size();i++){
				list.set(i, null);
			}
		}
	}

}
