/*
 * Enables the report-cards module in Settings and answers the dialogs that follow, in the order
 * they appear. It then counts the school's rows in the app's database to see which parts were
 * downloaded. Next it unticks narratives, comments and skill grades one at a time, checking each
 * part's rows go to zero. Finally it reopens the detailed marking periods to add one, while the
 * summary choice stays as it was. Each answer lands on whatever dialog is open, so a dropped or
 * extra answer shifts every later answer onto the wrong dialog.
 */
package com.ralnovel.activity;

import static com.ralnovel.activity.SettingsSteps.checked;
import static com.ralnovel.activity.SettingsSteps.count;
import static com.ralnovel.activity.SettingsSteps.message;
import static com.ralnovel.activity.SettingsSteps.string;
import static com.ralnovel.activity.SettingsSteps.text;
import static com.ralnovel.activity.SettingsSteps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Report cards settings: marking periods (at most two summary ones), skills, comments, narratives; each change downloads or deletes its part. */
@RunWith(RobolectricTestRunner.class)
public class ReportCardsSettingsActivityTest extends ServerTest {
    @Test
    public void reportCardChoicesDownloadOrDeleteTheirParts() {
        Journeys.firstRun(host, server);
        // grades is a query prefix ending in "AND "; each use appends one column test, e.g. grades
        // + "MP4 <> ''" counts section grade rows with an MP4 value.
        String grades = "SELECT * FROM Section_Grades WHERE school_id = ? AND ";
        SettingsSteps.openSettings(host);
        host.click("cbEnableReportCards");   // 31, 25, 29, 26, 28, then the choices
        host.answer("Q1");
        host.answer("Q2");
        host.answer("S1");
        host.answer("neutral");
        host.answer("Q1");   // the summary periods
        host.answer("Q2");
        host.answer("S1");
        // The third summary period, S1 after Q1 and Q2, goes over the limit of two, so the alert's
        // text must equal the resource string before it is dismissed.
        assertEquals(string(R.string.max_two_options_alert), message(host));
        host.answer("positive");
        host.answer("S1");
        host.answer("neutral");
        host.answer("Yes");   // skill grades
        host.answer("Q1");
        host.answer("neutral");
        host.answer("Yes");   // comments
        host.answer("Yes");   // narratives; then 13, 14, 11, 16, 8, 15, 32
        assertTrue(host.top() instanceof SettingsActivity);
        // The periods chosen bring grades with MP4 filled and none with MP3; adding MT later makes
        // MP3 rows appear.
        assertTrue(count(grades + "MP4 <> ''") > 0);
        assertEquals(0, count(grades + "MP3 <> ''"));
        assertTrue(count("SELECT * FROM Skill_Grades WHERE school_id = ?") > 0);
        // The comments part is checked by an exact row count of five, not just by being non-empty.
        assertEquals(5, count("SELECT * FROM Comment WHERE school_id = ?"));
        assertTrue(count("SELECT * FROM Narrative WHERE school_id = ?") > 0);

        host.click("trReportCards");
        host.click("cbShowNarratives");
        // Each untick deletes its part at once, so the count is already zero before the next
        // click.
        assertEquals(0, count("SELECT * FROM Narrative WHERE school_id = ?"));
        host.click("cbShowComments");
        assertEquals(0, count("SELECT * FROM Comment WHERE school_id = ?"));
        host.click("cbShowSkillGrades");
        // Skill grades are checked as gone through Skill_Info, not through the Skill_Grades table
        // counted earlier.
        assertEquals(0, count("SELECT * FROM Skill_Info WHERE school_id = ?"));
        host.click("trSelectCourseMarkingPeriodsDetailed");
        host.answer("MT");
        host.answer("neutral");
        host.answer("neutral");   // the summary periods kept; 31, 25, 29, 14, 32
        assertTrue(count(grades + "MP3 <> ''") > 0);
        host.back();
        // Read after leaving the screen with back: the summary choice is still "1,2" after the
        // detailed periods changed.
        assertEquals("1,2", value("SELECT sel_summary_course_mps FROM ReportCard_Settings WHERE school_id = ?"));
    }
}
