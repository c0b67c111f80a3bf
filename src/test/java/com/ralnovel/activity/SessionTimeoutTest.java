package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Back on the student list after more than an hour away, the user is at the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest extends ServerTest {
    @Test
    public void resumingAfterAnHourAwayGoesToTheLoginScreen() {
        Journeys.firstRun(host, server);
        // Going home pauses the app, which stores paused_time.
        host.home();
        // The host's wall clock cannot be moved, so the pause time the app kept is moved 61 minutes back instead.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // 61 * 60000L = 3,660,000 ms, one minute past the hour. The L keeps the product a long.
        prefs.edit().putLong("paused_time", prefs.getLong("paused_time", 0) - 61 * 60000L).apply();
        host.reopen();
        assertTrue(host.top() instanceof LoginActivity);
        // The login screen is the only one left.
        assertEquals(1, host.screens().size());
    }
}
