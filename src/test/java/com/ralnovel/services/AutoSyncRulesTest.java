package com.ralnovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.ralnovel.activity.Common;
import com.ralnovel.datatype.DeviceInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.SchoolWebService;

/** Auto-sync's error paths: a pass that cannot reach the server, and one the server refuses for a device it does not list. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the server URL and user identifiers that each pass reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private String pass() {
        // A new service instance is built for each pass, and onHandleIntent is called directly, so
        // the pass runs on the test thread and has ended when the call returns.
        AutoSyncService service = Robolectric.buildService(AutoSyncService.class).create().get();
        service.onHandleIntent(new Intent(app, AutoSyncService.class));
        // The in-progress flag is static, so it must be cleared once the pass ends, whether it
        // failed or not.
        assertFalse(Common.autoSyncInProgress);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // String.valueOf turns the content text into a String for comparison. If a pass posted
        // nothing, get(-1) throws here.
        return String.valueOf(shadowOf(posted.get(posted.size() - 1)).getContentText());
    }

    /** One test: the app's database is a static of the app, closed by the host after each test. */
    @Test
    public void anUnreachableServerOrAnUnlistedDeviceEndsThePassWithTheError() throws Exception {
        // The permission is granted before DeviceInfo.save runs, so that save runs with it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DeviceInfo.save(app);
        SchoolWebService server = SchoolWebService.start();
        prefs.edit().putString("url", server.getBaseUrl()).putString("schoolCode", "RV100")
                .putString("userCode", "U1001").putString("username", "jsmith").putBoolean("FIRSTRUN", false).commit();
        // Stopping the server while its URL stays in the preferences makes the first pass fail to
        // connect.
        server.stop();
        assertTrue(pass().startsWith("Auto sync failed: "));
        assertFalse(prefs.getBoolean("FIRSTRUN", true));

        server = SchoolWebService.start();
        try {
            prefs.edit().putString("url", server.getBaseUrl()).commit();
            assertEquals("Auto sync failed: This device is no longer active.", pass());
            // The activity check is the first request of the pass, before any sync request.
            assertEquals("2012MOBILEACTIVE", server.asked().get(0));
            assertTrue(prefs.getBoolean("FIRSTRUN", false));
            assertTrue(prefs.getBoolean("loggedout", false));
        } finally {
            server.stop();
        }
    }
}
