/*
 * Drives the incident details screen of an incident not yet uploaded through the ServerTest host,
 * then reads the stored incident back to check every edit. setUp writes a 320x240 PNG to the cache
 * directory and registers Gallery under the media store authority, so a gallery pick resolves to
 * that file. The test adds, deletes and edits each kind of detail, sets two dates, and adds and
 * removes a picture. It then denies the camera permission and empties the code lists to check the
 * messages shown. deletePicture and withDescription find the picture strip's delete control by its
 * content description.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import com.ralnovel.datatype.Incident;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.util.Utility;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An incident not yet uploaded, edited on the Incident details tab: each kind of detail, dates, pictures. */
@RunWith(RobolectricTestRunner.class)
public class IncidentDetailsActivityTest extends ServerTest {
    /** The device's picture gallery (the media provider): one picture, a PNG file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so setUp passes the file
         * through the class; it must be set before any query runs.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row whatever the uri, selection or order, filling each requested column
            // with the picture's path if it is the DATA column and 1L otherwise; for example, the
            // projection {_id, _data} gives {1L, path}. The projection must not be null, since its
            // length sizes the row.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? picture.getPath() : 1L;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as PNG, matching the file written in setUp.
            return "image/png";
        }

        /**
         * Writes are not supported here: insert returns null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Gallery.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void editsEachKindOfDetailOfAnUnsentIncident() {
        Journeys.firstRunWithDiscipline(host, server);
        // The camera feature is reported present before the screen is opened.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        host.row(null, IncidentSteps.KOWALSKI);
        host.click("btnAddIncident");
        IncidentSteps.add(host, "Infraction");
        IncidentSteps.pick(host, "Tardy to class");
        host.back();
        host.row("lvIncidents", 0);   // the new incident, MHB<n>, sorts before LH-0005
        assertTrue(host.focus() instanceof IncidentDetailsActivity);

        IncidentSteps.delete(host, "Tardy to class");
        // The refused delete shows an alert that must be dismissed before the next step.
        assertEquals("The first infraction cannot be deleted.", IncidentSteps.alert(host));
        host.answer("positive");
        IncidentSteps.add(host, "Infraction");
        IncidentSteps.pick(host, "Cell phone use");   // adds its first action, a verbal warning, too
        IncidentSteps.delete(host, "Cell phone use");
        IncidentSteps.add(host, "Action");
        IncidentSteps.pick(host, "Two detentions");
        IncidentSteps.delete(host, "Verbal warning");   // the one of the incident's first infraction
        // With both verbal warnings gone, Two detentions is the only action left, which the saved
        // incident confirms further down.
        IncidentSteps.delete(host, "Verbal warning");
        IncidentSteps.add(host, "Teacher");
        IncidentSteps.pick(host, "Lopez, Maria");
        IncidentSteps.add(host, "Teacher");
        IncidentSteps.pick(host, "Clark, David");
        // Clark is the only teacher left.
        IncidentSteps.delete(host, "Lopez, Maria");
        IncidentSteps.add(host, "Place");
        IncidentSteps.pick(host, "Hallway");
        IncidentSteps.add(host, "Place");
        IncidentSteps.pick(host, "School bus");
        // School bus is the only place left.
        IncidentSteps.delete(host, "Hallway");
        IncidentSteps.add(host, "Comments");
        IncidentSteps.comment(host, "Came in late");
        IncidentSteps.add(host, "Comments");
        IncidentSteps.comment(host, "Sent to the office");
        // Editing reopens the comment so that its text can be replaced; the new text is what gets
        // saved.
        IncidentSteps.edit(host, "Came in late");
        IncidentSteps.comment(host, "Came in 20 minutes late");
        IncidentSteps.delete(host, "Sent to the office");

        IncidentSteps.edit(host, "Tardy to class");   // the incident's date
        assertTrue(IncidentSteps.shows(host, "Select Date Range"));   // the picker's own title
        ((DatePicker) host.view("datePicker")).updateDate(2026, 10, 3);
        // DatePicker months count from zero, so 2026, 10, 3 is 3 November 2026, stored as "03
        // November,2026".
        host.click("btOk");
        IncidentSteps.edit(host, "Two detentions");
        ((DatePicker) host.view("datePicker")).updateDate(2026, 10, 4);
        // The action's date becomes 4 November 2026, stored on the action rather than on the
        // incident.
        host.click("btOk");

        host.click("ivAddPicture");
        host.answer("Gallery");
        host.answer("negative");
        // The last intent sent out of the app must be the gallery pick.
        assertEquals(Intent.ACTION_PICK, host.external.get(host.external.size() - 1).getAction());
        // Request code 1 with the uri that Gallery resolves to the PNG; after this the unsent
        // incident holds one picture.
        host.deliver(host.focus(), 1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(1, IncidentSteps.unsent().get(0).getPictures().size());
        // Removing the picture again is why the saved incident expects zero pictures.
        deletePicture();

        // Read back from storage, so the checks below see what was saved, not the screen's state.
        Incident saved = IncidentSteps.unsent().get(0);
        assertEquals(1, saved.getInfractions().size());
        assertEquals("03 November,2026", saved.getDate());
        assertEquals(1, saved.getActions().size());
        assertEquals("Two detentions", saved.getActions().get(0).getDescription());
        assertEquals("04 November,2026", saved.getActions().get(0).getDate());
        assertEquals(1, saved.getTeachers().size());
        assertEquals("Clark", saved.getTeachers().get(0).getLastName());
        assertEquals("School bus", saved.getPlaces().get(0).getName());
        assertEquals(1, saved.getPlaces().size());
        assertEquals("Came in 20 minutes late", saved.getComments().get(0));
        assertEquals(0, saved.getPictures().size());

        // the user turns the camera permission off in the system settings
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        host.click("ivAddPicture");
        // With the permission denied, tapping add-picture only shows a toast.
        assertEquals("Please enable camera permission to add pictures", host.newToast());

        // the school's code lists as a download that brought none leaves them
        Incident.deleteIncidentCodes(RuntimeEnvironment.getApplication(), Utility.getCurrentSchoolId(RuntimeEnvironment.getApplication()));
        Incident.clearIncidentCodes();
        // With both the stored and the loaded codes cleared, each coded kind answers with an alert
        // instead of a list; each alert is dismissed before the next add.
        IncidentSteps.add(host, "Infraction");
        assertEquals("No infractions available.", IncidentSteps.alert(host));
        host.answer("positive");
        IncidentSteps.add(host, "Action");
        assertEquals("No actions available.", IncidentSteps.alert(host));
        host.answer("positive");
        IncidentSteps.add(host, "Place");
        assertEquals("No places available.", IncidentSteps.alert(host));
        host.answer("positive");
    }

    /** Taps the delete icon on the only picture of the strip. */
    private void deletePicture() {
        View delete = withDescription(host.view("pictureGallery"), "Delete");
        delete.performClick();
        // settle lets the strip redraw before it is searched again; the check then finds no delete
        // control left.
        host.settle();
        assertFalse(withDescription(host.view("pictureGallery"), "Delete") != null);
    }

    /**
     * Depth-first search returning the first view, the root included, whose content description
     * equals the text, or null if none does. String.valueOf turns a missing description into
     * "null", so such a view only matches the text "null".
     */
    private static View withDescription(View v, String description) {
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withDescription(((ViewGroup) v).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
