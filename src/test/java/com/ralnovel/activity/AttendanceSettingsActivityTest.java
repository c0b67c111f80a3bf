/*
 * Enables attendance from Settings and picks a From date sixty days back and a To date one day
 * before it, which must bring up the range message. Ticking current date for To makes the range
 * valid, and accepting codes over 200 stores student and staff records. Turning those codes off
 * deletes their records here. Moving From to ten days back changes the record count, and the new
 * date is stored when leaving.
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

/** Attendance settings: the date range (From after To refused) and codes over 200; a change downloads again. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceSettingsActivityTest extends ServerTest {
    @Test
    public void dateRangeAndCodesOver200() {
        Journeys.firstRun(host, server);
        String records = "SELECT * FROM Student_Attendance WHERE school_id = ?";
        SettingsSteps.openSettings(host);
        host.click("cbEnableAttendance");   // 31, 25, 29, 5, then the date range
        host.click("lytFrom");
        SettingsSteps.pickDate(host, -60);
        host.click("lytTo");
        // To is one day before From, so confirming this range must be refused.
        SettingsSteps.pickDate(host, -61);
        host.answer("neutral");
        assertEquals(string(R.string.validDateRange), message(host));
        host.answer("positive");
        host.click("lytTo");
        // Ticking current date sets To to today, which makes the range from sixty days back valid.
        host.click("cbCurrentDate");
        host.click("btOk");
        host.answer("neutral");
        host.answer("Yes");   // codes over 200; 3, 38, 32
        assertTrue(host.top() instanceof SettingsActivity);
        // In this range exactly one downloaded student record has a code of 200 or more.
        assertEquals(1, count(records + " AND attendance_code_id >= 200"));
        assertTrue(count("SELECT * FROM Staff_Attendance WHERE school_id = ?") > 0);

        host.click("trAttendance");
        host.click("cbShowCodes");   // off: deleted here
        assertEquals(0, count(records + " AND attendance_code_id >= 200"));
        host.click("trDateRange");
        host.click("lytFrom");
        SettingsSteps.pickDate(host, -10);
        host.answer("neutral");   // 31, 25, 29, 3, 38, 32
        assertEquals(11, count(records));
        host.back();
        // Checked after Back, in the form SettingsSteps.date gives for ten days back.
        assertEquals(SettingsSteps.date(-10), value("SELECT from_date FROM Attendance_Settings WHERE school_id = ?"));
    }
}
