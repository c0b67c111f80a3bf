/*
 * Loads, stores and deletes a student's course sections and their marking-period grades in the
 * local SQLite tables Section_Info and Section_Grades, scoped by school id. getSectionReports
 * first joins the two tables into Section objects with a list of ratings built from the thirteen
 * grade columns. It then labels each rating from the school's marking periods and, as the
 * report-card settings allow, attaches comments, narratives and skill grades. The save methods
 * write a whole list in one transaction and then null out the caller's list entries.
 * getSectionInfoId keeps a static lookup cache of section ids, which deleteSectionInfo and
 * clearSectionInfoIds drop.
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

public class Section {

	private static final String COMMENT_TYPE = "7";
	private static final String SG_WITHDRAW = "withdraw";

	/**
	 * Lazily filled by getSectionInfoId with every Section_Info row of one school; null means not
	 * loaded yet, and clearSectionInfoIds resets it so the next lookup reloads.
	 */
	private static ArrayList<SectionID> sectionInfoIds;

	public final static String TABLE_SECTION_INFO = "Section_Info";
	public final static String SI_ID = "id";
	public final static String SI_COURSE_NUMBER = "course_number";
	public final static String SI_SECTION_NUMBER = "section_number";
	public final static String SI_COURSE_NAME = "course_name";
	public final static String SI_COURSE_DESCRIPTION = "course_description";
	public final static String SI_ALIAS = "alias";
	public final static String SI_LEVEL = "level";
	public final static String SI_CREDITS = "credits";
	public final static String SI_DEPARTMENT = "department";
	public final static String SI_ROOM = "room";
	public final static String SI_MEETING_TIME = "meeting_time";
	public final static String SI_STAFF_ID = "staff_id";
	public final static String SI_QTR = "qtr";

	public final static String TABLE_SECTION_GRADES = "Section_Grades";

	public final static String SG_STUDENT_ID = "student_id";
	public final static String SG_SECTION_INFO_ID = "section_info_id";
	public final static String SCHOOL_ID = "school_id";
	/**
	 * Thirteen grade columns; getSectionMainInfo reads them in order MP1 to MP13 and passes them
	 * as one list to Rating.getRatings.
	 */
	public final static String SG_MP1 = "MP1";
	public final static String SG_MP2 = "MP2";
	public final static String SG_MP3 = "MP3";
	public final static String SG_MP4 = "MP4";
	public final static String SG_MP5 = "MP5";
	public final static String SG_MP6 = "MP6";
	public final static String SG_MP7 = "MP7";
	public final static String SG_MP8 = "MP8";
	public final static String SG_MP9 = "MP9";
	public final static String SG_MP10 = "MP10";
	public final static String SG_MP11 = "MP11";
	public final static String SG_MP12 = "MP12";
	public final static String SG_MP13 = "MP13";

	private long id;
	private Staff staff;
	private ArrayList<Rating> courseRatings;
	private Narrative narrative;
	private ArrayList<Comment> comments;
	private ArrayList<Skill> skills;

	private String course_number;
	private String section_number;
	private String course_name;
	private String course_description;
	private String alias;
	private String level;
	private String credits;
	private String department;
	private String room;
	private String meeting_time;
	private String qtr;
	private long studentId;
	/**
	 * Saved to the withdraw column of Section_Grades by saveSectionGrades.
	 */
	private String withdraw;

	public Section() {
		initialize();
	}

	/**
	 * Gives every field a default: id -1, empty strings, empty lists, fresh Staff and Narrative
	 * objects and withdraw "N", so getters return usable values before any setter runs.
	 */
	private void initialize() {
		id = -1;
		staff = new Staff();
		courseRatings = new ArrayList<Rating>();
		narrative = new Narrative();
		comments = new ArrayList<Comment>();
		skills = new ArrayList<Skill>();
		course_number = "";
		section_number = "";
		course_name = "";
		course_description = "";
		alias = "";
		level = "";
		credits = "";
		department = "";
		room = "";
		meeting_time = "";
		qtr = "";
		withdraw = "N";
	}

	/**
	 * Builds the report in two passes: the row query creates each section with its ratings and
	 * staff, and only then can setSectionDetails label those ratings and attach comments,
	 * narratives and skills, since those steps read the sections' ratings. Returns an empty list
	 * when the student has no matching rows.
	 */
	public static ArrayList<Section> getSectionReports(Context context, Student student, int schoolId) throws ADPException {
		ArrayList<Section> sections = new ArrayList<Section>();

		sections = Section.getSectionMainInfo(context, sections, student, schoolId);

		Section.setSectionDetails(context, sections, student, schoolId);

		return sections;
	}

	/**
	 * Does nothing for an empty list, so settings and marking periods are read only when there is
	 * at least one section.
	 */
	private static void setSectionDetails(Context context, ArrayList<Section> sections, Student student, int schoolId) throws ADPException {
		if (sections != null && sections.size() > 0) {
			ReportCardsSettings reportCardsSettings = ReportCardsSettings.getReportCardsSettings(context, schoolId);

			ArrayList<MarkingPeriod> markingPeriods = MarkingPeriod.getCourseMarkingPeriods(context, schoolId);

			// A rating's position decides its marking period: the rating at index j takes the name
			// and type of the marking period whose id is j + 1, so index 0 pairs with period 1 and
			// index 12 with period 13. A rating with no matching period keeps the name and type it
			// already had.
			for (int i = 0; i < sections.size(); i++) {
				ArrayList<Rating> ratings = sections.get(i).getCourseRatings();
				for (int j = 0; j < ratings.size(); j++) {
					Rating rating = ratings.get(j);
					for (int k = 0; k < markingPeriods.size(); k++) {
						if (j + 1 == Integer.valueOf(markingPeriods.get(k).getId())) {
							rating.setName(markingPeriods.get(k).getName());
							rating.setType(markingPeriods.get(k).getType());

							// this is comment always type 7
							if (reportCardsSettings.isShowComments() && COMMENT_TYPE.equals(rating.getType())) {
								// Null or empty values are skipped, so only filled comment slots
								// reach Comment.updateComments, which receives the section's own
								// comment list.
								if (rating.getValue() != null && rating.getValue().length() > 0) {
									Comment.updateComments(context, rating, sections.get(i).getComments(), schoolId);
								}
							}

							// Stops at the first matching period, so a later period with the same
							// id has no effect.
							break;
						}
					}
				}
			}

			// Narratives and skills are handled once for the whole list, after every section's
			// ratings are labelled.
			if (reportCardsSettings.isShowNarratives()) {
				Narrative.updateNarrative(context, sections, student, schoolId);
			}

			if (reportCardsSettings.isShowSkillGrades()) {
				Skill.updateSkillInfo(context, sections, student, schoolId);
			}
		}
	}

	/**
	 * Appends to and returns the given list. The join keeps only grade rows of this student whose
	 * section_info_id matches a section of this school, and drops sections numbered '00'.
	 */
	private static ArrayList<Section> getSectionMainInfo(Context context, ArrayList<Section> sections, Student student, int schoolId) {
		HashMap<Long, Staff> staffCodes = Staff.getStaffCodes(context);

		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		// The school id is placed in the SQL text, while the student id is passed as the bound
		// argument for the ? in the join.
		String where = " WHERE SI." + SCHOOL_ID + " = " + schoolId + " AND " + SI_SECTION_NUMBER + " <> '00'";

		String query = "SELECT " + DBHelper.getFieldNames("SI." + SI_ID, "SI." + SI_COURSE_NUMBER, "SI." + SI_COURSE_DESCRIPTION, "SI." + SI_STAFF_ID, "SG." + SG_MP1, "SG." + SG_MP2, "SG." + SG_MP3, "SG." + SG_MP4, "SG." + SG_MP5, "SG." + SG_MP6, "SG." + SG_MP7, "SG." + SG_MP8, "SG." + SG_MP9, "SG." + SG_MP10, "SG." + SG_MP11, "SG." + SG_MP12, "SG." + SG_MP13)
				+ " FROM " + TABLE_SECTION_INFO + " as SI INNER JOIN " + TABLE_SECTION_GRADES + " as SG ON (SG." + SG_STUDENT_ID + " = ?) AND (SG." + SG_SECTION_INFO_ID
				+ " = SI." + SI_ID + ")" + where;

		Cursor cursor = sqLiteDatabase.rawQuery(query, new String[] { Long.toString(student.getStudentId()) });
		cursor.moveToFirst();

		// Reads until past the last row, so an empty result leaves the list unchanged.
		while (!cursor.isAfterLast()) {
			Section section = new Section();
			section.setId(cursor.getLong(cursor.getColumnIndex(SI_ID)));
			section.setCourse_number(cursor.getString(cursor.getColumnIndex(SI_COURSE_NUMBER)));
			section.setCourse_description(cursor.getString(cursor.getColumnIndex(SI_COURSE_DESCRIPTION)));

			ArrayList<String> marks = new ArrayList<String>();
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP1)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP2)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP3)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP4)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP5)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP6)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP7)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP8)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP9)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP10)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP11)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP12)));
			marks.add(cursor.getString(cursor.getColumnIndex(SG_MP13)));
			section.setCourseRatings(Rating.getRatings(marks));

			// Staff comes from the cached map keyed by staff id; an id missing from the map leaves
			// the section's staff null, replacing the default Staff set in initialize.
			Staff staff = staffCodes.get(cursor.getLong(cursor.getColumnIndex(SI_STAFF_ID)));
			section.setStaff(staff);

			sections.add(section);

			cursor.moveToNext();
		}

		cursor.close();

		return sections;
	}

	/**
	 * Removes both tables' rows for the school and drops the cached id lookup, whose entries would
	 * otherwise point at deleted rows.
	 */
	public static void deleteSectionInfo(Context context, int schoolId) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		String where = SCHOOL_ID + " = " + schoolId;

		sqLiteDatabase.delete(TABLE_SECTION_INFO, where, null);
		sqLiteDatabase.delete(TABLE_SECTION_GRADES, where, null);

		clearSectionInfoIds();
	}

	/**
	 * Inserts one Section_Info row per section inside a single transaction, so either all rows are
	 * committed or, if an insert throws, none are. A row that conflicts with an existing one
	 * replaces it. The section's id field is not written.
	 */
	public static void saveSectionInfo(Context context, ArrayList<Section> sectionInfo, int schoolId) throws ADPException {
		if (sectionInfo != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

			try {
				sqLiteDatabase.beginTransaction();

				for (int i = 0; i < sectionInfo.size(); i++) {
					Section section = sectionInfo.get(i);
					ContentValues cv = new ContentValues();
					cv.put(SI_COURSE_NUMBER, section.getCourse_number());
					cv.put(SI_SECTION_NUMBER, section.getSection_number());
					cv.put(SI_COURSE_NAME, section.getCourse_name());
					cv.put(SI_COURSE_DESCRIPTION, section.getCourse_description());
					cv.put(SI_ALIAS, section.getAlias());
					cv.put(SI_LEVEL, section.getLevel());
					cv.put(SI_CREDITS, section.getCredits());
					cv.put(SI_DEPARTMENT, section.getDepartment());
					cv.put(SI_ROOM, section.getRoom());
					cv.put(SI_MEETING_TIME, section.getMeeting_time());
					// With no staff, the staff_id column is left out of the row.
					if (section.getStaff() != null) {
						cv.put(SI_STAFF_ID, section.getStaff().getId());
					}
					cv.put(SI_QTR, section.getQtr());
					cv.put(SCHOOL_ID, schoolId);
					sqLiteDatabase.insertWithOnConflict(TABLE_SECTION_INFO, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				sqLiteDatabase.setTransactionSuccessful();
			} finally {
				sqLiteDatabase.endTransaction();
			}
		}
		// Runs even for a null list. Afterwards every entry of the caller's list is null while its
		// size is unchanged, so the caller must not read those sections again.
		clearList(sectionInfo);
		System.gc();
	}

	/**
	 * Sets each element to null in place rather than removing it.
	 */
	private static void clearList(ArrayList<Section> a) {
		if (a != null) {
			for (int i = 0; i < a.size(); i++) {
				a.set(i, null);
			}
		}
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the staff
	 */
	public Staff getStaff() {
		return staff;
	}

	/**
	 * @param staff
	 *            the staff to set
	 */
	public void setStaff(Staff staff) {
		this.staff = staff;
	}

	/**
	 * @return the course ratings
	 */
	public ArrayList<Rating> getCourseRatings() {
		return courseRatings;
	}

	/**
	 * @param courseRatings
	 *            the rating to set
	 */
	public void setCourseRatings(ArrayList<Rating> courseRatings) {
		this.courseRatings = courseRatings;
	}

	/**
	 * @return the narrative
	 */
	public Narrative getNarrative() {
		return narrative;
	}

	/**
	 * @param narrative
	 *            the narrative to set
	 */
	public void setNarrative(Narrative narrative) {
		this.narrative = narrative;
	}

	/**
	 * @return the comment
	 */
	public ArrayList<Comment> getComments() {
		return comments;
	}

	/**
	 * @param comments
	 *            the comments to set
	 */
	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	/**
	 * @return the skill
	 */
	public ArrayList<Skill> getSkills() {
		return skills;
	}

	/**
	 * @param skills
	 *            the skills to set
	 */
	public void setSkills(ArrayList<Skill> skills) {
		this.skills = skills;
	}

	/**
	 * @return the course
	 */
	public String getCourse_number() {
		return course_number;
	}

	/**
	 * @param course_number
	 *            the course to set
	 */
	public void setCourse_number(String course_number) {
		this.course_number = course_number;
	}

	/**
	 * @return the section_number
	 */
	public String getSection_number() {
		return section_number;
	}

	/**
	 * @param section_number
	 *            the section_number to set
	 */
	public void setSection_number(String section_number) {
		this.section_number = section_number;
	}

	/**
	 * @return the courseDescription
	 */
	public String getCourse_description() {
		return course_description;
	}

	/**
	 * @param course_description
	 *            the courseDescription to set
	 */
	public void setCourse_description(String course_description) {
		this.course_description = course_description;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}

	/**
	 * @param level
	 *            the level to set
	 */
	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * @return the credits
	 */
	public String getCredits() {
		return credits;
	}

	/**
	 * @param credits
	 *            the credits to set
	 */
	public void setCredits(String credits) {
		this.credits = credits;
	}

	/**
	 * @return the department
	 */
	public String getDepartment() {
		return department;
	}

	/**
	 * @param department
	 *            the department to set
	 */
	public void setDepartment(String department) {
		this.department = department;
	}

	/**
	 * @return the room
	 */
	public String getRoom() {
		return room;
	}

	/**
	 * @param room
	 *            the room to set
	 */
	public void setRoom(String room) {
		this.room = room;
	}

	/**
	 * @return the meeting_time
	 */
	public String getMeeting_time() {
		return meeting_time;
	}

	/**
	 * @param meeting_time
	 *            the meeting_time to set
	 */
	public void setMeeting_time(String meeting_time) {
		this.meeting_time = meeting_time;
	}

	/**
	 * @return the qtr
	 */
	public String getQtr() {
		return qtr;
	}

	/**
	 * @param qtr
	 *            the qtr to set
	 */
	public void setQtr(String qtr) {
		this.qtr = qtr;
	}

	public void setCourse_name(String course_name) {
		this.course_name = course_name;
	}

	public String getCourse_name() {
		return course_name;
	}

	public void setStudentId(long studentId) {
		this.studentId = studentId;
	}

	public long getStudentId() {
		return studentId;
	}

	public static void deleteSectionGrades(Context context, int schoolId) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		String where = SCHOOL_ID + " = " + schoolId;

		sqLiteDatabase.delete(TABLE_SECTION_GRADES, where, null);
	}

	/**
	 * Writes one Section_Grades row per section, keyed by student id and the section's id. Each
	 * rating is stored under a column named by the rating's name, so every rating name must be a
	 * column of Section_Grades; for example, a rating named MP3 fills the MP3 column. As in
	 * saveSectionInfo, conflicting rows are replaced and the caller's list entries are nulled
	 * afterwards.
	 */
	public static void saveSectionGrades(Context context, ArrayList<Section> sectionGrades, int schoolId) throws ADPException {
		if (sectionGrades != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

			try {
				sqLiteDatabase.beginTransaction();

				for (int i = 0; i < sectionGrades.size(); i++) {
					Section section = sectionGrades.get(i);
					ContentValues cv = new ContentValues();
					cv.put(SG_STUDENT_ID, section.getStudentId());
					cv.put(SG_SECTION_INFO_ID, section.getId());

					ArrayList<Rating> ratings = section.getCourseRatings();
					for (int j = 0; j < ratings.size(); j++) {
						cv.put(ratings.get(j).getName(), ratings.get(j).getValue());
					}
					cv.put(SCHOOL_ID, schoolId);
					cv.put(SG_WITHDRAW, section.getWithdraw());
					sqLiteDatabase.insertWithOnConflict(TABLE_SECTION_GRADES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				sqLiteDatabase.setTransactionSuccessful();
			} finally {
				sqLiteDatabase.endTransaction();
			}
		}
		clearList(sectionGrades);
		System.gc();
	}

	/**
	 * Returns the Section_Info id for a course and section number pair, or -1 when none matches.
	 * The first call after a reset loads every row of the given school into the static cache.
	 * Later calls search that cache whatever school id they pass, so callers switching schools
	 * must call clearSectionInfoIds first.
	 */
	public static long getSectionInfoId(Context context, String course_number, String section_number, int schoolId) {
		long sectionInfoId = -1;
		if (sectionInfoIds == null) {
			sectionInfoIds = new ArrayList<SectionID>();

			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

			String where = " WHERE " + SCHOOL_ID + " = " + schoolId;

			String query = "SELECT " + SI_ID + ", " + SI_COURSE_NUMBER + ", " + SI_SECTION_NUMBER + " FROM " + TABLE_SECTION_INFO + where;
			Cursor cursor = sqLiteDatabase.rawQuery(query, null);
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {
				SectionID sectionInfoId2 = new SectionID();
				sectionInfoId2.setSectionInfoId(cursor.getLong(cursor.getColumnIndex(SI_ID)));
				sectionInfoId2.setCourseNumber(cursor.getString(cursor.getColumnIndex(SI_COURSE_NUMBER)));
				sectionInfoId2.setSectionNumber(cursor.getString(cursor.getColumnIndex(SI_SECTION_NUMBER)));

				sectionInfoIds.add(sectionInfoId2);

				cursor.moveToNext();
			}
			cursor.close();
		}
		// The scan does not stop at a match, so if the pair appears twice the last row's id is
		// returned.
		for (int i = 0; i < sectionInfoIds.size(); i++) {
			SectionID sectionInfoId2 = sectionInfoIds.get(i);
			if (sectionInfoId2.getCourseNumber().equals(course_number) && sectionInfoId2.getSectionNumber().equals(section_number)) {
				sectionInfoId = sectionInfoId2.getSectionInfoId();
			}
		}
		return sectionInfoId;
	}

	/**
	 * Nulls the entries and the reference so the next getSectionInfoId call queries the database
	 * again.
	 */
	public static void clearSectionInfoIds() {
		if (sectionInfoIds != null) {
			for (int i = 0; i < sectionInfoIds.size(); i++) {
				sectionInfoIds.set(i, null);
			}
			sectionInfoIds = null;
		}
	}

	public void setWithdraw(String withdraw) {
		this.withdraw = withdraw;
	}

	public String getWithdraw() {
		return withdraw;
	}

	/**
	 * Deletes grade rows whose section id and student id match one of the given sections as an
	 * exact pair. An empty list deletes nothing.
	 */
	public static void deleteSelectedSectionGrades(Context context, ArrayList<Section> sections, int schoolId) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		String where = SCHOOL_ID + " = ? AND " + SG_SECTION_INFO_ID + " = ? AND " + SG_STUDENT_ID + " = ?";
		try {
			// All deletes run in one transaction, so an exception part way through leaves every
			// row in place.
			sqLiteDatabase.beginTransaction();
			for (int i = 0; i < sections.size(); i++) {
				sqLiteDatabase.delete(TABLE_SECTION_GRADES, where, new String[] { Integer.toString(schoolId),
						Long.toString(sections.get(i).getId()), Long.toString(sections.get(i).getStudentId()) });
			}
			sqLiteDatabase.setTransactionSuccessful();
		} finally {
			sqLiteDatabase.endTransaction();
		}
	}

	/**
	 * Lists the current school's sections taught by one staff member, ordered by course name, each
	 * as "course/section name time". For example, course 101, section 02, name Algebra and time P3
	 * give "101/02 Algebra P3".
	 */
	public static ArrayList<String> getSectionsForTeacher(Context context, long staffId) {
		ArrayList<String> sections = new ArrayList<String>();
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		String where = " WHERE " + SCHOOL_ID + " = " + Utility.getCurrentSchoolId(context) + " AND " + SI_STAFF_ID + " = " + staffId;

		String query = "SELECT " + SI_COURSE_NUMBER + "," + SI_SECTION_NUMBER + "," + SI_COURSE_NAME + "," + SI_MEETING_TIME + " FROM " + TABLE_SECTION_INFO + where + " ORDER BY " + SI_COURSE_NAME;

		Cursor cursor = sqLiteDatabase.rawQuery(query, null);
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			sections.add(cursor.getString(cursor.getColumnIndex(SI_COURSE_NUMBER)) + "/" + cursor.getString(cursor.getColumnIndex(SI_SECTION_NUMBER)) + " " + cursor.getString(cursor.getColumnIndex(SI_COURSE_NAME)) + " "
					+ cursor.getString(cursor.getColumnIndex(SI_MEETING_TIME)));

			cursor.moveToNext();
		}

		cursor.close();

		return sections;
	}
}
