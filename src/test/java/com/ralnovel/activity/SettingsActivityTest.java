/*
 * Goes through the settings hub after a first run. Ticking Attendance opens its settings screen,
 * and answering that screen's dialogs comes back with codes and attendance rows stored. While
 * Common.autoSyncInProgress is set, a tap leaves the box ticked and shows the manual-sync message.
 * Unticking deletes the codes at once, but the stored enable flag only turns from T to F when Back
 * leaves the hub for the student list.
 */
package com.ralnovel.activity;

import static com.ralnovel.activity.SettingsSteps.checked;
import static com.ralnovel.activity.SettingsSteps.count;
import static com.ralnovel.activity.SettingsSteps.message;
import static com.ralnovel.activity.SettingsSteps.string;
import static com.ralnovel.activity.SettingsSteps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings hub turns modules on (their screen syncs them) and off (their data goes), Back saves. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerTest {
    @After
    public void tearDown() {
        // Resets the static flag even when a test fails partway, so later tests never start with
        // an auto-sync marked as running.
        Common.autoSyncInProgress = false;
    }

    @Test
    public void modulesTurnOnAndOffAndBackSaves() {
        Journeys.firstRun(host, server);
        SettingsSteps.openSettings(host);
        String codes = "SELECT * FROM Attendance_Codes WHERE school_id = ?";

        host.click("cbEnableAttendance");
        assertTrue(host.top() instanceof AttendanceSettingsActivity);
        host.answer("neutral");   // the proposed date range
        host.answer("Yes");       // codes over 200
        assertTrue(host.top() instanceof SettingsActivity);
        // Six attendance codes are stored for the current school after the screen's sync.
        assertEquals(6, count(codes));
        assertTrue(count("SELECT * FROM Student_Attendance WHERE school_id = ?") > 0);

        Common.autoSyncInProgress = true;   // an auto-sync running
        host.click("cbEnableAttendance");
        // Still ticked: with an auto-sync running, the tap was refused and the message below was
        // shown instead.
        assertTrue(checked(host, R.id.cbEnableAttendance));
        assertEquals(string(R.string.autosync_msg_manual_sync), message(host));
        host.answer("positive");
        Common.autoSyncInProgress = false;

        host.click("trReportCards");
        assertTrue(host.top() instanceof ReportCardsSettingsActivity);
        host.back();
        assertTrue(host.top() instanceof SettingsActivity);

        host.click("cbEnableAttendance");
        assertEquals(0, count(codes));
        String enabled = "SELECT enable FROM Attendance_Settings WHERE school_id = ?";
        // Unticking removed the codes, but the stored flag stays T until Back.
        assertEquals("T", value(enabled));
        host.back();
        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals("F", value(enabled));
        // The student list is the live screen and is not being closed.
        assertFalse(host.top().isFinishing());
    }
}
