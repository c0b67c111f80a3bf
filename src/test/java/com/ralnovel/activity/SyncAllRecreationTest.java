/*
 * Checks that a Sync All started from the student list carries on when that list activity is
 * recreated mid-chain. The first task is held, the activity is recreated, the sync's dialog must
 * belong to the new instance, and once the task is released the new list must show the added
 * student.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.ListView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sync All's chain, its first task running when the student list is recreated, goes on on the new list. */
@RunWith(RobolectricTestRunner.class)
public class SyncAllRecreationTest extends ServerTest {
    @Test
    public void syncAllReportsToTheRecreatedList() {
        Journeys.firstRun(host, server);
        server.addRecord("students", "Lincoln High", "S-1015", "ST1015", "1015", "9", "Adler", "Zoe", "-", "F", "A",
                "HH-1015", "-", "-");
        Activity before = host.top();
        host.click("showaction");
        host.click("Sync All");
        // Holding stops the chain at its first task, the device check, so the recreation happens
        // while it is still running.
        host.hold();
        host.answer("Yes");                       // the device check waits
        Activity after = host.recreate();
        assertNotSame(before, after);
        assertSame(after, LoginTaskRecreationTest.owner(host.dialog().getContext()));

        host.release();
        assertSame(after, host.top());
        // 14 synced students plus the one added on the server gives 15.
        assertEquals(15, ((ListView) host.view("student_ListView")).getCount());
    }
}
