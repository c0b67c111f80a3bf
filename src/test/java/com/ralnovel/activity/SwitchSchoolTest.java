/*
 * Follows one two-school user through school switches. The user registers, logs in and syncs
 * Lincoln High, then switches to Adams Middle from the drawer and back to Lincoln through General
 * settings. Each switch is checked through the stored current school id, the title bar and the
 * list size. The server is then stopped: offline, a switch to the already synced Adams Middle
 * loads from the device. Back online, a switch to Lincoln fails against the stopped server and
 * leaves Adams Middle current, both in the title and in the stored general settings.
 */
package com.ralnovel.activity;

import static com.ralnovel.activity.SettingsSteps.listCount;
import static com.ralnovel.activity.SettingsSteps.message;
import static com.ralnovel.activity.SettingsSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.util.Utility;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Switching school from the drawer and from General settings; offline a synced school loads locally; a failure reverts. */
@RunWith(RobolectricTestRunner.class)
public class SwitchSchoolTest extends ServerTest {
    /**
     * Opens the drawer, chooses Switch School, picks the school and confirms both dialogs. All
     * three drawer switches below use it, so they go through the same dialogs.
     */
    private void drawerSwitch(String school) {
        host.click("showaction");
        host.click("Switch School");
        host.answer(school);
        host.answer("negative");   // OK
        host.answer("Yes");
    }

    @Test
    public void switchedSchoolBecomesCurrentOrReverts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Journeys.launch(host);
        Journeys.register(host, server.getBaseUrl(), Journeys.SCHOOL_CODE, "U1005");   // a user of two schools
        Journeys.login(host, "parker5");
        // Answers the first-run dialogs after login, choosing Lincoln High as the school to sync
        // first.
        host.answer("positive");
        host.answer("Lincoln High");
        host.answer("negative");
        host.answer("neutral");
        host.answer("Yes");
        for (int i = 0; i < 5; i++) host.answer("positive");
        // Lincoln's id is kept for comparison: the first switch must change it, and the settings
        // switch must bring it back.
        int lincoln = Utility.getCurrentSchoolId(app);

        drawerSwitch("Adams Middle");   // not synced yet: 31, 25, 29, 1, 2 ... 32
        int adams = Utility.getCurrentSchoolId(app);
        assertNotEquals(lincoln, adams);
        assertEquals("Adams Middle", text(host, R.id.actionTtitle));
        // Adams Middle shows 4 rows and Lincoln High 14, so the row count tells which school's
        // students are loaded.
        assertEquals(4, listCount(host));

        SettingsSteps.openSettings(host);
        host.click("trGeneral");
        host.click("trCurrentSchool");
        host.answer("Lincoln High");
        host.answer("negative");
        host.answer("Yes");   // synced: 31, 25, 29, 32
        // Two backs leave settings and return to the student list, where the title and count are
        // read.
        host.back();
        host.back();
        assertEquals(lincoln, Utility.getCurrentSchoolId(app));
        assertEquals("Lincoln High", text(host, R.id.actionTtitle));
        assertEquals(14, listCount(host));

        // With the server stopped, any step that needs it fails.
        server.stop();
        server = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        drawerSwitch("Adams Middle");   // synced and offline: loaded from the device
        assertEquals(adams, Utility.getCurrentSchoolId(app));
        assertEquals(4, listCount(host));

        // Restoring the network makes the app try the stopped server, so this switch fails with a
        // message.
        shadowOf(cm).setActiveNetworkInfo(network);
        drawerSwitch("Lincoln High");   // the server is gone: back to Adams Middle
        assertNotNull(message(host));
        host.answer("positive");
        // After the failure is dismissed, the id, the title and the stored current school all
        // still name Adams Middle.
        assertEquals(adams, Utility.getCurrentSchoolId(app));
        assertEquals("Adams Middle", text(host, R.id.actionTtitle));
        assertEquals("Adams Middle", com.ralnovel.datatype.GeneralSettings.getGeneralSettings(app, adams).getCurrentSchool());
    }
}
