/*
 * Stores each school's comment texts keyed by a number, and looks one up to match a rating's
 * value. save writes a batch in one transaction with replace-on-conflict and then nulls the
 * caller's list entries. delete removes all comments for a school, and updateComments appends the
 * description found for a rating.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;

import java.util.ArrayList;

public class Comment  {
	public static final String TABLE_COMMENT = "Comment";
	
	public static final String COMMENT_NUMBER = "number";
	public static final String COMMENT_DESCRIPTION = "description";
	public static final String SCHOOL_ID = "school_id";

	private int number;

	private String description;

	/**
	 * Class constructor.
	 */
	public Comment() {
		initialize();
	}

	/**
	 * Class constructor.
	 */
	public Comment(int number, String description) {
		this.number = number;
		this.description = description;
	}

	/**
	 * Applied only by the no-argument constructor; the two-argument constructor sets both fields
	 * directly.
	 */
	private void initialize() {
		number = -1;
		description = "";
	}
	
	// Adds the stored comment for the rating's value to the list
	public static void updateComments(Context context, Rating rating,
			ArrayList<Comment> comments, int schoolId) {
		// Only the first matching row is used, and with no match the list is unchanged. parseInt
		// runs only when a row is found and throws NumberFormatException for a non-numeric value.
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		String whereClause = COMMENT_NUMBER + "=" + rating.getValue() + " AND " + SCHOOL_ID + " = " + schoolId;
		Cursor cursor = db.query(TABLE_COMMENT,
				new String[] { COMMENT_DESCRIPTION }, whereClause, null,
				null, null,null);

		cursor.moveToFirst();
		if (cursor.getCount() != 0) {

			cursor.moveToFirst();
			comments.add( new Comment(Integer.parseInt(rating.getValue()),
					cursor.getString(cursor.getColumnIndex(COMMENT_DESCRIPTION))));
		}

		cursor.close();
	}

	public static void delete(Context context, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		db.delete(TABLE_COMMENT, SCHOOL_ID + " = " + schoolId, null);
	}
	
	/**
	 * A null list writes nothing; otherwise each comment becomes a row with its number,
	 * description and schoolId, and a key conflict replaces the old row. If an insert throws, the
	 * transaction rolls back and the list is left as it was.
	 */
	public static void save(Context context, ArrayList<Comment> comments, int schoolId) throws ADPException {
		if(comments != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();
				Comment comment;
				for( int i =0 ; i < comments.size() ; i++) {
					comment = comments.get(i);
					ContentValues cv = new ContentValues();
					cv.put(COMMENT_NUMBER, comment.getNumber());
					cv.put(COMMENT_DESCRIPTION, comment.getDescription());
					cv.put(SCHOOL_ID, schoolId);
					
					db.insertWithOnConflict(TABLE_COMMENT, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
					db.endTransaction();
			}
	
		}
		clearList(comments);
		System.gc();
	}

	private static void clearList(ArrayList<Comment> comments) {
		if(comments != null) {
			for(int i = 0; i < comments.size(); i+=1){
				comments.set(i,null);
			}
		}
	}
	
	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @param number
	 *            the number to set
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

}
