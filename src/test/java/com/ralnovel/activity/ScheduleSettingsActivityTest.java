/*
 * Enables the schedule module in Settings and answers its dialogs so that only one rotation is
 * kept, with a current rotation and day. It then counts the distinct rotation ids in Schedules to
 * see what was downloaded. Adding the second rotation through the Schedule screen must raise that
 * count to two, and the current-day label is checked. Included sections are then picked, and after
 * sync and back the saved settings row is read as one joined string.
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

/** Schedule settings: rotations (an added one downloaded), current rotation and day, included sections. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSettingsActivityTest extends ServerTest {
    @Test
    public void rotationsCurrentDayAndSectionsAreSaved() {
        Journeys.firstRun(host, server);
        // DISTINCT counts the rotations that have schedules downloaded, not the schedule rows
        // themselves.
        String rotations = "SELECT DISTINCT rotation_id FROM Schedules WHERE school_id = ?";
        SettingsSteps.openSettings(host);
        host.click("cbEnableSchedule");   // 31, 25, 29, 24, 18, then the choices
        host.answer("2");   // rotation 1 only
        host.answer("neutral");
        host.answer("negative");   // current rotation 1
        host.answer("Day B");
        host.answer("negative");   // 13, 14, 33, 17, 32
        assertTrue(host.top() instanceof SettingsActivity);
        // The first setup downloads only the one rotation kept in the dialog.
        assertEquals(1, count(rotations));

        host.click("trSchedule");
        host.click("trSelectRotations");
        host.answer("2");
        host.answer("neutral");   // an added rotation: 31, 25, 29, 18, then the current rotation and day
        host.answer("2");
        host.answer("negative");
        host.answer("Wed");
        host.answer("negative");   // 33, 17, 32
        // Adding rotation 2 downloads its schedules, so two distinct rotation ids are now present.
        assertEquals(2, count(rotations));
        // The label is the currently string, a space, then the day name.
        assertEquals(string(R.string.currently) + " Wed", text(host, R.id.tvcurr_rotationDay));
        host.click("trIncludeSections");
        host.answer(string(R.string.sem2));
        host.answer("negative");
        host.menu("itemSync");
        host.back();
        assertTrue(host.top() instanceof StudentListActivity);   // result 1 closes the hub too
        // The three columns are joined with '|' so that one assertion checks rotation "2", day
        // "Wed" and the sem2 section text together.
        assertEquals("2|Wed|" + string(R.string.sem2), value("SELECT curr_rotation || '|' || curr_rotation_day || '|' || "
                + "included_sections FROM Schedule_Settings WHERE school_id = ?"));
    }
}
