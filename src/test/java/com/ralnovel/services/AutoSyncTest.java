/*
 * Turns auto-sync on through the General settings screens after a first run and checks the
 * repeating alarm's interval. It then adds a student record on the server and fires the alarm with
 * the app in the background. The requests sent during that firing are picked out by the count
 * taken before it; they must open with the activity check and end with the sync update. The new
 * student must then reach the database and the reopened list, and a completion notification must
 * be posted. Finally the same toggle turns auto-sync off, which must cancel the alarm and leave
 * the interval label empty.
 */
package com.ralnovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;
import com.ralnovel.activity.StudentListActivity;
import com.ralnovel.datatype.Student;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.receiver.ScheduleAutoSyncReceiver;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Auto-sync enabled in General settings every 4 hours; when its alarm fires the service syncs from the user's
 * server; turned off, the alarm is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest extends ServerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theScheduledAutoSyncBringsTheServersNewStudentAndNotifies() throws Exception {
        Journeys.firstRun(host, server);
        host.click("showaction");
        host.click("Settings");
        host.click("trGeneral");
        host.click("trEnableAutoSync");
        host.answer("Every 4 Hours");
        host.answer("OK");
        ShadowAlarmManager.ScheduledAlarm alarm = host.alarm(ScheduleAutoSyncReceiver.class);
        // 4 * 60 * 60 * 1000 = 14,400,000 ms; the long suffix makes the product the same type as
        // the alarm's interval.
        assertEquals(4 * 60 * 60 * 1000L, alarm.interval);
        // Two backs leave the settings screens and return to the student list.
        host.back();
        host.back();
        assertTrue(host.top() instanceof StudentListActivity);

        // The 15 students expected after the firing include this added record.
        server.addRecord("students", "Lincoln High", "S-1015", "ST1015", "1015", "9", "Adler", "Zoe", "-", "F", "A",
                "HH-1015", "-", "-");
        // Counting before the firing lets subList keep only the requests this auto-sync pass sent.
        int before = server.asked().size();
        // Home puts the app in the background, so no visible screen drives the sync.
        host.home();
        host.fireAlarm(ScheduleAutoSyncReceiver.class);

        List<String> pass = server.asked().subList(before, server.asked().size());
        assertEquals("2012MOBILEACTIVE", pass.get(0));
        assertEquals("2012MOBILESYNCUPDATE", pass.get(pass.size() - 1));
        assertEquals(15, Student.getStudentsForAdmin(app).size());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals("Auto sync completed.", shadowOf(posted.get(posted.size() - 1)).getContentText());
        // Reopening rebuilds the list, so its count reflects the synced student.
        host.reopen();
        assertEquals(15, ((ListView) host.view("student_ListView")).getCount());

        host.click("showaction");
        host.click("Settings");
        host.click("trGeneral");
        host.click("trEnableAutoSync");          // off again
        assertNull(host.alarm(ScheduleAutoSyncReceiver.class));
        // With auto-sync off, the interval label keeps only its prefix.
        assertEquals("Currently: ", ((TextView) host.view("tvAutoSyncIntervalValue")).getText().toString());
    }
}
