/*
 * Keeps one school's discipline options in the Discipline_Settings table, one row per school_id:
 * an enable flag, a from-date and a to-date string, and a show-images flag. Two lazily loaded
 * caches are kept, one from getDisciplineSettings and one from getSyncSettings. Each is filled by
 * load on first request and reset by clear or clearSyncSettings. Flags are stored as "T" or "F",
 * and save checks for an existing row before choosing update or insert.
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

/*
 * Discipline Settings Options
 */
public class DisciplineSettings implements ISettings
{
	/**
	 * Used both to open the database and, in initialize, to read the default to-date resource, so
	 * it must be set before initialize runs.
	 */
	private Context context;
	// DB params
	private static final String TABLE_DISCIPLINESETTINGS = "Discipline_Settings";
	/**
	 * Public column names, so code outside this class can refer to the same columns this class
	 * reads and writes.
	 */
	public static final String ENABLEDISCLIPLINE = "enable";
	public static final String DISCIPLINEFROMDATE = "from_date";
	public static final String DISCIPLINETODATE = "to_date";
	public static final String SHOWIMAGES = "show_images";
	private static final String SCHOOL_ID = "school_id";
	
	
	/**
	 * Cache for getDisciplineSettings, reset to null by clear.
	 */
	private static DisciplineSettings disciplineSettings = null;
	/**
	 * Separate cache for getSyncSettings, independent of the one above and reset only by
	 * clearSyncSettings.
	 */
	private static DisciplineSettings syncSettings = null;
	
	private boolean enable;
	
	private String disciplineFromDate;
	private String disciplineToDate;
	private boolean showImages;
	
	/**
	 * Loads only when the cache is empty; later calls return the cached instance whatever schoolId
	 * they pass, until clear resets it.
	 */
	public static DisciplineSettings getDisciplineSettings(Context context, int schoolId) throws ADPException
	{
		if (disciplineSettings == null)
		{
			disciplineSettings = new DisciplineSettings(context, schoolId);
			disciplineSettings.load(schoolId);
		}
		
		return disciplineSettings;
	}
	
	/**
	 * Same lazy pattern over the sync cache; clearSyncSettings must run first for another schoolId
	 * to be read.
	 */
	public static DisciplineSettings getSyncSettings(Context context, int schoolId) throws ADPException
	{
		if (syncSettings == null)
		{
			syncSettings = new DisciplineSettings(context, schoolId);
			syncSettings.load(schoolId);
		}
		
		return syncSettings;
	}
	
	public static void clearSyncSettings()
	{
		syncSettings = null;
	}
	
	private DisciplineSettings(Context context, int schoolId)
	{
		this.context = context;
		initialize();
	}
	
	/**
	 * The from-date defaults to "01-Jan-" followed by the current four-digit year from Calendar,
	 * and the to-date to the current_date string resource. Both defaults survive load when the
	 * school has no stored row.
	 */
	private void initialize()
	{
		enable = false;
		
		disciplineFromDate = "01-Jan-" + Calendar.getInstance().get(Calendar.YEAR);
		disciplineToDate = context.getResources().getString(R.string.current_date);
		showImages = false;
	}
	
	
	
	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getDiscplineFromDate()
	{
		return disciplineFromDate;
	}

	public void setDisciplineFromDate(String disciplineFromDate)
	{
		this.disciplineFromDate = disciplineFromDate;
	}

	public String getDiscplineToDate()
	{
		return disciplineToDate;
	}

	public void setDisciplineToDate(String disciplineToDate)
	{
		this.disciplineToDate = disciplineToDate;
	}

	/**
	 * Reads only the first matching row. A flag becomes true only for the exact text "T"; anything
	 * else, including a NULL column, reads as false.
	 */
	@Override
	public void load(int schoolId) throws ADPException
	{
		// porting the DB data into local param
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);

		String query = "SELECT " + DBHelper.getFieldNames(ENABLEDISCLIPLINE, DISCIPLINEFROMDATE, DISCIPLINETODATE, SHOWIMAGES)
				+ " FROM " + TABLE_DISCIPLINESETTINGS + " WHERE " + SCHOOL_ID + " = " + schoolId;

		Cursor cursor = sqDb.rawQuery(query, null);

		if (cursor.moveToFirst()) 
		{
			disciplineFromDate = cursor.getString(cursor.getColumnIndex(DISCIPLINEFROMDATE));
			disciplineToDate = cursor.getString(cursor.getColumnIndex(DISCIPLINETODATE));
			showImages = "T".equals(cursor.getString(cursor.getColumnIndex(SHOWIMAGES)));
			enable = "T".equals(cursor.getString(cursor.getColumnIndex(ENABLEDISCLIPLINE)));
		}
		cursor.close();
	}
	
	@Override
	public void save(int schoolId)
	{
		if(settingExistsForSchool(schoolId))
		{
			update(schoolId);
		}
		else
		{
			insert(schoolId);
		}
	}
	
	/**
	 * Inserts all four values plus school_id, turning each flag into "T" or "F" so load can read
	 * it back.
	 */
	private void insert(int schoolId)
	{
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
		
		values.put(DISCIPLINEFROMDATE, disciplineFromDate);
		values.put(DISCIPLINETODATE, disciplineToDate);
		
		if (showImages)
		{
			values.put(SHOWIMAGES, "T");
		}
		else
		{
			values.put(SHOWIMAGES, "F");
		}
		
		if (enable)
		{
			values.put(ENABLEDISCLIPLINE, "T");
		}
		else
		{
			values.put(ENABLEDISCLIPLINE, "F");
		}
		values.put(SCHOOL_ID, schoolId);
		
		sqDb.insert(TABLE_DISCIPLINESETTINGS, null, values);
	}
	
	/**
	 * Writes the same columns as insert except school_id, matching the school's rows through the
	 * WHERE clause.
	 */
	private void update(int schoolId)
	{
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
		
		values.put(DISCIPLINEFROMDATE, disciplineFromDate);
		values.put(DISCIPLINETODATE, disciplineToDate);
		
		if (showImages)
		{
			values.put(SHOWIMAGES, "T");
		}
		else
		{
			values.put(SHOWIMAGES, "F");
		}
		
		if (enable)
		{
			values.put(ENABLEDISCLIPLINE, "T");
		}
		else
		{
			values.put(ENABLEDISCLIPLINE, "F");
		}
		
		sqDb.update(TABLE_DISCIPLINESETTINGS, values, SCHOOL_ID + " = " + schoolId, null);
	}
	
	/**
	 * Drops only the getDisciplineSettings cache; the sync cache is left in place.
	 */
	public static void clear()
	{
		disciplineSettings = null;
	}
	
	public void setShowImages(boolean showImages)
	{
		this.showImages = showImages;
	}

	public boolean isShowImages()
	{
		return showImages;
	}
	/**
	 * True when any row has this school_id; save uses it to pick update over insert, so a school
	 * that already has a row gets no second one.
	 */
	private boolean settingExistsForSchool(int schoolId)
	{
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);
		String query = "SELECT * FROM " + TABLE_DISCIPLINESETTINGS + " WHERE " + SCHOOL_ID + " = " + schoolId;
		Cursor cursor = sqDb.rawQuery(query, null);
		cursor.moveToFirst();
		
		int count = cursor.getCount();
		cursor.close();
		return(count > 0);
	}
}
