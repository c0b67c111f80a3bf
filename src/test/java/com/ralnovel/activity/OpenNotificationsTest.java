package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import com.ralnovel.util.Utility;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Send Notifications opens from the student list's drawer, after the student sync that fetches the
 * notification settings, and then straight from a student's Demographics drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OpenNotificationsTest extends MessagingTest {
    @Test
    public void opensFromTheStudentListAndDemographicsDrawers() {
        Journeys.firstRunWithAllRelations(host, server);
        int school = Utility.getCurrentSchoolId(RuntimeEnvironment.getApplication());
        // This is checked before the screen opens, so the settings read below are the ones the
        // opening sync fetched.
        assertEquals("", new APNotify().checkUserExists(school));
        Journeys.openNotifications(host);
        assertTrue(host.top() instanceof SendNotifications);
        APNotify settings = APNotify.getAPDetails(RuntimeEnvironment.getApplication(), school);
        // The sync stored the messaging server's address as the primary URL.
        assertEquals(messaging.getBaseUrl(), settings.getPrimaryUrl());
        assertEquals("lincoln_api", settings.getUserName());

        host.back();
        assertTrue(host.top() instanceof StudentListActivity);
        host.row("student_ListView", 1);                    // Chen, Liam: his Demographics tab
        // the Demographics screen's own drawer (TabBarActivity's drawer uses the same id), item 0: Notification
        ListView drawer = (ListView) host.focus().findViewById(R.id.list_slidermenu_demographics);
        // performItemClick runs the item listener a tap would, without opening the drawer first.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        host.settle();
        assertTrue(host.top() instanceof SendNotifications);
    }
}
