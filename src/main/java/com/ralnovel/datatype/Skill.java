/*
 * Maps a student's skill, meaning a description plus a list of marking-period ratings, to two
 * SQLite tables: Skill_Info holds skill definitions and Skill_Grades holds per-student,
 * per-section grades, both tagged with a school id. The save methods write a list of skills inside
 * one transaction using replace-on-conflict, then null out every element of the caller's list.
 * updateSkillInfo reads grades back by joining the two tables for one student and a set of
 * sections, and appends each resulting Skill to the Section whose id matches. The delete methods
 * remove rows for a whole school or for chosen section and student pairs.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.util.DBHelper;

import java.util.ArrayList;

/**
 * Representation of a Student Skill details
 */
public class Skill {

    /**
     * Written to the id column of Skill_Info and to skill_info_id of Skill_Grades; the no-argument
     * constructor sets it to -1.
     */
    private long id;
    private String code;
    private String group_header;
    private String description;
    private long studentId;
    private long sectionInfoId;
    /**
     * saveSkillGrades uses each Rating's name as a Skill_Grades column name, so names must match
     * columns such as MP1.
     */
    private ArrayList<Rating> ratings;
    
    /**
     * Passed as the type label to MarkingPeriod.updateMarkingPeriodNames for every row read in
     * updateSkillInfo.
     */
    private static final String SKILL = "skill";

	// Skill Info Table Constants
	public static final String TABLE_SKILL_INFO = "Skill_Info";
    public static final String ID = "id";
    public static final String SI_CODE = "code";
    public static final String SI_GROUP_HEADER = "group_header";
    public static final String SI_DESCRIPTION = "description";
    public static final String SCHOOL_ID = "school_id";
    
    // Skill Grades Table Constants
	public static final String TABLE_SKILL_GRADES = "Skill_Grades";
    public static final String SG_STUDENT_ID = "student_id";
    public static final String SG_SECTION_INFO_ID = "section_info_id";
    public static final String SG_SKILL_INFO_ID = "skill_info_id";
    /**
     * There are thirteen marking-period columns, and updateSkillInfo reads them in MP1 to MP13
     * order.
     */
    public static final String SG_MP1 = "MP1";
    public static final String SG_MP2 = "MP2";
    public static final String SG_MP3 = "MP3";
    public static final String SG_MP4 = "MP4";
    public static final String SG_MP5 = "MP5";
    public static final String SG_MP6 = "MP6";
    public static final String SG_MP7 = "MP7";
    public static final String SG_MP8 = "MP8";
    public static final String SG_MP9 = "MP9";
    public static final String SG_MP10 = "MP10";
    public static final String SG_MP11 = "MP11";
    public static final String SG_MP12 = "MP12";
    public static final String SG_MP13 = "MP13";

	/**
	 * The two-argument constructor does not call initialize, so objects built that way keep id 0
	 * and null code and group header.
	 */
	public Skill() {
		initialize();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getGroup_header() {
		return group_header;
	}

	public void setGroup_header(String group_header) {
		this.group_header = group_header;
	}

	private void initialize() {
		id = -1;
		code = "";
		group_header = "";
		description = "";
		ratings = new ArrayList<Rating>();
	}
	
	/**
	 * Builds a comma-separated id list from sectionsList; for example, sections with ids 4 and 7
	 * give "4,7".
	 */
	public static void updateSkillInfo(Context context, ArrayList<Section> sectionsList, Student student, int schoolId) {
		StringBuilder ids = new StringBuilder();
		for(int i= 0;i < sectionsList.size();i++) {
			// ids is empty only before the first append, so a comma goes before every id except
			// the first.
			if (!"".equals(ids.toString())) {
				ids.append(",");
			}
			ids.append(sectionsList.get(i).getId());
		}
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
        // The school id and section ids are concatenated into the SQL, while the student id is
        // bound as the only query argument.
        String schoolIdCondition = " WHERE SI."
				+ SCHOOL_ID + " = " + schoolId;
        // The join keeps grade rows for the student in any listed section, pairs each with its
        // Skill_Info row by skill id, and keeps only rows of the given school.
        Cursor cursor = db.rawQuery("SELECT " 
                + DBHelper.getFieldNames("SG." + SG_SECTION_INFO_ID,
                "SI." + SI_DESCRIPTION,
                "SG." + SG_MP1,
                "SG." + SG_MP2,
                "SG." + SG_MP3,
                "SG." + SG_MP4,
				"SG." + SG_MP5,
				"SG." + SG_MP6,
				"SG." + SG_MP7,
				"SG." + SG_MP8,
				"SG." + SG_MP9,
				"SG." + SG_MP10,
				"SG." + SG_MP11,
				"SG." + SG_MP12,
				"SG." + SG_MP13) 
		
        		+ " FROM "+ TABLE_SKILL_INFO + " as SI INNER JOIN " + TABLE_SKILL_GRADES + " as SG" + 
        		" ON (SG." + SG_STUDENT_ID + " = ?) AND ("
				+ "SG." + SG_SECTION_INFO_ID + " IN (" + ids
				+ ")) AND (SG." + SG_SKILL_INFO_ID
				+ " = SI." + ID + ")" + schoolIdCondition, new String[]{Long.toString(student.getStudentId())});
        // On an empty result isAfterLast is already true after moveToFirst, so the loop body never
        // runs.
        cursor.moveToFirst();
    	while (!cursor.isAfterLast()) {
    		// Collects the thirteen period values in column order; a NULL column comes back from
    		// getString as a null entry.
    		ArrayList<String> ratings = new ArrayList<String>();
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP1)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP2)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP3)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP4)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP5)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP6)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP7)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP8)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP9)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP10)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP11)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP12)));
			ratings.add(cursor.getString(cursor 
					.getColumnIndex(SG_MP13)));
			 ArrayList<Rating> ratingArrayList = Rating
						.getRatings(ratings);
				// Runs once per result row, with this row's ratings, the "skill" label and the
				// school id.
				MarkingPeriod.updateMarkingPeriodNames(context, ratingArrayList, SKILL, schoolId);
			// Only the description and ratings are filled; id, code, group header, student and
			// section ids keep their defaults.
			Skill student_skill = new Skill(cursor .getString(cursor 
					.getColumnIndex(SI_DESCRIPTION)), ratingArrayList);
			// The section id is read as an int and compared with Section.getId in addToSection.
			addToSection(sectionsList, student_skill, cursor.getInt(cursor.getColumnIndex(SG_SECTION_INFO_ID)));
			cursor.moveToNext();
    	}
    	cursor.close();
		
	}
	
	/**
	 * Scans in list order and adds the skill to the first section with a matching id; if none
	 * matches, the skill is dropped.
	 */
	private static void addToSection(ArrayList<Section> sectionsList,
			Skill student_skill, int sectionInfoId) {
		for (int i = 0;i < sectionsList.size();i++) {
			if (sectionInfoId == sectionsList.get(i).getId()) {
				sectionsList.get(i).getSkills().add(student_skill);
				break;
			}
		}
	}
	
	
	/**
	 * Removes every skill definition of the school; Skill_Grades rows are left as they are.
	 */
	public static void deleteSkillInfo(Context context, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
        String schoolIdCondition = SCHOOL_ID + " = " + schoolId;
        db.delete(TABLE_SKILL_INFO, schoolIdCondition,null);
    }
	
	/**
	 * Every row is inserted in one transaction; an exception skips setTransactionSuccessful, so
	 * endTransaction rolls the batch back.
	 */
	public static void saveSkillInfo(Context context, ArrayList<Skill> skillList, int schoolId) throws ADPException {
		if (skillList != null) {
    		final SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
    		try {
                db.beginTransaction();
                Skill skill;
    	    	for (int j = 0; j < skillList.size(); j++) {
    	    		skill = skillList.get(j);
    	    		ContentValues cv = new ContentValues();
    	    		cv.put(ID, skill.getId());
    	    		cv.put(SI_CODE, skill.getCode());
    	    		cv.put(SI_GROUP_HEADER, skill.getGroup_header());
    	    		cv.put(SI_DESCRIPTION, skill.getDescription());
    	    		cv.put(SCHOOL_ID, schoolId);
    				db.insertWithOnConflict(TABLE_SKILL_INFO, null,
    						cv, SQLiteDatabase.CONFLICT_REPLACE);
    	    	}
    	    	db.setTransactionSuccessful();
            } finally {
            	db.endTransaction();
            }
		}
		// Runs after a successful save even for a null list, where it does nothing; the caller's
		// list keeps its size but holds only nulls.
		clearList(skillList);
		System.gc();
	}

	/**
	 * Sets each element to null instead of removing it, so the list length is unchanged.
	 */
	private static void clearList(ArrayList<Skill> n) {
		if (n != null ) {
			for (int i = 0; i < n.size();i++) { 
				n.set(i, null); 
			}
		}
	}

	public Skill(String description,
			ArrayList<Rating> ratings) {
		this.description = description;
		this.ratings = ratings;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public ArrayList<Rating> getRatings() {
		return ratings;
	}

	public void setRatings(ArrayList<Rating> ratings) {
		this.ratings = ratings;
	}

	/**
	 * Removes every grade row of the school, whatever the student or section.
	 */
	public static void deleteSkillGrades(Context context, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
        String schoolIdCondition = SCHOOL_ID + " = " + schoolId;
        db.delete(TABLE_SKILL_GRADES, schoolIdCondition,null);
    }
	
	/**
	 * Each Rating becomes a column value keyed by its name; for example, a Rating named "MP3"
	 * fills the MP3 column.
	 */
	public static void saveSkillGrades(Context context,
			ArrayList<Skill> skillsList, int schoolId) throws ADPException {
		if (skillsList != null) {
    		final SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
    		try {
                db.beginTransaction();
                Skill skill;
                Rating rating;
                ArrayList<Rating> ratingsList;
    	    	for (int j = 0; j < skillsList.size(); j++) {
    	    		skill = skillsList.get(j);
    	    		ContentValues cv = new ContentValues();
    	    		cv.put(SG_STUDENT_ID, skill.getStudentId());
    	    		cv.put(SG_SECTION_INFO_ID, skill.getSectionInfoId());
    	    		cv.put(SG_SKILL_INFO_ID, skill.getId());
    	    		ratingsList = skill.getRatings();
					for (int i = 0; i < ratingsList.size(); i++) {
						rating = ratingsList.get(i);
    						// If two ratings share a name, the later one overwrites the earlier
    						// value in cv.
    						cv.put(rating.getName(), rating.getValue());
    				}
    	    		// Columns with no matching rating are not put, so a row that replaces an
    	    		// existing one gets their default values.
    	    		cv.put(SCHOOL_ID, schoolId);
    				db.insertWithOnConflict(TABLE_SKILL_GRADES, null,
    						cv, SQLiteDatabase.CONFLICT_REPLACE);
    	    	}
    	    	db.setTransactionSuccessful();
            } finally {
            	db.endTransaction();
            }
		}
		clearList(skillsList);
		System.gc();
	}

	public void setStudentId(long studentId) {
		this.studentId = studentId;
	}

	public long getStudentId() {
		return studentId;
	}

	public void setSectionInfoId(long sectionInfoId) {
		this.sectionInfoId = sectionInfoId;
	}

	public long getSectionInfoId() {
		return sectionInfoId;
	}

	/**
	 * Deletes grade rows for the school whose section id and student id match one Skill's pair.
	 */
	public static void deleteSelectedSkillGrades(Context context,
			ArrayList<Skill> skillsList, int schoolId) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
        // All three values are bound as arguments, so the school id is matched as text here.
        String schoolIdCondition = SCHOOL_ID + " = ? AND " + SG_SECTION_INFO_ID + " = ? AND " + SG_STUDENT_ID + " = ?";
		try {
			db.beginTransaction();
			// Each skill deletes all grade rows for its student and section, whatever the skill
			// id; a repeated pair finds nothing left the second time.
			for(int i= 0;i < skillsList.size();i++) {
				db.delete(TABLE_SKILL_GRADES, schoolIdCondition, new String[] { Integer.toString(schoolId),
						Long.toString(skillsList.get(i).getSectionInfoId()), Long.toString(skillsList.get(i).getStudentId()) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
    }
	
}
