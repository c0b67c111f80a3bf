package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.receiver.ScheduleAutoSyncReceiver;
import com.ralnovel.util.Utility;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's start arms the auto-sync alarm at the interval chosen in General settings, once. */
@RunWith(RobolectricTestRunner.class)
public class RalnoVelAppTest {
    private final RalnoVelApp app = (RalnoVelApp) RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private void choose(boolean enabled, String interval) throws ADPException {
        GeneralSettings settings = GeneralSettings.getGeneralSettings(app, Utility.getCurrentSchoolId(app));
        settings.setEnableAutoSync(enabled);
        settings.setSelectedAutoSyncInterval(interval);
        settings.save(Utility.getCurrentSchoolId(app));
        // clear() runs after save so that onCreate does not get the earlier settings.
        GeneralSettings.clear();
    }

    /** A new process: no alarm and no pending intent of an earlier one. */
    private void freshDevice() {
        // FLAG_NO_CREATE returns null when no such intent exists. Both the alarm and the intent
        // are cancelled, so onCreate's check for a set alarm starts from nothing.
        PendingIntent old = PendingIntent.getBroadcast(app, 0, new Intent(app, ScheduleAutoSyncReceiver.class),
                PendingIntent.FLAG_NO_CREATE);
        if (old != null) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(old);
            old.cancel();
        }
    }

    /** One test: the app's database is a static of the app, closed by the host after each test. */
    @Test
    public void eachIntervalIsArmedAtItsHoursOnceAndNoneWhenOff() throws Exception {
        freshDevice();
        // With auto-sync off and an empty interval, onCreate must arm nothing.
        choose(false, "");
        app.onCreate();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        String[] labels = {"Every 4 Hours", "Every Day", "Every Week"};
        // These are the hours for each label, in the same order; 168 = 7 × 24.
        int[] hours = {4, 24, 168};
        for (int i = 0; i < labels.length; i++) {
            freshDevice();
            choose(true, labels[i]);
            // Taken before onCreate, so the trigger should fall at now plus the interval, within
            // 60 seconds.
            long now = System.currentTimeMillis();
            app.onCreate();
            app.onCreate();   // started again while the alarm is set: no second alarm
            List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
            assertEquals(1, set.size());
            assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).type);
            // For example, 4 hours is 14,400,000 ms.
            assertEquals(hours[i] * 3600000L, set.get(0).interval);
            assertEquals(now + hours[i] * 3600000L, set.get(0).triggerAtTime, 60000);
        }
    }
}
