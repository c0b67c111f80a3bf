/*
 * Represents a picture attached to an incident and persists it as Base64 text in the imagepath
 * column of the Incident_Image table, scoped by school id. The byte constructor encodes the image
 * once, and save() stores that text. loadImages decodes each stored row back into bytes and hands
 * the list to the incident. saveIncidentImages writes the pictures of many incidents in one
 * transaction. deleteIncidentImages reads the current school's rows and removes each one through
 * delete().
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class Image {
	private String incidentId;
    /**
     * -1 marks an image that has no database row yet; save() and loadImages replace it.
     */
    private long rowId;
	private byte[] imageBytes;
	private String imagePath;
	private String imageName;
    private String imageBase64;
    
    private static final String TABLE_INCIDENT_IMAGE = "Incident_Image";
	private static final String IMAGEPATH = "imagepath";
	private static final String ID = "id";
	private static final String ROWID = "rowid";
	private static final String INCIDENT_REF_NO = "incident_ref_no";
	private static final String SCHOOL_ID = "school_id";
    
	public Image() {
		initialize();
	}
	
	public Image(String incidentId, byte[] imageBytes) {
		this.incidentId = incidentId;
		this.rowId = -1;
		this.imageBytes = imageBytes;
		this.imagePath = "";
		this.imageName = "";
        // The Base64 form is computed here rather than in save(), so changing imageBytes later
        // through setImageBytes does not change what gets saved.
        this.imageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
	}

	private void initialize() {
		this.incidentId = "";
		this.rowId = -1;
		this.imageBytes = new byte[0];
		this.imagePath = "";
		this.imageName = "";
        this.imageBase64 = "";
	}
	
	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}
	public String getIncidentId() {
		return incidentId;
	}
	
	public void save(Context context) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
    	ContentValues insertValues = new ContentValues();
    	insertValues.put(INCIDENT_REF_NO, incidentId);
    	insertValues.put(IMAGEPATH, imageBase64);
    	insertValues.put(SCHOOL_ID, Utility.getCurrentSchoolId(context));
    	// Records the row id returned by SQLiteDatabase.insert, which is -1 when the insert fails;
    	// delete() later matches on this value.
    	rowId = sqLiteDatabase.insert(TABLE_INCIDENT_IMAGE, null, insertValues);
	}
	
	public void delete(Context context) {
    	SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
    	// Deletes only when both the row id and the current school id match, so a row of another
    	// school with the same id stays.
    	sqLiteDatabase.delete(TABLE_INCIDENT_IMAGE,  ROWID+ "=" + rowId + " AND " + SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context), null);
	}
	
	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}
	public byte[] getImageBytes() {
		return imageBytes;
	}

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
    public long getRowId() {
        return rowId;
    }
    
	public static void loadImages(Context context, Incident incident) {
        ArrayList<Image> pictures = new ArrayList<Image>();
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		// The incident reference is bound as a parameter; the school id is appended as a number.
		String whereClause = INCIDENT_REF_NO + "=? AND " + SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);
		String[] whereArgs = new String[]{String.valueOf(incident.getIncidentRefNo())};
		Cursor cursor = sqLiteDatabase.query(TABLE_INCIDENT_IMAGE, new String[]{ID, IMAGEPATH}, whereClause, whereArgs, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Image picture = new Image();
			picture.setRowId(cursor.getLong(cursor.getColumnIndex(ID)));
            picture.setImageBase64(cursor.getString(cursor.getColumnIndex(IMAGEPATH)));
            // Restores the raw bytes from the stored text, so each loaded picture holds both
            // forms; imagePath stays "".
            picture.setImageBytes(Base64.decode(picture.getImageBase64().getBytes(), Base64.DEFAULT));
			pictures.add(picture);
			cursor.moveToNext();
		}
		cursor.close();
		incident.setPictures(pictures);
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public String getImagePath() {
		return imagePath;
	}
	
	public static long getLastId(Context context) {
		long lastId = 0;
		// Returns the largest id in the whole table across all schools. On an empty table the
		// aggregate is NULL.
		final String LAST_ID_QUERY = "SELECT max(" + ID + ") FROM "+TABLE_INCIDENT_IMAGE;
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		Cursor cursor = database.rawQuery(LAST_ID_QUERY, null);
		cursor.moveToFirst();
		lastId = cursor.getLong(0);
		cursor.close();
		return lastId;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageName() {
		return imageName;
	}

    public void setImageBase64(String base64) {
        this.imageBase64 = base64;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public static void saveIncidentImages(Context context, ArrayList<Incident> incidents, int schoolId) {
    	if(incidents != null) {
    		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
    		try {
        		sqLiteDatabase.beginTransaction( );
        		for(int i = 0; i < incidents.size(); i++) {
        			ArrayList<Image> pictures = incidents.get(i).getPictures();
        			if(pictures != null) {
        				for(int k = 0; k < pictures.size(); k++) {
        					Image picture = pictures.get(k);
        			    	ContentValues values = new ContentValues();
        			    	values.put(INCIDENT_REF_NO, picture.getIncidentId());
        			    	values.put(IMAGEPATH, picture.getImageBase64());
        			    	values.put(SCHOOL_ID, schoolId);
        			    	// CONFLICT_REPLACE deletes any row that collides on a unique
        			    	// constraint and inserts the new one. The pictures' incident ids are
        			    	// used as stored, and every row gets the passed schoolId rather than
        			    	// the current school.
        			    	sqLiteDatabase.insertWithOnConflict(TABLE_INCIDENT_IMAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        				}
        			}
        		}
        		// Only marking success before endTransaction commits the inserts; an exception
        		// skips this line, and the finally block then rolls everything back.
        		sqLiteDatabase.setTransactionSuccessful();
        	} finally {
        		sqLiteDatabase.endTransaction();
        	}
    	}
    }
    
	/**
	 * Collects the rows first and deletes after closing the cursor, so no row is removed while the
	 * cursor is still reading the table.
	 */
	public static void deleteIncidentImages(Context context) {
        ArrayList<Image> pictures = new ArrayList<Image>();
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		String whereClause = SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);
		Cursor cursor = sqLiteDatabase.query(TABLE_INCIDENT_IMAGE, new String[]{ID, IMAGEPATH}, whereClause, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Image picture = new Image();
			picture.setRowId(cursor.getLong(cursor.getColumnIndex(ID)));
			// imagepath holds Base64 text, which is stored here as the path; delete() needs only
			// the row id.
			picture.setImagePath(cursor.getString(cursor.getColumnIndex(IMAGEPATH)));
			pictures.add(picture);
			cursor.moveToNext();
		}
		cursor.close();
		for(int i = 0; i < pictures.size(); i++) {
			Image oldPicture = pictures.get(i);
			oldPicture.delete(context);
		}
    }
}
