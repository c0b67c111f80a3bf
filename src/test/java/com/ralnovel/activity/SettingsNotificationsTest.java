/*
 * Ticks and unticks the notifications box on the settings hub after a first run with all modules.
 * Each tap writes Y or N to enable_apnotify for the current school and leaves the hub on screen.
 * The schedule box stays ticked, and the Schedules row count, taken before any tap, is the same at
 * the end.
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

/** The notifications checkbox of the settings hub, offered with ns_rights 2, saves Y or N for the school and leaves the Schedule module alone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsTest extends ServerTest {
    @Test
    public void notificationsCheckboxIsSavedForTheSchool() {
        Journeys.firstRunAllModules(host, server);
        String flag = "SELECT enable_apnotify FROM APNotify_main WHERE schoolid = ?";
        SettingsSteps.openSettings(host);
        // The box can be used, which this test relies on for the school's rights.
        assertTrue(host.focus().findViewById(R.id.cbEnableApnotify).isEnabled());
        // Counted before any tap, so the final count can show that the tap touched no schedule
        // rows.
        int schedules = count("SELECT * FROM Schedules WHERE school_id = ?");
        assertTrue(schedules > 0);
        host.click("cbEnableApnotify");
        assertEquals("Y", value(flag));
        assertTrue(host.top() instanceof SettingsActivity);   // the schedule module is left as it was
        assertTrue(checked(host, R.id.cbEnableApnotify));
        host.click("cbEnableApnotify");
        assertEquals("N", value(flag));
        assertFalse(checked(host, R.id.cbEnableApnotify));
        assertTrue(checked(host, R.id.cbEnableSchedule));
        // The same number of schedule rows as before.
        assertEquals(schedules, count("SELECT * FROM Schedules WHERE school_id = ?"));
    }
}
