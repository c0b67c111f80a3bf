package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.preference.PreferenceManager;
import com.ralnovel.launcher.AppHost;
import com.ralnovel.launcher.Journeys;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.SchoolWebService;

/** J4: registration, first login, the setup chain and the first full download end on the student list. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private SchoolWebService server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = SchoolWebService.start();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void firstRunDownloadsTheChosenGradesStudents() {
        long t = System.currentTimeMillis();
        Journeys.firstRun(host, server);
        System.out.println("firstRun ms " + (System.currentTimeMillis() - t));
        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals(14, ((ListView) host.view("student_ListView")).getCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("FIRSTRUN", true));
    }
}
