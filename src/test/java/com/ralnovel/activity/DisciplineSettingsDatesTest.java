/*
 * Drives the discipline settings activity's `onDateSet` directly with a manager window from 100 to
 * 10 days ago and a fixed end date. A From date before the start, or the current date past the
 * end, each raise an alert that names the bound. An unchanged range inside the window raises none.
 */
package com.ralnovel.activity;

import static com.ralnovel.activity.SettingsSteps.date;
import static com.ralnovel.activity.SettingsSteps.string;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Discipline settings' incident date range: within the manager's window. */
@RunWith(RobolectricTestRunner.class)
public class DisciplineSettingsDatesTest {
    @Before
    public void notFirstRun() {
        // Marks the first run as done, since the activity is built directly without the first-run
        // journey.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRSTRUN", false).commit();
    }

    /**
     * Returns the latest showing alert's message after the main looper runs, or null when no alert
     * is showing.
     */
    private static String alert() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void incidentDatesMustLieInTheManagersWindow() {
        DisciplineSettingsActivity a = Robolectric.buildActivity(DisciplineSettingsActivity.class).create().get();
        a.managerSettings.setDsStartDate(date(-100));
        // With the current date not in use, the window ends on the fixed end date instead of
        // today.
        a.managerSettings.setUseCurrentDate(false);
        a.managerSettings.setDsEndDate(date(-10));
        a.disciplineSettings.setDisciplineFromDate(date(-50));
        a.disciplineSettings.setDisciplineToDate(date(-20));
        // Minus 101 days is one day before the window's start at minus 100.
        a.onDateSet(date(-101), date(-20));
        assertTrue(alert().startsWith(string(R.string.inc_from_date_disabled_prefix) + " " + date(-100)));
        a.onDateSet(date(-50), string(R.string.current_date));   // today is after the window's end
        assertTrue(alert().startsWith(string(R.string.inc_to_date_disabled_prefix) + " " + date(-10)));
        // Dismissing the alert matters: otherwise it is still the latest showing dialog and
        // `alert()` below would not return null.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        a.onDateSet(date(-50), date(-20));   // inside the window and unchanged: nothing to ask
        assertNull(alert());
    }
}
