/*
 * Stores contact field definitions (id, name, local/global flag, type, rights) plus a per-contact
 * value, and provides static helpers that read and write them in SQLite through DBHelper. save
 * sends each definition to the global or local field table according to its "G" flag, and
 * saveGlobalFieldValues writes values to the global values table. Both write inside one
 * transaction with replace-on-conflict and then set every entry of the caller's list to null, so
 * the list must not be reused afterwards. The delete helpers prune definitions or values for one
 * school. Two instance methods join values with the Contacts and Students tables and return maps
 * keyed by "lastname;firstname".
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
import java.util.HashMap;

public class ContactFieldGlobal {

	// Table Names
	public static final String TABLE_CONTACT_GLOBAL_FIELD = "Contact_Global_Field";
	/**
	 * Same table name string as ContactFieldLocal.TABLE_CONTACT_LOCAL_FIELD; save writes every
	 * field whose flag is not "G" here.
	 */
	public static final String TABLE_CONTACT_LOCAL_FIELD = "Contact_Local_Field";
	public static final String TABLE_CONTACT_FIELD_GLOBAL_VAL = "Contact_Global_Field_Values";
	public static final String TABLE_CONTACT_FIELD_LOCAL_VAL = "Contact_Local_Field_Values";
	

	// Column names
	
	public static final String ID = "id";	
	public static final String NAME = "name";
	public static final String CNTCT_ID = "contact_id";
	public static final String RIGHTS = "rights";
	public static final String LOCALORGLOBAL = "localglobal";
	public static final String TYPE = "type";
	public static final String SCHOOLID = "school_id";
	public static final String CNTCT_FIELD_ID = "contact_field_id";
	public static final String VALUE = "value";
	/**
	 * Same column string as ID ("id").
	 */
	public static final String FIELD_ID = "id";
	
	private String id;
	private String name;
	private String localOrGlobal;
	private String type;
	private String rights;
	private String value;
	private String contactGuid;
	private String contactid;
	/**
	 * Kept in memory only; none of the save methods here write it to a table.
	 */
	private boolean selected;
	
	/**
	 * Starting every string at "" means the getters return non-null values, which save and
	 * saveGlobalFieldValues rely on when they call equals and trim.
	 */
	public ContactFieldGlobal() {
		initialize();
	}
	private void initialize() {
		this.id = "";
		this.name = "";
		this.localOrGlobal = "";
		this.type = "";
		this.rights = "";
		this.contactGuid = "";
		this.contactid = "";
		this.value = "";
		this.selected = false;
	}
	
	/**
	 * Does not call initialize, so value, contactGuid and contactid stay null and selected stays
	 * false.
	 */
	public ContactFieldGlobal(String id, String name, String localOrGlobal, String type, String rights) {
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
	
	
	
	public static ArrayList<ContactFieldGlobal> getContactGlobalFields(Context context, int schoolId) {
		return getContactFields(context, TABLE_CONTACT_GLOBAL_FIELD, schoolId);
	}
	
	public static ArrayList<ContactFieldGlobal> getContactLocalFields(Context context, int schoolId) {
		return getContactFields(context, TABLE_CONTACT_LOCAL_FIELD, schoolId);
	}
	
	/**
	 * Reads every definition of one school from the given table in cursor order, one object per
	 * row; the value and contact fields are left null by the five-argument constructor.
	 */
	public static ArrayList<ContactFieldGlobal> getContactFields(Context context, String table, int schoolId) {

	
		ArrayList<ContactFieldGlobal> contactFieldList = new ArrayList<ContactFieldGlobal>();
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
	
		// schoolId is an int, so it is concatenated straight into the SQL, e.g. 12 gives " WHERE
		// school_id = 12".
		String selectedFields = " WHERE " + SCHOOLID + " = " + schoolId;
		Cursor dbCursor = sqLiteDatabase.rawQuery("SELECT " + DBHelper.getFieldNames("CF." + ID, "CF." + NAME, 
				"CF." + LOCALORGLOBAL, "CF." + RIGHTS, "CF." + TYPE) 
				+ " FROM " + table + " as CF" + selectedFields, null);
		// moveToFirst returns false on an empty result, so an empty list is returned rather than
		// null.
		if (dbCursor.moveToFirst()) {
			do {
				String id = DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(ID)));
				String name = DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(NAME)));
				String localGlobal = DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(LOCALORGLOBAL)));
				String rights= DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(RIGHTS)));
				String type = DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(TYPE)));
				
			
				contactFieldList.add(new ContactFieldGlobal(id, name, localGlobal, type, rights));
			} while (dbCursor.moveToNext());
		}
		dbCursor.close();
		return contactFieldList;
	}
	
	/**
	 * Removes definitions for the school from both the global and the local field table; the value
	 * tables are left untouched.
	 */
	public static void delete(Context context, int schoolId) {

		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		String where = SCHOOLID + " = " + schoolId; 
		
		sqLiteDatabase.delete(TABLE_CONTACT_GLOBAL_FIELD, where, null);
		sqLiteDatabase.delete(TABLE_CONTACT_LOCAL_FIELD, where, null);
	}
	
	/**
	 * Nothing is written for a null list, and clearList ignores null, so null input simply
	 * returns.
	 */
	public static void save(Context context, ArrayList<ContactFieldGlobal> contactFieldGlobalList, int schoolId) throws ADPException {
		if (contactFieldGlobalList != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			try {
				
				sqLiteDatabase.beginTransaction();
				for (int i = 0; i < contactFieldGlobalList.size(); i++) {
					ContactFieldGlobal singleContact = (ContactFieldGlobal) contactFieldGlobalList.get(i);
					// Exact, case-sensitive match: "G" goes to the global table and anything else,
					// including "" or "g", goes to the local table. localOrGlobal must be non-null
					// here.
					if (singleContact.getLocalOrGlobal().equals("G")) {
						ContentValues contentValues = new ContentValues();
						contentValues.put(ID, singleContact.getId());
						contentValues.put(NAME, singleContact.getName());
						contentValues.put(LOCALORGLOBAL, singleContact.getLocalOrGlobal());
						contentValues.put(ContactFieldGlobal.TYPE, singleContact.getType());
						contentValues.put(RIGHTS, singleContact.getRights());
						contentValues.put(SCHOOLID, schoolId);
						
						// CONFLICT_REPLACE deletes any existing row that breaks a uniqueness
						// constraint and inserts this one, so saving the same field twice leaves a
						// single, updated row.
						sqLiteDatabase.insertWithOnConflict(TABLE_CONTACT_GLOBAL_FIELD, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
					} else {
						ContentValues contentValues = new ContentValues();
						contentValues.put(ID, singleContact.getId());
						contentValues.put(NAME, singleContact.getName());
						contentValues.put(LOCALORGLOBAL, singleContact.getLocalOrGlobal());
						contentValues.put(ContactFieldGlobal.TYPE, singleContact.getType());
						contentValues.put(RIGHTS, singleContact.getRights());
						contentValues.put(SCHOOLID, schoolId);
						sqLiteDatabase.insertWithOnConflict(TABLE_CONTACT_LOCAL_FIELD, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}			
				// Marks the batch for commit; if any insert throws, endTransaction in finally runs
				// without this mark and rolls back every insert in the loop.
				sqLiteDatabase.setTransactionSuccessful();
			} finally{
				sqLiteDatabase.endTransaction();
			}
		}
		// The list keeps its size but every slot becomes null; a list of three fields becomes
		// [null, null, null] for the caller.
		clearList(contactFieldGlobalList);
		System.gc();
	}
	
	/**
	 * Sets each element to null in place instead of calling clear(), so size() is unchanged.
	 */
	private static void clearList(ArrayList<ContactFieldGlobal> tempList) {
		if (tempList != null) {
			for (int loop = 0; loop < tempList.size(); loop++) {
				tempList.set(loop, null);
			}
		}
	}
	
	/**
	 * Writes one value row per element: contact_id from getContactid, the trimmed field id, the
	 * value and schoolId. The same transaction, rollback and list-clearing rules as save apply.
	 */
	public static void saveGlobalFieldValues(Context context, ArrayList<ContactFieldGlobal> contactFieldGlobalList, int schoolId) throws ADPException {
		if (contactFieldGlobalList != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			try {
				
				sqLiteDatabase.beginTransaction();
				
				for (int i = 0; i < contactFieldGlobalList.size(); i++) {
					ContactFieldGlobal globalField = (ContactFieldGlobal) contactFieldGlobalList.get(i);
					ContentValues contentValues = new ContentValues();
					contentValues.put(CNTCT_ID, globalField.getContactid());
					// Trimmed so that an id of " 5" is stored as "5"; getId must not return null.
					contentValues.put(CNTCT_FIELD_ID, globalField.getId().trim());
					contentValues.put(VALUE, globalField.getValue());
					contentValues.put(SCHOOLID, schoolId);	
						
						sqLiteDatabase.insertWithOnConflict(TABLE_CONTACT_FIELD_GLOBAL_VAL, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
							
					
				}			
				sqLiteDatabase.setTransactionSuccessful();
			} finally{
				sqLiteDatabase.endTransaction();
			}
		}
		clearList(contactFieldGlobalList);
		System.gc();
		
	}

	/**
	 * Turns a comma list into one bound "contact_field_id=?" term per token. For example, "3,7"
	 * gives "(contact_field_id=? OR contact_field_id=?) AND school_id = N" with arguments
	 * {"3","7"}. Tokens are not trimmed, and the school comes from Utility.getCurrentSchoolId
	 * rather than a parameter.
	 */
	public static void deleteSelectedFieldValues(Context context, String selectedContactField) {
		String query = "";
		if(selectedContactField != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			String[] separated = selectedContactField.split(",");
			for(int i=0; i < separated.length; i++) {
				if("".equals(query)) 
						query += "contact_field_id=?";
				else
					query += " OR contact_field_id=?";
			}
			// The else branch runs only when split yields no tokens, such as for ","; it binds an
			// empty array and deletes every global value row of the current school.
			if(!"".equals(query))
				query = "(" + query + ") AND "+SCHOOLID+" = "+Utility.getCurrentSchoolId(context);
			else
				query = SCHOOLID+" = "+Utility.getCurrentSchoolId(context);
			sqLiteDatabase.delete(TABLE_CONTACT_FIELD_GLOBAL_VAL, query, separated);
		}
		
	}
	/**
	 * Keeps only the listed global field definitions for the school. For example, "3,7" with
	 * school 12 gives "id NOT IN (?,?) AND school_id = 12" bound to {"3","7"}.
	 */
	public static void deleteNotSelectedContactFields(Context context, String fieldId, int schoolId) {
		String query = "";
		if(fieldId != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			String[] separated = fieldId.split(",");
			for(int i=0; i < separated.length; i++) {
				
				if(!"".equals(query)) 
					query += ",";
				query += "?";
			}
			query = ID + " NOT IN ("+ query +") AND "+SCHOOLID+" = "+schoolId;	
			
			sqLiteDatabase.delete(TABLE_CONTACT_GLOBAL_FIELD, query, separated);
		}
	}
	
	/**
	 * Same pruning as deleteNotSelectedContactFields, applied to value rows through
	 * contact_field_id, so values whose field id is not in the list are removed.
	 */
	public static void deleteNotSelectedContactFieldValues(Context context, String fieldId, int schoolId) {
		if(fieldId != null) {
			String query = "";
     
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			String[] separated = fieldId.split(",");
			for(int i=0; i < separated.length; i++) {
				
				if(!"".equals(query)) 
					query += ",";
				query += "?";
			}
			query = CNTCT_FIELD_ID + " NOT IN ("+ query +") AND "+SCHOOLID+" = "+schoolId;	
			
			sqLiteDatabase.delete(TABLE_CONTACT_FIELD_GLOBAL_VAL, query, separated);
		}
	}
	/**
	 * Runs one bound query per contact id for a single field and uses no instance state. Each
	 * result row becomes its own one-entry map, so two contacts with the same name do not
	 * overwrite each other. Results follow the order of contactidlist.
	 */
	public ArrayList<HashMap<String, String>> getContactFieldValues(ArrayList <String> contactidlist, Context context, String contactFieldId) {
		 
		ArrayList<HashMap<String, String>> ContactIdValues = new ArrayList<HashMap<String, String>>();
	
	    Cursor cursor;
		for(int k=0; k<contactidlist.size(); k++) {
			String query = "SELECT STV.value,STV.contact_id, ST.firstname, ST.lastname FROM Contacts as ST INNER JOIN "+ TABLE_CONTACT_FIELD_GLOBAL_VAL +" as STV " +
		 		" ON ST.id = STV.contact_id where contact_field_id = ? AND contact_id = ?";
		    cursor =  DBHelper.getSQLiteDatabase(context).rawQuery(query, new String[] { contactFieldId, contactidlist.get(k) });
		 
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						HashMap<String,String> lRow = new HashMap<String, String>();
						// The key is "lastname;firstname" with any commas in the names turned into
						// ';'. For example, lastname "Lee, Jr" and firstname "Ann" give the key
						// "Lee; Jr;Ann", whose value is the field value.
						lRow.put(cursor.getString(cursor.getColumnIndex("lastname")).replaceAll(",", ";") + ";" + cursor.getString(cursor.getColumnIndex("firstname")).replaceAll(",", ";"), cursor.getString(cursor.getColumnIndex(VALUE)));
						ContactIdValues.add(lRow);
						
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
		}
				
		return ContactIdValues;
	}
	
	/**
	 * For each student, joins Students, Student_Contacts, Contacts, local field definitions and
	 * local field values, keeping only value rows equal to 'Y' for that student's contacts. Each
	 * row yields a one-entry map keyed "lastname;firstname"; commas in names are left as they are.
	 */
	public ArrayList<HashMap<String, String>> getContactFieldValuesForPrimary(ArrayList <Student> stdntlist, Context context) {
		 
		ArrayList<HashMap<String, String>> PrimaryContact = new ArrayList<HashMap<String, String>>();
	
	    Cursor cursor;
		for(int k=0; k<stdntlist.size(); k++) {
			long studentId = stdntlist.get(k).getStudentId();
			// The long student id is inserted as a quoted literal, e.g. ST.id='42'.
			String query = "SELECT ST.id, ST.lastname, STC.contact_id, STC.relationship, CNTCT.lastname, CNTCT.firstname, CNTCT.middlename, CNTCT.guid,"+
					"CLF."+NAME+",CLFV."+VALUE+" FROM  Students as ST,Contacts as CNTCT,Student_Contacts"+
					" as STC,"+TABLE_CONTACT_LOCAL_FIELD+" CLF,"+TABLE_CONTACT_FIELD_LOCAL_VAL+" as CLFV where  ST.id='"+studentId+"' AND "+
				    "CLFV."+VALUE+"='Y' AND ST.id = STC.student_id AND STC."+
					CNTCT_ID+" = CNTCT.id AND CLF."+ID+" = CLFV."+CNTCT_FIELD_ID+" AND "+
					"CLFV.student_id = ST.id AND CNTCT.id = CLFV."+CNTCT_ID+" ";
		    cursor =  DBHelper.getSQLiteDatabase(context).rawQuery(query,null);
		 
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						
						HashMap<String, String> tempHashMapList = new HashMap<String, String>();
						// The stored value is always "Y", because the WHERE clause only keeps
						// value rows equal to 'Y'.
						tempHashMapList.put((cursor.getString(cursor.getColumnIndex("lastname")) + ";" + cursor.getString(cursor.getColumnIndex("firstname"))), 
								cursor.getString(cursor.getColumnIndex(ContactFieldGlobal.VALUE)));
						PrimaryContact.add(tempHashMapList);
											
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
		}
				
		return PrimaryContact;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
	
}
