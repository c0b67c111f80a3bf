package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.util.DBHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The setup for a user of two schools: General settings offers the schools, the chosen one's modules follow its rights (no
 * report cards here, so that screen saves the module off without asking) and its students are downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolChoiceTest extends ServerTest {
    @Test
    public void chosenSchoolIsSetUpWithTheModulesItsRightsAllow() {
        Journeys.launch(host);
        Journeys.register(host, server.getBaseUrl(), Journeys.SCHOOL_CODE, "U1002");
        Journeys.login(host, "Adams&Co1");          // an XML special character, escaped in every request
        host.answer("positive");                    // setup_msg
        // The school list appears because this user belongs to two schools.
        host.answer("Adams Middle");
        host.answer("negative");                    // the school list's OK
        host.answer("neutral");                     // grades 7 and 8
        host.answer("Yes");                         // student pictures
        host.answer("Yes");                         // demographics, its four lists as ticked
        for (int i = 0; i < 4; i++) host.answer("neutral");
        host.answer("Yes");                         // attendance
        host.answer("neutral");
        host.answer("Yes");                         // schedule: its one rotation, then the day
        host.answer("negative");
        host.answer("Yes");                         // discipline
        host.answer("neutral");

        assertTrue(host.top() instanceof StudentListActivity);
        // The four students of the chosen school, in grades 7 and 8.
        assertEquals(4, ((ListView) host.view("student_ListView")).getCount());
        // Only the first row is read: the chosen school's name, and report cards saved as off
        // ("F") without a dialog.
        try (Cursor c = DBHelper.getSQLiteDatabase(RuntimeEnvironment.getApplication()).rawQuery(
                "SELECT g.school_name, r.enable FROM General_Settings g, ReportCard_Settings r", null)) {
            c.moveToFirst();
            assertEquals("Adams Middle", c.getString(0));
            assertEquals("F", c.getString(1));
        }
        // None of the report-card requests was sent, because this school's rights leave that
        // module out.
        for (String reportCards : new String[] { "2012GRCMP", "2012GSKMP", "2012GSKINFO", "2012GRCMTS", "2012NARRATIVE" }) {
            assertFalse(reportCards, server.asked().contains(reportCards));
        }
        // Demographics, schedule and discipline data were all downloaded.
        assertTrue(FirstRunTest.rows("Student_Field_Values") > 0 && FirstRunTest.rows("Schedules") > 0
                && FirstRunTest.rows("Student_Incidents") > 0);
    }
}
