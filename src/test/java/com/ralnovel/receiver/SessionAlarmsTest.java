package com.ralnovel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.ralnovel.activity.RalnoVelApp;
import com.ralnovel.activity.WebSrvcSettingsActivity;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The warning alarm set at the end of the validity window renews it while the device is active, wipes once it is not. */
@RunWith(RobolectricTestRunner.class)
public class SessionAlarmsTest extends ServerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theWarningAlarmRenewsAnActiveDeviceAndWipesAnInactiveOne() {
        Journeys.firstRun(host, server);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // expiry_time is in minutes, so 30 would put the expected trigger 1,800,000 ms after now.
        // The 60000 delta allows up to a minute between scheduling and this check.
        long minutes = prefs.getInt("expiry_time", 0);
        ShadowAlarmManager.ScheduledAlarm warning = host.alarm(WarningAlarmReceiver.class);
        assertEquals(System.currentTimeMillis() + minutes * 60000, warning.triggerAtTime, 60000);

        host.fireAlarm(WarningAlarmReceiver.class);
        // The last request the server received must be the activity method, so the firing asked
        // the server before it rescheduled.
        List<String> asked = server.asked();
        assertEquals("2012DEVACTSYNC", asked.get(asked.size() - 1));
        assertNotNull(host.alarm(WarningAlarmReceiver.class));      // renewed
        assertEquals(Journeys.PASSWORD, RalnoVelApp.getInstance().getPassword());

        // Marking the device record inactive makes the next firing take the wipe path instead of
        // renewing.
        server.setRecord("devices", "username", "jsmith", "active", "N");
        host.fireAlarm(WarningAlarmReceiver.class);
        assertNull(host.alarm(WarningAlarmReceiver.class));
        assertNull(host.alarm(LogoutAlarmReceiver.class));
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
        assertEquals(1, host.screens().size());
        assertTrue(prefs.getBoolean("FIRSTRUN", false));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals("This device is no longer active.", shadowOf(posted.get(posted.size() - 1)).getContentText());
    }
}
