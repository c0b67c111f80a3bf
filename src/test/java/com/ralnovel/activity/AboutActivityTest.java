/*
 * Walks from a first run through the drawer and Settings to the About screen, checks the header,
 * app name and version line it shows, and checks that Back lands on Settings again.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About, from the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends ServerTest {
    @Test
    public void aboutShowsTheAppAndItsVersion() {
        Journeys.firstRun(host, server);
        host.click("showaction");   // the drawer
        host.click("Settings");
        assertTrue(host.top() instanceof SettingsActivity);
        host.click("trAbout");
        assertTrue(host.top() instanceof AboutActivity);
        assertEquals("About", ((TextView) host.view("header_text")).getText().toString());
        assertEquals("RalnoVel", ((TextView) host.view("tvAppName")).getText().toString());
        // The version text follows the app's declared version name, so changing that name means
        // changing this expected string.
        assertEquals("Version 1.0", ((TextView) host.view("tvVersion")).getText().toString());   // the manifest's
        host.back();
        assertTrue(host.top() instanceof SettingsActivity);
    }
}
