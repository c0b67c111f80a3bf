/*
 * Makes a local change to the student text channel, then moves the server's messaging URL. It then
 * runs the drawer's Sync Notifications and checks that the stored URLs, channel preferences and
 * sender addresses are what the server now returns, with no dialog left open.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import com.ralnovel.util.Utility;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's Sync Notifications fetches the notification settings again; they replace the stored ones. */
@RunWith(RobolectricTestRunner.class)
public class SyncNotificationsTest extends MessagingTest {
    @Test
    public void syncNotificationsRefreshesTheSettings() {
        Journeys.firstRun(host, server);
        Journeys.openNotifications(host);
        host.click("settingsaction");
        host.click("tmobile");                                  // a local change to the students' text channel
        host.click("btnBack");
        Context context = RuntimeEnvironment.getApplication();
        // The local change stores "0" for the student text channel; the refresh must put it back
        // to "1".
        assertEquals("0", APNotify.getAPSpecs(context, "STUDENT").getText());

        server.setMessagingUrl(messaging.getBaseUrl() + "/v2");   // the district moves its messaging service
        // Row 1 of the notifications drawer is Sync Notifications; afterwards the send screen is
        // on top with no dialog showing.
        host.row("list_slidermenu_apnotify", 1);
        assertTrue(host.top() instanceof SendNotifications);
        assertNull(host.dialog());
        APNotify settings = APNotify.getAPDetails(context, Utility.getCurrentSchoolId(context));
        // Both the primary URL and its "/alt" alternate follow the moved service base.
        assertEquals(messaging.getBaseUrl() + "/v2", settings.getPrimaryUrl());
        assertEquals(messaging.getBaseUrl() + "/v2/alt", settings.getAltUrl());
        assertEquals("1", APNotify.getAPSpecs(context, "STUDENT").getText());
        assertEquals(Arrays.asList("office@lincoln.example.org", "principal@lincoln.example.org"),
                APNotify.getAPEmails(context));                 // each sender address kept
    }
}
