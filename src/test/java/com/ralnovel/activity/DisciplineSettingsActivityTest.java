/*
 * Enables discipline in settings and probes the incident date range against the manager's window.
 * A From date one day before the window and a To date one day after today each raise an alert. A
 * From date inside the window is accepted, which downloads incidents and pictures. Turning
 * pictures off afterwards deletes the stored images, and the range text reads from the chosen date
 * to the current date.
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

/** Discipline settings: a date range within the manager's window, incident pictures on and off. */
@RunWith(RobolectricTestRunner.class)
public class DisciplineSettingsActivityTest extends ServerTest {
    @Test
    public void dateRangeWithinTheManagersWindowAndPictures() {
        Journeys.firstRun(host, server);
        SettingsSteps.openSettings(host);
        host.click("cbEnableDiscipline");   // 31, 25, 29, 19, then the date range
        host.click("lytFrom");
        // Minus 301 days is one day before the window's start at 300 days back.
        SettingsSteps.pickDate(host, -301);   // the manager's window starts 300 days ago
        host.answer("neutral");
        // The message holds the window's start as a one- or two-digit day, a three-letter month
        // and a four-digit year.
        assertTrue(message(host).matches("A From date before \\d\\d?-\\w{3}-\\d{4} is not allowed\\."));
        host.answer("positive");
        host.click("lytTo");
        // Tomorrow is one day past the allowed end.
        SettingsSteps.pickDate(host, 1);   // the manager allows up to today
        host.answer("neutral");
        assertEquals("A To date after Current Date is not allowed.", message(host));
        host.answer("positive");
        host.click("lytFrom");
        // Thirty-one days back lies inside the window, so this date is accepted.
        SettingsSteps.pickDate(host, -31);
        host.answer("neutral");
        host.answer("Yes");   // incident pictures; 20, 32
        assertTrue(host.top() instanceof SettingsActivity);
        // Five incidents of the current school and three stored images follow the accepted range.
        assertEquals(5, count("SELECT * FROM Student_Incidents WHERE school_id = ?"));
        assertEquals(3, count("SELECT * FROM Incident_Image"));

        host.click("trDiscipline");
        // Unticking the pictures box removes every stored incident image.
        host.click("cbShowImages");
        assertEquals(0, count("SELECT * FROM Incident_Image"));
        assertEquals(string(R.string.currently) + " " + SettingsSteps.date(-31) + " " + string(R.string.to_string)
                + " " + string(R.string.current_date), text(host, R.id.tvDateRangeValue));
    }
}
