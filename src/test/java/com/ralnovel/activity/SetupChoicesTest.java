package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.ListView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.util.DBHelper;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The setup chain's screens take the user's own choices, refuse what their checks refuse, and download accordingly. */
@RunWith(RobolectricTestRunner.class)
public class SetupChoicesTest extends ServerTest {
    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** OK on the list dialog on top must be refused with the given message, which the user then closes. */
    private void refused(String button, int message) {
        host.answer(button);
        assertEquals(string(message), host.message());
        host.answer("positive");
    }

    /** Ticks or unticks list items of the dialog on top. */
    private void toggle(String... items) {
        for (String item : items) host.answer(item);
    }

    /** From the date range dialog, the date picker of one end set to today plus days, then its OK. */
    private void pick(String end, int days) {
        host.click(end);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) host.view("datePicker")).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        host.click("btOk");
    }

    /**
     * Reads the first row only. An empty table makes getString throw.
     */
    private static String setting(String table, String column) {
        try (Cursor c = DBHelper.getSQLiteDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT " + column + " FROM " + table, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void eachSettingsScreenTakesTheUsersChoicesAndChecksThem() {
        Journeys.launch(host);
        Journeys.register(host, server.getBaseUrl(), Journeys.SCHOOL_CODE, Journeys.USER_CODE);
        Journeys.login(host, Journeys.PASSWORD);
        host.answer("positive");                   // setup_msg
        // Grades 9 and 10 start ticked. Grade 9 is ticked again below, which leaves only grade 9
        // and its 7 students.
        toggle("9", "10");                          // general: no grade at all
        refused("neutral", R.string.no_option_selected_msg);
        toggle("9");
        host.answer("neutral");
        host.answer("No");                          // no student pictures
        host.answer("Yes");                         // demographics
        // Unticking Email and Mobile Phone leaves the fields saved as sel_db_fields.
        toggle("Email", "Mobile Phone");
        host.answer("neutral");
        toggle("Father", "Guardian");               // contacts: mother and guardian
        host.answer("neutral");
        toggle("Primary");
        host.answer("neutral");
        // Unticking all five staff fields is refused. Home Room is ticked again and saved alone.
        toggle("Home Room", "Home Phone", "Mobile Phone", "School Email", "Personal Email");
        refused("neutral", R.string.no_option_selected_msg);
        toggle("Home Room");
        host.answer("neutral");
        host.answer("Yes");                         // attendance
        // From five days ahead comes after the To end's "Current Date".
        pick("lytFrom", 5);                         // from a date after "Current Date"
        refused("neutral", R.string.validDateRange);
        // Ten days back gives the 6 absences counted at the end.
        pick("lytFrom", -10);
        host.answer("neutral");
        host.answer("No");                          // no codes over 200
        host.answer("Yes");                         // report cards
        host.answer("neutral");                     // every detailed marking period
        // A third summary period is refused at once, and OK stays refused until Q1 is unticked,
        // which leaves "2,3".
        toggle("MT");                               // a third summary period
        assertEquals(string(R.string.max_two_options_alert), host.message());
        host.answer("positive");
        refused("neutral", R.string.max_two_options_alert);
        toggle("Q1");
        host.answer("neutral");
        host.answer("No");                          // no skill grades
        host.answer("Yes");                         // comments
        host.answer("No");                          // no narratives
        host.answer("No");                          // no schedule
        host.answer("Yes");                         // discipline
        host.answer("neutral");                     // its date range
        host.answer("No");                          // no incident pictures

        assertTrue(host.top() instanceof StudentListActivity);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("FIRSTRUN", true));
        assertEquals(7, ((ListView) host.view("student_ListView")).getCount());   // grade 9 only
        assertEquals("9", setting("General_Settings", "grade_levels"));
        assertEquals("F", setting("General_Settings", "show_pics"));
        assertEquals("Birth Date,Student Address,Home Room,Home Phone", setting("Demographic_Settings", "sel_db_fields"));
        assertEquals("Mother,Guardian", setting("Demographic_Settings", "show_contacts"));
        assertEquals("Home Room", setting("Demographic_Settings", "sel_staff_fields"));
        assertEquals("F", setting("Attendance_Settings", "show_entry_withdrawals"));
        assertEquals(6, FirstRunTest.rows("Student_Attendance"));   // grade 9's absences of the last ten days
        assertEquals("2,3", setting("ReportCard_Settings", "sel_summary_course_mps"));
        assertEquals(0, FirstRunTest.rows("Skill_Grades") + FirstRunTest.rows("Narrative"));
        assertTrue(FirstRunTest.rows("Comment") > 0);
        assertEquals("F", setting("Schedule_Settings", "enable"));
        assertEquals(0, FirstRunTest.rows("Schedules"));
        // With the schedule declined, the 2012GETSC request is never made.
        assertFalse(server.asked().contains("2012GETSC"));
        assertTrue(FirstRunTest.rows("Student_Incidents") > 0);
        assertEquals(0, FirstRunTest.rows("Incident_Image"));
    }
}
