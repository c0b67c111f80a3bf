package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session timeout's rules: which screen a resumed screen gives way to, by the time paused, the first run and a log-out. */
@RunWith(RobolectricTestRunner.class)
public class ResumeRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A screen resumed after being paused minutes ago: the screen it starts, or null. */
    private <T extends Activity> String resumed(Class<T> screen, long minutes) {
        // paused_time is back-dated by whole minutes; 61 minutes is 3,660,000 ms before now.
        prefs.edit().putLong("paused_time", System.currentTimeMillis() - minutes * 60000).commit();
        Robolectric.buildActivity(screen).setup();
        // Only the first screen this resume starts is read. Null means the screen stayed.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /** One test: the app's database is a static of the app, closed by the host after each test. */
    @Test
    public void anHourPausedSignsOffAndALogOutReturnsToTheFirstRunScreen() {
        prefs.edit().putBoolean("FIRSTRUN", false).commit();
        // The timeout lies between 59 and 61 minutes.
        assertNull(resumed(AboutActivity.class, 59));
        assertEquals(".LoginActivity", resumed(AboutActivity.class, 61));
        // The login screen resumed late starts nothing.
        assertNull(resumed(LoginActivity.class, 61));
        prefs.edit().putBoolean("FIRSTRUN", true).commit();
        // During the first run, a timeout goes to the initial login instead.
        assertEquals(".InitialLoginActivity", resumed(AboutActivity.class, 61));

        // A log-out outranks the clock: even at zero minutes it returns to registration and sets
        // FIRSTRUN again.
        prefs.edit().putBoolean("loggedout", true).putBoolean("FIRSTRUN", false).commit();
        assertEquals(".WebSrvcSettingsActivity", resumed(AboutActivity.class, 0));
        assertTrue(prefs.getBoolean("FIRSTRUN", false));
        // The registration screen does not send itself to itself.
        assertNull(resumed(WebSrvcSettingsActivity.class, 0));
    }
}
