/*
 * Keeps the list of relationship names per school in the Relations table. The getters read the
 * current school's rows into new Relation objects each time and do not cache them. save writes a
 * batch in one transaction with replace-on-conflict, and delete removes all rows of one school.
 * After saving, the caller's list has its entries set to null.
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

public class Relation {
	
	private static final String TABLE_RELATIONS = "Relations";
	private static final String SCHOOLID = "school_id";
	private static final String RELATIONSHIP = "relationship";
	
	private String name;
	
	public Relation (){
		initialize();
	}
	
	private void initialize() {
		name = "";
	}
	
	/**
	 * Queries the current school's relationship rows and wraps each value in a Relation; no rows
	 * give an empty list.
	 */
	public static ArrayList<Relation> getRelations(Context context) {
		ArrayList<Relation> list = new ArrayList<Relation>();
		String ss = "";
		
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		
		ss += " WHERE " + Relation.SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
		
		Cursor cursor = db.rawQuery("SELECT " + DBHelper.getFieldNames(Relation.RELATIONSHIP) + " FROM " + Relation.TABLE_RELATIONS + ss, null);
		
		System.out.println(cursor.getCount());
		
		// moveToFirst returns false on an empty cursor, so the do/while body only runs when at
		// least one row exists.
		if (cursor.moveToFirst()) {
			do {
				list.add(allocRelation(DBHelper.getValue(cursor.getString(cursor.getColumnIndex(Relation.RELATIONSHIP)))));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return list;
	}
	
	/**
	 * Builds its list with the same query and mapping as getRelations.
	 */
	public static ArrayList<Relation> getRelationsApnotify(Context context) {
		ArrayList<Relation> list = new ArrayList<Relation>();
		String ss = "";
		
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		
		ss += " WHERE " + Relation.SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
		
		Cursor cursor = db.rawQuery("SELECT " + DBHelper.getFieldNames(Relation.RELATIONSHIP) + " FROM " + Relation.TABLE_RELATIONS + ss, null);
		
		System.out.println(cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				list.add(allocRelation(DBHelper.getValue(cursor.getString(cursor.getColumnIndex(Relation.RELATIONSHIP)))));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return list;
	}
	
	private static Relation allocRelation(String value) {
		Relation r = new Relation();
		r.setName(value);
		return r;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String v) {
		name = v;
	}

	/**
	 * Removes every relationship of the given school; schoolId is concatenated into the where
	 * clause as a number.
	 */
	public static void delete(Context context, int schoolId) {
		
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		
		db.delete(Relation.TABLE_RELATIONS, Relation.SCHOOLID + " = " +schoolId, null);
		
	}

	/**
	 * A null list writes nothing; otherwise every name is inserted for schoolId in one
	 * transaction, and an exception skips setTransactionSuccessful so the batch rolls back.
	 */
	public static void save(Context context, ArrayList<Relation> relations, int schoolId) throws ADPException {
		if (relations!=null){

			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();

				for (int i=0;i < relations.size(); i++){
					Relation relation = relations.get(i);

					ContentValues values = new ContentValues();
					values.put(RELATIONSHIP, relation.getName());
					values.put(SCHOOLID, schoolId);
					// A row colliding under the table's constraints is replaced, so saving the
					// same names twice does not fail.
					db.insertWithOnConflict(TABLE_RELATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();				
			}
			finally {
				db.endTransaction();
			}
		}	

		// Runs even when nothing was written; afterwards the list keeps its size but every entry
		// is null.
		clearList(relations);
		System.gc();
	}
	
	private static void clearList(ArrayList<Relation> list) {

		if (list!=null){
			for (int i=0;i<list.size();i++){
				list.set(i, null);
			}		
		}
	}
}
