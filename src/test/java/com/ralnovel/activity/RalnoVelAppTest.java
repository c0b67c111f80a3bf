package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import com.ralnovel.receiver.ScheduleAutoSyncReceiver;
import com.ralnovel.util.Utility;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J44: the application's start sets the auto-sync alarm when auto-sync is enabled, once. */
@RunWith(RobolectricTestRunner.class)
public class RalnoVelAppTest {

    @Test
    public void startSetsTheAutoSyncAlarmOnlyWhenEnabledAndNotYetSet() {
        RalnoVelApp app = (RalnoVelApp) RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.peekNextScheduledAlarm());   // this start found auto-sync off

        // a later start of the process, with auto-sync enabled every day: settings are read afresh
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autosync", true)
                .putString("sync_interval", app.getString(R.string.every_day)).commit();
        Utility.clearSettings();
        long now = System.currentTimeMillis();
        app.onCreate();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(24 * 60, Math.round((alarm.getTriggerAtMs() - now) / 60000.0));
        assertEquals(ScheduleAutoSyncReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        app.onCreate();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
