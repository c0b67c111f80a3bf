/*
 * Holds a student's Address and Contact list, and reads the demographic field values of one
 * student or staff member from SQLite. getFields and getStaffDemographics join field definitions
 * with their values for the current school, keep only definitions flagged selected 'T', and drop
 * rows whose rights are "0". When the join returns no rows, they instead build name-only Fields
 * from the comma list of names stored in DemographicsSettings. allocField builds each Field in
 * both paths.
 */
package com.ralnovel.datatype;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class Demographics {

	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Field List
	public static final String TABLE_STUDENT_FIELDS = "Student_Fields";
	public static final String TABLE_STUDENT_FIELD_VALUES = "Student_Field_Values";
	public static final String TABLE_STAFF_FIELDS = "Staff_Fields";
	public static final String TABLE_STAFF_FIELD_VALUES = "Staff_Field_Values";

	//Field List columns
	public static final String SF_ID = "id";
	public static final String SF_NAME = "name";
	public static final String SF_TYPE = "type";
	public static final String SF_RIGHTS = "rights";
	public static final String SF_SCHOOL_ID = "school_id";
	public static final String SF_SELECTED = "selected";

	public static final String SFV_ID = "id";
	public static final String SFV_FIELD_ID = "field_id";
	public static final String SFV_VALUE = "value";
	public static final String SFV_STUDENT_ID = "student_id";
	/**
	 * The staff values table is matched on this column, which is bound to the staff member's guid
	 * rather than a numeric id.
	 */
	public static final String STAFF_ID = "staff_id";

	public static final String SCHOOLID = "school_id";


	//Class members
	private Address address;
	private ArrayList<Contact> contacts;

	/**
	 * Starts with an empty Address and an empty contact list, so the getters never return null
	 * until a setter replaces them.
	 */
	public Demographics() {
		initialize();
	}

	private void initialize() {
		address = new Address();
		contacts = new ArrayList<Contact>();
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public ArrayList<Contact> getContacts() {	
		return contacts;
	}

	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
	}

	/**
	 * Copies the six strings into a new Field through its setters; the fallback path passes "" for
	 * everything except the name.
	 */
	private static Field allocField(String id, String name, String type, String rights, String schoolId, String fieldValue) {
		Field field = new Field();
		field.setId(id);
		field.setName(name);
		field.setType(type);
		field.setRights(rights);
		field.setSchoolID(schoolId);
		field.setValue(fieldValue);
		return field;
	}

	/**
	 * Reads the selected fields of one student in the current school and uses no instance state.
	 * The student id and school id are concatenated into the SQL.
	 */
	public ArrayList<Field> getFields(Context context, Student selectedStudent) throws ADPException {

		ArrayList<Field> fields = new ArrayList<Field>();
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		Cursor dbCursor = sqLiteDatabase.rawQuery("SELECT " + DBHelper.getFieldNames("SF." + SF_ID, "SF." + SF_NAME, "SF." + SF_TYPE, "SF." + SF_RIGHTS, "SF." + SF_SCHOOL_ID, "SFV." + SFV_VALUE) + 
		" FROM " + TABLE_STUDENT_FIELDS + " as SF" +
		" INNER JOIN " + TABLE_STUDENT_FIELD_VALUES + " as SFV" +
		" ON SF." + SF_ID + " = SFV." + SFV_FIELD_ID + 
		" WHERE SFV." + SFV_STUDENT_ID + " = " + Long.toString(selectedStudent.getStudentId()) +
		" AND SF." + SF_SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context) +
		" AND SF." + SF_SELECTED + " = 'T'", null);

		if (dbCursor.moveToFirst()) {
			do {
				String rights = DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_RIGHTS)));
				// A rights value of "0" hides the field. If every row has rights "0", the result
				// is empty and the fallback does not run, because the fallback depends only on the
				// cursor having no rows.
				if ("0".equals(rights) == false) {
					fields.add(allocField
							(DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_ID))), 
								DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_NAME))),
								DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_TYPE))),  
								rights, 
								DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_SCHOOL_ID))),
								DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SFV_VALUE)))));					
				}
			} while (dbCursor.moveToNext());
		} else {			
			// Fallback for a student with no stored values: settings "Grade,Homeroom" give two
			// Fields named "Grade" and "Homeroom", with empty id, type, rights, school id and
			// value. A null setting leaves the list empty.
			DemographicsSettings demographicsSettings = DemographicsSettings.getDemographicsSettings(context, Utility.getCurrentSchoolId(context));
			String selectedFields = demographicsSettings.getSelectedDemographicsFields();
			if (selectedFields != null) {
				String[] selections = selectedFields.split(",");
				for (int loop = 0; loop < selections.length; loop++) {
					fields.add(allocField("", selections[loop], "", "", "", ""));
				}
			}			
		}
		// Closed after either branch, so both the data path and the fallback path release the
		// cursor.
		dbCursor.close();
		return fields;
	}

	/**
	 * Same flow as getFields for staff: the staff guid is bound as a query argument, and the
	 * fallback names come from getSelectedStaffFields.
	 */
	public static ArrayList<Field> getStaffDemographics(Context context, Staff staff) throws ADPException {
		ArrayList<Field> fields = new ArrayList<Field>();
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		Cursor dbCursor = sqLiteDatabase.rawQuery("SELECT " 
				+ DBHelper.getFieldNames("SF." + SF_ID, "SF." + SF_NAME, "SF." + SF_TYPE, "SF." + SF_RIGHTS, "SF." + SF_SCHOOL_ID, "SFV." + SFV_VALUE)+ 
				" FROM " + TABLE_STAFF_FIELDS + " as SF " + 
				"INNER JOIN " + TABLE_STAFF_FIELD_VALUES + " as SFV ON SF." + SF_ID + " = SFV." + SFV_FIELD_ID + 
				" WHERE SFV." + STAFF_ID + " = ?" +
				" AND SF." + SF_SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context) +
				" AND SF." + SF_SELECTED + " = 'T'", new String[] { staff.getGuid() });

		if (dbCursor.moveToFirst()) {
			do {
				String rights = DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_RIGHTS)));
				// As for students, rows whose rights are "0" are dropped without triggering the
				// fallback.
				if ("0".equals(rights) == false) {					
					fields.add(allocField
							(DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_ID))), 
									DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_NAME))),
									DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_TYPE))),  
									rights, 
									DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SF_SCHOOL_ID))),
									DBHelper.getValue(dbCursor.getString(dbCursor.getColumnIndex(SFV_VALUE)))));					
				}
			} while (dbCursor.moveToNext());
		} else {			
			DemographicsSettings demographicsSettings = DemographicsSettings.getDemographicsSettings(context, Utility.getCurrentSchoolId(context));
			String selectedFields = demographicsSettings.getSelectedStaffFields();
			if (selectedFields != null) {
				String[] selected = selectedFields.split(",");
				for (int loop = 0; loop < selected.length; loop++) {					
					fields.add(allocField("", selected[loop], "", "", "", ""));
				}
			}			
		}
		dbCursor.close();
		return fields;
	}
}
