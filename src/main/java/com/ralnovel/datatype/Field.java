/*
 * Models one dynamic field and holds the static helpers that move such fields between caller lists
 * and the SQLite tables for student and staff fields. A Field object can stand for a field
 * definition (id, name, type, rights) or for a value row (field_id, value, and a student_id or
 * staff guid). The save helpers insert or replace a whole list in one transaction and then null
 * out the list's slots. The delete and selection helpers always limit their work to one school id.
 * Field id 27 gets special handling for user type "T".
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.Common;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Definition rows use id, name, type and rights, and value rows use field_id, value, student_id or
 * guid, so only the members for one role are meaningful on a given instance.
 */
public class Field {
	
	/**
	 * Definition tables and value tables come in student/staff pairs, and each pair's helpers
	 * below mirror each other almost line for line.
	 */
	public static final String TABLE_STUDENT_FIELDS = "Student_Fields";
	public static final String TABLE_STAFF_FIELDS = "Staff_Fields";
	public static final String TABLE_STUDENT_FIELD_VALUES = "Student_Field_Values";
	public static final String TABLE_STAFF_FIELD_VALUES = "Staff_Field_Values";
	public static final String TABLE_CONTACT_FIELD ="Contact_Field";
	
	/**
	 * The definition-table column names, also reused as ContentValues keys when saving
	 * definitions.
	 */
	public static final String ID="id";
	public static final String NAME="name";
	public static final String TYPE="type";
	public static final String RIGHTS="rights";
	/**
	 * Private because only the two update*Selections methods write it, storing "T" or "F".
	 */
	private static final String SELECTED="selected";
	public static final String SCHOOLID="school_id";
	public static final String STUDENT_ID="student_id";
	
	//Student Fields Table
	public static final String SF_NAME="name";
	
	public static final String CF_NAME="name";
	
	//Student Fields Values Table
	public static final String FLD_ID="field_id";
	/**
	 * VALUE and FLD_VALUE name the same column, as do STUDENT_ID and FLD_STUDENT_ID, so either
	 * constant of a pair produces identical SQL.
	 */
	public static final String VALUE="value";
	public static final String FLD_STUDENT_ID="student_id";

	//Staff Fields Values Table
	public static final String FLD_VALUE="value";
	public static final String FLD_STAFF_ID="staff_id";


	/**
	 * Student key of a student value row, written to the student_id column by
	 * saveStudentFieldValues and read by getFieldSelection.
	 */
	private long student_id;
	/**
	 * Id of the field definition that a value row belongs to, stored in the field_id column.
	 */
	private long field_id;
	
	private String id;
	private String name;
	private String type;
	private String rights;
	private String schoolID;
	private String value;
	/**
	 * For staff value rows, this string is written to the staff_id column in place of a numeric
	 * id.
	 */
	private String guid;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public long getField_id() {
		return field_id;
	}

	public void setField_id(long field_id) {
		this.field_id = field_id;
	}

	public long getStudent_id() {
		return student_id;
	}

	public void setStudent_id(long student_id) {
		this.student_id = student_id;
	}

	public Field() {
		initialize();
	}

	/**
	 * Strings start empty rather than null, so getters never return null until a setter stores
	 * one; both numeric ids start at -1.
	 */
	private void initialize() {
		this.id = "";
		this.name = "";
		this.type = "";
		this.rights = "";
		this.schoolID = "";
		this.value = "";
		student_id = -1;
		guid = "";
		field_id=-1;

	}

	/**
	 * Builds a definition entry for the read helpers; unlike initialize(), field_id is not set
	 * here and stays at the long default of 0.
	 */
	private Field(String key, String value) {
		this.id = key;
		this.name = value;
		this.type = "";
		this.rights = "";
		this.schoolID = "";
		this.value = "";
		student_id = -1;
		guid = "";


	}

	/**
	 * Get the named student fields of the school that are not marked with
	 * rights "0".
	 */
	public static ArrayList<Field> getStudentFields(Context context,
			int schoolId) {
		// Only definitions are read here; the selected column is not consulted, so the result
		// covers every allowed, named field of the school.
		ArrayList<Field> fields = new ArrayList<Field>();

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String query = " WHERE school_id = " + schoolId;

		query = "SELECT " + DBHelper.getFieldNames("SF.id", "SF.name", "SF.rights")
				+ " FROM Student_Fields as SF" + query;

		Cursor cur = db.rawQuery(query, null);

		if (cur.moveToFirst()) {

			do {
				// not allowed
				if ("0".equals(DBHelper.getValue(cur.getString(cur
						.getColumnIndex("rights"))))) {
					// In a do/while, continue jumps to the moveToNext() condition, so a skipped
					// row still advances the cursor.
					continue;
				}

				// field ID
				String id = DBHelper.getValue(cur.getString(cur
						.getColumnIndex("id")));

				// name
				String name = DBHelper.getValue(cur.getString(cur
						.getColumnIndex("name")));

				// A name of only whitespace counts as blank; for example, "  " trims to length 0
				// and the row is dropped.
				if (name.trim().length() == 0) {
					continue;
				}

				// Add it in the list
				Field field = new Field(id, name);
				fields.add(field);
			} while (cur.moveToNext());
		}

		// Reached for empty results too, since moveToFirst() returning false just skips the loop.
		cur.close();

		return fields;
	}

	/**
	 * Get the named staff fields of the school that are not marked with
	 * rights "0".
	 */
	public static ArrayList<Field> getStaffFields(Context context,
			int schoolId) {
		// Same filtering as getStudentFields, applied to Staff_Fields.
		ArrayList<Field> fields = new ArrayList<Field>();

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String query = " WHERE school_id = " + schoolId;

		query = "SELECT " + DBHelper.getFieldNames("SF.id", "SF.name", "SF.rights")
				+ " FROM Staff_Fields as SF" + query;

		Cursor cur = db.rawQuery(query, null);

		if (cur.moveToFirst()) {

			do {
				// not allowed
				if ("0".equals(DBHelper.getValue(cur.getString(cur
						.getColumnIndex("rights"))))) {
					continue;
				}

				// field ID
				String id = DBHelper.getValue(cur.getString(cur
						.getColumnIndex("id")));

				// name
				String name = DBHelper.getValue(cur.getString(cur
						.getColumnIndex("name")));

				if (name.trim().length() == 0) {
					continue;
				}

				// Add it in the list
				Field field = new Field(id, name);
				fields.add(field);
			} while (cur.moveToNext());
		}

		cur.close();

		return fields;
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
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

	public String getSchoolID() {
		return schoolID;
	}

	public void setSchoolID(String schoolID) {
		this.schoolID = schoolID;
	}

	/**
	 * Removes every student field definition of the school, with no filter on id or selection.
	 */
	public static void delStudentField(Context ctx, int currentSchoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(ctx);
		String where = SCHOOLID + " = " + currentSchoolId;

		db.delete(TABLE_STUDENT_FIELDS, where, null);
	}

	/**
	 * Each element becomes one row keyed by its id, and its own schoolID is ignored in favour of
	 * currentSchoolId.
	 */
	public static void saveStudentField(Context ctx,
			ArrayList<Field> array_field, int currentSchoolId)
			throws ADPException {

		if (array_field != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(ctx);
			// If any insert throws, setTransactionSuccessful is never reached, so endTransaction
			// in the finally block rolls back the whole batch.
			try {
				db.beginTransaction();
				for (int i = 0; i < array_field.size(); i++) {
					Field student_field = array_field.get(i);

					ContentValues values = new ContentValues();

					values.put(ID, student_field.getId());
					values.put(NAME, student_field.getName());
					values.put(TYPE, student_field.getType());
					values.put(RIGHTS, student_field.getRights());
					values.put(SCHOOLID, currentSchoolId);

					// CONFLICT_REPLACE deletes a row that clashes on a unique or primary key and
					// inserts the new one, so resending the same field id overwrites rather than
					// fails.
					db.insertWithOnConflict(TABLE_STUDENT_FIELDS,null,values,SQLiteDatabase.CONFLICT_REPLACE);

				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Runs even for a null list, which clearList tolerates; afterwards the caller's list keeps
		// its size but every slot is null.
		clearList(array_field);

		System.gc();
	}

	/**
	 * Staff counterpart of delStudentField.
	 */
	public static void delStaffField(Context ctx, int currentSchoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(ctx);
		String where = SCHOOLID + " = " + currentSchoolId;

		db.delete(TABLE_STAFF_FIELDS, where, null);
	}

	/**
	 * Mirrors saveStudentField against Staff_Fields, including the clearing of the caller's list.
	 */
	public static void saveStaffField(Context ctx,
			ArrayList<Field> array_field, int currentSchoolId)
			throws ADPException {

		if (array_field != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(ctx);
			try {
				db.beginTransaction();
				for (int i = 0; i < array_field.size(); i++) {
					Field staff_field = array_field.get(i);

					ContentValues values = new ContentValues();

					values.put(ID, staff_field.getId());
					values.put(NAME, staff_field.getName());
					values.put(TYPE, staff_field.getType());
					values.put(RIGHTS, staff_field.getRights());
					values.put(SCHOOLID, currentSchoolId);

					db.insertWithOnConflict(TABLE_STAFF_FIELDS,null,values,SQLiteDatabase.CONFLICT_REPLACE);

				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		clearList(array_field);

		System.gc();
	}

	/**
	 * Sets each slot to null instead of calling clear(), so size() is unchanged and any later
	 * get(i) returns null.
	 */
	private static void clearList(ArrayList<Field> arrayList) {
		if (arrayList != null) {
			for (int i = 0; i < arrayList.size(); i++) {
				arrayList.set(i, null);
			}
		}
	}

	public static void deleteStudentFieldValues(Context context,
			boolean isAutoSync, int currentSchoolId) {
		// With isAutoSync false, every value row of the school is removed.
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String where = SCHOOLID + " = " + currentSchoolId;

		// Keep the home room values (field 27) when requested
		if (isAutoSync) {
			where += " AND " + FLD_ID + " <> 27";
		}

		db.delete(TABLE_STUDENT_FIELD_VALUES, where, null);
	}

	/**
	 * Unlike the student version, no field is kept here; every staff value row of the school is
	 * removed.
	 */
	public static void deleteStaffFieldValues(Context context,
			int currentSchoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String where = SCHOOLID + " = " + currentSchoolId;

		db.delete(TABLE_STAFF_FIELD_VALUES, where, null);
	}

	/**
	 * Removes all field values, of any field id, for the listed students in the given school.
	 */
	public static void deleteSelectedStudentFieldValues(Context context,
			ArrayList<Field> fieldValues, int currentSchoolId) {

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String where = SCHOOLID + " = " + currentSchoolId;
		// For students 5 and 9 this yields "(student_id = 5) OR (student_id = 9)", and the full
		// clause becomes "school_id = 3 AND ((student_id = 5) OR (student_id = 9))".
		String fldSelection = getFieldSelection(fieldValues);
		where += " AND " + "(" + fldSelection + ")";

		db.delete(TABLE_STUDENT_FIELD_VALUES, where, null);
	}

	private static String getFieldSelection(ArrayList<Field> fieldValues) {
		String selection = "";

		for (int i = 0; i < fieldValues.size(); i++) {
			Field field = fieldValues.get(i);

			// The separator is added before every term except the first, which is detected by the
			// selection still being empty.
			if (!"".equals(selection)) {
				selection += " OR ";
			}

			selection += "(" + FLD_STUDENT_ID + " = " + field.getStudent_id()
					+ ")";
		}

		return selection;
	}

	/**
	 * Value rows are keyed by field_id and student_id, so CONFLICT_REPLACE replaces an existing
	 * value for the same student and field.
	 */
	public static void saveStudentFieldValues(Context ctx,
											  ArrayList<Field> array_field, int currentSchoolId)
			throws ADPException {

		if (array_field != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(ctx);
			try {
				db.beginTransaction();
				for (int i = 0; i < array_field.size(); i++) {
					Field student_field_value = array_field.get(i);

					ContentValues values = new ContentValues();

					values.put(FLD_ID, student_field_value.getField_id());
					values.put(VALUE, student_field_value.getValue());
					values.put(STUDENT_ID, student_field_value.getStudent_id());
					values.put(SCHOOLID, currentSchoolId);

					db.insertWithOnConflict(TABLE_STUDENT_FIELD_VALUES,null,values,SQLiteDatabase.CONFLICT_REPLACE);

				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		clearList(array_field);

		System.gc();
	}

	/**
	 * Staff value rows take the element's guid as staff_id, not its student_id; the rest mirrors
	 * saveStudentFieldValues.
	 */
	public static void saveStaffFieldValues(Context ctx,
			ArrayList<Field> array_field, int currentSchoolId)
			throws ADPException {

		if (array_field != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(ctx);
			try {
				db.beginTransaction();
				for (int i = 0; i < array_field.size(); i++) {
					Field staff_field_value = array_field.get(i);

					ContentValues values = new ContentValues();

					values.put(FLD_ID, staff_field_value.getField_id());
					values.put(FLD_VALUE, staff_field_value.getValue());
					values.put(FLD_STAFF_ID, staff_field_value.getGuid());
					values.put(SCHOOLID, currentSchoolId);

					db.insertWithOnConflict(TABLE_STAFF_FIELD_VALUES,null,values,SQLiteDatabase.CONFLICT_REPLACE);

				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		clearList(array_field);

		System.gc();
	}

	/**
	 * fieldsIds is a comma-separated list of field ids whose value rows are deleted in the current
	 * school, taken from Utility rather than a parameter.
	 */
	public static void deleteSelectedStudentFieldValues(Context context,
			String fieldsIds) {
		if (fieldsIds != null) {
			String where = "";
			ArrayList<String> args = new ArrayList<String>();

			String fields[] = fieldsIds.split(",");
			for (int i = 0; i < fields.length; i++) {

				// For user type "T", any "27" entry is dropped, so those values survive; for
				// example, "3,27,5" gives "field_id=? OR field_id=?" with args ["3","5"].
				if(!Utility.getUserType(context).equals("T")||!fields[i].equals("27")){
					if ("".equals(where)) {
						where += FLD_ID + "=?";
					} else {
						where += " OR " + FLD_ID + "=?";
					}

					args.add(fields[i]);
				}

			}

			// If every entry was dropped, for example "27" alone for user type "T", nothing is
			// deleted at all.
			if ("".equals(where)) {
				return;
			}

			where = "(" + where + ") AND " + SCHOOLID + " = ";
			where += Utility.getCurrentSchoolId(context);

			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			db.delete(TABLE_STUDENT_FIELD_VALUES, where, args.toArray(new String[args.size()]));
		}
	}

	/**
	 * Staff counterpart of the string-based deleteSelectedStudentFieldValues, with the same rule
	 * for field 27.
	 */
	public static void deleteSelectedStaffFieldValues(Context context,
			String fieldsIds) {
		if (fieldsIds != null) {
			String where = "";
			ArrayList<String> args = new ArrayList<String>();

			String fields[] = fieldsIds.split(",");
			for (int i = 0; i < fields.length; i++) {

				if(!Utility.getUserType(context).equals("T")||!fields[i].equals("27")){
					if ("".equals(where)) {
						where += FLD_ID + "=?";
					} else {
						where += " OR " + FLD_ID + "=?";
					}

					args.add(fields[i]);
				}

			}

			if ("".equals(where)) {
				return;
			}

			where = "(" + where + ") AND " + SCHOOLID + " = ";
			where += Utility.getCurrentSchoolId(context);

			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			db.delete(TABLE_STAFF_FIELD_VALUES, where, args.toArray(new String[args.size()]));
		}
	}

	/**
	 * selectedFields is the comma-separated list of ids to keep; every other student field
	 * definition of the school is deleted.
	 */
	public static void deleteNotSelectedStudentFields(Context context,
			String selectedFields, int currentSchoolId) {
		if (selectedFields != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

			ArrayList<String> args = new ArrayList<String>();
			String where = ID + " NOT IN (" + buildPlaceholders(selectedFields, args) + ")";
			where += " AND " + SCHOOLID + " = ";
			where += currentSchoolId;

			db.delete(TABLE_STUDENT_FIELDS, where, args.toArray(new String[args.size()]));
		}
	}

	/**
	 * Turns a comma list into "?" placeholders and appends the trimmed ids to args in the same
	 * order; for example, " 4, ,7" gives "?,?" with args ["4","7"]. An input with no non-blank ids
	 * gives an empty string and no args.
	 */
	private static String buildPlaceholders(String ids, ArrayList<String> args) {
		StringBuilder placeholders = new StringBuilder();
		for (String id : ids.split(",")) {
			String trimmed = id.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			if (placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			args.add(trimmed);
		}
		return placeholders.toString();
	}

	/**
	 * Deletes value rows whose field_id is not in selectedFields, for the given school.
	 */
	public static void deleteNotSelectedStudentFieldValues(Context context,
			String selectedFields, int currentSchoolId) {
		if (selectedFields != null) {
			// For user type "T" the home room field (27) is always kept
			if(Utility.getUserType(context).equals("T")){
				// The comma is only added when something precedes it, so "" becomes "27" and "3,5"
				// becomes "3,5,27".
				if(!"".equals(selectedFields)){
					selectedFields += ",";
				}
				selectedFields += "27";
			}

			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

			ArrayList<String> args = new ArrayList<String>();
			String where = FLD_ID + " NOT IN (" + buildPlaceholders(selectedFields, args) + ")";
			where += " AND " + SCHOOLID + " = ";
			where += currentSchoolId;

			db.delete(TABLE_STUDENT_FIELD_VALUES, where, args.toArray(new String[args.size()]));
		}
	}

	/**
	 * Staff counterpart of deleteNotSelectedStudentFields.
	 */
	public static void deleteNotSelectedStaffFields(Context context,
			String selectedFields, int currentSchoolId) {
		if (selectedFields != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

			ArrayList<String> args = new ArrayList<String>();
			String where = ID + " NOT IN (" + buildPlaceholders(selectedFields, args) + ")";
			where += " AND " + SCHOOLID + " = ";
			where += currentSchoolId;

			db.delete(TABLE_STAFF_FIELDS, where, args.toArray(new String[args.size()]));
		}
	}

	/**
	 * Staff counterpart of deleteNotSelectedStudentFieldValues, with the same rule that appends
	 * 27.
	 */
	public static void deleteNotSelectedStaffFieldValues(Context context,
			String selectedFields, int currentSchoolId) {
		if (selectedFields != null) {
			// For user type "T" the home room field (27) is always kept
			if(Utility.getUserType(context).equals("T")){
				if(!"".equals(selectedFields)){
					selectedFields += ",";
				}
				selectedFields += "27";
			}

			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

			ArrayList<String> args = new ArrayList<String>();
			String where = FLD_ID + " NOT IN (" + buildPlaceholders(selectedFields, args) + ")";
			where += " AND " + SCHOOLID + " = ";
			where += currentSchoolId;

			db.delete(TABLE_STAFF_FIELD_VALUES, where, args.toArray(new String[args.size()]));
		}
	}

	/**
	 * Marks only the currently selected student fields as selected ('T'),
	 * all others as not selected ('F').
	 */
	public static void updateStudentFieldSelections(Context ctx,
			int currentSchoolId) throws ADPException {
		// Get the student fields selected for display
		DemographicsSettings settings;
		// During auto sync, the selection comes from the sync settings instead of the regular
		// demographics settings.
		if (Common.autoSyncInProgress) {
			settings = DemographicsSettings.getSyncSettings(ctx,
					currentSchoolId);
		} else {
			settings = DemographicsSettings.getDemographicsSettings(ctx,
					currentSchoolId);
		}

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(ctx);
		ContentValues values = new ContentValues();

		String where = SCHOOLID + " = " + currentSchoolId;

		// At first set all of the fields selected = 'F'
		values.put(SELECTED, "F");
		// This reset has to run before the 'T' update; in the opposite order, the reset would
		// clear the fields just marked.
		db.update(TABLE_STUDENT_FIELDS, values, where, null);

		// Now set the currently selected values to 'T'
		where += " AND " + ID + " IN ";
		// The selected ids are read as a comma-separated string and bound as parameters through
		// buildPlaceholders.
		ArrayList<String> args = new ArrayList<String>();
		where += "(" + buildPlaceholders(String.valueOf(settings.getSelectedDemographicsFieldIDs()), args) + ")";

		values.put(SELECTED, "T");
		db.update(TABLE_STUDENT_FIELDS, values, where, args.toArray(new String[args.size()]));
	}

	/**
	 * Marks only the currently selected staff fields as selected ('T'),
	 * all others as not selected ('F').
	 */
	public static void updateStaffFieldSelections(Context ctx,
			int currentSchoolId) throws ADPException {
		// Get the staff fields selected for display
		DemographicsSettings settings;
		// Same choice between sync and regular settings as in updateStudentFieldSelections.
		if (Common.autoSyncInProgress) {
			settings = DemographicsSettings.getSyncSettings(ctx,
					currentSchoolId);
		} else {
			settings = DemographicsSettings.getDemographicsSettings(ctx,
					currentSchoolId);
		}

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(ctx);
		ContentValues values = new ContentValues();

		String where = SCHOOLID + " = " + currentSchoolId;

		// At first set all of the fields selected = 'F'
		values.put(SELECTED, "F");
		// Resets every staff field of the school to 'F' before the selected ones are set back to
		// 'T'.
		db.update(TABLE_STAFF_FIELDS, values, where, null);

		// Now set the currently selected values to 'T'
		where += " AND " + ID + " IN ";
		ArrayList<String> args = new ArrayList<String>();
		where += "(" + buildPlaceholders(String.valueOf(settings.getSelectedStaffFieldIDs()), args) + ")";

		values.put(SELECTED, "T");
		db.update(TABLE_STAFF_FIELDS, values, where, args.toArray(new String[args.size()]));
	}

	/**
	 * Returns the staff member's value for field 27 in the current school, or "" if no row exists;
	 * if there are several rows, only the first is read.
	 */
	public static String getHomeRoomForStaff(Context context, String staffGuid) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		String query = "SELECT value FROM Staff_Field_Values WHERE school_id = "+Utility.getCurrentSchoolId(context) +" AND field_id = 27 AND staff_id = ?";

		Cursor c = db.rawQuery(query, new String[] { String.valueOf(staffGuid) });

		String homeRoom = "";
		c.moveToFirst();
		// getCount() guards the read, because after moveToFirst() on an empty cursor there is no
		// row to read from.
		if(c.getCount() > 0){
			homeRoom = c.getString(c.getColumnIndex("value"));
		}
		c.close();

		return homeRoom;
	}

	/**
	 * Returns a list of " lastname;firstname" -> field value maps for the
	 * given students, with parentheses, whitespace and dashes removed from
	 * the value.
	 */
	public  ArrayList<HashMap<String, String>>  getStudentFieldValues(ArrayList<Student> students,
			Context context, String field) {
		// Runs one query per student and opens the database inside the loop, so the cost grows
		// with the list size.
		ArrayList<HashMap<String, String>> fieldValues = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < students.size(); i++) {
			Student student = students.get(i);
			long studentId = student.getStudentId();
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			String query = "SELECT STV.value,STV.student_id, ST.firstname, ST.lastname FROM Students as ST "
					+ "INNER JOIN Student_Field_Values as STV "
					+ " ON ST.id = STV.student_id "
					+ "where field_id=? AND student_id = "
					+ studentId;
			// The field id is bound as a parameter, while the student id is written into the SQL
			// text.
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(field) });
			HashMap<String, String> map = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Each row gets its own one-entry map, so a student with no value adds
						// nothing and one with several rows adds several; list positions therefore
						// need not match student positions.
						map = new HashMap<String, String>();
						String key = cursor.getString(cursor.getColumnIndex("lastname")).replaceAll(",",";") + ";"
								+ cursor.getString(cursor.getColumnIndex("firstname")).replaceAll(",",";");
						// Removes parentheses, whitespace and dashes, so "(555) 123-4567" becomes
						// "5551234567".
						String value = cursor.getString(cursor.getColumnIndex("value")).replaceAll("[()\\s-]+","");
						map.put(" "+key, value);
						fieldValues.add(map);
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
		}
		return fieldValues;
	}
	
	/**
	 * Returns a list of "lastname;firstname" -> field value maps for the
	 * given staff members.
	 */
	public  ArrayList<HashMap<String, String>>   getStaffFieldValues(ArrayList<Staff> staffList,
			Context context, String field) {
		// Matches staff by guid; both the field id and the guid are bound as parameters.
		ArrayList<HashMap<String, String>> fieldValues = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < staffList.size(); i++) {
			Staff staff = staffList.get(i);
			String staffId = staff.getGuid();
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			String query = "SELECT SFV.value,SF.firstname, SF.lastname FROM Staff as SF "
					+ "INNER JOIN Staff_Field_Values  as SFV "
					+ " ON SF.guid = SFV.staff_id "
					+ "where field_id=? AND  SF.guid  = ?";
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(field), String.valueOf(staffId) });
			HashMap<String, String> map  = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						map = new HashMap<String, String>();
						// Builds the same "lastname;firstname" key as the student version, but
						// without the leading space.
						String key = cursor.getString(cursor.getColumnIndex("lastname")).replaceAll(",", ";") + ";"
								+ cursor.getString(cursor.getColumnIndex("firstname")).replaceAll(",",";");
						// Unlike the student version, the value is stored exactly as read, with no
						// characters removed.
						String value = cursor.getString(cursor.getColumnIndex("value"));
						map.put(key, value);
						fieldValues.add(map);
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
		}
		return fieldValues;
	}
}
