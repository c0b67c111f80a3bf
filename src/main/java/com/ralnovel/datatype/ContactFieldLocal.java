/*
 * Handles local contact fields: definitions and per-student, per-contact values kept in the local
 * field tables, which are also named in ContactFieldGlobal. Its static helpers delete selected
 * values, prune definitions or values missing from a comma list, and save values with
 * replace-on-conflict in one transaction before nulling the caller's list. Field id "2" is treated
 * specially: its values are never removed by the pruning and deletion helpers.
 * updateFieldSelections resets the selected flag of every local field of a school to "F" and then
 * sets "T" for the ids listed in DemographicsSettings.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.Common;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class ContactFieldLocal {

	// Table Names
	public static final String TABLE_CONTACT_LOCAL_FIELD = "Contact_Local_Field";
	
	public static final String TABLE_CONTACT_FIELD_LOCAL_VAL = "Contact_Local_Field_Values";
	
	// Column names
	
	private static final String ID = "id";
	
	private static final String CNTCT_ID = "contact_id";
	
	private static final String CNTCT_FIELD_ID = "contact_field_id";
	private static final String VALUE = "value";
	
	private static final String STUDENT_ID = "student_id";
	
	private static final String SELECTED = "selected";
	
	private static final String SCHOOLID = "school_id";

	
	private String id;
	private String name;
	private String localOrGlobal;
	private String type;
	private String rights;
	private String value;
	/**
	 * The no-arg constructor sets -1; the five-argument constructor leaves the Java default 0.
	 */
	private long studentId;
	private String contactGuid;
	private String contactid;
	
	public ContactFieldLocal() {
		initialize();
	}
	
	private void initialize() {
		this.id = "";
		this.name = "";
		this.localOrGlobal = "";
		this.type = "";
		this.rights = "";
		this.value = "";
		this.contactGuid = "";
		this.contactid = "";
		this.studentId = -1;
	}
	
	/**
	 * Does not call initialize, so value, contactGuid and contactid stay null and studentId is 0.
	 */
	public ContactFieldLocal(String id, String name, String localOrGlobal, String type, String rights) {
		this.id = id;
		this.name = name;
		this.localOrGlobal = localOrGlobal;
		this.type = type;
		this.rights = rights;
	}
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLocalOrGlobal() {
		return localOrGlobal;
	}
	public void setLocalOrGlobal(String localOrGlobal) {
		this.localOrGlobal = localOrGlobal;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getRights() {
		return rights;
	}
	public void setRights(String rights) {
		this.rights = rights;
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getContactGuid() {
		return contactGuid;
	}
	public void setContactGuid(String contactGuid) {
		this.contactGuid = contactGuid;
	}
	public String getContactid() {
		return contactid;
	}
	public void setContactid(String contactid) {
		this.contactid = contactid;
	}
	
	/**
	 * Deletes value rows of the listed field ids for the current school, skipping the token "2".
	 * For example, "2,5" gives "(contact_field_id=?) AND school_id = N" with {"5"}. An input of
	 * just "2" builds no query, so nothing is deleted.
	 */
	public static void deleteSelectedFieldValues(Context context, String selectedContactField) {
		String query = "";
		if (selectedContactField != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			ArrayList<String> args = new ArrayList<String>();
			String[] separated = selectedContactField.split(",");
			for (int i =0; i < separated.length; i++) {
				// Exact string match, so " 2" with a space is not skipped.
				if (!(separated[i].equals("2"))) {
					if ("".equals(query)) 
						query += "contact_field_id=?";
					else
						query += " OR contact_field_id=?";
					args.add(separated[i]);
				}
			}
			if (!"".equals(query)) {
				query = "(" + query + ") AND "+SCHOOLID+" = "+Utility.getCurrentSchoolId(context);
				sqLiteDatabase.delete(TABLE_CONTACT_FIELD_LOCAL_VAL, query, args.toArray(new String[args.size()]));
			}
		}
	}
	/**
	 * Keeps only the listed local field definitions for the school, binding one "?" per token,
	 * e.g. "3,7" gives "id NOT IN (?,?) AND school_id = 12".
	 */
	public static void deleteNotSelectedContactFields(Context context, String fieldId, int schoolId) {
		String query = "";
		if (fieldId != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			String[] separated = fieldId.split(",");
			for (int i = 0; i < separated.length; i++) {
				
				if (!"".equals(query)) 
					query += ",";
				query += "?";
			}
			query = ID + " NOT IN ("+ query +") AND "+SCHOOLID+" = "+schoolId;	
			
			sqLiteDatabase.delete(TABLE_CONTACT_LOCAL_FIELD, query, separated);
		}
	}
	
	public static void deleteNotSelectedContactFieldValues(Context context, String fieldId, int schoolId) {
		if(fieldId != null) {
			String query = "";
     
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			String[] separated = fieldId.split(",");
			for (int i = 0; i < separated.length; i++) {
				
				if (!"".equals(query)) 
					query += ",";
				query += "?";
			}
			
			// The literal 2 is appended after the placeholders, so "3,7" gives "contact_field_id
			// NOT IN (?,?,2)". Input that splits to no tokens gives "NOT IN (2)", which still
			// protects field 2.
			if (!"".equals(query))
				query += ",";
			query += "2";    // values of field id 2 are always kept
			
			query = CNTCT_FIELD_ID + " NOT IN ("+ query +") AND "+SCHOOLID+" = "+schoolId;
			sqLiteDatabase.delete(TABLE_CONTACT_FIELD_LOCAL_VAL, query, separated);
		}
	}
	
	
	
	/**
	 * Unlike the global version it also stores student_id, so a contact's value is saved per
	 * student. A null list writes nothing, and a failed insert rolls back the whole loop.
	 */
	public static void saveLocalFieldValues(Context context, ArrayList<ContactFieldLocal> contactFieldLocalList, int schoolId) {
		if (contactFieldLocalList != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			try {
				
				sqLiteDatabase.beginTransaction();
				
				for (int i=0; i<contactFieldLocalList.size(); i++) {
					ContactFieldLocal localField = (ContactFieldLocal) contactFieldLocalList.get(i);
					ContentValues contentValues = new ContentValues();
					contentValues.put(CNTCT_ID, localField.getContactid());
					contentValues.put(CNTCT_FIELD_ID, localField.getId().trim());
					contentValues.put(VALUE, localField.getValue());
					contentValues.put(SCHOOLID, schoolId);
					// A field built with the no-arg constructor and no setStudentId call is stored
					// with student_id -1.
					contentValues.put(STUDENT_ID, localField.getStudentId());
					sqLiteDatabase.insertWithOnConflict(TABLE_CONTACT_FIELD_LOCAL_VAL, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
				}			
				sqLiteDatabase.setTransactionSuccessful();
				
			} finally {
				sqLiteDatabase.endTransaction();
			}
		}
		// Each slot of the caller's list becomes null; the size is kept.
		clearList(contactFieldLocalList);
		System.gc();
	}
	/**
	 * Nulls the elements in place; size() is unchanged.
	 */
	private static void clearList(ArrayList<ContactFieldLocal> tempList) {
		if (tempList != null) {
			for (int loop = 0; loop < tempList.size(); loop++) {
				tempList.set(loop, null);
			}
		}
	}

	public void setStudentId(long studentId) {
		this.studentId = studentId;
	}

	public long getStudentId() {
		return studentId;
	}
	
	/**
	 * Makes the selected flags of the school's local fields match the settings: every flag is
	 * reset to "F", then the configured ids are set to "T". The two updates are not wrapped in a
	 * transaction.
	 */
	public static void updateFieldSelections(Context context, int schoolId) throws ADPException {
		DemographicsSettings demographicsSettings;
		// While Common.autoSyncInProgress is set, the sync copy of the settings is read instead of
		// the regular demographics settings.
		if(Common.autoSyncInProgress) {
			demographicsSettings = DemographicsSettings.getSyncSettings(context, schoolId);
		} else {
			demographicsSettings = DemographicsSettings.getDemographicsSettings(context, schoolId);
		}
    	
        SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
        ContentValues contentValues = new ContentValues();

        String where = SCHOOLID + " = " + schoolId;
        
        // Resetting first means a field that was dropped from the settings ends as "F" instead of
        // keeping an earlier "T".
        contentValues.put(SELECTED, "F");
        sqLiteDatabase.update(TABLE_CONTACT_LOCAL_FIELD, contentValues, where, null);
        
        where = where + " AND " + ID + " IN (" + demographicsSettings.getSelectedContactLocalFieldIDs() + ")";
        // put replaces the earlier "F" in the same ContentValues. With ids "3,7" and school 12 the
        // update runs where "school_id = 12 AND id IN (3,7)", the id string being concatenated
        // into the SQL unchanged.
        contentValues.put(SELECTED, "T");
        sqLiteDatabase.update(TABLE_CONTACT_LOCAL_FIELD, contentValues, where, null);
	}
}
