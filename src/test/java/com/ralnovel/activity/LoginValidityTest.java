package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import com.ralnovel.launcher.AppHost;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.receiver.LogoutAlarmReceiver;
import com.ralnovel.receiver.WarningAlarmReceiver;
import com.ralnovel.util.DBHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The offline login's validity window (LoginActivity), as the code computes it: hours left = expiry_time - whole hours
 * since the login (plus grace_time while the login is valid), the login valid for login_validity minutes after it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginValidityTest {
    private static final long HOUR = 60 * 60 * 1000;
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() {
        // This closes the host after each test, which also closes the app's static database.
        host.close();
    }

    /** A device set up earlier, offline now, its user logged in two hours ago; the login screen typed on. */
    private String offlineLogin(int expiry, int grace, int validityMinutes, String typed) throws Exception {
        // commit() writes synchronously, so the values are in place before the start reads them.
        // Two hours back makes the floored hour difference exactly 2, whatever the current minute.
        prefs.edit().putBoolean("FIRSTRUN", false).putString("username", "jsmith")
                .putString("redikerhash", BaseActivity.encrypt(Journeys.PASSWORD)).putInt("expiry_time", expiry)
                .putInt("grace_time", grace).putInt("login_validity", validityMinutes)
                .putLong("loggedin_time", System.currentTimeMillis() - 2 * HOUR).commit();
        host.start();
        host.pass(3);
        Journeys.login(host, typed);
        return host.message();
    }

    private long minutesToNextAlarm(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // This checks the alarm targets the expected receiver before measuring its delay.
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The delay is rounded to whole minutes because time passes between scheduling and this
        // read.
        return Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
    }

    @Test
    public void offlineLoginWithinTheWindowInTheGraceTimeAndAfterIt() throws Exception {
        DBHelper.getSQLiteDatabase(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String noNetwork = app.getString(R.string.login_validity_msg);

        assertEquals(app.getString(R.string.invaid_pwd), offlineLogin(30, 30, 600, "lincoln2"));
        host.answer("positive");
        Journeys.login(host, Journeys.PASSWORD);
        assertEquals(noNetwork + " 2 days 10 hours", host.message());   // 30 - 2 + 30 = 58 hours
        host.answer("positive");
        // 28 = 30 - 2, expiry_time less the elapsed hours. It is written to login_validity and
        // used as the warning alarm's delay.
        assertEquals(28, prefs.getInt("login_validity", 0));
        assertEquals(28, minutesToNextAlarm(WarningAlarmReceiver.class));
        assertTrue(host.top() instanceof StudentListActivity);
        host.back();
        host.answer("Yes");

        // the login expired 60 minutes after it: the grace path, a logout alarm instead of the warning
        assertEquals(noNetwork + " 2 days 10 hours", offlineLogin(30, 30, 60, Journeys.PASSWORD));
        host.answer("positive");
        // The logout alarm's delay is the same 58 (30 - 2 + 30) the message shows.
        assertEquals(58, minutesToNextAlarm(LogoutAlarmReceiver.class));
        assertTrue(host.top() instanceof StudentListActivity);
        host.back();
        host.answer("Yes");

        // nothing left (1 + 0 - 2 hours): the data is wiped and the first-run screen says so
        assertEquals(app.getString(R.string.data_wipe_msg), offlineLogin(1, 0, 60, Journeys.PASSWORD));
        // The wipe leaves the app on registration with FIRSTRUN set again.
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
        assertTrue(prefs.getBoolean("FIRSTRUN", false));
    }
}
