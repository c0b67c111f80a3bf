/*
 * Records an incident through the discipline screens, with an infraction, a teacher, a place, a
 * comment and a camera picture. It then runs Sync All from the slide menu twice, using the shared
 * menu sequence in syncAll. The first run must upload exactly one incident and leave none unsent.
 * The second downloads again, so the student's incident list shows the uploaded incident beside
 * the one already there, in sync and with every detail intact.
 */
package com.ralnovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.ListView;
import com.ralnovel.activity.DisciplineActivity;
import com.ralnovel.activity.IncidentSteps;
import com.ralnovel.datatype.Incident;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync All uploads the incidents recorded on the device; the server keeps them and the next download brings them back. */
@RunWith(RobolectricTestRunner.class)
public class WriteIncidentDataServiceTest extends ServerTest {
    /**
     * Row 2 of the student slide menu is the Sync All entry, and the dialog is confirmed with Yes.
     */
    private void syncAll() {
        host.click("showaction");
        host.row("list_slidermenu_student", 2);
        host.answer("Yes");
    }

    @Test
    public void syncAllUploadsTheRecordedIncident() {
        Journeys.firstRunWithDiscipline(host, server);
        // Declaring a camera feature lets the add-picture choice offer taking a picture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        host.row(null, IncidentSteps.KOWALSKI);
        host.click("btnAddIncident");
        IncidentSteps.add(host, "Infraction");
        IncidentSteps.pick(host, "Fighting");
        IncidentSteps.add(host, "Teacher");
        IncidentSteps.pick(host, "Smith, Ann");
        IncidentSteps.add(host, "Place");
        IncidentSteps.pick(host, "Gymnasium");
        IncidentSteps.add(host, "Comments");
        IncidentSteps.comment(host, "Fight in the gym");
        host.click("ivAddPicture");
        // The dialog's negative button is the Take Picture choice.
        host.answer("negative");   // Take Picture
        // The camera result is handed to the focused screen by hand, with request code 0 and a
        // 64x48 bitmap in the data extra.
        host.deliver(host.focus(), 0, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        // Two backs leave the incident screens before syncing.
        host.back();
        host.back();

        syncAll();
        // The count and status are statics set by the upload and read right after it.
        assertEquals(1, DisciplineActivity.SYNCINCIDENTSCOUNT);
        assertEquals("true", WriteIncidentDataService.status);
        assertEquals(0, IncidentSteps.unsent().size());

        // A second Sync All downloads again and brings back the uploaded incident with a
        // server-assigned reference number.
        syncAll();
        host.row(null, IncidentSteps.KOWALSKI);
        ListView list = (ListView) host.view("lvIncidents");
        assertEquals(2, list.getCount());
        Incident back = (Incident) list.getItemAtPosition(1);   // LH-0005 sorts first
        // The reference number is the failure message, so a wrong prefix shows what came back.
        assertTrue(back.getIncidentRefNo(), back.getIncidentRefNo().startsWith("1001-"));
        assertTrue(back.isInSync());
        assertEquals("Fighting", back.getInfractions().get(0).getName());
        // No action was picked in the steps above, so this one arrives with the downloaded record.
        assertEquals("Out-of-school suspension", back.getActions().get(0).getDescription());
        assertEquals("Smith", back.getTeachers().get(0).getLastName());
        assertEquals("Gymnasium", back.getPlaces().get(0).getName());
        assertEquals("Fight in the gym", back.getComments().get(0));
        assertEquals(1, back.getPictures().size());
    }
}
