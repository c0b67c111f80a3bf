/*
 * Holds the narrative text of one student in one section, with one slot for each of the thirteen
 * marking periods plus an MPX slot, and stores these in the Narrative table. save writes a list of
 * narratives in one transaction, then nulls every element of that list. updateNarrative reads back
 * only the MPX column for one student across a set of sections and attaches the result to the
 * matching Section objects. delete and deleteSelectedNarratives remove rows for a whole school or
 * for given student and section pairs. Every query and delete shown here filters on school_id.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;

import java.util.ArrayList;

public class Narrative {

	/**
	 * Starts at -1 in both constructors until setStudent_id is called; save writes whatever value
	 * is here, including -1.
	 */
	private long student_id;
	private long section_info_id;
	private String mp1_narrative;
	private String mp2_narrative;
	private String mp3_narrative;
	private String mp4_narrative;
	private String mp5_narrative;
	private String mp6_narrative;
	private String mp7_narrative;
	private String mp8_narrative;
	private String mp9_narrative;
	private String mp10_narrative;
	private String mp11_narrative;
	private String mp12_narrative;
	private String mp13_narrative;
	/**
	 * The MPX slot is the only column updateNarrative reads back from the table.
	 */
	private String mpx_narrative;
	
	/**
	 * These column names are used as they are in the where clauses and ContentValues below, so
	 * they must match the table's column names exactly.
	 */
	public static final String SCHOOL_ID = "school_id";
	public static final String TABLE_NARRATIVES = "Narrative";
	public static final String STUDENT_ID = "student_id";
	public static final String SECTION_INFO_ID = "section_info_id";
	public static final String MP1 = "MP1";
	public static final String MP2 = "MP2";
	public static final String MP3 = "MP3";
	public static final String MP4 = "MP4";
	public static final String MP5 = "MP5";
	public static final String MP6 = "MP6";
	public static final String MP7 = "MP7";
	public static final String MP8 = "MP8";
	public static final String MP9 = "MP9";
	public static final String MP10 = "MP10";
	public static final String MP11 = "MP11";
	public static final String MP12 = "MP12";
	public static final String MP13 = "MP13";
	public static final String MPX = "MPX";
	
	public Narrative() {
		initialize();
	}
	
	/**
	 * Fills only the MPX slot; the ids stay -1 and MP1 to MP13 are empty strings, so a narrative
	 * built here does not carry the full stored row.
	 */
	public Narrative(String narrative) {
		student_id = -1;
		section_info_id = -1;
		mp1_narrative = "";
		mp2_narrative = "";
		mp3_narrative = "";
		mp4_narrative = "";
		mp5_narrative = "";
		mp6_narrative = "";
		mp7_narrative = "";
		mp8_narrative = "";
		mp9_narrative = "";
		mp10_narrative = "";
		mp11_narrative = "";
		mp12_narrative = "";
		mp13_narrative = "";
		mpx_narrative = narrative;
	
	}
	
	private void initialize() {
		student_id = -1;
		section_info_id = -1;
		mp1_narrative = "";
		mp2_narrative = "";
		mp3_narrative = "";
		mp4_narrative = "";
		mp5_narrative = "";
		mp6_narrative = "";
		mp7_narrative = "";
		mp8_narrative = "";
		mp9_narrative = "";
		mp10_narrative = "";
		mp11_narrative = "";
		mp12_narrative = "";
		mp13_narrative = "";
		mpx_narrative = "";
	}
	
	public long getStudent_id() {
		return student_id;
	}
	public void setStudent_id(long student_id) {
		this.student_id = student_id;
	}

	public String getMp1_narrative() {
		return mp1_narrative;
	}
	public void setMp1_narrative(String mp1_narrative) {
		this.mp1_narrative = mp1_narrative;
	}

	public String getMp2_narrative() {
		return mp2_narrative;
	}
	public void setMp2_narrative(String mp2_narrative) {
		this.mp2_narrative = mp2_narrative;
	}

	public String getMp3_narrative() {
		return mp3_narrative;
	}
	public void setMp3_narrative(String mp3_narrative) {
		this.mp3_narrative = mp3_narrative;
	}

	public String getMp4_narrative() {
		return mp4_narrative;
	}
	public void setMp4_narrative(String mp4_narrative) {
		this.mp4_narrative = mp4_narrative;
	}

	public String getMp5_narrative() {
		return mp5_narrative;
	}
	public void setMp5_narrative(String mp5_narrative) {
		this.mp5_narrative = mp5_narrative;
	}

	public String getMp6_narrative() {
		return mp6_narrative;
	}
	public void setMp6_narrative(String mp6_narrative) {
		this.mp6_narrative = mp6_narrative;
	}

	public String getMp7_narrative() {
		return mp7_narrative;
	}
	public void setMp7_narrative(String mp7_narrative) {
		this.mp7_narrative = mp7_narrative;
	}

	public String getMp8_narrative() {
		return mp8_narrative;
	}
	public void setMp8_narrative(String mp8_narrative) {
		this.mp8_narrative = mp8_narrative;
	}

	public String getMp9_narrative() {
		return mp9_narrative;
	}
	public void setMp9_narrative(String mp9_narrative) {
		this.mp9_narrative = mp9_narrative;
	}

	public String getMp10_narrative() {
		return mp10_narrative;
	}
	public void setMp10_narrative(String mp10_narrative) {
		this.mp10_narrative = mp10_narrative;
	}

	public String getMp11_narrative() {
		return mp11_narrative;
	}
	public void setMp11_narrative(String mp11_narrative) {
		this.mp11_narrative = mp11_narrative;
	}

	public String getMp12_narrative() {
		return mp12_narrative;
	}
	public void setMp12_narrative(String mp12_narrative) {
		this.mp12_narrative = mp12_narrative;
	}

	public String getMp13_narrative() {
		return mp13_narrative;
	}
	public void setMp13_narrative(String mp13_narrative) {
		this.mp13_narrative = mp13_narrative;
	}

	public String getMpx_narrative() {
		return mpx_narrative;
	}
	public void setMpx_narrative(String mpx_narrative) {
		this.mpx_narrative = mpx_narrative;
	}

	/**
	 * Updates the narrative in the Section object that corresponds to the MPX narrative
	 * @param context
	 * @param sections
	 * @param student
	 * @param schoolId
	 */
	public static void updateNarrative(Context context, ArrayList<Section> sections, Student student, int schoolId) {
		// Joins the section ids with commas; for example, sections with ids 4 and 9 give "4,9",
		// which goes into the IN clause below.
		String sectionInfoIds = "";
		for (int i = 0; i < sections.size(); i++) {
			if (!"".equals(sectionInfoIds)) {
				sectionInfoIds += ",";
			}
			sectionInfoIds += sections.get(i).getId();
		}
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		// The ids are joined straight into the SQL text instead of being passed as bind arguments,
		// which works only because every value is numeric.
		String whereClause = Narrative.STUDENT_ID+"="+student.getStudentId()+" AND "+Narrative.SECTION_INFO_ID+" IN ("+sectionInfoIds+") AND "+Narrative.SCHOOL_ID+" = "+schoolId;
		Cursor cursor = db.query(TABLE_NARRATIVES, new String[]{Narrative.SECTION_INFO_ID, Narrative.MPX}, whereClause, null, null, null, null);
		// moveToFirst returns false when no row matches, so the loop is skipped and every section
		// keeps the narrative it already had.
		if (cursor.moveToFirst()) {
			do {
				Narrative narrative = new Narrative(cursor.getString(cursor.getColumnIndex(Narrative.MPX)));
				// The id is read as an int so that it can be compared with Section.getId() in
				// addtoSections.
				int sectionInfoId = cursor.getInt(cursor.getColumnIndex(Narrative.SECTION_INFO_ID));
				addtoSections(sections, narrative, sectionInfoId);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Adds the narrative to the appropriate Section object based on the section id
	 * @param sections
	 * @param narrative
	 * @param sectionInfoId
	 */
	private static void addtoSections(ArrayList<Section> sections, Narrative narrative, int sectionInfoId) {
		for (int i = 0; i < sections.size(); i++) {
			// Only the first section with a matching id gets the narrative; any later section with
			// the same id is left unchanged.
			if(sectionInfoId == sections.get(i).getId()) {
				sections.get(i).setNarrative(narrative);
				break;
			}
		}
	}
	
	/**
	 * Remove all narratives of the school
	 * @param context
	 * @param schoolId
	 */
	public static void delete(Context context, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String whereClause = SCHOOL_ID+" = "+schoolId;
		db.delete(TABLE_NARRATIVES, whereClause, null);
	}
	
	/**
	 * Remove only the specifed narratives
	 * @param context
	 * @param narratives
	 * @param schoolId
	 */
	public static void deleteSelectedNarratives(Context context, ArrayList<Narrative> narratives, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String schoolIdWhereClause = SCHOOL_ID+" = "+schoolId;
		// For narratives (student 7, section 3) and (student 7, section 5) in school 1, the result
		// is "school_id = 1 AND (( student_id = 7 AND section_info_id = 3) OR ( student_id = 7 AND
		// section_info_id = 5))".
		String whereClause = schoolIdWhereClause + " AND (";
		String studentIdAndSectionIds = "";
		for (int i = 0; i < narratives.size(); i++) {
			if (!"".equals(studentIdAndSectionIds)) {
				studentIdAndSectionIds += " OR ";
			}
			studentIdAndSectionIds += "( "+STUDENT_ID+" = "+narratives.get(i).getStudent_id()+
					" AND "+SECTION_INFO_ID+" = "+narratives.get(i).getSection_info_id()+")";
		}
		whereClause += studentIdAndSectionIds + ")";
		db.delete(TABLE_NARRATIVES, whereClause, null);
	}

	public static void save(Context context, ArrayList<Narrative> narratives, int schoolId) throws ADPException {
		// A null list skips the database entirely, but clearList and the garbage-collection
		// request still run.
		if (narratives != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				// If an exception is thrown before setTransactionSuccessful, endTransaction in the
				// finally block rolls back every insert made in this call.
				db.beginTransaction();
				for (int i = 0; i < narratives.size(); i++) {
					Narrative narrative = narratives.get(i);
					ContentValues cv = new ContentValues();
					cv.put(STUDENT_ID, narrative.getStudent_id());
					cv.put(SECTION_INFO_ID, narrative.getSection_info_id());
					cv.put(MP1, narrative.getMp1_narrative());
					cv.put(MP2, narrative.getMp2_narrative());
					cv.put(MP3, narrative.getMp3_narrative());
					cv.put(MP4, narrative.getMp4_narrative());
					cv.put(MP5, narrative.getMp5_narrative());
					cv.put(MP6, narrative.getMp6_narrative());
					cv.put(MP7, narrative.getMp7_narrative());
					cv.put(MP8, narrative.getMp8_narrative());
					cv.put(MP9, narrative.getMp9_narrative());
					cv.put(MP10, narrative.getMp10_narrative());
					cv.put(MP11, narrative.getMp11_narrative());
					cv.put(MP12, narrative.getMp12_narrative());
					cv.put(MP13, narrative.getMp13_narrative());
					cv.put(MPX, narrative.getMpx_narrative());
					cv.put(SCHOOL_ID, schoolId);
					// When a row conflicts with an existing one under the table's constraints, the
					// old row is replaced rather than the insert failing.
					db.insertWithOnConflict(TABLE_NARRATIVES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// After save returns, the caller's list keeps its size but holds only nulls, so it must
		// not be read again.
		clearList(narratives);
		System.gc();
	}
	
	/**
	 * Destory elements of the list
	 * @param narratives
	 */
	private static void clearList(ArrayList<Narrative> narratives) {
		// Sets elements to null rather than removing them, so the list's size stays the same.
		if (narratives != null) {
			for (int i = 0; i < narratives.size(); i++) {
				narratives.set(i, null);
			}
		}
	}

	/**
	 * Together with student_id, this is the pair deleteSelectedNarratives matches on.
	 */
	public void setSection_info_id(long section_info_id) {
		this.section_info_id = section_info_id;
	}

	public long getSection_info_id() {
		return section_info_id;
	}
}
