package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Student;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.util.Utility;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data wipe through Sync All: Sync All from a student's demographics drawer, after the server stopped listing the device as
 * active, wipes the local data and opens the first-run screen; the next start is a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInactiveWipeTest extends ServerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void syncAllOnAnInactiveDeviceWipesTheDataAndTheNextStartIsAFirstRun() throws Exception {
        Journeys.firstRunAllModules(host, server);
        int school = Utility.getCurrentSchoolId(app);
        // Only the server's device record changes. Nothing local changes until the next sync.
        server.setRecord("devices", "username", "jsmith", "active", "N");
        host.row("student_ListView", 1);
        host.click("showaction");                 // the demographics screen's drawer
        // Sync All is at position 2 of the drawer's list, so reordering the menu breaks this step.
        host.row("list_slidermenu_demographics", 2);   // Sync All
        host.answer("Yes");

        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
        // The back stack is cleared, leaving the first-run screen as the only screen.
        assertEquals(1, host.screens().size());
        assertEquals(0, Student.getStudentsForAdmin(app).size());
        assertFalse(School.isDataSyncedForCurrentSchool(app, school));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FIRSTRUN", false));

        // Going back from the only screen closes the app. With FIRSTRUN still set, the fresh start
        // opens the first-run screen again.
        host.back();                              // the app closes
        host.start();
        host.pass(3);
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
    }
}
