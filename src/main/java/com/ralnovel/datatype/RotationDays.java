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

/**
 * Class that holds the data corresponding to the each day of the rotation
 *
 */
public class RotationDays
{
	//Database Column names, values are defined as in the Table
	public static final String RD_ID = "Id";
	public static final String DAY_NAME = "DayName";
	public static final String CURRENT_DAY = "CurrentDay";
	public static final String SCHOOL_ID = "school_id";
	private static final String ROTATION_ID = "rotation_id";

	//Table names
	public static final String TABLE_SCHEDULES = "Schedules";
	public static final String TABLE_ROTATION_DAYS = "RotationDays";
	
	private int id;
	private String dayName;
	private int currentDay;
	private int rotation;
	
	private static HashMap<Integer, String> rotationDaysMap;
		
	//Stores the Rotation Days belonging to the current Rotation
	private static ArrayList<RotationDays> rotationdays;
	
	/**
	 * Constructor
	 */
	public RotationDays() 
	{
		super();
		initialize();
	}
	
	/**
	 * Initializes the members of this class
	 */
	private void initialize() 
	{	
		id = -1;
		dayName = "";
		currentDay = -1;
		rotation = -1;
	}
	
	/**
	 * Returns the HashMap of Rotation Days. This method creates the rotation days map.
	 * 
	 * @param rotationDays List of rotation days
	 * 
	 * @return returns the rotation days map
	 */
	public static HashMap<Integer, String> getRotationDaysMap(ArrayList<RotationDays> rotationDays)
	{
		Integer day = 0;
		// A new map replaces the static one on every call, so earlier returned maps are not
		// updated.
		rotationDaysMap = new HashMap < Integer, String > (rotationDays.size());
		
		for (int i = 0; i < rotationDays.size(); i++) 
		{
			//Keys are the 1-based positions of the days in the list
			rotationDaysMap.put(day + 1, rotationDays.get(i).getDayName());
			day = day + 1;
		}
		
		return rotationDaysMap;
	}

	/**
	 * Returns ID
	 * 
	 * @return ID 
	 */
	public int getId()
	{
		return id;
	}
	
	/**
	 * Sets ID
	 * 
	 * @param id
	 */
	public void setId(int id) 
	{
		this.id = id;
	}
	
	/**
	 * returns name of the day
	 * 
	 * @return dayName name of the day
	 */
	public String getDayName()
	{
		return dayName;
	}
	
	/**
	 * Sets name of the day
	 * 
	 * @param dayName name of the day 
	 */
	public void setDayName(String dayName) 
	{
		this.dayName = dayName;
	}

	/**
	 * Returns the Current day of the Rotation
	 * 
	 * @return currentDay current day of the rotation
	 */
	public int getCurrentDay()
	{
		return currentDay;
	}

	/**
	 * Sets the current day of the rotation "1" represents the first day 
	 * 
	 * @param currentDay current day of the rotation 
	 */
	public void setCurrentDay(int currentDay)
	{
		this.currentDay = currentDay;
	}
	
	/**
	 * This method returns list of the rotation days of the current rotation. 
	 * rd_id is used to confirm that the RotationDays obtained belongs to the
	 * current rotation.
	 *  
	 * @param con context
	 * 
	 * @return returns list of rotation days
	 */
	public static ArrayList<RotationDays> getRotationDays(Context con, String rd_id)
	{
		// The list is cached statically after the first call, so later calls return it unchanged
		// even when rd_id or the current school differs; call clearRotationDays to force a reload.
		if(rotationdays == null)
		{
			rotationdays = new ArrayList<RotationDays>();

			SQLiteDatabase db = DBHelper.getSQLiteDatabase(con);

			// The rotation id and school id are concatenated into the SQL text rather than bound
			// as arguments, so rd_id must be a plain numeric value.
			String where = " WHERE " + ROTATION_ID +  " = " + rd_id + " AND " 
					+ SCHOOL_ID + " = " + Utility.getCurrentSchoolId(con) ;

			Cursor cursor = db.rawQuery("Select " + DBHelper.getFieldNames(RD_ID, DAY_NAME, CURRENT_DAY) 
					+ " FROM " + TABLE_ROTATION_DAYS + where , null);

			if(cursor != null && cursor.moveToFirst())
			{	
				do
				{	
					RotationDays rotationDays = new RotationDays() ;

					rotationDays.setId(cursor.getInt(cursor.getColumnIndex(RD_ID))) ;
					rotationDays.setDayName(cursor.getString(cursor.getColumnIndex(DAY_NAME))) ;
					rotationDays.setCurrentDay(cursor.getInt(cursor.getColumnIndex(CURRENT_DAY))) ;

					rotationdays.add(rotationDays) ;

				}while (cursor.moveToNext());
			}
			cursor.close();
		}

		return rotationdays;
	}
	
	/**
	 * Clears the list of RotationDays
	 */
	public static void clearRotationDays()
	{
		if(rotationdays != null) 
		{
			for(int i=0; i< rotationdays.size(); i++) 
			{
				// Entries are nulled before the list is dropped, so any caller still holding the
				// old list sees only nulls.
				rotationdays.set(i, null);
			}
		
			rotationdays = null;
		}
	}
	
	/**
	 * Deletes schedules associated with the given schoolID from "Schedules" 
	 * and "RotationDays" tables
	 * 
	 * @param context
	 * @param schoolID
	 */
	public static void delete(Context context, int schoolID) 
	{
		SQLiteDatabase datRotationDays = DBHelper.getSQLiteDatabase(context);
		String whereClause = SCHOOL_ID + " = " + schoolID;
		// Rows are removed from RotationDays first and then from Schedules; the two deletes are
		// not in one transaction, so a failure between them leaves only the first done.
		datRotationDays.delete(RotationDays.TABLE_ROTATION_DAYS, whereClause, null);
		datRotationDays.delete(Schedule.TABLE_SCHEDULES, whereClause, null);
	}
	
	/**
	 * Inserts/Updates data for RotationDays in the database
	 * 
	 * @param con
	 * @param rotationDays
	 * @throws ADPException 
	 */
	public static void save(Context con, ArrayList<RotationDays> rotationDays, int schoolID) throws ADPException
	{	
		ContentValues values;
		if(rotationDays != null)
		{
			SQLiteDatabase datRotationDays = DBHelper.getSQLiteDatabase(con);

			try 
			{
				datRotationDays.beginTransaction();
	
				for (int i = 0; i < rotationDays.size(); i++)
				{
					RotationDays objRotationDays = rotationDays.get(i);
		
					values = new ContentValues();
					
					values.put(RotationDays.DAY_NAME, objRotationDays.getDayName());
					// The current day is always stored as "0" here, whatever value the objects
					// hold.
					values.put(RotationDays.CURRENT_DAY, "0");
					values.put(RotationDays.SCHOOL_ID, schoolID);
					values.put(RotationDays.ROTATION_ID, objRotationDays.getRotation());
									
					// With CONFLICT_REPLACE, a row clashing on a unique key is deleted and
					// re-inserted, not merged.
					datRotationDays.insertWithOnConflict(TABLE_ROTATION_DAYS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				
				datRotationDays.setTransactionSuccessful();
			}
			finally
			{
				datRotationDays.endTransaction();
			}
		}
		
		// The caller's list is emptied in place after saving, leaving null entries but the same
		// size; callers must not reuse it.
		clearList(rotationDays);
		System.gc();
	}
	
	/**
	 * Deletes the cached data
	 * 
	 * @param rotationDays
	 */
	private static void clearList(ArrayList<RotationDays> rotationDays) 
	{
		if(rotationDays != null)
		{
			for (int i = 0; i < rotationDays.size(); i++)
			{
				rotationDays.set(i, null);
			}
		}
	}
	
	/**
	 * Sets rotation
	 * 
	 * @param rotation
	 */
	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}
	
	/**
	 * Gets rotation
	 * 
	 * @return rotation
	 */
	public int getRotation() 
	{
		return rotation;
	}
}
