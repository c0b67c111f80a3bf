/*
 * Contact holds one contact's names, household, relation and guid, and its static methods read and
 * write contact data in the local SQLite database reached through DBHelper. The three list readers
 * join Students, Student_Contacts and Contacts on the student id and the current school id from
 * Utility, build one Contact per row, and return a new list that is also stored in the shared
 * static contacts field. getFields adds a contact's global and local field values, tagged "G" and
 * "L". save writes Contacts rows for a school in one transaction, while delete clears a school's
 * rows and drops the guid-to-id cache that getContactId builds lazily on first use.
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

public class Contact {

	/**
	 * Starts at -1 from initialize; the readers set it from Student_Contacts.contact_id.
	 */
	private long id;
	private String lastName;
	private String firstName;
	private String middleName;

	private String houseName;
	private String relation;

	private long contact_field_id;
	private String value;
	private Boolean primarycontact;
	/**
	 * Null until a caller stores a list here, typically one built by getFields.
	 */
	private ArrayList<ContactFieldGlobal> contactFields;
	private String guid;
	/**
	 * Cache of guid to Contacts.id for one school, filled on the first getContactId call and reset
	 * to null by clearContactIds and delete.
	 */
	private static HashMap<String, Long> contactIds;
	private static final String STUDENT_ID = "student_id";
	private static final String SELECTED = "selected";

	/**
	 * Column names of the Contacts table; CNTCT_HOUSEHOLDNAME is the column compared with
	 * Students.householdids in the household filters.
	 */
	public static final String CNTCT_ID = "id";
	public static final String CNTCT_LASTNAME = "lastname";
	public static final String CNTCT_FIRSTNAME = "firstname";
	public static final String CNTCT_MIDDLENAME = "middlename";
	public static final String CNTCT_HOUSEHOLDNAME = "HouseHoldID";
	public static final String CNTCT_GUID = "guid";

	/**
	 * Column names of Student_Contacts, the table linking each student to its contacts.
	 */
	public static final String STC_ID = "id";
	public static final String STC_CONTACT_ID = "contact_id";
	public static final String STC_STUDENT_ID = "student_id";
	public static final String STC_RELATIONSHIP = "relationship";

	public static final String ST_ID = "id";
	public static final String ST_LASTNAME = "lastname";

	/**
	 * Columns of the field definition tables; CF_SELECTED names the same column as SELECTED.
	 */
	public static final String CF_FIELD_ID = "id";
	public static final String CF_NAME = "name";
	public static final String CF_TYPE = "type";
	public static final String CF_RIGHTS = "rights";
	public static final String CF_SELECTED = "selected";
	public static final String CF_LOCALGLOBAL = "localglobal";

	/**
	 * Columns shared by the global and local value tables, which link a field definition to a
	 * contact.
	 */
	public static final String CFGV_CNTCT_FIELD_ID = "contact_field_id";
	public static final String CFGV_VALUE = "value";
	public static final String CFGV_CNTCT_ID = "contact_id";
	public static final String CFGV_FIELD_ID = "id";

	/**
	 * Every table here is filtered or deleted by this column, so rows of different schools never
	 * mix.
	 */
	public static final String SCHOOLID = "school_id";

	public static final String TABLE_CONTACTS = "Contacts";
	public static final String TABLE_STUDENT_CONTACTS = "Student_Contacts";
	public static final String TABLE_STUDENTS = "Students";
	public static final String TABLE_CONTACT_GLOBAL_FIELD = "Contact_Global_Field";
	public static final String TABLE_CONTACT_FIELD_GLOBAL_VAL = "Contact_Global_Field_Values";
	private static final String TABLE_CONTACT_FIELD_LOCAL = "Contact_Local_Field";
	public static final String TABLE_CONTACT_FIELD_LOCAL_VAL = "Contact_Local_Field_Values";

	/**
	 * Replaced by each list reader, so it always points to the list built by the latest such call.
	 */
	private static ArrayList<Contact> contacts;

	/**
	 * Defaults keep the getters from returning null before loading, though the readers may later
	 * store null from columns that hold NULL.
	 */
	public Contact() {
		initialize();
	}

	private void initialize() {
		id = -1;
		relation = "";
		primarycontact = false;
		lastName = "";
		firstName = "";
		middleName = "";
		houseName = "";
		guid = "";
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @param lastName
	 *            the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @param firstName
	 *            the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @return the middleName
	 */
	public String getMiddleName() {
		return middleName;
	}

	/**
	 * @param middleName
	 *            the middleName to set
	 */
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	/**
	 * @return the houseName
	 */
	public String getHouseName() {
		return houseName;
	}

	/**
	 * @param houseName
	 *            the houseName to set
	 */
	public void setHouseName(String houseName) {
		this.houseName = houseName;
	}

	/**
	 * @return the relation
	 */
	public String getRelation() {
		return relation;
	}

	/**
	 * @param relation
	 *            the relation to set
	 */
	public void setRelation(String relation) {
		this.relation = relation;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the primarycontact
	 */
	public Boolean isPrimarycontact() {
		return primarycontact;
	}

	/**
	 * @param primarycontact
	 *            the primarycontact to set
	 */
	public void setPrimarycontact(Boolean primarycontact) {
		this.primarycontact = primarycontact;
	}

	public long getContact_field_id() {
		return contact_field_id;
	}

	public void setContact_field_id(long contact_field_id) {
		this.contact_field_id = contact_field_id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/*
	 * Returns "LastName, FirstName" if nameOrder = 0 "FirstName LastName" if
	 * nameOrder = 1 "FirstName MiddleName LastName" all other cases
	 */
	public static String getName(int nameOrder, Contact inContact) {
		String name = "";
		String firstName = inContact.getFirstName();
		String middleName = inContact.getMiddleName();
		String lastName = inContact.getLastName();

		if (nameOrder == 0) {
			name = lastName + ", " + firstName;
		} else if (nameOrder == 1) {
			name = firstName + " " + lastName;
		} else {

			// Each part is added only when it has non-blank text, so first "F", middle "  " and
			// last "L" give "F L"; with a blank first name the result begins with a space.
			if (firstName != null && firstName.trim().length() > 0)
				name = firstName;
			if (middleName != null && middleName.trim().length() > 0)
				name += " " + middleName;
			if (lastName != null && lastName.trim().length() > 0)
				name += " " + lastName;
		}
		return name;
	}

	/**
	 * Rows come only from contacts linked to this student through Student_Contacts, and the school
	 * comes from Utility rather than a parameter.
	 */
	public static ArrayList<Contact> getContacts(Student student,
			Context context) {
		SQLiteDatabase dbLocal = DBHelper.getSQLiteDatabase(context);
		Contact contact;
		contacts = new ArrayList<Contact>();

		// The FROM and JOIN text is appended to the last argument of DBHelper.getFieldNames, so
		// the whole query tail passes through that helper.
		String query = "SELECT " +
				DBHelper.getFieldNames("ST." + ST_ID, "ST." + ST_LASTNAME, "STC." + STC_CONTACT_ID,
						"STC." + STC_RELATIONSHIP, "CNTCT." + CNTCT_LASTNAME, "CNTCT." + CNTCT_FIRSTNAME,
						"CNTCT." + CNTCT_MIDDLENAME, "CNTCT." + CNTCT_GUID
						+ " FROM " + TABLE_STUDENTS + " as ST"
						+ " INNER JOIN " + TABLE_STUDENT_CONTACTS + " as STC " + " ON ST."
						+ ST_ID + " = STC." + STC_STUDENT_ID + " INNER JOIN "
						+ TABLE_CONTACTS + " as CNTCT " + " ON STC." + STC_CONTACT_ID
						+ " = CNTCT." + CNTCT_ID + "");

		query += " WHERE ST." + ST_ID + "=" + student.getStudentId()
				+ " AND ST." + SCHOOLID + " = "
				+ Utility.getCurrentSchoolId(context);
		Cursor cur = dbLocal.rawQuery(query, null);

		// On an empty result moveToFirst returns false, the loop is skipped, and an empty list is
		// returned.
		if (cur.moveToFirst()) {
			do {
				contact = new Contact();
				// The cursor is read by bare column names, so the result must expose contact_id,
				// relationship and the name and guid columns under those names.
				contact.setId(cur.getLong(cur.getColumnIndex(STC_CONTACT_ID)));
				contact.setLastName(cur.getString(cur
						.getColumnIndex(CNTCT_LASTNAME)));
				contact.setFirstName(cur.getString(cur
						.getColumnIndex(CNTCT_FIRSTNAME)));
				contact.setMiddleName(cur.getString(cur
						.getColumnIndex(CNTCT_MIDDLENAME)));
				contact.setRelation(cur.getString(cur
						.getColumnIndex(STC_RELATIONSHIP)));
				contact.setGuid(cur.getString(cur.getColumnIndex(CNTCT_GUID)));
				contacts.add(contact);

			} while (cur.moveToNext());
		}

		cur.close();

		return contacts;
	}

	/**
	 * HouseHoldID picks the filter case-insensitively and must not be null, since equalsIgnoreCase
	 * is called on it. DisplayRelationships is pasted verbatim between the parentheses of IN, so
	 * it must already be a comma-separated list of SQL literals, for example 'Mother','Father'.
	 */
	public static ArrayList<Contact> getContactsHouseHoldIds(Student student,
			Context context, String HouseHoldID, String DisplayRelationships) {
		SQLiteDatabase dbLocal = DBHelper.getSQLiteDatabase(context);
		Contact contact;
		contacts = new ArrayList<Contact>();

		String query = "SELECT " +
				DBHelper.getFieldNames("ST." + ST_ID, "ST." + ST_LASTNAME,
						"STC." + STC_CONTACT_ID, "STC." + STC_RELATIONSHIP, "CNTCT." + CNTCT_LASTNAME,
						"CNTCT." + CNTCT_FIRSTNAME, "CNTCT." + CNTCT_MIDDLENAME, "CNTCT." + CNTCT_GUID
						+ " FROM " + TABLE_STUDENTS + " as ST"
						+ " INNER JOIN " + TABLE_STUDENT_CONTACTS + " as STC " + " ON ST."
						+ ST_ID + " = STC." + STC_STUDENT_ID + " INNER JOIN "
						+ TABLE_CONTACTS + " as CNTCT " + " ON STC." + STC_CONTACT_ID
						+ " = CNTCT." + CNTCT_ID + "");

		// Keeps contacts whose HouseHoldID equals the student's householdids; under SQL rules a
		// row where either side is NULL matches neither this mode nor the one below.
		if (HouseHoldID.equalsIgnoreCase("HouseHoldIds")) {
			query += " WHERE ST." + ST_ID + "=" + student.getStudentId()
					+ " AND ST." + SCHOOLID + " = "
					+ Utility.getCurrentSchoolId(context)
					+ " AND ST.householdids  = CNTCT." + CNTCT_HOUSEHOLDNAME
					+ " AND STC." + STC_RELATIONSHIP + " IN ( "
					+ DisplayRelationships + " ) ";

		} else if (HouseHoldID.equalsIgnoreCase("NonHouseHoldIds")) {
			// Keeps contacts whose household differs from the student's.
			query += " WHERE ST." + ST_ID + "=" + student.getStudentId()
					+ " AND ST." + SCHOOLID + " = "
					+ Utility.getCurrentSchoolId(context)
					+ " AND ST.householdids  != CNTCT." + CNTCT_HOUSEHOLDNAME
					+ " AND STC." + STC_RELATIONSHIP + " IN ( "
					+ DisplayRelationships + " ) ";
		} else {
			// Any other mode string applies only the student, school and relationship filters.
			query += " WHERE ST." + ST_ID + "=" + student.getStudentId()
					+ " AND ST." + SCHOOLID + " = "
					+ Utility.getCurrentSchoolId(context) + " AND STC."
					+ STC_RELATIONSHIP + " IN ( " + DisplayRelationships
					+ " ) ";
		}

		Cursor cur = dbLocal.rawQuery(query, null);

		if (cur.moveToFirst()) {
			do {
				contact = new Contact();
				contact.setId(cur.getLong(cur.getColumnIndex(STC_CONTACT_ID)));
				contact.setLastName(cur.getString(cur
						.getColumnIndex(CNTCT_LASTNAME)));
				contact.setFirstName(cur.getString(cur
						.getColumnIndex(CNTCT_FIRSTNAME)));
				contact.setMiddleName(cur.getString(cur
						.getColumnIndex(CNTCT_MIDDLENAME)));
				contact.setRelation(cur.getString(cur
						.getColumnIndex(STC_RELATIONSHIP)));
				contact.setGuid(cur.getString(cur.getColumnIndex(CNTCT_GUID)));
				contacts.add(contact);

			} while (cur.moveToNext());
		}

		cur.close();

		return contacts;
	}

	/**
	 * Uses the same three household modes as getContactsHouseHoldIds, but filters on
	 * Student_Contacts.primary_cnt_id instead of a relationship list.
	 */
	public static ArrayList<Contact> getPrimaryConatcts(Student student,
			Context context, String HouseHoldID) {
		SQLiteDatabase dbLocal = DBHelper.getSQLiteDatabase(context);
		Contact contact;
		contacts = new ArrayList<Contact>();

		String query = "SELECT " +
				DBHelper.getFieldNames("ST." + ST_ID, "ST." + ST_LASTNAME,
						"STC." + STC_CONTACT_ID, "STC." + STC_RELATIONSHIP, "CNTCT." + CNTCT_LASTNAME,
						"CNTCT." + CNTCT_FIRSTNAME, "CNTCT." + CNTCT_MIDDLENAME, "CNTCT." + CNTCT_GUID
						+ " FROM " + TABLE_STUDENTS + " as ST"
						+ " INNER JOIN " + TABLE_STUDENT_CONTACTS + " as STC " + " ON ST."
						+ ST_ID + " = STC." + STC_STUDENT_ID + " INNER JOIN "
						+ TABLE_CONTACTS + " as CNTCT " + " ON STC." + STC_CONTACT_ID
						+ " = CNTCT." + CNTCT_ID + "");

		if (HouseHoldID.equalsIgnoreCase("HouseHoldIds")) {
			// SQLite reads the double-quoted "Y" as the string Y only while no column of that name
			// exists in the joined tables.
			query += " WHERE ST." + ST_ID + "=" + student.getStudentId()
					+ " AND ST." + SCHOOLID + " = "
					+ Utility.getCurrentSchoolId(context)
					+ " AND ST.householdids  = CNTCT." + CNTCT_HOUSEHOLDNAME
					+ " AND STC.primary_cnt_id ="
					+ "\"Y\"" + " ";

		} else if (HouseHoldID.equalsIgnoreCase("NonHouseHoldIds")) {
			query += " WHERE ST." + ST_ID + "=" + student.getStudentId()
					+ " AND ST." + SCHOOLID + " = "
					+ Utility.getCurrentSchoolId(context)
					+ " AND ST.householdids  != CNTCT." + CNTCT_HOUSEHOLDNAME
					+ " AND STC.primary_cnt_id ="
					+ "\"Y\"" + " ";
		} else {
			query += " WHERE ST." + ST_ID + "=" + student.getStudentId()
					+ " AND ST." + SCHOOLID + " = "
					+ Utility.getCurrentSchoolId(context) + " AND STC."
					+ "primary_cnt_id =" + "\"Y\"" + " ";
		}

		Cursor cur = dbLocal.rawQuery(query, null);

		if (cur.moveToFirst()) {
			do {
				contact = new Contact();
				contact.setId(cur.getLong(cur.getColumnIndex(STC_CONTACT_ID)));
				contact.setLastName(cur.getString(cur
						.getColumnIndex(CNTCT_LASTNAME)));
				contact.setFirstName(cur.getString(cur
						.getColumnIndex(CNTCT_FIRSTNAME)));
				contact.setMiddleName(cur.getString(cur
						.getColumnIndex(CNTCT_MIDDLENAME)));
				contact.setRelation(cur.getString(cur
						.getColumnIndex(STC_RELATIONSHIP)));
				contact.setGuid(cur.getString(cur.getColumnIndex(CNTCT_GUID)));
				contacts.add(contact);

			} while (cur.moveToNext());
		}

		cur.close();

		return contacts;
	}

	/**
	 * Global values for the contact come first in the returned list, followed by local values,
	 * which are also limited to student_id.
	 */
	public static ArrayList<ContactFieldGlobal> getFields(Contact contact,
			Context context, long student_id) {
		SQLiteDatabase dbLocal = DBHelper.getSQLiteDatabase(context);
		ContactFieldGlobal cFieldGlobal;
		ArrayList<ContactFieldGlobal> fields = new ArrayList<ContactFieldGlobal>();

		Cursor cur;

		// for global value fields
		String query = "SELECT " +
				DBHelper.getFieldNames("CF." + CF_FIELD_ID + ", CF."
						+ CF_NAME + ", CF." + CF_TYPE + ", CF." + CF_RIGHTS
						+ ", CFGV." + CFGV_VALUE
						+ " FROM "
						+ TABLE_CONTACT_GLOBAL_FIELD
						+ " as CF "
						+ " INNER JOIN "
						+ TABLE_CONTACT_FIELD_GLOBAL_VAL
						+ " as CFGV"
						+ " ON CF."
						+ CF_FIELD_ID
						+ " = CFGV."
						+ CFGV_CNTCT_FIELD_ID
						+ " WHERE CFGV."
						+ CFGV_CNTCT_ID
						+ " = '"
						+ contact.getId()
						+ "'"
						+ " AND CF."
						+ SCHOOLID
						+ " = "
						+ Utility.getCurrentSchoolId(context));

		cur = dbLocal.rawQuery(query, null);

		// The list stays empty, without error, when the contact has no global values for the
		// current school.
		if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
			do {
				cFieldGlobal = new ContactFieldGlobal();
				cFieldGlobal.setId(cur.getString(cur
						.getColumnIndex(CF_FIELD_ID)));
				cFieldGlobal.setName(cur.getString(cur.getColumnIndex(CF_NAME)));
				cFieldGlobal
						.setRights(cur.getString(cur.getColumnIndex(CF_RIGHTS)));
				cFieldGlobal.setType(cur.getString(cur.getColumnIndex(CF_TYPE)));
				cFieldGlobal.setValue(cur.getString(cur
						.getColumnIndex(CFGV_VALUE)));
				cFieldGlobal.setLocalOrGlobal("G");
				fields.add(cFieldGlobal);

			} while (cur.moveToNext());
		}

		cur.close();

		// for local value fields
		String localValueQuery = "SELECT "
				+ DBHelper.getFieldNames("CF." + CF_FIELD_ID + ", CF."
						+ CF_NAME + ", CF." + CF_TYPE + ", CF." + CF_RIGHTS + ", CF."
						+ SELECTED + ", CFGV." + CFGV_VALUE
						+ " FROM "
						+ TABLE_CONTACT_FIELD_LOCAL
						+ " as CF "
						+ " INNER JOIN "
						+ TABLE_CONTACT_FIELD_LOCAL_VAL
						+ " as CFGV"
						+ " ON CF."
						+ CF_FIELD_ID
						+ " = CFGV."
						+ CFGV_CNTCT_FIELD_ID
						+ " WHERE CFGV."
						+ CFGV_CNTCT_ID
						+ " = '"
						+ contact.getId()
						+ "'"
						+ " AND CFGV."
						+ STUDENT_ID
						+ " = "
						+ student_id
						+ " AND CF." + SCHOOLID + " = " + Utility.getCurrentSchoolId(context));

		cur = dbLocal.rawQuery(localValueQuery, null);

		// Local field definitions are read only when a value row for this contact and student
		// exists.
		if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
			do {
				cFieldGlobal = new ContactFieldGlobal();
				cFieldGlobal.setId(cur.getString(cur
						.getColumnIndex(CF_FIELD_ID)));
				cFieldGlobal.setName(cur.getString(cur.getColumnIndex(CF_NAME)));
				cFieldGlobal
						.setRights(cur.getString(cur.getColumnIndex(CF_RIGHTS)));
				cFieldGlobal.setType(cur.getString(cur.getColumnIndex(CF_TYPE)));
				// code for including value of local fields

				cFieldGlobal.setValue(cur.getString(cur
						.getColumnIndex(CFGV_VALUE)));
				cFieldGlobal.setLocalOrGlobal("L");
				// A null or "F" flag in any case means not selected, and every other value, such
				// as "Y" or "T", means selected.
				String selectString = cur.getString(cur
						.getColumnIndex(CF_SELECTED));
				cFieldGlobal
						.setSelected(selectString != null
								&& !selectString.equalsIgnoreCase("F") ? true
								: false);

				fields.add(cFieldGlobal);

			} while (cur.moveToNext());
		}

		cur.close();

		return fields;
	}

	/**
	 * Removes the school's contacts, links and both kinds of field values, and leaves the field
	 * definition tables in place.
	 */
	public static void delete(Context context, int schoolId) {
		SQLiteDatabase dbLocal = DBHelper.getSQLiteDatabase(context);

		String where = SCHOOLID + " = " + schoolId;
		dbLocal.delete(TABLE_CONTACTS, where, null);

		dbLocal.delete(TABLE_STUDENT_CONTACTS, where, null);

		dbLocal.delete(TABLE_CONTACT_FIELD_GLOBAL_VAL, where, null);

		dbLocal.delete(TABLE_CONTACT_FIELD_LOCAL_VAL, where, null);

		// The cached ids may name deleted rows, so the cache is dropped and getContactId rebuilds
		// it on its next call.
		Contact.clearContactIds();
	}

	/**
	 * Relation, fields and id are not written, so the database assigns each row's id, and
	 * CONFLICT_REPLACE swaps out any existing row that clashes on a unique key. The guid cache is
	 * not reset, so getContactId finds new rows only after clearContactIds has been called.
	 */
	public static void save(Context ctx, ArrayList<Contact> inContacts,
			int schoolId) throws ADPException {

		ContentValues data;
		Contact contact;

		if (inContacts != null) {
			SQLiteDatabase dbLocal = DBHelper.getSQLiteDatabase(ctx);

			try {
				// If any insert throws, endTransaction runs without setTransactionSuccessful, so
				// none of the inserts are kept and clearContacts is not reached.
				dbLocal.beginTransaction();
				for (int i = 0; i < inContacts.size(); i++) {
					contact = inContacts.get(i);

					data = new ContentValues();

					data.put(CNTCT_LASTNAME, contact.getLastName());
					data.put(CNTCT_FIRSTNAME, contact.getFirstName());
					data.put(CNTCT_MIDDLENAME, contact.getMiddleName());
					data.put(CNTCT_HOUSEHOLDNAME, contact.getHouseName());
					data.put(CNTCT_GUID, contact.getGuid());
					data.put(SCHOOLID, schoolId);

					dbLocal.insertWithOnConflict(TABLE_CONTACTS, null, data,
							SQLiteDatabase.CONFLICT_REPLACE);

				}

				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
		}


		// Afterwards the caller's list keeps its size but every slot holds null.
		Contact.clearContacts(inContacts);
		System.gc();
	}

	/**
	 * Only slots are nulled; the list's size stays the same and a null list is ignored.
	 */
	private static void clearContacts(ArrayList<Contact> inContacts2) {
		if (inContacts2 != null) {
			for (int counter = 0; counter < inContacts2.size(); counter++) {
				inContacts2.set(counter, null);
			}
		}
	}

	/**
	 * Returns the Contacts.id for guid, or -1 when guid is null or empty, unknown, or the school
	 * has no contacts. Example: if the cache holds "g1" mapped to 7, "g1" gives 7 and "g2" gives
	 * -1.
	 */
	public static long getContactId(Context context, String guid, int schoolId) {
		if (contactIds == null) {

			contactIds = new HashMap<String, Long>();

			SQLiteDatabase dbLocal = DBHelper.getSQLiteDatabase(context);

			// schoolId is used only while the cache is built, so later calls with a different
			// school still read the first school's map until clearContactIds.
			String query = " WHERE " + SCHOOLID + " = " + schoolId + "";
			Cursor cur = dbLocal.rawQuery("SELECT " + CNTCT_ID + ", "
					+ CNTCT_GUID + " FROM " + TABLE_CONTACTS + query, null);

			// moves the cursor to first contact record
			cur.moveToFirst();

			String strGuid;
			long id;

			// Looping by getCount skips the body when there are no rows, and a guid seen twice
			// keeps the id of its last row.
			for (int counter = 0; counter < cur.getCount(); counter++) {

				id = cur.getLong(cur.getColumnIndex(CNTCT_ID));

				strGuid = cur.getString(cur.getColumnIndex(CNTCT_GUID));

				contactIds.put(strGuid, id);

				// moves cursor to next record
				cur.moveToNext();
			}

			cur.close();
		}

		Long contactId = (guid == null || guid.length() <= 0
				|| contactIds == null || contactIds.size() <= 0) ? null
				: contactIds.get(guid);
		return contactId == null ? -1 : contactId;
	}

	public static void clearContactIds() {
		contactIds = null;
	}

	public void setContactFields(ArrayList<ContactFieldGlobal> contactFields) {
		this.contactFields = contactFields;
	}

	public ArrayList<ContactFieldGlobal> getContactFields() {
		return contactFields;
	}

	/**
	 * Returns the guid of the student's primary contact from the local value rows in the current
	 * school, or "" when no row matches.
	 */
	public static String getPrimaryContactID(Context context, long studentId) {
		String primaryId = "";

		SQLiteDatabase dbLocal = DBHelper.getSQLiteDatabase(context);

		// getting guid of the student's primary contact
		String query = "SELECT " + CNTCT_GUID + " FROM " + TABLE_CONTACTS
				+ " AS CT" + " INNER JOIN "
				+ TABLE_CONTACT_FIELD_LOCAL_VAL + " AS CFLV"
				+ " ON CT." + CNTCT_ID + " = CFLV."
				+ CFGV_CNTCT_ID + " AND CFLV." + CFGV_CNTCT_FIELD_ID
				+ " = " + 2 + ""   // id corresponding to Primary field in DB
				+ " AND CFLV." + CFGV_VALUE + " = 'Y'" + " AND CFLV."
				+ STUDENT_ID + " = " + studentId
				+ " AND CFLV." + SCHOOLID + " = " + Utility.getCurrentSchoolId(context);

		Cursor cur = dbLocal.rawQuery(query, null);

		// moves the cursor to first contact record
		cur.moveToFirst();

		// When several rows match, only the first row's guid is returned, and it can be null if
		// that column holds NULL.
		primaryId = cur.getCount() > 0 ? cur.getString(cur
				.getColumnIndex(CNTCT_GUID)) : "";

		cur.close();

		return primaryId;
	}


}
