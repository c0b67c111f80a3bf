/*
 * Keeps one school's general settings in memory and splits their storage in two. Grade levels,
 * filtered grade levels, the show-pictures flag, the school name and the year live in the
 * General_Settings table, one row per school_id. Name view, auto sync and the sync interval live
 * in the default shared preferences, which every school shares. Callers obtain one of two lazily
 * created instances, which load() fills from both stores. After changing fields they call save(),
 * which writes the table row and the preferences together.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.interfaces.ISettings;
import com.ralnovel.util.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class GeneralSettings implements ISettings{
	private static final String TABLE_GENERALSETTINGS = "General_Settings";
	
	private static final String GRADElEVELS = "grade_levels";
	private static final String AUTOSYNC = "autosync";
	private static final String AUTOSYNCINTERVAL = "sync_interval";
	private static final String SHOWPICS = "show_pics";
	private static final String NAMEVIEW = "name_view";
	private static final String FILTEREDGRADElEVELS = "filtered_gradelevels";
	private static final String SCHOOL_NAME = "school_name";
	private static final String SCHOOL_ID = "school_id";
	private static final String YEAR = "year";
	
	private Context context;
	private SharedPreferences preferences;
    private String selectedGradeLevels;
    private boolean enableAutoSync;
    private String selectedAutoSyncInterval;
    private boolean showStudentPictures;
    /**
     * Cached across every instance; it is filled from the resources of whichever Context first
     * calls getNameViewOptions.
     */
    private static String[] nameViewOptions;
    private static GeneralSettings generalSettings;
    private static GeneralSettings syncSettings;
    private String filteredGradeLevels;
    private String currentSchool;
    private int selectedNameView;
    private String year;
    
	/**
	 * Creates and loads the shared instance only on the first call. Later calls return that cached
	 * object whatever schoolId they pass, until clear() resets it.
	 */
	public static GeneralSettings getGeneralSettings(Context context, int schoolId) throws ADPException {
    	if(generalSettings == null) {
    		generalSettings = new GeneralSettings(context, schoolId);
    		generalSettings.load(schoolId);
    	}
    	return generalSettings;
    }
    
	/**
	 * A second cached instance, separate from the one getGeneralSettings returns, so editing one
	 * does not change the other. clearSyncSettings() discards it so that the next call reloads
	 * from storage.
	 */
	public static GeneralSettings getSyncSettings(Context context, int schoolId) throws ADPException {
    	if(syncSettings == null) {
    		syncSettings = new GeneralSettings(context, schoolId);
    		syncSettings.load(schoolId);
    	}
    	return syncSettings;
    }
        
	public static void clearSyncSettings() {
    	syncSettings = null;
    }
    
    /**
     * schoolId is not stored; callers pass it again to load() and save().
     */
    private GeneralSettings(Context context, int schoolId) {
    	this.context = context;
    	initialize();
    }
    
    /**
     * Gives every field a non-null default, so the list getters and save() work even when no table
     * row exists for the school.
     */
    private void initialize() {
    	preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    	currentSchool = "";
    	selectedGradeLevels = "";
    	enableAutoSync = false;
    	selectedAutoSyncInterval = "";
    	showStudentPictures = false;
    	selectedNameView = 0;
        filteredGradeLevels = "";
        year = "";
    }
    
	public String getCurrentSchool() {
        return currentSchool;
    }
    public void setCurrentSchool(String currentSchool) {
        this.currentSchool = currentSchool;
    }
    
    public String getSelectedGradeLevels() {
        return selectedGradeLevels;
    }
    /**
     * Splits the stored comma-joined string, for example "K,1,2" into ["K", "1", "2"]. An empty
     * string yields a one-element list holding an empty string, not an empty list.
     */
    public ArrayList<String> getSelectedGradeLevelsList() {
        String[] levels = selectedGradeLevels.split(",");
        return new ArrayList<String>(Arrays.asList(levels));
    }
    
	public void setSelectedGradeLevels(String selectedGradeLevels) {
        this.selectedGradeLevels = selectedGradeLevels;
    }
    public boolean isEnableAutoSync() {
        return enableAutoSync;
    }
    
	public void setEnableAutoSync(boolean enableAutoSync) {
        this.enableAutoSync = enableAutoSync;
    }
    
	public String getSelectedAutoSyncInterval() {
        return selectedAutoSyncInterval;
    }
    public void setSelectedAutoSyncInterval(String selectedAutoSyncInterval) {
        this.selectedAutoSyncInterval = selectedAutoSyncInterval;
    }
    
	public boolean isShowStudentPictures() {
        return showStudentPictures;
    }
    public void setShowStudentPictures(boolean showStudentPictures) {
        this.showStudentPictures = showStudentPictures;
    }
    
   /**
    * The array is built once from three string resources and then reused, so a later change of
    * locale does not rebuild it.
    */
   public static String[] getNameViewOptions(Context context) {
		if(nameViewOptions == null) {
			nameViewOptions = new String[] {context.getResources().getString(R.string.lastname_comma_firstname), 
					context.getResources().getString(R.string.firstname_space_lastname),
					context.getResources().getString(R.string.firstname_space_middlename_space_lastname)};
		}
		return nameViewOptions;
   }

    @Override
    public void load(int schoolId) throws ADPException {
        // load data from DB
    	SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
        // Asks DBHelper.getFieldNames for the select list of the five table columns that this
        // class reads.
        String fieldNames = DBHelper.getFieldNames(GRADElEVELS, FILTEREDGRADElEVELS, SHOWPICS, SCHOOL_NAME, YEAR);
        String selectQuery = "SELECT "+fieldNames+" FROM " + TABLE_GENERALSETTINGS + 
        		" WHERE " + SCHOOL_ID + " = " + schoolId;

        Cursor cursor = database.rawQuery(selectQuery, null);
        // If several rows match the school id, each pass overwrites the fields, so the values from
        // the last row remain. If none match, the defaults or the previously loaded values stay.
        if (cursor.moveToFirst()) {
            do {
            	selectedGradeLevels =  cursor.getString(cursor.getColumnIndex(GRADElEVELS));
                filteredGradeLevels = cursor.getString(cursor.getColumnIndex(FILTEREDGRADElEVELS));
                // The column holds "T" or "F". Any other value, including null, reads as false.
                showStudentPictures = "T".equals(cursor.getString(cursor.getColumnIndex(SHOWPICS)));
                currentSchool =  cursor.getString(cursor.getColumnIndex(SCHOOL_NAME));
                year = cursor.getString(cursor.getColumnIndex(YEAR));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // name view and auto sync settings live in shared preferences, not in the table
        selectedNameView = preferences.getInt(NAMEVIEW, 0);
        enableAutoSync = preferences.getBoolean(AUTOSYNC, false);
    	selectedAutoSyncInterval = preferences.getString(AUTOSYNCINTERVAL, "");
    }
    
    @Override
    public void save(int schoolId) {
    	// Performs an upsert: it updates the school's row when one exists and otherwise inserts a
    	// new row carrying the school id. Preferences are written in both cases.
    	if(settingExistsForSchool(schoolId)) {
    		update(schoolId);
    	}
    	else {
    		insert(schoolId);
    	}
    	savePreferenceData();
    }
    
    private void savePreferenceData() {
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt(NAMEVIEW, selectedNameView);
    	editor.putBoolean(AUTOSYNC, enableAutoSync);
    	editor.putString(AUTOSYNCINTERVAL, selectedAutoSyncInterval);
        // apply() commits the edit in memory at once and writes it to disk in the background, so
        // save() returns without waiting for the disk.
        editor.apply();
    }

    private void insert(int schoolId) {
    	SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
    	ContentValues insertValues = new ContentValues();
    	insertValues.put(GRADElEVELS, selectedGradeLevels);
    	insertValues.put(FILTEREDGRADElEVELS, filteredGradeLevels);
    	if(showStudentPictures) {
    		insertValues.put(SHOWPICS, "T");
    	}
    	else {
    		insertValues.put(SHOWPICS, "F");
    	}
    	insertValues.put(SCHOOL_NAME, currentSchool);
    	insertValues.put(YEAR, year);
    	insertValues.put(SCHOOL_ID, schoolId);
    	sqLiteDatabase.insert(TABLE_GENERALSETTINGS, null, insertValues);
    }

    private void update(int schoolId) {
    	SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(GRADElEVELS, selectedGradeLevels);
    	updateValues.put(FILTEREDGRADElEVELS, filteredGradeLevels);
    	if(showStudentPictures) {
    		updateValues.put(SHOWPICS, "T");
    	}
    	else {
    		updateValues.put(SHOWPICS, "F");
    	}
    	updateValues.put(SCHOOL_NAME, currentSchool);
    	updateValues.put(YEAR, year);
    	// school_id is used only in the WHERE clause, so the row keeps its key; the other five
    	// columns are overwritten.
    	sqLiteDatabase.update(TABLE_GENERALSETTINGS, updateValues, SCHOOL_ID + " = " + schoolId, null);
    }
    
    private boolean settingExistsForSchool(int schoolId) {
    	SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
    	Cursor tempCursor = sqLiteDatabase. rawQuery("SELECT * FROM " + TABLE_GENERALSETTINGS + " WHERE "+ SCHOOL_ID + " = " + schoolId, null);
		tempCursor.moveToFirst();
		// Only the row count matters; moveToFirst's result is ignored.
		boolean isDataAvailable = tempCursor.getCount() >0;
		tempCursor.close();
	    return isDataAvailable;
    }

	public static void clear() {
		generalSettings = null;
	}
	
    public String getFilteredGradeLevels() {
        return filteredGradeLevels;
    }
    public ArrayList<String> getFilteredGradeLevelsList() {
        String[] levels = filteredGradeLevels.split(",");
        return new ArrayList<String>(Arrays.asList(levels));
    }
	public void setFilteredGradeLevels(String selectedGradeLevels) {
		this.filteredGradeLevels = selectedGradeLevels;
    }
	/**
	 * Joins the list with commas and no trailing separator, for example ["K", "1"] to "K,1"; an
	 * empty list gives "". The result is saved right away, so this overload also writes the table
	 * row and the preferences.
	 */
	public void setFilteredGradeLevels(ArrayList<String> selectedGradeLevels, int schoolId) {
		String selectedGradeLevelsStrng = "";
		for(int i = 0; i < selectedGradeLevels.size(); i++) {
			selectedGradeLevelsStrng += selectedGradeLevels.get(i);
			if(i != selectedGradeLevels.size() -1) {
				selectedGradeLevelsStrng += ",";
			}
		}
		this.filteredGradeLevels = selectedGradeLevelsStrng;
		save(schoolId);
    }

	public void setYear(String year) {
		this.year = year;
	}
	
	public String getYear() {
		return year;
	}
	
	public void setSelectedNameView(int selectedNameView) {
		this.selectedNameView = selectedNameView;
	}
	
	public int getSelectedNameView() {
		return selectedNameView;
	}

}
