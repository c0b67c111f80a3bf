/*
 * Checks how a student's section grade rows become report card ratings. setUp stores school 1's
 * marking periods, including a comment-type period 3 and none for column 4, plus another school's
 * period 1. It also stores one comment and three sections with grade rows, only one of which
 * belongs to student 7 and has a section number other than "00". The test reads that student's
 * sections twice, with comments shown and then hidden.
 */
package com.ralnovel.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The report card's rule: a grade row's MP1..MP13 columns become ratings named and typed by the course marking period
 * whose id is the column's number; a type 7 (comment) column's value is a comment number. */
@RunWith(RobolectricTestRunner.class)
public class SectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Opened in setUp; insert needs it.
     */
    private SQLiteDatabase db;

    /**
     * Takes alternating column names and values and stores every value as its string form. With an
     * odd number of arguments, the last name has no value and the array index overflows.
     */
    private void insert(String table, Object... columnsAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            cv.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // insertOrThrow makes a bad fixture row fail setUp instead of returning -1.
        db.insertOrThrow(table, null, cv);
    }

    @Before
    public void setUp() {
        Utility.saveCurrentSchoolId(context, 1);
        db = DBHelper.getSQLiteDatabase(context);
        // marking periods 1, 2, a comment column 3 and 5; none for column 4
        insert("Course_MarkingPeriods", "id", 1, "name3char", "Q1", "type", "1", "school_id", 1);
        insert("Course_MarkingPeriods", "id", 2, "name3char", "Q2", "type", "1", "school_id", 1);
        insert("Course_MarkingPeriods", "id", 3, "name3char", "CMT", "type", "7", "school_id", 1);
        insert("Course_MarkingPeriods", "id", 5, "name3char", "FIN", "type", "3", "school_id", 1);
        // Same id 1 but school 2, so it must not rename column 1: the first rating stays Q1.
        insert("Course_MarkingPeriods", "id", 1, "name3char", "T1", "type", "1", "school_id", 2);   // another school's
        // Number 2 matches the "2" stored under MP3, the comment-type column.
        insert("Comment", "number", 2, "description", "Participates well in class", "school_id", 1);
        insert("Section_Info", "id", 10, "course_number", "ENG9", "section_number", "01", "course_description", "English 9",
                "staff_id", 0, "school_id", 1);
        insert("Section_Info", "id", 11, "course_number", "HR", "section_number", "00", "course_description", "Home room",
                "staff_id", 0, "school_id", 1);
        insert("Section_Info", "id", 12, "course_number", "ALG1", "section_number", "01", "course_description", "Algebra",
                "staff_id", 0, "school_id", 1);
        insert("Section_Grades", "student_id", 7, "section_info_id", 10, "MP1", "A", "MP2", "B+", "MP3", "2", "MP4", "X",
                "MP5", "C", "school_id", 1);
        insert("Section_Grades", "student_id", 7, "section_info_id", 11, "MP1", "Z", "school_id", 1);   // section 00
        // Belongs to student 8, so it is not among student 7's sections.
        insert("Section_Grades", "student_id", 8, "section_info_id", 12, "MP1", "B", "school_id", 1);   // another student's
    }

    /**
     * Picks one field from each rating: 0 the name, 1 the type, otherwise the value.
     */
    private static List<String> column(List<Rating> ratings, int what) {
        List<String> out = new ArrayList<>();
        for (Rating r : ratings) out.add(what == 0 ? r.getName() : what == 1 ? r.getType() : r.getValue());
        return out;
    }

    @Test
    public void gradeColumnsBecomeRatingsOfTheirMarkingPeriodsAndCommentColumnsComments() throws Exception {
        ReportCardsSettings.getReportCardsSettings(context, 1).setShowComments(true);
        Student student = new Student();
        student.setStudentId(7);
        ArrayList<Section> sections = Section.getSectionReports(context, student, 1);
        assertEquals(1, sections.size());
        assertEquals("ENG9", sections.get(0).getCourse_number());
        List<Rating> ratings = sections.get(0).getCourseRatings();
        // All thirteen columns become ratings. Columns 4 and 6 to 13 have no marking period, so
        // each keeps its column name, such as "MP4".
        assertEquals(Arrays.asList("Q1", "Q2", "CMT", "MP4", "FIN", "MP6", "MP7", "MP8", "MP9", "MP10", "MP11", "MP12",
                "MP13"), column(ratings, 0));
        // Column 4 has no marking period, so its type is "". Column 3 takes type "7" from CMT, and
        // column 5 takes "3" from FIN.
        assertEquals(Arrays.asList("1", "1", "7", "", "3"), column(ratings, 1).subList(0, 5));
        assertEquals(Arrays.asList("A", "B+", "2", "X", "C"), column(ratings, 2).subList(0, 5));
        // Column 3 is type 7 and holds "2", which gives the single comment whose description is
        // that of comment number 2.
        assertEquals(1, sections.get(0).getComments().size());
        assertEquals("Participates well in class", sections.get(0).getComments().get(0).getDescription());

        ReportCardsSettings.getReportCardsSettings(context, 1).setShowComments(false);
        Section section = Section.getSectionReports(context, student, 1).get(0);
        // With comments hidden, column 3 is still a rating named CMT, but the section has no
        // comments.
        assertEquals("CMT", section.getCourseRatings().get(2).getName());
        assertTrue(section.getComments().isEmpty());
    }
}
