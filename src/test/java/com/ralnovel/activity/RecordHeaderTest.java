/*
 * Opens the second student row and checks that tapping the header photo shows a dialog with the
 * same pixels, then flings the header sideways and reads the name shown after each fling.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The record header: the photo full size, a fling to the next or previous record, "!" for an inactive student. */
@RunWith(RobolectricTestRunner.class)
public class RecordHeaderTest extends ServerTest {
    @Test
    public void showsThePhotoAndFlingsBetweenRecords() {
        Journeys.firstRunWithDemographics(host, server, false);
        host.row("student_ListView", 1);
        assertEquals("Chen, Liam", name());
        Bitmap photo = ((BitmapDrawable) ((ImageView) host.view("imgStudent")).getDrawable()).getBitmap();
        host.click("imgStudent");
        Bitmap full = ((BitmapDrawable) ((ImageView) host.view("ivImage")).getDrawable()).getBitmap();
        assertTrue(photo.sameAs(full));
        host.click("btnClose");
        assertNull(host.dialog());

        View header = host.view("lytStudentDetails");
        // A negative offset moves to the next record: from Chen, row 1, to Cohen; the address
        // check shows the body below the header changed with it.
        host.touch(header, -300);
        assertEquals("Cohen, Benjamin", name());
        assertTrue(Rows.texts(host.focus().findViewById(R.id.dg_table_sublyt)).contains("8 Chestnut Row\nSpringfield, IL 62701"));
        // Two positive flings go back through Chen to Brown, the first record; a third leaves
        // Brown in place, so flinging does not wrap to the end.
        host.touch(header, 300);
        host.touch(header, 300);
        assertEquals("Brown, Ethan !", name());
        host.touch(header, 300);
        assertEquals("Brown, Ethan !", name());
    }

    private String name() {
        return ((TextView) host.view("tvStudentName")).getText().toString();
    }
}
