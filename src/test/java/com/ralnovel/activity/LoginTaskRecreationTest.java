/*
 * Registers, then holds the server's reply so the login's progress dialog is still up when the
 * screen is recreated; after release, the setup question, the stored password and the next screen
 * all belong to the new activity. owner() maps a dialog's context back to the activity it was
 * built on.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A login task still running when its screen is recreated reports to the new screen (RalnoVelApp's task list). */
@RunWith(RobolectricTestRunner.class)
public class LoginTaskRecreationTest extends ServerTest {
    /**
     * Unwraps ContextWrapper layers until an Activity appears; a context that is neither comes
     * back as it is, so an application context never matches an activity in assertSame.
     */
    static Context owner(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    @Test
    public void runningLoginReportsToTheRecreatedScreen() throws Exception {
        Journeys.launch(host);
        Journeys.register(host, server.getBaseUrl(), Journeys.SCHOOL_CODE, Journeys.USER_CODE);
        Activity before = host.top();
        host.hold();
        Journeys.login(host, Journeys.PASSWORD);
        Activity after = host.recreate();
        assertNotSame(before, after);
        assertTrue(before.isDestroyed());
        assertSame(after, owner(host.dialog().getContext()));   // the progress, shown again on the new screen

        host.release();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setup_msg), host.message());
        assertSame(after, owner(host.dialog().getContext()));
        // The login keeps the typed password encrypted under redikerhash; the empty default makes
        // a missing entry fail the comparison.
        assertEquals(Journeys.PASSWORD, BaseActivity.decrypt(PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("redikerhash", "")));
        host.answer("positive");
        assertTrue(host.top() instanceof GeneralSettingsActivity);
    }
}
