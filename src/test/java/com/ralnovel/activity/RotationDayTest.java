package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.launcher.AppHost;
import com.ralnovel.launcher.DeviceClock;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.util.Utility;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.SchoolWebService;

/** The current rotation day follows the date when a module screen or the list resumes, forward or back,
 * wrapping around the rotation's days (Day A, Day B). */
@RunWith(RobolectricTestRunner.class)
public class RotationDayTest {
    private SchoolWebService server;
    private final AppHost host = new AppHost();
    /**
     * Every time is placed around one midnight, so each move of the clock crosses exactly one
     * date.
     */
    private final long midnight = DeviceClock.nearestMidnight();

    @Before
    public void setUp() throws Exception {
        DeviceClock.show(midnight - 6 * DeviceClock.HOUR);   // the evening before
        server = SchoolWebService.start();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
        DeviceClock.reset();
    }

    private String day() {
        assertTrue(host.focus() instanceof ScheduleActivity);
        return ((TextView) host.focus().findViewById(R.id.tvDayName)).getText().toString();
    }

    @Test
    public void rotationDayStepsWithTheDate() throws Exception {
        // Day B is current at the first run.
        Journeys.firstRunWithAllModules(host, server, "Day B");
        Journeys.open(host, "S-1001");
        host.tab(3);
        assertEquals("Day B", day());

        // Settings covers the Schedule tab, so going back resumes that tab after the clock moves.
        host.menu("Settings");
        DeviceClock.show(midnight + 6 * DeviceClock.HOUR);   // the next morning
        host.back();   // the Schedule tab resumes
        assertEquals("Day A", day());

        DeviceClock.show(midnight - 6 * DeviceClock.HOUR);   // the clock set back a day
        // Resuming the list applies the day step too, before any student is opened.
        host.back();   // the student list resumes
        Journeys.open(host, "S-1001");   // on the tab last shown
        assertEquals("Day B", day());
        ScheduleSettings settings = ScheduleSettings.getScheduleSettings(RuntimeEnvironment.getApplication(),
                Utility.getCurrentSchoolId(RuntimeEnvironment.getApplication()));
        // Day B is second of the two days, so its id is 2.
        assertEquals(2, settings.getCurrRotationdayID());   // the day's place in the rotation, as the settings keep it
    }
}
