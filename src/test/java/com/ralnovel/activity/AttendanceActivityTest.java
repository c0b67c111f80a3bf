package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import com.ralnovel.datatype.Attendance;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Attendance tab of a student and of a staff member, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest extends ServerTest {
    /** The day n days ago as the server sends it, or null when it falls before this year's 1 January, where the
     * date range taken at the first run starts. */
    private static String daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.add(Calendar.DAY_OF_MONTH, -n);
        // Comparing years drops a day that falls in the previous year, early in January;
        // Locale.ENGLISH keeps English month abbreviations on any device.
        return c.get(Calendar.YEAR) == year ? new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(c.getTime()) : null;
    }

    /** Each shown row as date, morning code and time, afternoon code and time. */
    private static List<String> rows(Activity tab) {
        ListView list = tab.findViewById(R.id.lvAttendance);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Attendance a = (Attendance) list.getItemAtPosition(i);
            // The expected rows hold an unmarked half as empty fields between the bars.
            rows.add(a.getDate() + "|" + a.getCode1() + "|" + a.getTime1() + "|" + a.getCode2() + "|" + a.getTime2());
        }
        return rows;
    }

    @Test
    public void attendanceTabShowsThePersonsRecordsInTheRange() {
        Journeys.firstRunWithAllModules(host, server, "Day A");
        Journeys.open(host, "S-1004");   // Williams, Noah: tardy yesterday morning, early dismissal 12 days ago
        host.tab(1);
        assertTrue(host.focus() instanceof AttendanceActivity);
        List<String> expected = new ArrayList<>();
        // Each record is expected only when its day lies in the range, so the test holds early in
        // the year.
        if (daysAgo(1) != null) expected.add(daysAgo(1) + "|Tardy|08:20||");
        if (daysAgo(12) != null) expected.add(daysAgo(12) + "|||Early Dismissal|13:45");
        // Order matters: newest first.
        assertEquals(expected, rows(host.focus()));

        host.menu("Settings");   // the menu AttendanceMenuOption puts up
        assertTrue(host.top() instanceof SettingsActivity);
        host.back();
        host.back();

        // Switches the list to staff before opening a staff member.
        host.click("tvStaffHeader");
        Journeys.open(host, "T-503");   // Lopez, Maria: tardy two days ago
        host.tab(1);
        assertTrue(host.top() instanceof StaffTabBarActivity);
        assertTrue(host.focus() instanceof AttendanceActivity);
        // Cleared so no student row is carried into the staff check.
        expected.clear();
        if (daysAgo(2) != null) expected.add(daysAgo(2) + "|Tardy|07:55||");
        assertEquals(expected, rows(host.focus()));
    }
}
