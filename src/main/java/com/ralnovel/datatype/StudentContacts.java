/*
 * Stores the links between students and their contacts for each school in the Student_Contacts
 * table. save turns each entry's contact guid into a local contact id through
 * Contact.getContactId, writes every entry inside one transaction and then nulls out the caller's
 * list. delete removes one school's rows. deleteSelectedContacts removes the current school's rows
 * whose relationship value equals any item in a comma-separated string.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class StudentContacts {

    private long studentID;
    /**
     * Local contact id of this row, resolved from contactGUID when saved.
     */
    private long contactID;
    private String contactGUID;
    private String relation;
    /**
     * Written unchanged to the primary_cnt_id column; initialize leaves it and contactGUID null.
     */
    private String primary;

    public static final String TABLE_STUDENT_CONTACTS = "Student_Contacts", STUDENT_ID = "student_id",
            CNTCT_ID = "contact_id", RELATION = "relationship", SCHOOLID = "school_id", PRIMARY = "primary_cnt_id";

    public StudentContacts() {
        initialize();
    }

    private void initialize() {
        this.studentID = -1;
        this.contactID = -1;
        this.relation = "";
    }


    public long getStudentID() {
        return studentID;
    }

    public void setStudentID(long studentID) {
        this.studentID = studentID;
    }

    public long getContactID() {
        return contactID;
    }

    public void setContactID(long contactID) {
        this.contactID = contactID;
    }

    public String getContactGUID() {
        return contactGUID;
    }

    public void setContactGUID(String contactGUID) {
        this.contactGUID = contactGUID;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    /**
     * Deletes every Student_Contacts row of the given school; the school code is written into the
     * SQL text.
     */
    public static void delete(Context context, int scode) {
        SQLiteDatabase database;

        database = DBHelper.getSQLiteDatabase(context);

        database.delete(StudentContacts.TABLE_STUDENT_CONTACTS, StudentContacts.SCHOOLID + " = " + scode, null);
    }

    public static void save(Context context,
                            ArrayList<StudentContacts> list, int scode) throws ADPException {

        SQLiteDatabase mRalnoVelDB;
        ContentValues values;

        if (list != null) {
            mRalnoVelDB = DBHelper.getSQLiteDatabase(context);
            try {
                mRalnoVelDB.beginTransaction();
                for (int i = 0; i < list.size(); ++i) {

                    StudentContacts detail = list.get(i);


                    // The lookup runs once per entry inside the transaction, using the same scode
                    // as the rows being written.
                    long contactID = Contact.getContactId(context, detail.getContactGUID(), scode);

                    // The resolved id overwrites any contact id the caller had set before the
                    // values are built.
                    detail.setContactID(contactID);
                    values = new ContentValues();
                    values.put(StudentContacts.STUDENT_ID, detail.getStudentID());
                    values.put(StudentContacts.CNTCT_ID, detail.getContactID());
                    values.put(StudentContacts.RELATION, detail.getRelation());
                    values.put(StudentContacts.SCHOOLID, scode);
                    values.put(StudentContacts.PRIMARY, detail.getPrimary());

                    // A row that collides on a unique column replaces the stored row instead of
                    // failing.
                    mRalnoVelDB.insertWithOnConflict(StudentContacts.TABLE_STUDENT_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                mRalnoVelDB.setTransactionSuccessful();
            } finally {
                mRalnoVelDB.endTransaction();
            }
        }
        // The caller's list keeps its size, but every element becomes null.
        clearList(list);
        System.gc();

    }

    private static void clearList(ArrayList<StudentContacts> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, null);
            }
        }
    }

    public static void deleteSelectedContacts(Context context, String relation_ids) {

        if (relation_ids != null) {
            SQLiteDatabase mRalnoVelDB;
            mRalnoVelDB = DBHelper.getSQLiteDatabase(context);

            String where = "";
            // For example "2,5" gives ["2","5"], and the filter becomes (relationship=? OR
            // relationship=?) AND school_id = current; spaces are not trimmed, so "2, 5" binds "
            // 5".
            String relationIDs[] = relation_ids.split(",");
            // one placeholder per relation, bound to relationIDs below
            for (int i = 0; i < relationIDs.length; i++) {
                if ("".equals(where))
                    where = StudentContacts.RELATION + "=?";
                else
                    where += " OR " + StudentContacts.RELATION + "=?";
            }

            String school_id = StudentContacts.SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
            // Input of only commas, such as ",", splits to an empty array, so only the school
            // filter remains and every contact row of the current school is deleted.
            if (!"".equals(where))
                where = "(" + where + ") AND " + school_id;
            else
                where = school_id;

            mRalnoVelDB.delete(StudentContacts.TABLE_STUDENT_CONTACTS, where, relationIDs);
        }
    }


}
