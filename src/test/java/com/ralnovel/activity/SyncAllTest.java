/*
 * Records one incident on the device and adds a student on the server, then runs Sync All from the
 * drawer. It checks the order of the sync's requests, that the list is showing again with the new
 * student, and that no incident is left unsynced.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.ralnovel.datatype.Incident;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.util.Utility;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync All from the student list's drawer uploads the recorded incident and brings what the server now holds. */
@RunWith(RobolectricTestRunner.class)
public class SyncAllTest extends ServerTest {
    @Test
    public void syncAllUploadsTheIncidentAndBringsTheServersNewStudent() {
        Journeys.firstRunAllModules(host, server);
        // Opens row 1's record and adds an incident on the discipline tab, which leaves one
        // incident not yet uploaded for Sync All to send.
        host.row("student_ListView", 1);         // a student's record
        host.tab(4);                              // discipline
        host.click("Add Incident");
        host.click("ivAddIncidentCode");          // the first section: infraction
        host.answer("Cell phone use");
        host.answer("OK");
        host.back();                              // to the incidents
        host.back();                              // to the list
        // The extra server student makes the download visible: 14 rows become 15.
        server.addRecord("students", "Lincoln High", "S-1015", "ST1015", "1015", "9", "Adler", "Zoe", "-", "F", "A",
                "HH-1015", "-", "-");
        // The request count is taken now, so that the chain below holds only the requests Sync All
        // makes.
        int before = server.asked().size();

        host.click("showaction");
        host.click("Sync All");
        host.answer("Yes");

        List<String> chain = server.asked().subList(before, server.asked().size());
        assertEquals("2012MOBILEACTIVE", chain.get(0));
        assertTrue(chain.contains("2012WRSTUINC"));
        // The device check must come first and the incident upload anywhere in the chain. The
        // notification settings must be fetched second to last and the sync update must come last.
        assertTrue(chain.indexOf("2015NOTIFYSETTINGS") == chain.size() - 2);
        assertEquals("2012MOBILESYNCUPDATE", chain.get(chain.size() - 1));
        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals(15, ((ListView) host.view("student_ListView")).getCount());
        // Zero unsynced incidents means the recorded one was marked as sent after the upload.
        assertEquals(0, Incident.getIncidentsNotInSync(RuntimeEnvironment.getApplication(),
                Utility.getCurrentSchoolId(RuntimeEnvironment.getApplication())).size());
    }
}
