/*
 * Switches the name order in General settings and checks that the student list's first row changes
 * from the default last-comma-first form to first-middle-last.
 */
package com.ralnovel.activity;

import static com.ralnovel.activity.SettingsSteps.checked;
import static com.ralnovel.activity.SettingsSteps.count;
import static com.ralnovel.activity.SettingsSteps.message;
import static com.ralnovel.activity.SettingsSteps.string;
import static com.ralnovel.activity.SettingsSteps.text;
import static com.ralnovel.activity.SettingsSteps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The name order chosen in General settings is the student list's. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsNamesTest extends ServerTest {
    @Test
    public void nameOrderChangesTheListsNames() {
        Journeys.firstRun(host, server);
        // The default first row is written last name, comma, first name.
        assertEquals("Brown, Ethan !", SettingsSteps.listRow(host, 0));
        SettingsSteps.openSettings(host);
        host.click("trGeneral");
        host.click("trViewNames");
        host.answer("First Middle Last");
        host.answer("negative");   // OK
        // The setting row echoes the choice after the "currently" prefix.
        assertEquals(string(R.string.currently) + " First Middle Last", text(host, R.id.tvViewNamesValue));
        host.back();
        host.back();
        // After the change, the first row is a different student whose name is written first,
        // middle, last.
        assertEquals("Amelia Chioma Okafor", SettingsSteps.listRow(host, 0));
    }
}
