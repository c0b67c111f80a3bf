/*
 * Staff rows and the Incident_Staff table that links staff to incidents are read and written in
 * SQLite through DBHelper. Three static maps cache lookups: staffCodes maps id to Staff,
 * staffGuids maps id to guid, and staffIds maps guid to id for one school code. emptyTable and
 * deleteStaffs drop all three maps, so the next lookup rereads the table. loadStaffs builds an
 * incident's teacher list by matching its Incident_Staff rows against staffCodes, while
 * saveIncidentStaffs and the instance save and delete methods write those links. The batch writers
 * run inside one transaction and then null out the caller's list.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Staff {

    /**
     * id is the key of the Staff table, and rowId is the Incident_Staff row: the id column when
     * loaded by loadStaffs, or the value returned by insert in save(Context).
     */
    private long id, rowId;
    private String name, incidentId,
            ap_id, unique_id, grade_level, guid,
            firstName, middleName, lastName, imageData;

    public static final String TABLE_STAFF = "Staff",
            ID = "id", FIRSTNAME = "firstname", MIDDLENAME = "middlename", LASTNAME = "lastname",
            UNIQUE_ID = "unique_id", GUID = "guid", INCIDENT_REF_NO = "incident_ref_no",
            IMAGEDATA = "image",
            APID = "apid", GRADE_LEVELS = "grade_level", SCHOOL_ID = "school_id", STAFF_ID = "staff_id";


    /**
     * Filled lazily by getStaffCodes with the current school's staff in name-view order; null
     * means it has not been loaded yet.
     */
    private static HashMap<Long, Staff> staffCodes = null;
    /**
     * Filled lazily by getStaffGuid from the current school's rows and not keyed by school, so
     * only the clear methods make it reload.
     */
    private static HashMap<Long, String> staffGuids = null;
    /**
     * Caches guid to staff id for the school passed on the last fill; a call with another scode
     * refills it for that school.
     */
    private static HashMap<String, Long> staffIds = null;
    /**
     * School code that staffIds was last filled for; getStaffId compares it with its scode
     * argument to decide whether to refill.
     */
    private static int staffIdsScode;

    public static final String TABLE_INCIDENT_STAFF = "Incident_Staff";
    public static final String ROWID = "rowid";



    /* Constructors *********************************************************/

    public Staff() {
        // initialize sets ids to -1 and the strings to "", but leaves imageData null.
        initialize();
    }

    /**
     * Uses the same defaults as initialize, except that imageData is "" rather than null and the
     * given last and first names are kept.
     */
    public Staff(String last, String first) {
        this.id = -1;
        this.rowId = -1;
        this.name = "";
        this.incidentId = "";
        this.ap_id = "";
        this.unique_id = "";
        this.grade_level = "";
        this.guid = "";
        this.lastName = last;
        this.firstName = first;
        this.middleName = "";
        this.imageData = "";
    }

    public static void clearStaffCodes() {
        if ((staffCodes != null)) {
            ArrayList<Staff> codes = new ArrayList<Staff>(staffCodes.values());
            for (int i = 0; i < codes.size(); i++) {
                codes.set(i, null);
            }
            // Dropping the field reference is what makes the next getStaffCodes call query the
            // database again.
            staffCodes = null;
        }
    }

    public static void clearStaffGuids() {

        if ((staffGuids != null)) {
            // Only the field reset on the next line makes getStaffGuid reload its map.
            ArrayList<String> guids = new ArrayList<String>(staffGuids.values());
            for (int i = 0; i < guids.size(); i++) {
                guids.set(i, null);
            }
            staffGuids = null;
        }
    }

    public static void clearStaffIds() {

        if ((staffIds != null)) {
            ArrayList<Long> ids = new ArrayList<Long>(staffIds.values());
            for (int i = 0; i < ids.size(); i++) {
                ids.set(i, null);
            }
            // After this, the next getStaffId call refills the map whatever scode it gets.
            staffIds = null;
        }
    }

    /**
     * Formats a name: 0 = "last, first", 1 = "first last", otherwise "first middle last".
     */
    public static String getName(int option, Staff t) {
        String name = "";

        String first, middle, last;

        // A null t throws NullPointerException here.
        first = t.getFirstName();
        middle = t.getMiddleName();
        last = t.getLastName();

        // Options 0 and 1 do no null checks, so a null first name gives text such as "Lee, null".
        if (option == 0) {
            name = last + ", " + first;
            return name;
        } else if (option == 1) {
            name = first + " " + last;
            return name;
        } else {
            // Blank parts are skipped, but a blank first name still leaves a leading space: first
            // "", middle "", last "Lee" gives " Lee", while "Ann", "", "Lee" gives "Ann Lee".
            if (first != null && first.trim().length() > 0) {
                name += first;
            }
            if (middle != null && middle.trim().length() > 0) {
                name += " " + middle;
            }
            if (last != null && last.trim().length() > 0) {
                name += " " + last;
            }
            return name;
        }
    }

    /**
     * Returns the cached id-to-Staff map, and queries the current school's Staff rows only while
     * the cache is null; loadStaffs depends on this map to resolve staff ids.
     */
    public static HashMap<Long, Staff> getStaffCodes(Context context) {
        SQLiteDatabase database;
        HashMap<Long, Staff> list = null;
        if (staffCodes == null) {
            // A LinkedHashMap keeps insertion order, so iterating the map follows the ORDER BY
            // chosen below.
            list = new LinkedHashMap<Long, Staff>();
            // The map is stored in the static field before the rows are read, so this same object
            // fills up and is then returned.
            staffCodes = list;

            database = DBHelper.getSQLiteDatabase(context);

            String selection = Staff.SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);

            String orderBy = "";

            try {
                GeneralSettings s = GeneralSettings.getGeneralSettings(context, Utility.getCurrentSchoolId(context));

                // Name view 0 sorts by last then first, 1 by first then last, and 2 by first,
                // middle, last; any other value, or an ADPException, leaves orderBy empty, so the
                // query has no ORDER BY.
                if(s.getSelectedNameView() == 0)
                    orderBy = Staff.LASTNAME + "," + Staff.FIRSTNAME;
                else if(s.getSelectedNameView() == 1)
                    orderBy = Staff.FIRSTNAME + "," + Staff.LASTNAME;
                else if(s.getSelectedNameView() == 2)
                    orderBy = Staff.FIRSTNAME + "," + Staff.MIDDLENAME + "," +  Staff.LASTNAME;
            } catch (ADPException e) {
                e.printStackTrace();
                orderBy = "";
            }

            // Only id and the three name columns are read, so guid, ap_id and image stay at their
            // defaults on the cached objects.
            Cursor cursor = database.query(Staff.TABLE_STAFF, new String[]{
                    Staff.ID, Staff.LASTNAME,
                    Staff.FIRSTNAME, Staff.MIDDLENAME,},
                    selection, null, null, null, orderBy);

            Staff detail = null;
            // On an empty result moveToFirst leaves the cursor after the last row, the loop is
            // skipped, and the cache stays an empty map.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                detail = new Staff();
                detail.setId(cursor.getLong(cursor.getColumnIndex(Staff.ID)));
                detail.setLastName(cursor.getString(cursor.getColumnIndex(Staff.LASTNAME)));
                detail.setFirstName(cursor.getString(cursor.getColumnIndex(Staff.FIRSTNAME)));
                detail.setMiddleName(cursor.getString(cursor.getColumnIndex(Staff.MIDDLENAME)));
                list.put(detail.getId(), detail);
                cursor.moveToNext();
            }

            cursor.close();
        }
        return staffCodes;
    }

    /**
     * Reads the incident's Incident_Staff rows for the current school and keeps only those whose
     * staff_id is in the staffCodes cache; the incident's teacher list is replaced even when
     * nothing matches.
     */
    public static void loadStaffs(Context context, Incident incident) {
        SQLiteDatabase database;

        database = DBHelper.getSQLiteDatabase(context);

        Staff staff;
        Cursor cursor;
        ArrayList<Staff> staffs = new ArrayList<Staff>();

        HashMap<Long, Staff> staffList = getStaffCodes(context);


        // The incident reference number is bound through the ? placeholder, while the school id is
        // written into the SQL text.
        String selection = Staff.INCIDENT_REF_NO + "=? AND "+ Staff.SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);

        cursor = database.query(Staff.TABLE_INCIDENT_STAFF, new String[]{
                        Staff.ID, Staff.STAFF_ID},
                selection, new String[]{String.valueOf(incident.getIncidentRefNo())}, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            staff = staffList.get(cursor.getLong(cursor.getColumnIndex(Staff.STAFF_ID)));
            // A link to a staff id missing from the cache, such as a deleted staff member, is
            // dropped silently.
            if (staff != null) {
                // A fresh copy is made so that setting rowId and incidentId does not change the
                // shared cached Staff object.
                Staff iStaff = new Staff();
                iStaff.setId(staff.getId());
                iStaff.setLastName(staff.getLastName());
                iStaff.setFirstName(staff.getFirstName());
                iStaff.setMiddleName(staff.getMiddleName());
                iStaff.setRowId(cursor.getLong(cursor.getColumnIndex(Staff.ID)));
                iStaff.setIncidentId(incident.getIncidentRefNo());
                staffs.add(iStaff);
            }
            cursor.moveToNext();
        }

        cursor.close();
        incident.setTeachers(staffs);
    }

    /* Bean Accessors     ***************************************************/

    private void initialize() {
        this.id = -1;
        this.rowId = -1;
        this.name = "";
        this.incidentId = "";
        this.ap_id = "";
        this.unique_id = "";
        this.grade_level = "";
        this.guid = "";
        this.lastName = "";
        this.firstName = "";
        this.middleName = "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }


    public String getAp_id() {
        return ap_id;
    }

    public void setAp_id(String ap_id) {
        this.ap_id = ap_id;
    }

    public String getUnique_id() {
        return unique_id;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    public String getGrade_level() {
        return grade_level;
    }

    public void setGrade_level(String grade_level) {
        this.grade_level = grade_level;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    /**
     * Writes one Incident_Staff row per teacher of every incident, using each Staff's own
     * incidentId rather than the incident's reference number; incidents without a teacher list are
     * skipped.
     */
    public static void saveIncidentStaffs(Context context, ArrayList<Incident> incidents, int scode) {

        SQLiteDatabase mRalnoVelDB;
        ContentValues values;

        if (incidents != null) {
            mRalnoVelDB = DBHelper.getSQLiteDatabase(context);
            try {
                mRalnoVelDB.beginTransaction();

                for (int i = 0; i < incidents.size(); i++) {
                    Incident incident = incidents.get(i);

                    ArrayList<Staff> staffs = incident.getTeachers();

                    if (staffs != null) {
                        for (int j = 0; j < staffs.size(); ++j) {
                            Staff staff = staffs.get(j);

                            values = new ContentValues();
                            values.put(Staff.INCIDENT_REF_NO, staff.getIncidentId());
                            values.put(Staff.STAFF_ID, staff.getId());
                            values.put(Staff.SCHOOL_ID, scode);
                            // CONFLICT_REPLACE deletes any row that breaks a uniqueness constraint
                            // and inserts this one in its place.
                            mRalnoVelDB.insertWithOnConflict(TABLE_INCIDENT_STAFF, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                }

                // Reached only if every insert succeeded; if one throws, endTransaction rolls back
                // the whole batch and the exception reaches the caller.
                mRalnoVelDB.setTransactionSuccessful();
            } finally {
                mRalnoVelDB.endTransaction();
            }
        }

    }

    /**
     * Deletes the staff rows of every school, not only the current one, and then drops all three
     * caches.
     */
    public static void emptyTable(Context context) {

        SQLiteDatabase database;

        database = DBHelper.getSQLiteDatabase(context);

        database.delete(Staff.TABLE_STAFF, null, null);
        clearStaffCodes();
        clearStaffGuids();
        clearStaffIds();
    }

    public static void deleteStaffs(Context context, int scode) {

        SQLiteDatabase database;

        database = DBHelper.getSQLiteDatabase(context);

        // Only this school's rows are deleted, but every cache is cleared because none of them is
        // keyed by school.
        database.delete(Staff.TABLE_STAFF, Staff.SCHOOL_ID + " = " + scode, null);

        clearStaffCodes();
        clearStaffGuids();
        clearStaffIds();
    }

    /**
     * Keeps a staff member's id when one is set; the list is always emptied afterwards, even if the
     * insert loop throws, because clearList runs after the finally.
     */
    public static void save(Context context, ArrayList<Staff> list, int scode) throws ADPException {
        SQLiteDatabase mRalnoVelDB;
        ContentValues values;
        if (list != null) {
            mRalnoVelDB = DBHelper.getSQLiteDatabase(context);
            try {
                mRalnoVelDB.beginTransaction();
                for (int i = 0; i < list.size(); ++i) {

                    Staff staff = list.get(i);

                    values = new ContentValues();
                    values.put(Staff.APID, staff.getAp_id());
                    // An id of 0 or below, such as the -1 set by initialize, is not written, so
                    // the row is inserted without an explicit id.
                    if (staff.getId() > 0)
                        values.put(Staff.ID, staff.getId());
                    values.put(Staff.UNIQUE_ID, staff.getUnique_id());
                    values.put(Staff.SCHOOL_ID, scode);
                    values.put(Staff.GRADE_LEVELS, staff.getGrade_level());
                    values.put(Staff.GUID, staff.getGuid());
                    values.put(Staff.LASTNAME, staff.getLastName());
                    values.put(Staff.FIRSTNAME, staff.getFirstName());
                    values.put(Staff.MIDDLENAME, staff.getMiddleName());
                    values.put(Staff.IMAGEDATA, staff.getImageData());

                    // With CONFLICT_REPLACE, an incoming row that collides on a unique column
                    // replaces the stored row.
                    mRalnoVelDB.insertWithOnConflict(Staff.TABLE_STAFF, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                mRalnoVelDB.setTransactionSuccessful();
            } finally {
                mRalnoVelDB.endTransaction();
            }
        }
        // Every slot of the caller's list becomes null while its size stays the same, so the
        // caller cannot read the Staff objects after this call.
        clearList(list);
        System.gc();
    }

    /**
     * A null list is ignored; no element is removed, only set to null.
     */
    private static void clearList(ArrayList<Staff> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, null);
            }
        }
    }

    public static long getStaffId(Context context, String guid, int scode) {
        // Refills when nothing is cached or the school differs: if the map was filled for school 5
        // and a call passes 7, it is rebuilt from school 7's rows.
        if (staffIds == null || staffIdsScode != scode) {
            staffIds = new HashMap<String, Long>();
            staffIdsScode = scode;

            SQLiteDatabase mRalnoVelDB;
            mRalnoVelDB = DBHelper.getSQLiteDatabase(context);

            String where = " WHERE " + SCHOOL_ID + " = " + scode;

            String query = "SELECT " + ID + ", " + GUID
                    + " FROM " + TABLE_STAFF
                    + where;

            Cursor cursor = mRalnoVelDB.rawQuery(query, null);

            long id;

            cursor.moveToFirst();
            int tableCount = cursor.getCount();
            String tGuid;
            // The loop runs getCount times instead of testing isAfterLast; with zero rows the map
            // stays empty.
            for (int i = 0; i < tableCount; ++i) {
                id = cursor.getLong(cursor.getColumnIndex(ID));
                tGuid = cursor.getString(cursor.getColumnIndex(GUID));

                // If two rows share a guid, the later row's id overwrites the earlier one.
                staffIds.put(tGuid, Long.valueOf(id));
                cursor.moveToNext();
            }

            cursor.close();
        }

        long id = -1;

        // A null or empty guid returns -1 without a lookup; for an unknown guid, get returns null,
        // unboxing it throws NullPointerException, the catch swallows it, and the result is still
        // -1.
        if (guid != null && guid.length() > 0) {
            Long lID = null;
            try {
                lID = staffIds.get(guid);

                id = lID.longValue();
            } catch (NullPointerException e) {

            }
        }

        return id;
    }

    public static String getStaffGuid(Context context, Long id) {
        // Always loads the current school's rows, and reloads only after a clear method, not when
        // the current school changes.
        if (staffGuids == null) {
            staffGuids = new HashMap<Long, String>();

            SQLiteDatabase mRalnoVelDB;
            mRalnoVelDB = DBHelper.getSQLiteDatabase(context);

            String where = " WHERE " + SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);

            String query = "SELECT " + ID + ", " + GUID
                    + " FROM " + TABLE_STAFF
                    + where;

            Cursor cursor = mRalnoVelDB.rawQuery(query, null);

            long tId;

            cursor.moveToFirst();
            int tableCount = cursor.getCount();
            String guid;
            for (int i = 0; i < tableCount; ++i) {
                tId = cursor.getLong(cursor.getColumnIndex(ID));
                guid = cursor.getString(cursor.getColumnIndex(GUID));
                staffGuids.put(Long.valueOf(tId), guid);

                cursor.moveToNext();
            }

            cursor.close();
        }


        String guid = "";

        // A null id returns ""; an id missing from the map makes get return null, so the result is
        // null rather than "".
        if (id != null) {
            try {
                guid = staffGuids.get(id);

            } catch (NullPointerException e) {

            }
        }

        return guid;
    }

    /**
     * Inserts a single Incident_Staff link for this staff member in the current school; unlike
     * saveIncidentStaffs this is a plain insert, and rowId becomes the new row id, or -1 if insert
     * fails.
     */
    public void save(Context context) {
        SQLiteDatabase mRalnoVelDB;
        ContentValues values;

        mRalnoVelDB = DBHelper.getSQLiteDatabase(context);

        values = new ContentValues();
        values.put(Staff.INCIDENT_REF_NO, this.incidentId);
        values.put(Staff.STAFF_ID, this.id);
        values.put(Staff.SCHOOL_ID, Utility.getCurrentSchoolId(context));
        this.rowId = mRalnoVelDB.insert(TABLE_INCIDENT_STAFF, null, values);
    }

    public void delete(Context context) {

        SQLiteDatabase database;
        database = DBHelper.getSQLiteDatabase(context);

        // Matches on rowid, using the rowId set by save(Context) or loadStaffs, and only within
        // the current school.
        database.delete(TABLE_INCIDENT_STAFF, Staff.ROWID + "=" + rowId + " AND " + Staff.SCHOOL_ID +
                " = " + Utility.getCurrentSchoolId(context), null);
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getRowId() {
        return rowId;
    }

    /**
     * Queries the database on every call without using the caches; an ADPException from the
     * settings lookup reaches the caller.
     */
    public static ArrayList<Staff> getStaff(Context context) throws ADPException {

        ArrayList<Staff> Staffs = new ArrayList<Staff>();

        GeneralSettings setting = GeneralSettings.getGeneralSettings(context, Utility.getCurrentSchoolId(context));

        String where = " WHERE " + Staff.SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);

        String fields = DBHelper.getFieldNames(ID, GUID, FIRSTNAME, MIDDLENAME, LASTNAME, APID, IMAGEDATA);

        String query = "SELECT " + fields + " FROM " + TABLE_STAFF;

        String order = "";
        // Unlike getStaffCodes, any name view other than 0 or 1 sorts by first, middle and last
        // name.
        if (setting.getSelectedNameView() == 0)
            order = " ORDER BY " + Staff.LASTNAME + "," + Staff.FIRSTNAME;
        else if (setting.getSelectedNameView() == 1)
            order = " ORDER BY " + Staff.FIRSTNAME + "," + Staff.LASTNAME;
        else
            order = " ORDER BY " + Staff.FIRSTNAME + "," + Staff.MIDDLENAME + "," + Staff.LASTNAME;

        SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
        Cursor cursor = database.rawQuery(query + where + order, null);

        // When there are no rows, moveToFirst returns false and an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                Staff s = new Staff();
                s.setId(cursor.getLong(cursor.getColumnIndex(ID)));
                s.setGuid(cursor.getString(cursor.getColumnIndex(GUID)));
                s.setFirstName(cursor.getString(cursor.getColumnIndex(FIRSTNAME)));
                s.setMiddleName(cursor.getString(cursor.getColumnIndex(MIDDLENAME)));
                s.setLastName(cursor.getString(cursor.getColumnIndex(LASTNAME)));
                s.setAp_id(cursor.getString(cursor.getColumnIndex(APID)));
                s.setImageData(cursor.getString(cursor.getColumnIndex(IMAGEDATA)));

                Staffs.add(s);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return Staffs;
    }

    /**
     * Returns the staff names as "last, first"
     *
     * @param students
     * @return
     */
    public static String[] getNamesLastFirst(ArrayList<Staff> students) {
        // The result has the same length and order as the input list, with each name in getName
        // option 0 form.
        String[] names = new String[students.size()];

        String name;

        for (int i = 0; i < students.size(); i++) {
            name = Staff.getName(0, students.get(i));
            names[i] = name;
        }

        return names;
    }

    /**
     * Returns the staff names as "first last"
     *
     * @param students
     * @return
     */
    public static String[] getNamesFirstLast(ArrayList<Staff> students) {
        // Same shape as getNamesLastFirst, but each name uses getName option 1.
        String[] names = new String[students.size()];

        String name;

        for (int i = 0; i < students.size(); i++) {
            name = Staff.getName(1, students.get(i));
            names[i] = name;
        }

        return names;
    }

    /**
     * Option 2 of getName skips null or blank parts, so names with no middle name have no double
     * space.
     */
    public static String[] getNamesAsFirstMiddleLast(ArrayList<Staff> students) {
        String[] names = new String[students.size()];

        String name;

        for (int i = 0; i < students.size(); i++) {
            name = Staff.getName(2, students.get(i));
            names[i] = name;
        }

        return names;
    }

    public ArrayList<Field> getDemographicData(Context context) throws ADPException {
        // The demographic fields come entirely from Demographics.getStaffDemographics.
        return Demographics.getStaffDemographics(context, this);
    }

    public ArrayList<Attendance> getAttendances(Context context) {

        return Attendance.getStaffAttendances(context, this);
    }

    public ArrayList<Schedule> getSchedules(Context context, String ref_number) throws ADPException {
        return Schedule.getStaffSchedules(context, this, ref_number);
    }


    /**
     * Looks up by guid across all schools; returns null when no row matches, and when several rows
     * match the last one read wins.
     */
    public static Staff getStaff(Context context, String guid) {

        Staff s = null;
        String where = " WHERE " + Staff.GUID + " = ?";

        String fields = DBHelper.getFieldNames(ID, GUID, FIRSTNAME, MIDDLENAME, LASTNAME, APID, IMAGEDATA);

        String query = "SELECT " + fields + " FROM " + TABLE_STAFF;

        SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);

        // String.valueOf turns a null guid into the text "null" before it is bound.
        Cursor cursor = database.rawQuery(query + where, new String[]{String.valueOf(guid)});

        if (cursor.moveToFirst()) {
            do {
                try {
                    s = new Staff();
                    s.setId(cursor.getLong(cursor.getColumnIndex(ID)));
                    s.setGuid(cursor.getString(cursor.getColumnIndex(GUID)));
                    s.setFirstName(cursor.getString(cursor.getColumnIndex(FIRSTNAME)));
                    s.setMiddleName(cursor.getString(cursor.getColumnIndex(MIDDLENAME)));
                    s.setLastName(cursor.getString(cursor.getColumnIndex(LASTNAME)));
                    s.setAp_id(cursor.getString(cursor.getColumnIndex(APID)));
                    s.setImageData(cursor.getString(cursor.getColumnIndex(IMAGEDATA)));
                } catch (Exception ex) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return s;
    }

    public void setImageData(String imagedata) {
        this.imageData = imagedata;
    }

    public String getImageData() {
        return imageData;
    }

    /**
     * Updates only the image column, matching rows by guid across all schools; entries with a null
     * or empty image are skipped, so their stored images stay as they are.
     */
    public static void insertPictures(Context context, ArrayList<Staff> list) {
        if (list != null) {
            SQLiteDatabase mRalnoVelDB;
            ContentValues values;

            mRalnoVelDB = DBHelper.getSQLiteDatabase(context);
            try {
                mRalnoVelDB.beginTransaction();

                String where = "";
                for (int i = 0; i < list.size(); i++) {
                    Staff s = list.get(i);

                    if (s.getImageData() != null && !"".equals(s.getImageData())) {
                        where = Staff.GUID + " = ?";

                        values = new ContentValues();
                        values.put(Staff.IMAGEDATA, s.getImageData());
                        // String.valueOf binds a null guid as the text "null".
                        mRalnoVelDB.update(Staff.TABLE_STAFF, values, where, new String[]{String.valueOf(s.getGuid())});
                    }
                }

                // A SQLException is caught before this line runs, so endTransaction rolls back
                // every update in the batch and the method still returns normally.
                mRalnoVelDB.setTransactionSuccessful();

            } catch (SQLException e) {

            } finally {
                mRalnoVelDB.endTransaction();
            }
        }
        // The list is nulled out even when the list was null or the batch was rolled back.
        clearList(list);

        System.gc();
    }

    /**
     * Keeps the school's staff rows but sets each one's image column to the empty string.
     */
    public static void deleteImages(Context context, int scode) {
        SQLiteDatabase mRalnoVelDB;
        ContentValues values;

        mRalnoVelDB = DBHelper.getSQLiteDatabase(context);

        String where = Staff.SCHOOL_ID + " = " + scode;

        values = new ContentValues();
        values.put(Staff.IMAGEDATA, "");

        mRalnoVelDB.update(Staff.TABLE_STAFF, values, where, null);
    }


}
