/*
 * Checks the demographics drawer's Sync against a scripted server. The test first counts the
 * server's requests so that only this sync's requests are compared. It then disables the module on
 * the server, syncs again, and follows the alert back to the student list, where the student's
 * contacts are gone.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnovel.datatype.Contact;
import com.ralnovel.datatype.Student;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Demographics drawer's Sync runs the demographics-only chain and reloads; a module the server disabled is dropped. */
@RunWith(RobolectricTestRunner.class)
public class DemographicsSyncTest extends ServerTest {
    @Test
    public void syncsDemographicsOnlyAndDropsThemWhenDisabled() throws Exception {
        Journeys.firstRunWithDemographics(host, server, false);
        host.row("student_ListView", 1);
        Student liam = RalnoVelApp.getInstance().getStudent();
        // Any earlier request is outside the slice compared below.
        int before = server.asked().size();
        host.click("showaction");
        host.click("Sync");
        // The demographics-only chain, in this exact order, ending with the sync-update call.
        assertEquals(Arrays.asList("2012MOBILEACTIVE", "2012MOBILESETTINGS", "2012MGRSETTINGS", "2012DB", "2012GSFieldData",
                "2012GCNTSREL", "2012GCNTSFIELDS", "2012GSTUCNTS", "2012GSTFieldData", "2012MOBILESYNCUPDATE"),
                server.asked().subList(before, server.asked().size()));
        assertTrue(Rows.texts(host.focus().findViewById(R.id.dg_cntct_table_lyt)).contains("Chen, Lin"));

        // Turns off the DB right for this user at this school on the server, so the next sync
        // finds the module disabled.
        server.setRight("jsmith", "Lincoln High", "DB", "0");
        host.click("showaction");
        host.click("Sync");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.viewModuleAlert), Rows.texts(host.dialog()
                .getWindow().getDecorView()).get(0));
        // Accepting the alert lands on the student list with the student's stored contacts
        // deleted.
        host.answer("positive");
        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals(0, Contact.getContacts(liam, RuntimeEnvironment.getApplication()).size());
        // Reopening the same student now shows only the all-modules-disabled message.
        host.row("student_ListView", 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.all_modules_disabled),
                Rows.texts(host.dialog().getWindow().getDecorView()).get(0));
    }
}
