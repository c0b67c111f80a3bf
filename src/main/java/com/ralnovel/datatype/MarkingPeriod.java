package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;

import java.util.ArrayList;

/**
 * One marking period row; name holds the three-character name and longName the 25-character name.
 */
public class MarkingPeriod {
	
	private String id;
	private String name;
	private String longName;
	private String type;
	
	public static final String SCHOOL_ID = "school_id";
	
	public static final String TABLE_SKILL_MARKING_PERIODS = "Skill_MarkingPeriods";
	public static final String TABLE_COURSE_MARKING_PERIODS = "Course_MarkingPeriods";
	public static final String TABLE_NARRATIVES = "Narrative";
	public static final String TABLE_SECTION_GRADES = "Section_Grades";
	public static final String TABLE_SKILL_GRADES = "Skill_Grades";
	public static final String TABLE_COMMENT = "Comment";
	public static final String TABLE_SECTION_INFO = "Section_Info";
	public static final String TABLE_SKILL_INFO = "Skill_Info";
	private static final String COURSE = "course";
	private static final String MP = "MP";
	
	
	/**
	 * MarkingPeriod View fields
	 */
	public static final String MP_ID = "id";
	public static final String MP_NAME3CHAR = "name3char";
	public static final String MP_NAME25CHAR = "name25char";
	public static final String MP_TYPE = "type";
	
	
	/**
	 * members
	 */
	private static ArrayList<MarkingPeriod> courseMarkingPeriods;
	private static ArrayList<MarkingPeriod> skillMarkingPeriods;
	
	public MarkingPeriod() {
		initialize();
	}

	private void initialize() {
		id = "";
		name = "";
		longName = "";
		type = "";
	}
	
	/**
	 * Sets the name of each rating to the name of the marking period whose id matches
	 * the rating's position (1-based). The type selects course or skill marking periods.
	 * @param context
	 * @param ratings
	 * @param type
	 * @param schoolId
	 */
	public static void updateMarkingPeriodNames(Context context, ArrayList<Rating> ratings, String type, int schoolId) {
		ArrayList<MarkingPeriod> markingPeriods;
		// Any type other than "course", including a misspelling, falls through to skill marking
		// periods; a null type throws here.
		if (type.equals(COURSE)) {
			markingPeriods = getCourseMarkingPeriods(context, schoolId);
		} else {
			markingPeriods = getSkillMarkingPeriods(context, schoolId);
		}
		for (int i = 0; i < ratings.size(); i++) {
			Rating rating = ratings.get(i);
			for (int j = 0; j < markingPeriods.size(); j++) {
				// Integer.valueOf throws NumberFormatException on a non-numeric id, including the
				// empty default. Ratings are matched by position: the rating at index 0 takes the
				// name of the period with id 1, index 1 with id 2, and so on; a rating with no
				// matching id keeps its current name.
				if (i+1 == Integer.valueOf(markingPeriods.get(j).getId())) {
					rating.setName(markingPeriods.get(j).getName());
					break;
				}
			}
		}
	}
	
	/**
	 * Reloads the static list of course marking periods for the given school id
	 * @param context
	 * @return
	 */
	public static ArrayList<MarkingPeriod> getCourseMarkingPeriods(Context context, int schoolId) {
		courseMarkingPeriods = new ArrayList<MarkingPeriod>();
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		// The school id is an int, so concatenating it into the where clause cannot inject text;
		// the returned list also replaces the static field, so earlier references keep the old
		// data.
		String whereClause = MarkingPeriod.SCHOOL_ID + " = "+schoolId;
		Cursor cursor = db.query(TABLE_COURSE_MARKING_PERIODS, new String[]{MP_ID, MP_NAME3CHAR, MP_TYPE}, whereClause, null, null, null, null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			MarkingPeriod markingPeriod = new MarkingPeriod();
			markingPeriod.setId(cursor.getString(cursor.getColumnIndex(MP_ID)));
			markingPeriod.setName(cursor.getString(cursor.getColumnIndex(MP_NAME3CHAR)));
			markingPeriod.setType(cursor.getString(cursor.getColumnIndex(MP_TYPE)));
			courseMarkingPeriods.add(markingPeriod);
		}
		cursor.close();
		return courseMarkingPeriods;
	}
	
	public static ArrayList<MarkingPeriod> getSkillMarkingPeriods(Context context, int schoolId) {
		skillMarkingPeriods = new ArrayList<MarkingPeriod>();
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String whereClause = MarkingPeriod.SCHOOL_ID + " = "+schoolId;
		Cursor cursor = db.query(TABLE_SKILL_MARKING_PERIODS, new String[]{MP_ID, MP_NAME3CHAR, MP_TYPE}, whereClause, null, null, null, null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			MarkingPeriod markingPeriod = new MarkingPeriod();
			markingPeriod.setId(cursor.getString(cursor.getColumnIndex(MP_ID)));
			markingPeriod.setName(cursor.getString(cursor.getColumnIndex(MP_NAME3CHAR)));
			markingPeriod.setType(cursor.getString(cursor.getColumnIndex(MP_TYPE)));
			skillMarkingPeriods.add(markingPeriod);
		}
		cursor.close();
		return skillMarkingPeriods;
	}
	
	public static void clearCourseMarkingPeriods() {
		if (courseMarkingPeriods != null) {
			for (int i = 0; i < courseMarkingPeriods.size(); i++) {
				courseMarkingPeriods.set(i, null);
			}
			courseMarkingPeriods = null;
		}
	}
	
	public static void clearSkillMarkingPeriods() {
		if (skillMarkingPeriods != null) {
			for (int i = 0; i < skillMarkingPeriods.size(); i++) {
				skillMarkingPeriods.set(i, null);
			}
			skillMarkingPeriods = null;
		}
	}
	
	public static void delete(Context context, String type, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String whereClause = SCHOOL_ID+" = "+schoolId;
		if (type.equals(COURSE)) {
			db.delete(TABLE_COURSE_MARKING_PERIODS, whereClause, null);
		} else {
			db.delete(TABLE_SKILL_MARKING_PERIODS, whereClause, null);
		}
	}

	public static void save(Context context, ArrayList<MarkingPeriod> markingPeriods, String type, int schoolId) throws ADPException {
		if (markingPeriods != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();
				for (int i = 0; i < markingPeriods.size(); i++) { 
					MarkingPeriod markingPeriod = markingPeriods.get(i);
					ContentValues cv = new ContentValues();
					cv.put(MP_ID, markingPeriod.getId());
					cv.put(MP_TYPE, markingPeriod.getType());
					cv.put(MP_NAME3CHAR, markingPeriod.getName());
					cv.put(MP_NAME25CHAR, markingPeriod.getLongName());
					cv.put(SCHOOL_ID, schoolId);
					if (type.equals(COURSE)) {
						// CONFLICT_REPLACE overwrites an existing row that has the same key
						// instead of failing, so saving the same list twice leaves one copy.
						db.insertWithOnConflict(TABLE_COURSE_MARKING_PERIODS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					} else {
						db.insertWithOnConflict(TABLE_SKILL_MARKING_PERIODS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
				// Without this call endTransaction rolls back, so one failed insert throws and
				// none of the rows are kept.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// The caller's list is emptied slot by slot even when it was not saved, so callers must
		// not read its elements after this call.
		clearList(markingPeriods);
		System.gc();
	}
	
	/**
	 * Destroy elements of the list
	 * @param markingPeriods
	 */
	private static void clearList(ArrayList<MarkingPeriod> markingPeriods) {
		if (markingPeriods != null) {
			for (int i = 0; i < markingPeriods.size(); i++) {
				markingPeriods.set(i, null);
			}
		}
	}
	
	/**
	 * Getters and Setters
	 */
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

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	public void setLongName(String longName) {
		this.longName = longName;
	}
	
	public String getLongName() {
		return longName;
	}
	
	/**
	 * Deletes all of the marking periods of the school whose ids are not in the given
	 * comma-separated list.
	 * 
	 * @param context
	 * @param ids
	 * @param type
	 * @param schoolId
	 */
	public static void deleteNotSelectedMarkingPeriods(Context context, String ids, String type, int schoolId) {
		String tableName = "";
		if (COURSE.equals(type)) {
			tableName = MarkingPeriod.TABLE_COURSE_MARKING_PERIODS;
		} else {
			tableName = MarkingPeriod.TABLE_SKILL_MARKING_PERIODS;
		}
		if (ids != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			// toIdList re-parses every id as a long before it goes into the SQL, so only digits
			// and commas reach the NOT IN list. For ids " 3, ,5" the clause becomes "id NOT IN
			// (3,5) AND school_id = 7". If ids holds no numbers the list is empty and the SQL is
			// "NOT IN ()".
			String whereClause = MarkingPeriod.MP_ID+" NOT IN ("+toIdList(ids)+") AND "+MarkingPeriod.SCHOOL_ID+" = "+schoolId;
			db.delete(tableName, whereClause, null);
		}
	}
	
	/**
	 * Clears the MP1..MP13 columns in the Section_Grades or Skill_Grades table (based on type)
	 * for every marking period not in the given comma-separated list of ids.
	 * 
	 * @param context
	 * @param ids
	 * @param type
	 * @param schoolId
	 */
	public static void deleteNotSelectedMPValues(Context context, String ids, String type, int schoolId) {
		String tableName = "";
		if (COURSE.equals(type)) {
			tableName = MarkingPeriod.TABLE_SECTION_GRADES;
		} else {
			tableName = MarkingPeriod.TABLE_SKILL_GRADES;
		}
		if (ids != null) {
			String[] markingPeriodIds = ids.split(",");
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			String whereClause = MarkingPeriod.SCHOOL_ID+" = "+schoolId;
			ContentValues cv = new ContentValues();
			// Only the columns MP1 through MP13 are checked, so ids above 13 never clear anything;
			// with ids "1,3" the columns MP2 and MP4..MP13 are set to the empty string.
			for (int i = 1; i <= 13; i++) {
				if (isAbsent(i, markingPeriodIds)) {
					cv.put(MarkingPeriod.MP+i, "");
				}
			}
			// When every one of the 13 periods is listed, there is nothing to clear and the update
			// is skipped, because ContentValues must not be empty for an update.
			if (cv.size() > 0) {
				db.update(tableName, cv, whereClause, null);
			}
		}
	}
	
	/**
	 * Builds a comma-separated list of numeric ids from the given comma-separated string
	 * @param ids
	 * @return
	 */
	private static String toIdList(String ids) {
		StringBuilder list = new StringBuilder();
		for (String part : ids.split(",")) {
			String value = part.trim();
			if (!"".equals(value)) {
				if (list.length() > 0) {
					list.append(",");
				}
				// Long.parseLong throws NumberFormatException for any part that is not a whole
				// number, which aborts the delete before any SQL runs.
				list.append(Long.parseLong(value));
			}
		}
		return list.toString();
	}
	
	/**
	 * Determines if this particular marking period is not represented in the ids so that we can
	 * clear the values of that particular MP#
	 * @param mp
	 * @param markingPeriodIds
	 * @return
	 */
	private static boolean isAbsent(int mp, String[] markingPeriodIds) {
		for (int i = 0; i < markingPeriodIds.length; i++) {
			if (!"".equals(markingPeriodIds[i].trim())) {
				// As in toIdList, parts are trimmed here, so " 2" matches 2; empty parts from
				// ",," or ", ," are skipped.
				if (mp == Integer.parseInt(markingPeriodIds[i].trim())) {
					return false;
				}
			}
		}
		return true;
	}
}
