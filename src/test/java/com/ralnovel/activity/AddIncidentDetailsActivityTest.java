/*
 * Starts from a first run with discipline, opens one student's incident screen and checks that a
 * detail added before any infraction is refused with nothing saved. Picking the infraction creates
 * the unsent incident with its reference number, student, date and action. Teacher, place, comment
 * and a captured photo are then added and read back from the database. Back on the student's
 * screen, the test checks the incident list and the suspension summary.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.ralnovel.datatype.Incident;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recording a new incident: the infraction first, then each detail saved to the database as it is added. */
@RunWith(RobolectricTestRunner.class)
public class AddIncidentDetailsActivityTest extends ServerTest {
    @Test
    public void recordsAnIncidentDetailByDetail() {
        Journeys.firstRunWithDiscipline(host, server);
        // Marks the device as having a camera before the picture step, which expects the capture
        // intent to be sent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        host.row(null, IncidentSteps.KOWALSKI);
        host.click("btnAddIncident");

        IncidentSteps.add(host, "Teacher");
        assertEquals("Please add an infraction first.", IncidentSteps.alert(host));
        host.answer("positive");
        assertEquals(0, IncidentSteps.unsent().size());

        // Read before the first save because the reference number is this last id plus one: a last
        // id of 7 gives MHB8.
        long lastId = Incident.getLastId(RuntimeEnvironment.getApplication());
        IncidentSteps.add(host, "Infraction");
        IncidentSteps.pick(host, "Fighting");
        Incident saved = IncidentSteps.unsent().get(0);
        assertEquals("MHB" + (lastId + 1), saved.getIncidentRefNo());
        assertEquals("S-1012", saved.getStudentId());
        // Today in the day, full month name, year pattern; a run that crosses midnight between the
        // save and this line would fail.
        assertEquals(new SimpleDateFormat("dd MMMM,yyyy").format(new Date()), saved.getDate());
        // his second fight: the infraction's second action, out-of-school suspension
        assertEquals("Out-of-school suspension", saved.getActions().get(0).getDescription());

        IncidentSteps.add(host, "Teacher");
        IncidentSteps.pick(host, "Smith, Ann");
        IncidentSteps.add(host, "Place");
        IncidentSteps.pick(host, "Gymnasium");
        IncidentSteps.add(host, "Comments");
        IncidentSteps.comment(host, "Fight in the gym");
        host.click("ivAddPicture");
        host.answer("negative");   // "Take Picture" is chosen: OK
        // The last intent sent to another app must be the camera capture request raised by the
        // picture choice.
        Intent capture = host.external.get(host.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result carries its picture as a bitmap in the data extra; a blank 64 by 48
        // bitmap is enough for one picture to be stored.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Answers request code 0 on the focused screen, the one that sent the capture intent, with
        // a successful result.
        host.deliver(host.focus(), 0, Activity.RESULT_OK, photo);

        // Read again from the database rather than reusing the earlier object, so every check
        // below is of what was saved.
        saved = IncidentSteps.unsent().get(0);
        assertEquals("Fighting", saved.getInfractions().get(0).getName());
        assertEquals("Smith, Ann", saved.getTeachers().get(0).getLastName() + ", " + saved.getTeachers().get(0).getFirstName());
        assertEquals("Gymnasium", saved.getPlaces().get(0).getName());
        assertEquals("Fight in the gym", saved.getComments().get(0));
        assertEquals(1, saved.getPictures().size());

        host.back();
        ListView list = (ListView) host.view("lvIncidents");
        // Two rows: the student's earlier incident and the new one, which must be listed first
        // with the saved date.
        assertEquals(2, list.getCount());
        assertEquals(saved.getIncidentRefNo(), ((Incident) list.getItemAtPosition(0)).getIncidentRefNo());
        assertEquals(saved.getDate(), ((TextView) list.getChildAt(0).findViewById(R.id.tvDate)).getText().toString());
        // the new suspension of 3 is pending beside the served one of 1
        View suspension = ((LinearLayout) host.view("lytPenalties")).getChildAt(0);
        assertEquals("Total 4, pending 3", ((TextView) suspension.findViewById(R.id.tvDate)).getText().toString());
    }
}
