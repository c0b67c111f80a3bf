/*
 * Checks which tab a student record opens on. Remembered tab 3 gives way to tab 0, Demographics,
 * as the first enabled tab. Once demographics is disabled too, the record activity finishes
 * straight away.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.launcher.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a record's tabs rest on: a remembered tab whose module is off gives way to the first enabled one; none enabled, none opens. */
@RunWith(RobolectricTestRunner.class)
public class TabBarActivityTest {
    /**
     * Supplies settle() to let pending work finish; it is closed after each test.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensTheFirstEnabledTabInsteadOfADisabledOne() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The seeded student and the remembered tab are set on the app instance before the record
        // activity is built, which reads both.
        RalnoVelApp.getInstance().setStudent(SchoolRecords.seed(ctx));
        RalnoVelApp.getInstance().setCurrentTab(3);
        TabBarActivity record = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        host.settle();
        assertFalse(record.isFinishing());
        // Tab 3 was remembered, but tab 0 opens, so the record neither finishes nor shows the
        // remembered tab.
        assertEquals(0, record.getTabHost().getCurrentTab());
        assertTrue(record.getCurrentActivity() instanceof DemographicsActivity);

        // With demographics for school 1 also disabled, a newly built record has no tab to open
        // and is finishing.
        DemographicsSettings.getDemographicsSettings(ctx, 1).setEnable(false);
        assertTrue(Robolectric.buildActivity(TabBarActivity.class).setup().get().isFinishing());
    }
}
