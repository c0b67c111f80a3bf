/*
 * Tests the login validity rules through Robolectric's shadows: CheckMobileDeviceActiveParser
 * stores the times parsed from an XML reply, Utility arms the alarms, and the test fires them
 * through the shadow AlarmManager. alarm finds the scheduled alarm aimed at a given receiver, fire
 * delivers it and drains the main looper, and lastNotification reads the text of the newest
 * notification. Async tasks run inline, so each receiver's background work has finished before the
 * assertions. The server address points at a web service that was started and then stopped, so the
 * receiver's check cannot reach it.
 */
package com.ralnovel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.ralnovel.activity.RalnoVelApp;
import com.ralnovel.activity.WebSrvcSettingsActivity;
import com.ralnovel.datatype.DeviceInfo;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.util.Utility;
import com.ralnovel.xmlparser.CheckMobileDeviceActiveParser;
import java.io.StringReader;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xml.sax.InputSource;
import standin.SchoolWebService;

/** The login validity's rules: the validity window and grace time from the server's EXPIRYTIME, the alarms set and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shadow of the app's AlarmManager, used to look up and fire the scheduled alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Returns the first scheduled alarm whose saved intent targets the receiver class by name, or
     * null; the null result is how the test checks that an alarm was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        }
        return null;
    }

    /** The system delivers the alarm's broadcast; the receiver's background check runs at once. */
    private void fire(Class<?> receiver) {
        alarms.fireAlarm(alarm(receiver));
        // Idling the main looper runs the work the receiver queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastNotification() {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // At least one notification must have been posted; String.valueOf shows a missing text as
        // "null".
        return String.valueOf(shadowOf(posted.get(posted.size() - 1)).getContentText());
    }

    /**
     * Wraps the given EXPIRYTIME in a MOBILEACTIVE reply with IMEISTATUS N and parses it.
     */
    private void expiry(String minutes) throws Exception {
        new CheckMobileDeviceActiveParser(app, new InputSource(new StringReader(
                "<MOBILEACTIVE><IMEISTATUS>N</IMEISTATUS><EXPIRYTIME>" + minutes + "</EXPIRYTIME></MOBILEACTIVE>")), 1).parse();
    }

    /** One test: the app's database is a static of the app, closed by the host after each test. */
    @Test
    public void theExpiryTimeSplitsIntoWindowAndGraceAndAnUnansweredWarningLeadsToTheWipe() throws Exception {
        // AsyncTasks execute on the calling thread from here on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An EXPIRYTIME of 481 stores 14400, that is 240 x 60, as both the expiry time and the
        // grace time.
        expiry("481");
        assertEquals(240 * 60, prefs.getInt("expiry_time", 0));
        assertEquals(240 * 60, prefs.getInt("grace_time", 0));
        long now = System.currentTimeMillis();
        Utility.setWarningAlarm(Utility.getExpiryTime(app), app);
        // The stored 14400 is taken as minutes: the trigger is now plus 14400 x 60000 ms, or 240
        // hours, give or take one minute.
        assertEquals(now + 240 * 60 * 60000L, alarm(WarningAlarmReceiver.class).triggerAtTime, 60000);
        expiry("1");   // nothing left after halving: 30
        assertEquals(30, prefs.getInt("expiry_time", 0));
        assertEquals(30, prefs.getInt("grace_time", 0));

        // Requests to this address fail because the service was stopped as soon as it started.
        SchoolWebService gone = SchoolWebService.start();
        gone.stop();
        prefs.edit().putString("url", gone.getBaseUrl()).putString("username", "jsmith").apply();
        // Granted before DeviceInfo.save runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DeviceInfo.save(app);
        GeneralSettings settings = GeneralSettings.getGeneralSettings(app, Utility.getCurrentSchoolId(app));
        settings.setEnableAutoSync(true);
        // Daily auto-sync makes onCreate schedule ScheduleAutoSyncReceiver, whose alarm the wipe
        // must cancel.
        settings.setSelectedAutoSyncInterval("Every Day");
        settings.save(Utility.getCurrentSchoolId(app));
        ((RalnoVelApp) app).onCreate();           // arms auto-sync
        Utility.saveGraceTime(25, app);           // kept as 25 x 60 = 1500 minutes
        Utility.setWarningAlarm(60, app);

        now = System.currentTimeMillis();
        fire(WarningAlarmReceiver.class);
        // The 1500 minutes of grace time read as 1 day 1 hour, since 1500 = 24 x 60 + 60.
        assertEquals("Your session will expire in 1 days 1 hours", lastNotification());
        // The logout alarm is armed for the moment of failure plus 25 hours, so subtracting 25
        // hours must give a time inside the fire call; FIRSTRUN stays unset until the wipe.
        long logout = alarm(LogoutAlarmReceiver.class).triggerAtTime - 25 * 60 * 60000L;   // the grace time from the failure
        assertTrue(logout >= now && logout <= System.currentTimeMillis());
        assertFalse(prefs.getBoolean("FIRSTRUN", false));

        // The logout wipes local data, cancels all three alarms, sets FIRSTRUN and loggedout, and
        // opens the web service settings screen.
        fire(LogoutAlarmReceiver.class);
        assertEquals("Your session has expired. Local data has been wiped.", lastNotification());
        assertNull(alarm(WarningAlarmReceiver.class));
        assertNull(alarm(LogoutAlarmReceiver.class));
        assertNull(alarm(ScheduleAutoSyncReceiver.class));
        assertTrue(prefs.getBoolean("FIRSTRUN", false));
        assertTrue(prefs.getBoolean("loggedout", false));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebSrvcSettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
