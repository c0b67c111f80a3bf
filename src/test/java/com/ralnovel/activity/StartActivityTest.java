/*
 * Starts the app on a host of its own and answers the permission request. A first start shows the
 * splash until just past three seconds, then the web service settings screen. When FIRSTRUN is
 * false the app opens the login screen instead, and a permanent denial shows a toast and closes
 * the app.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import com.ralnovel.launcher.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash job: permissions, then the first-run or the login screen three seconds later. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * A fresh host for each test, closed after it.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void grantedPermissionsLeadToFirstRunScreenAfterThreeSeconds() {
        host.start();   // the white name on the dark splash before the permissions are granted
        // Drawables are compared by their constant state, so the root layout's background must
        // come from the splash drawable.
        assertEquals(host.top().getDrawable(R.drawable.splash).getConstantState(),
                host.top().findViewById(R.id.rootLayout).getBackground().getConstantState());
        // Permissions are granted.
        host.answerPermissions(true, false);
        // After 2.9 seconds the splash is still on top; 0.2 more makes 3.1, just past the
        // three-second wait.
        host.pass(2.9);
        assertTrue(host.top() instanceof StartActivity);
        host.pass(0.2);
        // With no FIRSTRUN value stored, the first-run chain opens.
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
    }

    @Test
    public void laterStartOpensLogin() {
        // A stored FIRSTRUN of false marks a later start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRSTRUN", false).commit();
        host.start();
        host.answerPermissions(true, false);
        host.pass(3);
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void permanentDenialClosesTheApp() {
        host.start();
        host.answerPermissions(false, false);
        // With permissions denied, a toast is the only output and no screen is left.
        assertEquals("Please enable permissions", host.newToast());
        assertNull(host.top());
    }
}
