/*
 * Maps rows of the SQLite Students table to Student objects and back, and reaches other tables
 * only through joins and other types. Each static loader rebuilds one shared static list, and the
 * name-array helpers read that list, so a loader must run before them. Two static maps cache the
 * id-to-guid pairs in each direction and are filled on first use. emptyTable and delete drop those
 * maps. save and insertPictures write a batch in one transaction and then blank the caller's list.
 * Attendance, report card, schedule and discipline are fetched through their own types, with this
 * student passed in.
 */
package com.ralnovel.datatype;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance holds the columns of one row plus related data fetched on demand. The static
 * members are shared by every caller in the process.
 */
public class Student {
	/**
	 * The Students table is public so other types can build queries on it. The other two tables
	 * are used only as join sources in buildSQLForFilter.
	 */
	public static final String	TABLE_STUDENTS						= "Students";
	private static final String TABLE_STUDENT_FIELD_VALUES 			= "Student_Field_Values";
	private static final String TABLE_SECTION_GRADES 				= "Section_Grades";
	
	/**
	 * These are the column names of the Students table. Status and householdids stay private, so
	 * they are read and written only here.
	 */
	private static final String FLD_STATUS							= "status";
	public static final String 	FLD_ID								= "id";
	public static final String 	FLD_RECORD_ID						= "record_id";
	public static final String 	FLD_UNIQUE_ID						= "unique_id";
	public static final String 	FLD_GUID							= "guid";
	public static final String 	FLD_LAST_NAME						= "lastname";
	public static final String 	FLD_GENDER							= "gender";
	public static final String 	FLD_MIDDLE_NAME						= "middlename";
	public static final String 	FLD_FIRST_NAME						= "firstname";
	public static final String 	FLD_GRADE_LEVEL						= "grade_level";
	public static final String 	FLD_IMAGE							= "image";
	public static final String 	FLD_SCHOOL_ID						= "school_id";
	public static final String 	FLD_PRIMARY_CNT_ID					= "primary_cnt_id";
	private static final String FLD_HOUSE_HOLDIDS 					= "householdids";

    /**
     * These are the column names of the joined tables, used only inside the subqueries that
     * buildSQLForFilter builds.
     */
    private static final String SECTION_INFO_ID = "section_info_id";
    private static final String STUDENT_ID = "student_id";
    private static final String FIELD_ID = "field_id";
    private static final String VALUE = "value";
	
	/**
	 * name is a display string built by the three-argument setStudentName in the order last,
	 * first, middle. It is kept apart from the separate name fields.
	 */
	private String name;
	private long id;
	private String recordId;
	private String uniqueId;
	private String grade;
	private String guid;
	private String imageName;
	private String schoolName;
	private String householdIds;
	
	private String status;
	private String gender;
	private String lastName;
	private String middleName;
	private String firstName;
	
	private String primary_cnt_id;

    private ArrayList<Schedule> schedules;
    
    private ReportCard reportCard;
    private Demographics demographics;
    private ArrayList<Contact> contacts;
	private ArrayList<Attendance> attendances;
    
    private Discipline discipline;

	/**
	 * The loaders replace this list on every call. Until one of them has run it is null, and the
	 * getNames methods would throw on size().
	 */
	private static ArrayList<Student> students;
	/**
	 * This field is static although it is set through an instance method, so every Student shares
	 * one value.
	 */
	private static ArrayList<String> grades_selected;

    /**
     * These are lazy caches. A null map means it is not loaded yet, and the next lookup rebuilds
     * it from the table.
     */
    private static HashMap<String, Long> studentIds;
	private static HashMap<Long, String> studentGuids;

	public Student() {
		initialize();
	}
	
	/**
	 * A fresh Student returns empty strings rather than null for these getters. The last, first
	 * and middle names, householdIds and the list fields stay null. demographics is created here
	 * so that getFields works on a new object.
	 */
	private void initialize() {
        recordId = "";
        guid = "";
		uniqueId = "";
        name = "";
        grade = "";
        imageName = "";
        schoolName = "";
        gender = "";
        primary_cnt_id = "";
		status = "";
        demographics = new Demographics();
	}
	
	/**
	 * Returns each student's stored display string, which follows the "last first middle" order
	 * and has no comma. The order matches the loaded list.
	 */
	public static String[] getNamesLastFirst(Context context) {
		String[] names = new String[students.size()];
		
		for (int i = 0; i < students.size(); i++) {
			names[i] = students.get(i).getStudentName();
		}
		
		return names;
	}
	
	/**
	 * String concatenation turns a null part into the text "null". For example, first "Ann" with a
	 * null last name gives "Ann null".
	 */
	public static String[] getNamesFirstLast(Context context) {
		String[] namesFirstLast = new String[students.size()];
		for (int i = 0; i < students.size(); i++) {
			namesFirstLast[i] = students.get(i).getFirstName() + " " + students.get(i).getLastName();
		}
		return namesFirstLast;
	}
	
	/**
	 * Uses getName with method 2, which takes the first-middle-last branch.
	 */
	public static String[] getNamesAsFirstMiddleLast(Context context) {
		String[] namesLastFirstMiddle = new String[students.size()];
		
		for (int i = 0; i < students.size(); i++) {
			namesLastFirstMiddle[i] = getName(2, students.get(i));
		}
		return namesLastFirstMiddle;
	}
	
	// sortingMethod: 0 = "last, first", 1 = "first last", anything else = "first middle last"
	public static String getName(int sortingMethod, Student student) {
        String name = "";
        String gName = student.getFirstName();
        String tName = student.getMiddleName();
        String sName = student.getLastName();
        // Modes 0 and 1 join the parts as they are. With first "Ann", last "Lee" and a null
        // middle, mode 0 gives "Lee, Ann" and mode 1 gives "Ann Lee".
        if (sortingMethod == 0) {
        	name = sName+", "+gName;
        } else if (sortingMethod == 1) {
        	name = gName+" "+sName;
        } else {
        	// In this branch, null or blank parts are skipped. First "Ann", middle "B", last "Lee"
        	// gives "Ann B Lee", and a null middle gives "Ann Lee". A blank first name with middle
        	// "B" leaves a leading space: " B Lee".
        	if (gName != null && gName.trim().length() > 0) {name += gName;}
        	if (tName != null && tName.trim().length() > 0) {name += " " + tName;}
        	if (sName != null && sName.trim().length() > 0) {name += " " + sName;}
        }
        return name;
	}

	public long getStudentId() {
		return id;
	}

	public void setStudentId(long studentId) {
		this.id = studentId;
	}

    public String getStudentName() {
        return name;
    }

    public void setStudentName(String studentName) {
        this.name = studentName;
    }

    /**
     * The name is built last-first-middle, each part after the first led by a space. First "Ann",
     * middle "B", last "Lee" gives "Lee Ann B". A null last name keeps the previous name as the
     * base, so on a fresh object ("Ann", null, null) gives " Ann".
     */
    public void setStudentName(String firstName, String middleName, String lastName) {
        if (lastName != null) {this.name = lastName;}
        if (firstName != null) {this.name += " " + firstName;}
        if (middleName != null) {this.name += " " + middleName;}
    }

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	
	public String getImageName() {
		return imageName;
	}
	
	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
    
    //Demographics
    public void setDemographics(Demographics demographics) {
        this.demographics = demographics;
    }

    public Demographics getDemographics() {
        return demographics;
    }
    
    //Attendances
	public void setAttendances(ArrayList<Attendance> attendances) {
		this.attendances = attendances;
	}

	/**
	 * Queries again on every call and overwrites any value given through setAttendances.
	 */
	public ArrayList<Attendance> getAttendances(Context context) {
		this.attendances = Attendance.getAttendances(context, this);
		return this.attendances;
	}
    
    //Report Card
    public void setReportCard(ReportCard reportCard) {
        this.reportCard = reportCard;
    }
    
    /**
     * Fetches the card for reportCardID on every call and replaces the stored one. Any
     * ADPException from ReportCard passes through to the caller.
     */
    public ReportCard getReportCard(Context mContext, int reportCardID) throws ADPException {
        this.reportCard = ReportCard.getReportCard(mContext, this, reportCardID);
        return this.reportCard;
    }
    
    //Discipline
    public void setDiscipline(Discipline discipline) {
        this.discipline = discipline;
    }

    /**
     * Fetches only while the field is null, so later calls return the cached object. Calling
     * setDiscipline(null) forces a fresh load.
     */
    public Discipline getDiscipline(Context mContext) {
        if (this.discipline == null) {
            this.discipline = Discipline.getDiscipline(mContext, this);
        }
        return this.discipline;
    }
    
    /**
     * Reloads the schedules for the given date on every call and keeps the last result in the
     * field.
     */
    public ArrayList<Schedule> getSchedule(Context mContext, String currentDate) throws ADPException {
        schedules = Schedule.getSchedules(mContext, this, currentDate);
        return schedules;
    }

    //Contacts
    public ArrayList<Contact> getContacts() {
        return contacts;
    }
    
    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }
    
    //Household
    public String getHouseholdIds(){
		return householdIds;
	}
	
    public void setHouseholdIds(String householdIds){
    	this.householdIds = householdIds;
	}
	
	/**
	 * Builds the SELECT from the saved grade filter, adds the school condition and an ORDER BY
	 * chosen by the name view, then fills a new shared list. Every call throws away the previous
	 * static list.
	 */
	public static ArrayList<Student> getStudentsForTeacher(Context mContext, int selectedSchoolId) throws ADPException {
		students = new ArrayList<Student>();
		GeneralSettings gnSetting = GeneralSettings.getGeneralSettings(mContext, Utility.getCurrentSchoolId(mContext));
		String gradeFilter = gnSetting.getFilteredGradeLevels();
		
		// The WHERE goes after any JOIN that buildSQLForFilter adds, so the school condition also
		// limits the joined rows.
		String where = " WHERE " + FLD_SCHOOL_ID + " = " + selectedSchoolId;
		String sqlQuery = buildSQLForFilter(mContext, gradeFilter, selectedSchoolId);
		String sortList;
		// The sort modes follow getName's modes: 0 sorts by last then first, 1 by first then last,
		// and any other value by first, middle, last.
		if (gnSetting.getSelectedNameView() == 0) {
			sortList = " ORDER BY " + FLD_LAST_NAME + "," + FLD_FIRST_NAME;
		} else if (gnSetting.getSelectedNameView() == 1) {
			sortList = " ORDER BY " + FLD_FIRST_NAME + "," + FLD_LAST_NAME;
		} else {
			sortList = " ORDER BY " + FLD_FIRST_NAME + "," + FLD_MIDDLE_NAME + "," + FLD_LAST_NAME;
		}
		Cursor msgCursor = DBHelper.getSQLiteDatabase(mContext).rawQuery(sqlQuery + where + sortList, null);
		// moveToFirst is false when there are no rows. The method then returns an empty list, not
		// null.
		if (msgCursor.moveToFirst()) {
			do {
				Student student = new Student();
				student.setStudentId(msgCursor.getLong(msgCursor.getColumnIndex(FLD_ID)));
                student.setRecordId(msgCursor.getString(msgCursor.getColumnIndex(FLD_RECORD_ID)));
				student.setImageName(msgCursor.getString(msgCursor.getColumnIndex(FLD_IMAGE)));
				student.setLastName(msgCursor.getString(msgCursor.getColumnIndex(FLD_LAST_NAME)));
				student.setFirstName(msgCursor.getString(msgCursor.getColumnIndex(FLD_FIRST_NAME)));
				student.setMiddleName(msgCursor.getString(msgCursor.getColumnIndex(FLD_MIDDLE_NAME)));
                // The separate setters above fill the name parts, and this call also builds the
                // combined display string that getNamesLastFirst returns.
                student.setStudentName(msgCursor.getString(msgCursor.getColumnIndex(FLD_FIRST_NAME)),
                        msgCursor.getString(msgCursor.getColumnIndex(FLD_MIDDLE_NAME)),
                        msgCursor.getString(msgCursor.getColumnIndex(FLD_LAST_NAME)));
				student.setGrade(msgCursor.getString(msgCursor.getColumnIndex(FLD_GRADE_LEVEL)));
				student.setGender(msgCursor.getString(msgCursor.getColumnIndex(FLD_GENDER)));
				student.setPrimary_cnt_id(msgCursor.getString(msgCursor.getColumnIndex(FLD_PRIMARY_CNT_ID)));
				student.setGuid(msgCursor.getString(msgCursor.getColumnIndex(FLD_GUID)));
				student.setStatus(msgCursor.getString(msgCursor.getColumnIndex(FLD_STATUS)));
				students.add(student);
			} while (msgCursor.moveToNext());
		}
		msgCursor.close();
		return students;
	}
	
	/**
	 * Supports three filter forms. Null, or text equal to the localized "all" string, gives a
	 * plain select. Text starting with the localized homeroom string joins the field-values table
	 * on a value. Any other text is read as section and course names and joined with
	 * Section_Grades through its section_info_id.
	 */
	private static String buildSQLForFilter(Context context, String filter, int selectedSchoolId) {
		String sqlQuery;
		
		if (filter == null || context.getResources().getString(R.string.all).equals(filter)) {
			sqlQuery = "SELECT " + DBHelper.getFieldNames(FLD_ID, FLD_RECORD_ID, FLD_GRADE_LEVEL, FLD_IMAGE, FLD_FIRST_NAME, FLD_MIDDLE_NAME, 
					FLD_LAST_NAME, FLD_GENDER, FLD_PRIMARY_CNT_ID, FLD_GUID, FLD_STATUS) +
					" FROM " + TABLE_STUDENTS;
		} else if (filter.startsWith(context.getResources().getString(R.string.homeroom))) {
			// Takes the text between the first and second colon and trims it, so "X: 5" gives "5".
			// A filter with no colon throws ArrayIndexOutOfBoundsException.
			String grade = filter.split(":")[1].trim();
			sqlQuery = "SELECT " + DBHelper.getFieldNames(FLD_ID, FLD_RECORD_ID, FLD_GRADE_LEVEL, FLD_IMAGE, FLD_FIRST_NAME, FLD_MIDDLE_NAME, 
					FLD_LAST_NAME, FLD_GENDER, FLD_PRIMARY_CNT_ID, FLD_GUID, FLD_STATUS) +
					" FROM " + TABLE_STUDENTS + " INNER JOIN ( SELECT " + STUDENT_ID + " FROM " + 
					TABLE_STUDENT_FIELD_VALUES + " WHERE " + FIELD_ID + " = 27 AND " + VALUE +
					" = " + DatabaseUtils.sqlEscapeString(grade) + ")" + " ON " + FLD_ID + " = " + STUDENT_ID;
		}
		else {
			// The section is the text before the first slash. The course is the text after it, up
			// to the first space. So "A/B C" gives section "A" and course "B". A filter without a
			// slash throws.
			String sectionName = filter.split("/")[0];
			String courseName = filter.split("/")[1].split(" ")[0];
			long sectionInfoId = Section.getSectionInfoId(context, sectionName, courseName, selectedSchoolId);
			sqlQuery = "SELECT " + DBHelper.getFieldNames(FLD_ID, FLD_RECORD_ID, FLD_GRADE_LEVEL, FLD_IMAGE, FLD_FIRST_NAME, FLD_MIDDLE_NAME, 
					FLD_LAST_NAME, FLD_GENDER, FLD_PRIMARY_CNT_ID, FLD_GUID, FLD_STATUS) +
					" FROM " + TABLE_STUDENTS + " INNER JOIN ( SELECT " + STUDENT_ID + " FROM " + TABLE_SECTION_GRADES + " WHERE " + SECTION_INFO_ID +
					" = " + sectionInfoId + ") ON " + FLD_ID + " = " + STUDENT_ID;
		}
		return sqlQuery;
	}

	/**
	 * Reads the grade list from the school's settings and joins one equality test per entry with
	 * OR. Then it adds the current school condition and the same sort rules as
	 * getStudentsForTeacher. For ["5","K"] with school 3, the clause is WHERE (grade_level = 5 OR
	 * grade_level = 'K') AND school_id = 3.
	 */
	public static ArrayList<Student> getStudentsForAdmin(Context mContext) throws ADPException {
		students = new ArrayList<Student>();
		GeneralSettings gnSetting = GeneralSettings.getGeneralSettings(mContext, Utility.getCurrentSchoolId(mContext));
		ArrayList<String> grade_selections = gnSetting.getFilteredGradeLevelsList();
		
		String where = "";
		if (grade_selections != null) {
			where = " WHERE (";
			for (int i = 0; i < grade_selections.size(); i++) {
				// An entry that parses as an int is written as a bare number, so "05" becomes 5.
				// Any other entry is quoted with sqlEscapeString.
				try {
					where += FLD_GRADE_LEVEL + " = " + Integer.parseInt(grade_selections.get(i));
				} catch (NumberFormatException e) {
					where += FLD_GRADE_LEVEL + " = " + DatabaseUtils.sqlEscapeString(grade_selections.get(i));
				}
				// The separator is added only between entries, never after the last one.
				if (i != grade_selections.size() - 1) {where += " OR ";}
			}
		}
		where += ")";
		where += " AND " + FLD_SCHOOL_ID + " = " + Utility.getCurrentSchoolId(mContext);
		{
			String sqlQuery = "SELECT " + DBHelper.getFieldNames(FLD_ID, FLD_RECORD_ID, FLD_GRADE_LEVEL, FLD_IMAGE, FLD_FIRST_NAME, FLD_MIDDLE_NAME, 
					FLD_LAST_NAME, FLD_GENDER, FLD_PRIMARY_CNT_ID, FLD_GUID, FLD_STATUS) +
					" FROM " + TABLE_STUDENTS;
			String sortList;
			if (gnSetting.getSelectedNameView() == 0) {
				sortList = " ORDER BY " + FLD_LAST_NAME + "," + FLD_FIRST_NAME;
			} else if (gnSetting.getSelectedNameView() == 1) {
				sortList = " ORDER BY " + FLD_FIRST_NAME + "," + FLD_LAST_NAME;
			} else {
				sortList = " ORDER BY " + FLD_FIRST_NAME + "," + FLD_MIDDLE_NAME + "," + FLD_LAST_NAME;
			}
			Cursor msgCursor = DBHelper.getSQLiteDatabase(mContext).rawQuery(sqlQuery + where + sortList, null);
			if (msgCursor.moveToFirst()) {
				do {
					Student student = new Student();
					student.setStudentId(msgCursor.getLong(msgCursor.getColumnIndex(FLD_ID)));
					student.setRecordId(msgCursor.getString(msgCursor.getColumnIndex(FLD_RECORD_ID)));
					student.setImageName(msgCursor.getString(msgCursor.getColumnIndex(FLD_IMAGE)));
					student.setLastName(msgCursor.getString(msgCursor.getColumnIndex(FLD_LAST_NAME)));
					student.setFirstName(msgCursor.getString(msgCursor.getColumnIndex(FLD_FIRST_NAME)));
					student.setMiddleName(msgCursor.getString(msgCursor.getColumnIndex(FLD_MIDDLE_NAME)));
					student.setStudentName(msgCursor.getString(msgCursor.getColumnIndex(FLD_FIRST_NAME)),
							msgCursor.getString(msgCursor.getColumnIndex(FLD_MIDDLE_NAME)),
							msgCursor.getString(msgCursor.getColumnIndex(FLD_LAST_NAME)));
					student.setGrade(msgCursor.getString(msgCursor.getColumnIndex(FLD_GRADE_LEVEL)));
					student.setGender(msgCursor.getString(msgCursor.getColumnIndex(FLD_GENDER)));
					student.setPrimary_cnt_id(msgCursor.getString(msgCursor.getColumnIndex(FLD_PRIMARY_CNT_ID)));
					student.setGuid(msgCursor.getString(msgCursor.getColumnIndex(FLD_GUID)));
					student.setStatus(msgCursor.getString(msgCursor.getColumnIndex(FLD_STATUS)));
					students.add(student);
				} while (msgCursor.moveToNext());
			}
			msgCursor.close();
		}
		return students;
	}
	
	/**
	 * Works like getStudentsForAdmin, except the caller supplies the grade list and the
	 * householdids column is also read into each student.
	 */
	public static ArrayList<Student> getStudentsForAdminApnotify(Context mContext,ArrayList<String> grade_selections) throws ADPException {
		students = new ArrayList<Student>();
		GeneralSettings gnSetting = GeneralSettings.getGeneralSettings(mContext, Utility.getCurrentSchoolId(mContext));
		
		String where = "";
		if (grade_selections != null) {
			where = " WHERE (";
			for (int i = 0; i < grade_selections.size(); i++) {
				try {
					where += FLD_GRADE_LEVEL + " = " + Integer.parseInt(grade_selections.get(i));
				} catch (NumberFormatException e) {
					where += FLD_GRADE_LEVEL + " = " + DatabaseUtils.sqlEscapeString(grade_selections.get(i));
				}
				if (i != grade_selections.size() - 1) {where += " OR ";}
			}
		} else {
			Looper.prepare();
		}
		where += ")";
		where += " AND " + FLD_SCHOOL_ID + " = " + Utility.getCurrentSchoolId(mContext);
		{
			String sqlQuery = "SELECT " + DBHelper.getFieldNames(FLD_ID, FLD_RECORD_ID, FLD_GRADE_LEVEL, FLD_IMAGE, FLD_FIRST_NAME, FLD_MIDDLE_NAME, 
					FLD_LAST_NAME, FLD_GENDER, FLD_PRIMARY_CNT_ID, FLD_GUID, FLD_STATUS,FLD_HOUSE_HOLDIDS) +
					" FROM " + TABLE_STUDENTS;
			String sortList;
			if (gnSetting.getSelectedNameView() == 0) {
				sortList = " ORDER BY " + FLD_LAST_NAME + "," + FLD_FIRST_NAME;
			} else if (gnSetting.getSelectedNameView() == 1) {
				sortList = " ORDER BY " + FLD_FIRST_NAME + "," + FLD_LAST_NAME;
			} else {
				sortList = " ORDER BY " + FLD_FIRST_NAME + "," + FLD_MIDDLE_NAME + "," + FLD_LAST_NAME;
			}
			Cursor msgCursor = DBHelper.getSQLiteDatabase(mContext).rawQuery(sqlQuery + where + sortList, null);
			if (msgCursor.moveToFirst()) {
				do {
					Student student = new Student();
					student.setStudentId(msgCursor.getLong(msgCursor.getColumnIndex(FLD_ID)));
					student.setRecordId(msgCursor.getString(msgCursor.getColumnIndex(FLD_RECORD_ID)));
					student.setImageName(msgCursor.getString(msgCursor.getColumnIndex(FLD_IMAGE)));
					student.setLastName(msgCursor.getString(msgCursor.getColumnIndex(FLD_LAST_NAME)));
					student.setFirstName(msgCursor.getString(msgCursor.getColumnIndex(FLD_FIRST_NAME)));
					student.setMiddleName(msgCursor.getString(msgCursor.getColumnIndex(FLD_MIDDLE_NAME)));
					student.setStudentName(msgCursor.getString(msgCursor.getColumnIndex(FLD_FIRST_NAME)),
							msgCursor.getString(msgCursor.getColumnIndex(FLD_MIDDLE_NAME)),
							msgCursor.getString(msgCursor.getColumnIndex(FLD_LAST_NAME)));
					student.setGrade(msgCursor.getString(msgCursor.getColumnIndex(FLD_GRADE_LEVEL)));
					student.setGender(msgCursor.getString(msgCursor.getColumnIndex(FLD_GENDER)));
					student.setPrimary_cnt_id(msgCursor.getString(msgCursor.getColumnIndex(FLD_PRIMARY_CNT_ID)));
					student.setGuid(msgCursor.getString(msgCursor.getColumnIndex(FLD_GUID)));
					student.setStatus(msgCursor.getString(msgCursor.getColumnIndex(FLD_STATUS)));
					student.setHouseholdIds(msgCursor.getString(msgCursor.getColumnIndex(FLD_HOUSE_HOLDIDS)));
					students.add(student);
				} while (msgCursor.moveToNext());
			}
			msgCursor.close();
		}
		return students;
	}

    /**
     * Removes the rows of every school. The caches are then cleared so the next lookup reloads
     * from the empty table.
     */
    public static void emptyTable(Context mContext) {
        DBHelper.getSQLiteDatabase(mContext).delete(TABLE_STUDENTS, null, null);
		clearIdsAndGuids();
    }
	
	/**
	 * Removes only the given school's rows. The id/guid caches are dropped because they were built
	 * from rows that may now be gone.
	 */
	public static void delete(Context mContext, int selectedSchoolId) {
		DBHelper.getSQLiteDatabase(mContext).delete(TABLE_STUDENTS, 
				Student.FLD_SCHOOL_ID + " = " + selectedSchoolId, null);
		clearIdsAndGuids();
	}

	/**
	 * Inserts each student in one transaction. The id field is not written. With CONFLICT_REPLACE,
	 * a row that breaks a uniqueness constraint first deletes the old row and then inserts the new
	 * one. If any insert throws, setTransactionSuccessful is never reached, endTransaction rolls
	 * the whole batch back, and the exception propagates.
	 */
	public static void save(Context mContext, ArrayList<Student> students, int selectedSchoolId) throws ADPException {
		if (students != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(mContext);
			try {
				db.beginTransaction();
				for (int i = 0; i < students.size(); i++) {
					Student student = students.get(i);
					ContentValues contentValues = new ContentValues();
					contentValues.put(FLD_RECORD_ID, student.getRecordId());
					contentValues.put(FLD_UNIQUE_ID, student.getUniqueId());
					contentValues.put(FLD_GRADE_LEVEL, student.getGrade());
					contentValues.put(FLD_GUID, student.getGuid());
					contentValues.put(FLD_LAST_NAME, student.getLastName());
					contentValues.put(FLD_IMAGE, student.getImageName());
					contentValues.put(FLD_FIRST_NAME, student.getFirstName());
					contentValues.put(FLD_MIDDLE_NAME, student.getMiddleName());
					// The school id comes from the parameter, not from the student object.
					contentValues.put(FLD_SCHOOL_ID, selectedSchoolId);
					contentValues.put(FLD_GENDER, student.getGender());
					contentValues.put(FLD_PRIMARY_CNT_ID, student.getPrimary_cnt_id());
					contentValues.put(FLD_STATUS, student.getStatus());
					contentValues.put(FLD_HOUSE_HOLDIDS, student.getHouseholdIds());

					db.insertWithOnConflict(TABLE_STUDENTS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
        // This runs only when the transaction completed without throwing. Afterwards every slot of
        // the caller's list is null, but the list keeps its size.
        clearList(students);
        System.gc();
	}

    /**
     * Sets each student's image name to null, then replaces the slot with null. Anyone else
     * holding a reference to one of these students sees its imageName as null.
     */
    private static void clearList(ArrayList<Student> students) {
        if (students != null) {
			for (int i = 0; i < students.size(); i++) {
				Student student = students.get(i);
				student.setImageName(null);
				students.set(i, null);
			}
		}
    }
    
    /**
     * Relies on demographics being non-null, which initialize ensures unless setDemographics(null)
     * has been called.
     */
    public ArrayList<Field> getFields(Context mContext) throws ADPException {
        return demographics.getFields(mContext, this);
    }

	public ArrayList<String> getGrades_selected() {
		return grades_selected;
	}

	public void setGrades_selected(ArrayList<String> grades_selected) {
		Student.grades_selected = grades_selected;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return guid;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getUniqueId() {
		return uniqueId;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
	
	/**
	 * The first call loads every id/guid pair of selectedSchoolId into the map. Later calls reuse
	 * that map whatever school they pass, until clearIdsAndGuids runs. If two rows share a guid,
	 * the one read last wins.
	 */
	public static long getStudentId(Context context, String studentGuid, int selectedSchoolId) {
        if (studentIds == null) {
            studentIds = new HashMap<String, Long>();
            long studentId;
            String guid;
            SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
            String where = " WHERE " + Student.FLD_SCHOOL_ID + " = " + selectedSchoolId;
            Cursor msgCursor = db.rawQuery("SELECT " + Student.FLD_ID + ", " + Student.FLD_GUID + " FROM " + Student.TABLE_STUDENTS + where, null);
            // With zero rows the count is zero, so the loop never reads from the cursor.
            msgCursor.moveToFirst();
            for (int i = 0; i < msgCursor.getCount(); i++) {
                studentId = msgCursor.getLong(msgCursor.getColumnIndex(Student.FLD_ID));
                guid = msgCursor.getString(msgCursor.getColumnIndex(Student.FLD_GUID));
                studentIds.put(guid, studentId);
                msgCursor.moveToNext();
            }
            msgCursor.close();
        }
        if (studentGuid != null && studentGuid.length() > 0) {
            try {
                // For an unknown guid, get returns null, and unboxing it to long throws
                // NullPointerException. The catch lets control fall through, so the result is -1,
                // the same as for a null or empty guid.
                return studentIds.get(studentGuid);
            } catch (NullPointerException ignored) {}
        }
        return -1;
    }
	
	/**
	 * Stops lint from suggesting a SparseArray for the Long-keyed map.
	 */
	@SuppressLint("UseSparseArrays")
	public static String getStudentGuid(Context context, Long id) {
        if (studentGuids == null) {
            studentGuids = new HashMap<Long, String>();
            long studentId;
            String guid;
            SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
            String where = " WHERE " + Student.FLD_SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context);
            Cursor msgCursor = db.rawQuery("SELECT " + Student.FLD_ID + ", " + Student.FLD_GUID + " FROM " + Student.TABLE_STUDENTS + where, null);
            msgCursor.moveToFirst();
            for (int i = 0; i < msgCursor.getCount(); i++) {
                studentId = msgCursor.getLong(msgCursor.getColumnIndex(Student.FLD_ID));
                guid = msgCursor.getString(msgCursor.getColumnIndex(Student.FLD_GUID));
                studentGuids.put(studentId, guid);
                msgCursor.moveToNext();
            }
            msgCursor.close();
        }
        if (id != null) {
            try {
                return studentGuids.get(id);
            } catch (NullPointerException ignored) {}
        }
        return "";
    }
	
    /**
     * Both maps are rebuilt lazily by the next getStudentId or getStudentGuid call.
     */
    public static void clearIdsAndGuids() {
        studentGuids = null;
        studentIds = null;
    }

	public void setPrimary_cnt_id(String primary_cnt_id) {
		this.primary_cnt_id = primary_cnt_id;
	}

	public String getPrimary_cnt_id() {
		return primary_cnt_id;
	}

	/**
	 * Sets the image column to an empty string for every row of the school and keeps the rows.
	 */
	public static void deleteImages(Context mContext, int selectedSchoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(mContext);
		String where = FLD_SCHOOL_ID + " = " + selectedSchoolId;

		ContentValues cv = new ContentValues();
		cv.put(FLD_IMAGE, "");
		db.update(TABLE_STUDENTS, cv, where, null);
	}

	/**
	 * Splits selGrades on commas, compares each piece as a quoted string, joins the tests with OR,
	 * and limits the delete to the school. "5,6" with school 2 gives (grade_level='5' OR
	 * grade_level='6') AND school_id = 2. Pieces are not trimmed, so "5, 6" tests against " 6".
	 */
	public static void deleteSelectedGrades(Context mContext, String selGrades, int selectedSchoolId) {
		if(selGrades == null)
			return;

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(mContext);

		String deleteWhere = "";
		String[] ids = selGrades.split(",");
		for (String id : ids) {
			if ("".equals(deleteWhere)) {
				deleteWhere += FLD_GRADE_LEVEL + "=";
			} else {
				deleteWhere += " OR " + FLD_GRADE_LEVEL + "=";
			}
			deleteWhere += DatabaseUtils.sqlEscapeString(id);
		}

		// This branch is taken only when split returns no elements, as for "," (split drops
		// trailing empty strings). The delete then removes every row of the school. An empty
		// selGrades splits to one empty piece and tests grade_level=''.
		if ("".equals(deleteWhere)) {
			deleteWhere += FLD_SCHOOL_ID + " = ";
		} else {
			deleteWhere = "(" + deleteWhere + ") AND " + FLD_SCHOOL_ID + " = ";
		}

		deleteWhere += selectedSchoolId;

		db.delete(TABLE_STUDENTS, deleteWhere, null);
	}


	/**
	 * Binds the guid as a parameter and does not filter by school. If several rows match, the loop
	 * keeps the last one, and with no match the result is null. A null guid turns into the text
	 * "null" through String.valueOf.
	 */
	public static Student getStudent(Context context, String guid) {
		String where = " WHERE " + FLD_GUID + " = ?";
		String sqlQuery = "SELECT " + DBHelper.getFieldNames(FLD_ID, FLD_RECORD_ID, FLD_GRADE_LEVEL, FLD_IMAGE, FLD_FIRST_NAME, FLD_MIDDLE_NAME,
				FLD_LAST_NAME, FLD_GENDER, FLD_PRIMARY_CNT_ID, FLD_GUID, FLD_STATUS, FLD_HOUSE_HOLDIDS) +
				" FROM " + TABLE_STUDENTS;
		Cursor msgCursor = DBHelper.getSQLiteDatabase(context).rawQuery(sqlQuery + where,
				new String[] {String.valueOf(guid)});
		Student student = null;

		if (msgCursor.moveToFirst()) {
			do {
				student = new Student();
				student.setStudentId(msgCursor.getLong(msgCursor.getColumnIndex(FLD_ID)));
				student.setRecordId(msgCursor.getString(msgCursor.getColumnIndex(FLD_RECORD_ID)));
				student.setImageName(msgCursor.getString(msgCursor.getColumnIndex(FLD_IMAGE)));
				student.setLastName(msgCursor.getString(msgCursor.getColumnIndex(FLD_LAST_NAME)));
				student.setFirstName(msgCursor.getString(msgCursor.getColumnIndex(FLD_FIRST_NAME)));
				student.setMiddleName(msgCursor.getString(msgCursor.getColumnIndex(FLD_MIDDLE_NAME)));
				student.setStudentName(msgCursor.getString(msgCursor.getColumnIndex(FLD_FIRST_NAME)),
						msgCursor.getString(msgCursor.getColumnIndex(FLD_MIDDLE_NAME)),
						msgCursor.getString(msgCursor.getColumnIndex(FLD_LAST_NAME)));
				student.setGrade(msgCursor.getString(msgCursor.getColumnIndex(FLD_GRADE_LEVEL)));
				student.setGender(msgCursor.getString(msgCursor.getColumnIndex(FLD_GENDER)));
				student.setPrimary_cnt_id(msgCursor.getString(msgCursor.getColumnIndex(FLD_PRIMARY_CNT_ID)));
				student.setGuid(msgCursor.getString(msgCursor.getColumnIndex(FLD_GUID)));
				student.setStatus(msgCursor.getString(msgCursor.getColumnIndex(FLD_STATUS)));
				student.setHouseholdIds(msgCursor.getString(msgCursor.getColumnIndex(FLD_HOUSE_HOLDIDS)));
			} while (msgCursor.moveToNext());
		}
		msgCursor.close();
		return student;
	}

	/**
	 * Updates only the image column, matching each student by id, all in one transaction. A
	 * SQLException is caught before setTransactionSuccessful, so the whole batch rolls back.
	 * clearList still runs afterwards, and the caller is not told.
	 */
	public static void insertPictures(Context context, ArrayList<Student> students) {
		if (students != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();
				for (int i = 0; i < students.size(); i++) {
					Student student = students.get(i);
					// The id must come from a loaded row. Students built in code keep the default
					// id of 0.
					String where = FLD_ID + " = " + student.getStudentId();
					ContentValues cv = new ContentValues();
					cv.put(FLD_IMAGE, student.getImageName());
					db.update(TABLE_STUDENTS, cv, where, null);
				}
				db.setTransactionSuccessful();
			} catch (SQLException ignored) {

			} finally {
				db.endTransaction();
			}
		}
		clearList(students);
		System.gc();
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
