/*
 * Checks that the demographics settings screen refuses too many selected fields. The test builds
 * the activity directly, sets its `selected` mode, and feeds `onMultiSelect` an all-ticked array
 * one longer than each limit. It then reads the alert that follows and confirms that the stored
 * selection did not change.
 */
package com.ralnovel.activity;

import static com.ralnovel.activity.SettingsSteps.string;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Demographics settings' limits: at most 40 student or staff fields and 10 contact fields. */
@RunWith(RobolectricTestRunner.class)
public class DemographicsSettingsLimitsTest {
    @Before
    public void notFirstRun() {
        // Marks the first run as done in the default preferences before each test, because the
        // activity is built directly and not reached through the setup journey.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRSTRUN", false).commit();
    }

    private static String alert() {
        // Runs the main looper's queued work so that any dialog the handler posted is actually
        // shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was made or the latest one is no longer showing, so a stale
        // dismissed dialog does not count.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static boolean[] ticked(int n) {
        boolean[] b = new boolean[n];
        Arrays.fill(b, true);
        return b;
    }

    @Test
    public void moreThan40FieldsOr10ContactFieldsAreRefused() {
        DemographicsSettingsActivity a = Robolectric.buildActivity(DemographicsSettingsActivity.class).create().get();
        String before = a.dbSettings.getSelectedDemographicsFields();
        a.selected = DemographicsSettingsActivity.SELECT_DEMO_FIELDS;
        // Forty-one null names with every box ticked is one more than the 40-field limit.
        a.onMultiSelect(new String[41], ticked(41));
        assertEquals(string(R.string.max_db_fields_alert), alert());
        // The refusal must leave the saved student field selection exactly as it was before.
        assertEquals(before, a.dbSettings.getSelectedDemographicsFields());
        a.selected = DemographicsSettingsActivity.SELECT_STAFF_FIELDS;
        a.onMultiSelect(new String[41], ticked(41));
        assertEquals(string(R.string.max_db_fields_alert), alert());
        a.selected = DemographicsSettingsActivity.SELECT_CONTACT_FIELDS;
        // Eleven ticked contact fields is one over the limit of 10.
        a.onMultiSelect(new String[11], ticked(11));
        assertEquals(string(R.string.max_contact_global_fields_alert), alert());
    }
}
