/*
 * Holds one school's report card settings: an enable flag, three selected marking-period strings
 * and three show flags. Rows live in ReportCard_Settings keyed by school_id, with booleans stored
 * as the text "T" or "F". Two static instances, one for normal use and one for sync, are each
 * created and loaded from the database on first request. Each stays until clear or
 * clearSyncSettings resets it. save picks update or insert depending on whether a row for the
 * school already exists, giving one row per school.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.interfaces.ISettings;
import com.ralnovel.util.DBHelper;

public class ReportCardsSettings implements ISettings {
	
	private static final String TABLE_REPORTCARDSETTINGS = "ReportCard_Settings";

	private static final String ENABLE_REPORTCARDS = "enable";
	private static final String COURSE_MARKING_PERIODS_DETAILED = "sel_detail_course_mps";
	private static final String COURSE_MARKING_PERIODS_SUMMARY = "sel_summary_course_mps";
	private static final String SHOW_SKILL_GRADES = "show_skill_grades";
	private static final String SKILL_MARKING_PERIODS = "sel_skill_mps";
	private static final String SHOW_COMMENTS = "show_comments";
	private static final String SHOW_NARRATIVE = "show_narratives";
	private static final String SCHOOL_ID = "school_id";
	
	/**
	 * reportCardsSettings and syncSettings are independent copies of the same table data; changing
	 * one does not change the other.
	 */
	private static ReportCardsSettings reportCardsSettings;
	private static ReportCardsSettings syncSettings;

	private boolean enable;
	private String selectedDetailedCourseMarkingPeriods;
	private String selectedSummaryCourseMarkingPeriods;
	private boolean showSkillGrades;
	private String selectedSkillMarkingPeriods;
	private boolean showComments;
	private boolean showNarratives;
	private Context context;

	/**
	 * The schoolId is used only on the first call that creates the instance; later calls return
	 * the cached object whatever id they pass, until clear is called.
	 */
	public static ReportCardsSettings getReportCardsSettings(Context context, int schoolId) throws ADPException {
		if (reportCardsSettings == null) {
			reportCardsSettings = new ReportCardsSettings(context, schoolId);
			reportCardsSettings.load(schoolId);
		}
		return reportCardsSettings;
	}

	/**
	 * Same lazy creation as getReportCardsSettings but held separately, so sync code can load and
	 * save without touching the cached settings until clearSyncSettings resets it.
	 */
	public static ReportCardsSettings getSyncSettings(Context context, int schoolId) throws ADPException {
		if (syncSettings == null) {
			syncSettings = new ReportCardsSettings(context, schoolId);
			syncSettings.load(schoolId);
		}
		return syncSettings;
	}

	public static void clearSyncSettings() {
		syncSettings = null;
	}

	/**
	 * Only stores the context and sets defaults; schoolId is not used here, and the values come
	 * from load, which the factory methods call next.
	 */
	private ReportCardsSettings(Context context, int schoolId) {
		this.context = context;
		initialize();
	}

	/**
	 * Defaults are all false and empty strings, and they stay in effect for a school that has no
	 * row.
	 */
	private void initialize() {
		setEnable(false);
		setSelectedDetailedCourseMarkingPeriods("");
		setSelectedSummaryCourseMarkingPeriods("");
		setShowSkillGrades(false);
		setSelectedSkillMarkingPeriods("");
		setShowNarratives(false);
		setShowComments(false);
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setSelectedDetailedCourseMarkingPeriods(String selectedCourseMarkingPeriods) {
		this.selectedDetailedCourseMarkingPeriods = selectedCourseMarkingPeriods;
	}

	public String getSelectedDetailedCourseMarkingPeriods() {
		return selectedDetailedCourseMarkingPeriods;
	}
	
	public void setSelectedSummaryCourseMarkingPeriods(String selectedCourseMarkingPeriods) {
		this.selectedSummaryCourseMarkingPeriods = selectedCourseMarkingPeriods;
	}

	public String getSelectedSummaryCourseMarkingPeriods() {
		return selectedSummaryCourseMarkingPeriods;
	}

	public boolean isShowSkillGrades() {
		return showSkillGrades;
	}

	public void setShowSkillGrades(boolean showSkillGrades) {
		this.showSkillGrades = showSkillGrades;
	}

	public String getSelectedSkillMarkingPeriods() {
		return selectedSkillMarkingPeriods;
	}

	public void setSelectedSkillMarkingPeriods(String selectedSkillMarkingPeriods) {
		this.selectedSkillMarkingPeriods = selectedSkillMarkingPeriods;
	}

	public boolean isShowNarratives() {
		return showNarratives;
	}

	public void setShowNarratives(boolean showNarratives) {
		this.showNarratives = showNarratives;
	}

	public void setShowComments(boolean showComments) {
		this.showComments = showComments;
	}

	public boolean isShowComments() {
		return showComments;
	}

	@Override
	public void load(int schoolId) throws ADPException {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		Cursor cursor = db.rawQuery("SELECT " + DBHelper.getFieldNames(
				ENABLE_REPORTCARDS, 
				COURSE_MARKING_PERIODS_DETAILED, 
				COURSE_MARKING_PERIODS_SUMMARY, 
				SHOW_SKILL_GRADES, 
				SKILL_MARKING_PERIODS, 
				SHOW_COMMENTS, 
				SHOW_NARRATIVE) 
			+ " FROM " + TABLE_REPORTCARDSETTINGS + " WHERE " +	SCHOOL_ID + " = " + schoolId, null);

		if (cursor.moveToFirst()) {
			do {
				String ss = cursor.getString(cursor.getColumnIndex(ReportCardsSettings.ENABLE_REPORTCARDS));
				// Only the exact text "T" means true; "F", any other text or a NULL column gives
				// false.
				setEnable("T".equals(ss));
				// The string fields take the column value as is, so a NULL column makes them null
				// rather than empty.
				setSelectedDetailedCourseMarkingPeriods(cursor.getString(cursor.getColumnIndex(ReportCardsSettings.COURSE_MARKING_PERIODS_DETAILED)));
				setSelectedSummaryCourseMarkingPeriods(cursor.getString(cursor.getColumnIndex(ReportCardsSettings.COURSE_MARKING_PERIODS_SUMMARY)));
				
				setSelectedSkillMarkingPeriods(cursor.getString(cursor.getColumnIndex(ReportCardsSettings.SKILL_MARKING_PERIODS)));
				
				ss = cursor.getString(cursor.getColumnIndex(ReportCardsSettings.SHOW_COMMENTS));
				setShowComments("T".equals(ss));
				ss = cursor.getString(cursor.getColumnIndex(ReportCardsSettings.SHOW_NARRATIVE));
				setShowNarratives("T".equals(ss));
				ss = cursor.getString(cursor.getColumnIndex(ReportCardsSettings.SHOW_SKILL_GRADES));
				setShowSkillGrades("T".equals(ss));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	@Override
	public void save(int schoolId) {
		if (settingsExistForSchool(schoolId)) {
			update(schoolId);
		}
		else {
			insert(schoolId);
		}
	}

	/**
	 * Writes every field plus school_id; booleans become "T" or "F" so load can read them back.
	 */
	private void insert(int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		ContentValues values = new ContentValues();
		// For example enable=true stores "T", and load later sets enable from "T".equals("T"),
		// which is true.
		if (enable) {
			values.put(ENABLE_REPORTCARDS, "T");
		} else {
			values.put(ENABLE_REPORTCARDS, "F");
		}
		
		values.put(COURSE_MARKING_PERIODS_DETAILED, selectedDetailedCourseMarkingPeriods);
		values.put(COURSE_MARKING_PERIODS_SUMMARY, selectedSummaryCourseMarkingPeriods);
		values.put(SKILL_MARKING_PERIODS, selectedSkillMarkingPeriods);
		
		if (showSkillGrades) {
			values.put(SHOW_SKILL_GRADES, "T");
		} else {
			values.put(SHOW_SKILL_GRADES, "F");
		}
		if (showComments) {
			values.put(SHOW_COMMENTS, "T");
		} else {
			values.put(SHOW_COMMENTS, "F");
		}
		if (showNarratives) {
			values.put(SHOW_NARRATIVE, "T");
		} else {
			values.put(SHOW_NARRATIVE, "F");
		}
		values.put(SCHOOL_ID, schoolId);
		db.insert(TABLE_REPORTCARDSETTINGS, null, values);
	}

	/**
	 * Writes the same columns as insert except school_id, which the where clause already fixes to
	 * this school.
	 */
	private void update(int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		ContentValues values = new ContentValues();
		if (enable) {
			values.put(ENABLE_REPORTCARDS, "T");
		} else {
			values.put(ENABLE_REPORTCARDS, "F");
		}

		values.put(COURSE_MARKING_PERIODS_DETAILED, selectedDetailedCourseMarkingPeriods);
		values.put(COURSE_MARKING_PERIODS_SUMMARY, selectedSummaryCourseMarkingPeriods);
		values.put(SKILL_MARKING_PERIODS, selectedSkillMarkingPeriods);

		if (showSkillGrades) {
			values.put(SHOW_SKILL_GRADES, "T");
		} else {
			values.put(SHOW_SKILL_GRADES, "F");
		}
		if (showComments) {
			values.put(SHOW_COMMENTS, "T");
		} else {
			values.put(SHOW_COMMENTS, "F");
		}
		if (showNarratives) {
			values.put(SHOW_NARRATIVE, "T");
		} else {
			values.put(SHOW_NARRATIVE, "F");
		}

		db.update(TABLE_REPORTCARDSETTINGS, values, SCHOOL_ID + " = " + schoolId, null);
	}

	/**
	 * Only the normal instance is dropped; the next getReportCardsSettings call creates and loads
	 * a fresh one, while syncSettings is untouched.
	 */
	public static void clear() {
		reportCardsSettings = null;
	}

	/**
	 * True when at least one row has this school_id; getCount is all that is used, so the columns
	 * selected do not matter.
	 */
	private boolean settingsExistForSchool (int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_REPORTCARDSETTINGS + " WHERE " + SCHOOL_ID + " = " + schoolId, null);
		cursor.moveToFirst();

		boolean settingsExist = (cursor.getCount() > 0);
		cursor.close();
		return settingsExist;
	}

}
