/*
 * Keeps one school's demographic display options in the Demographic_Settings table, one row per
 * school_id: an enable flag, selected field lists with their ID lists for demographics, contacts,
 * local contact fields and staff, three address flags and a show-contacts value. Two separate
 * cached instances exist, one from getDemographicsSettings and one from getSyncSettings. Each is
 * built with defaults, filled by load on first request, and reused until clear or
 * clearSyncSettings drops it. Flags are stored as "T" or "F" text, and save first checks for an
 * existing row to choose between update and insert. getRelationsApnotify reads only the current
 * school's show-contacts column and splits it on commas into Relation objects.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.interfaces.ISettings;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

/*
 * Demographic Options
 */
public class DemographicsSettings implements ISettings
{
	/**
	 * Used to open the database on every load, save and existence check, so a cached instance
	 * keeps the context it was first created with.
	 */
	private Context context;
	// DB params
	private static final String TABLE_DEMOGRAPHICSETTINGS = "Demographic_Settings";
	/**
	 * Column names in Demographic_Settings; load, insert and update all use these same constants,
	 * so a read finds what a write stored.
	 */
	private static final String ENABLEDEMOGRAPHICS = "enable";
	
	private static final String DEMOGRAPHICFIELDS = "sel_db_fields";
	private static final String DEMOGRAPHICFIELDIDS = "sel_db_field_ids";
	
	private static final String CONTACTFILEDS = "sel_contact_fields";
	private static final String CONTACTFIELDIDS = "sel_contact_field_ids";
	private static final String ADDRESSENABLED = "addressEnabled";
	
	private static final String CONTACTADDRESSENABLED = "contactAddressEnabled";
	
	private static final String SHOW_CONTACTS = "show_contacts";
	private static final String SCHOOL_ID = "school_id"; 
	
	private static final String CONTACTLOCALFIELDS = "sel_contact_local_fields";
	private static final String CONTACTLOCALFIELDIDS = "sel_contact_local_field_ids";
	private static final String STAFFFIELDS = "sel_staff_fields";
	private static final String STAFFFIELDIDS = "sel_staff_field_ids";
	
	private static final String STAFFADDRESSENABLED = "staffAddressEnabled";
	
	/**
	 * Cache returned by getDemographicsSettings; it is set only on the first request and reset to
	 * null by clear.
	 */
	private static DemographicsSettings demographicsSettings = null;
	/**
	 * Separate cache for getSyncSettings, independent of the one above, so changing one instance's
	 * fields does not touch the other; clearSyncSettings resets it.
	 */
	private static DemographicsSettings syncSettings = null;
	
	private boolean enable;
	
	// DB fields
	private String selectedDemographicsFields;
	private String selectedDemographicsFieldIDs;
	
	/**
	 * The stored form of this value is what getRelationsApnotify later splits on commas.
	 */
	private String showContacts;
	private String selectedContactFields;
	private String selectedContactFieldIDs;
	private boolean addressEnabled;
	
	private boolean contactAddressEnabled;
	
	private String selectedContactLocalFields;
	private String selectedContactLocalFieldIDs;
	private String selectedStaffFields;
	private String selectedStaffFieldIDs;
	
	private boolean staffAddressEnabled;
	
	/**
	 * Creates and loads the instance only when the cache is empty. Later calls return the cached
	 * object whatever schoolId they pass, so clear must run before another school's settings can
	 * be read.
	 */
	public static DemographicsSettings getDemographicsSettings(Context context, int schoolId) throws ADPException
	{
		if (demographicsSettings == null)
		{
			demographicsSettings = new DemographicsSettings(context, schoolId);
			demographicsSettings.load(schoolId);
		}
		
		return demographicsSettings;
	}
	/**
	 * Same lazy pattern as getDemographicsSettings but over the sync cache; clearSyncSettings must
	 * run first for a new schoolId to be read.
	 */
	public static DemographicsSettings getSyncSettings(Context context, int schoolId) throws ADPException
	{
		if (syncSettings == null)
		{
			syncSettings = new DemographicsSettings(context, schoolId);
			syncSettings.load(schoolId);
		}
		
		return syncSettings;
	}
	
	public static void clearSyncSettings()
	{
		syncSettings = null;
	}
	
	/**
	 * schoolId is not read here; initialize supplies defaults, so a school with no stored row
	 * still yields empty strings and false flags after load.
	 */
	private DemographicsSettings(Context context, int schoolId)
	{
		this.context = context;
		initialize();
	}
	
	private void initialize()
	{
		enable = false;
		
		selectedDemographicsFields = "";
		selectedDemographicsFieldIDs = "";
		
		showContacts = "";
		selectedContactFields = "";
		selectedContactFieldIDs = "";
		addressEnabled = false;
		
		contactAddressEnabled = false;
		
		selectedContactLocalFields = "";
		selectedContactLocalFieldIDs = "";
		selectedStaffFields = "";
		selectedStaffFieldIDs = "";
		staffAddressEnabled = false;
	}
	
	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getSelectedDemographicsFields()
	{
		return selectedDemographicsFields;
	}

	public void setSelectedDemographicsFields(String selectedDemographicsFields)
	{
		this.selectedDemographicsFields = selectedDemographicsFields;
	}

	public String getShowContacts()
	{
		return showContacts;
	}

	public void setShowContacts(String showContacts)
	{
		this.showContacts = showContacts;
	}

	public String getSelectedContactFields()
	{
		return selectedContactFields;
	}

	public void setSelectedContactFields(String selectedContactFields)
	{
		this.selectedContactFields = selectedContactFields;
	}
	
	public String getSelectedContactFieldIDs()
	{
		return selectedContactFieldIDs;
	}

	public void setSelectedContactFieldIDs(String selectedContactFieldIDs)
	{
		this.selectedContactFieldIDs = selectedContactFieldIDs;
	}

	/**
	 * Copies the school's row into the fields. With no matching row the defaults from initialize
	 * stay, and if several rows match, the loop leaves the values of the last one. A flag becomes
	 * true only for the exact text "T", so "F", any other text or a NULL column reads as false.
	 */
	@Override
	public void load(int schoolId) throws ADPException
	{
		// porting the DB data into local param
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);

		String query = "SELECT " + DBHelper.getFieldNames(ENABLEDEMOGRAPHICS, DEMOGRAPHICFIELDS, DEMOGRAPHICFIELDIDS,
				CONTACTFILEDS, CONTACTFIELDIDS, ADDRESSENABLED, CONTACTADDRESSENABLED, SHOW_CONTACTS,
				CONTACTLOCALFIELDS, CONTACTLOCALFIELDIDS, STAFFFIELDS, STAFFFIELDIDS, STAFFADDRESSENABLED)
				+ " FROM " + TABLE_DEMOGRAPHICSETTINGS + " WHERE " + SCHOOL_ID + "=" + schoolId;
		Cursor cursor = sqDb.rawQuery(query, null);

		if (cursor.moveToFirst()) 
		{
			do 
			{
				
				enable = "T".equals(cursor.getString(cursor.getColumnIndex(ENABLEDEMOGRAPHICS)));
				selectedDemographicsFields = cursor.getString(cursor.getColumnIndex(DEMOGRAPHICFIELDS));
				selectedDemographicsFieldIDs = cursor.getString(cursor.getColumnIndex(DEMOGRAPHICFIELDIDS));
				selectedContactFields = cursor.getString(cursor.getColumnIndex(CONTACTFILEDS));
				selectedContactFieldIDs = cursor.getString(cursor.getColumnIndex(CONTACTFIELDIDS));
				addressEnabled = "T".equals(cursor.getString(cursor.getColumnIndex(ADDRESSENABLED)));
				
				contactAddressEnabled = "T".equals(cursor.getString(cursor.getColumnIndex(CONTACTADDRESSENABLED)));
				
				showContacts = cursor.getString(cursor.getColumnIndex(SHOW_CONTACTS));
				
				selectedContactLocalFields = cursor.getString(cursor.getColumnIndex(CONTACTLOCALFIELDS));
				selectedContactLocalFieldIDs = cursor.getString(cursor.getColumnIndex(CONTACTLOCALFIELDIDS));
				selectedStaffFields = cursor.getString(cursor.getColumnIndex(STAFFFIELDS));
				selectedStaffFieldIDs = cursor.getString(cursor.getColumnIndex(STAFFFIELDIDS));
				staffAddressEnabled = "T".equals(cursor.getString(cursor.getColumnIndex(STAFFADDRESSENABLED)));
				
			} while (cursor.moveToNext());
		}
		// Closed after all rows are read, whether or not any row matched.
		cursor.close();
	}
	
	/**
	 * Returns true when at least one row has this school_id; save relies on this so that a school
	 * that already has a row gets an update rather than a second row.
	 */
	private boolean settingExistsForSchool(int schoolId)
	{
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);
		String query = "SELECT * FROM " + TABLE_DEMOGRAPHICSETTINGS + " WHERE " + SCHOOL_ID + " = " + schoolId;
		Cursor cursor = sqDb.rawQuery(query, null);
		cursor.moveToFirst();
		
		int count = cursor.getCount();
		cursor.close();
		return(count > 0);
	}
	
	/**
	 * Builds one Relation per comma-separated name in the current school's stored show_contacts
	 * value. The school comes from Utility.getCurrentSchoolId and the value is read from the
	 * database, so unsaved changes on a cached instance are not reflected.
	 */
	public static ArrayList<Relation> getRelationsApnotify(Context context)
	{
		ArrayList<Relation> relations = new ArrayList<Relation>();
		
		// porting the DB data into local param
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);

		String condition = " WHERE " + SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);
		String query = "SELECT " + DBHelper.getFieldNames(SHOW_CONTACTS) + " FROM " + TABLE_DEMOGRAPHICSETTINGS + condition;
		Cursor cursor = sqDb.rawQuery(query, null);
		System.out.println(cursor.getCount());
		Relation relation = new Relation();
		int lastIndex = 0;
		if (cursor.moveToFirst()) 
		{
			// Only the first matching row is read.
			String str = DBHelper.getValue(cursor.getString(cursor.getColumnIndex(SHOW_CONTACTS)));
			int i = str.indexOf(",");			
			// The loop ends when no comma remains and indexOf returns -1. A comma at index 0 also
			// stops it at once, so ",A" comes back as the single name ",A". Trace for "A,B,C": i=1
			// gives "A" and lastIndex 2, i=3 gives "B" and lastIndex 4, then i=-1 ends the loop.
			while(i > 0)
			{
				relation.setName(str.substring(lastIndex, i));
				relations.add(relation);
				// A fresh Relation is created after each add, so the list never holds the same
				// object twice.
				relation = new Relation();
				lastIndex = i+1;
				i = str.indexOf(",", lastIndex);
			}
			// Adds the text after the last comma, "C" in the example above. An empty value yields
			// an empty list, while a trailing comma as in "A," adds an empty name after "A".
			if(str.length() > 0)
			{
				relation.setName(str.substring(lastIndex, str.length()));
				relations.add(relation);
			}
		}
		cursor.close();
		return relations;
	}
	
	/**
	 * Writes the same in-memory values either way: update when a row for the school exists,
	 * otherwise insert.
	 */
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
	 * Writes every field plus school_id as a new row, turning each flag into "T" or "F" so load
	 * can read it back.
	 */
	private void insert(int schoolId)
	{
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
		
		if (enable)
		{
			values.put(ENABLEDEMOGRAPHICS, "T");
		}
		else
		{
			values.put(ENABLEDEMOGRAPHICS, "F");
		}
		if (addressEnabled)
		{
			values.put(ADDRESSENABLED, "T");
		}
		else
		{
			values.put(ADDRESSENABLED, "F");
		}
		if (contactAddressEnabled)
		{
			values.put(CONTACTADDRESSENABLED, "T");
		}
		else
		{
			values.put(CONTACTADDRESSENABLED, "F");
		}
		
		values.put(DEMOGRAPHICFIELDS, selectedDemographicsFields);
		values.put(DEMOGRAPHICFIELDIDS, selectedDemographicsFieldIDs);
		values.put(CONTACTFILEDS, selectedContactFields);
		values.put(CONTACTFIELDIDS, selectedContactFieldIDs);
		values.put(SHOW_CONTACTS, showContacts);
		// school_id is set only on insert; update finds its row through the WHERE clause instead.
		values.put(SCHOOL_ID, schoolId);
		
		values.put(CONTACTLOCALFIELDS, selectedContactLocalFields);
		values.put(CONTACTLOCALFIELDIDS, selectedContactLocalFieldIDs);
		values.put(STAFFFIELDS, selectedStaffFields);
		values.put(STAFFFIELDIDS, selectedStaffFieldIDs);
		if (staffAddressEnabled)
		{
			values.put(STAFFADDRESSENABLED, "T");
		}
		else
		{
			values.put(STAFFADDRESSENABLED, "F");
		}
		sqDb.insert(TABLE_DEMOGRAPHICSETTINGS, null, values);
	}
	
	/**
	 * Overwrites the setting columns of the rows whose school_id matches, writing the same columns
	 * as insert except school_id.
	 */
	private void update(int schoolId)
	{
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
		
		if (enable)
		{
			values.put(ENABLEDEMOGRAPHICS, "T");
		}
		else
		{
			values.put(ENABLEDEMOGRAPHICS, "F");
		}
		if (addressEnabled)
		{
			values.put(ADDRESSENABLED, "T");
		}
		else
		{
			values.put(ADDRESSENABLED, "F");
		}
		
		if (contactAddressEnabled)
		{
			values.put(CONTACTADDRESSENABLED, "T");
		}
		else
		{
			values.put(CONTACTADDRESSENABLED, "F");
		}
		
		values.put(DEMOGRAPHICFIELDS, selectedDemographicsFields);
		values.put(DEMOGRAPHICFIELDIDS, selectedDemographicsFieldIDs);
		values.put(CONTACTFILEDS, selectedContactFields);
		values.put(CONTACTFIELDIDS, selectedContactFieldIDs);
		values.put(SHOW_CONTACTS, showContacts);
		
		values.put(CONTACTLOCALFIELDS, selectedContactLocalFields);
		values.put(CONTACTLOCALFIELDIDS, selectedContactLocalFieldIDs);
		values.put(STAFFFIELDS, selectedStaffFields);
		values.put(STAFFFIELDIDS, selectedStaffFieldIDs);
		
		if (staffAddressEnabled)
		{
			values.put(STAFFADDRESSENABLED, "T");
		}
		else
		{
			values.put(STAFFADDRESSENABLED, "F");
		}
		
		sqDb.update(TABLE_DEMOGRAPHICSETTINGS, values, SCHOOL_ID + " = " + schoolId, null);
	}
	
	/**
	 * Drops only the getDemographicsSettings cache; the sync cache stays until clearSyncSettings
	 * is called.
	 */
	public static void clear()
	{
		demographicsSettings = null;
	}

	public String getSelectedDemographicsFieldIDs()
	{
		return selectedDemographicsFieldIDs;
	}

	public void setSelectedDemographicsFieldIDs(String selectedDemographicsFieldIDs)
	{
		this.selectedDemographicsFieldIDs = selectedDemographicsFieldIDs;
	}

	public void setAddressEnabled(boolean addressEnabled)
	{
		this.addressEnabled = addressEnabled;
	}

	public boolean isAddressEnabled()
	{
		return addressEnabled;
	}
	public void setContactAddressEnabled(boolean contactAddressEnabled)
	{
		this.contactAddressEnabled = contactAddressEnabled;
	}

	public boolean isContactAddressEnabled()
	{
		return contactAddressEnabled;
	}
	public void setSelectedContactLocalFields(String selectedContactLocalFields)
	{
		this.selectedContactLocalFields = selectedContactLocalFields;
	}
	
	public String getSelectedContactLocalFields()
	{
		return selectedContactLocalFields;
	}
	public void setSelectedContactLocalFieldIDs(String selectedContactLocalFieldIDs)
	{
		this.selectedContactLocalFieldIDs = selectedContactLocalFieldIDs;
	}
	
	public String getSelectedContactLocalFieldIDs()
	{
		return selectedContactLocalFieldIDs;
	}
	public void setSelectedStaffFields(String selectedStaffFields)
	{
		this.selectedStaffFields = selectedStaffFields;
	}
	
	public String getSelectedStaffFields()
	{
		return selectedStaffFields;
	}
	public void setSelectedStaffFieldIDs(String selectedStaffFieldIDs)
	{
		this.selectedStaffFieldIDs = selectedStaffFieldIDs;
	}
	
	public String getSelectedStaffFieldIDs()
	{
		return selectedStaffFieldIDs;
	}
	
	public void setStaffAddressEnabled(boolean staffAddressEnabled)
	{
		this.staffAddressEnabled = staffAddressEnabled;
	}
	
	public boolean isStaffAddressEnabled()
	{
		return staffAddressEnabled;
	}

	
}
