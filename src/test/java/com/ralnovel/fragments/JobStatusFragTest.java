package com.ralnovel.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import com.ralnovel.activity.R;
import com.ralnovel.activity.SendNotifications;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J42: the drawer's Reports item shows the job status panel; Back returns to the message. */
@RunWith(RobolectricTestRunner.class)
public class JobStatusFragTest extends MessagingTest {
    @Test
    public void reportsShowsTheJobStatusPanel() {
        Journeys.firstRun(host, server);
        Journeys.openNotifications(host);
        host.row("list_slidermenu_apnotify", 3);
        FragmentManager fragments = ((SendNotifications) host.top()).getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.jobStatusFragment).isVisible());
        assertFalse(fragments.findFragmentById(R.id.msgFragment).isVisible());
        host.view(RuntimeEnvironment.getApplication().getString(R.string.job_status_msg));

        host.click("btnBack");
        assertTrue(fragments.findFragmentById(R.id.msgFragment).isVisible());
        assertFalse(fragments.findFragmentById(R.id.jobStatusFragment).isVisible());
    }
}
