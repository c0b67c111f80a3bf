/*
 * Turns student and staff pictures off and on in General settings. The test counts rows with an
 * image in the database, and checks that the student list drops all image names while pictures are
 * off. It then turns the manager's picture setting off directly and checks that the General
 * settings row is hidden.
 */
package com.ralnovel.activity;

import static com.ralnovel.activity.SettingsSteps.checked;
import static com.ralnovel.activity.SettingsSteps.count;
import static com.ralnovel.activity.SettingsSteps.message;
import static com.ralnovel.activity.SettingsSteps.string;
import static com.ralnovel.activity.SettingsSteps.text;
import static com.ralnovel.activity.SettingsSteps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.ralnovel.datatype.Student;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Student and staff pictures on (downloaded) and off (deleted, and gone from the list); the row only where the manager allows. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsPicturesTest extends ServerTest {
    @Test
    public void picturesOffDeletesThemAndOnDownloadsThem() throws Exception {
        Journeys.firstRun(host, server);   // pictures chosen at the first run
        // A non-empty image column marks a row that has a stored picture.
        String students = "SELECT * FROM Students WHERE image <> '' AND school_id = ?";
        String staff = "SELECT * FROM Staff WHERE image <> '' AND school_id = ?";
        assertEquals(13, count(students));
        SettingsSteps.openSettings(host);
        host.click("trGeneral");
        // Unticking deletes every student and staff picture reference for the school.
        host.click("cbShowStudentPictures");
        assertEquals(0, count(students));
        assertEquals(0, count(staff));
        host.back();
        host.back();   // the student list shows no picture now
        ListView list = (ListView) host.view("student_ListView");
        // Each list item's image name is empty once pictures are off.
        for (int i = 0; i < list.getCount(); i++) assertEquals("", ((Student) list.getItemAtPosition(i)).getImageName());
        SettingsSteps.openSettings(host);
        host.click("trGeneral");
        host.click("cbShowStudentPictures");   // 31, 25, 29, 35, 39, 32
        assertTrue(checked(host, R.id.cbShowStudentPictures));
        assertEquals(12, count(students));   // 35 asks for the active students' pictures
        // Five staff members have pictures again after the download.
        assertEquals(5, count(staff));

        host.back();
        // Changes the stored manager setting directly, without any server call, before General
        // settings is reopened.
        com.ralnovel.datatype.ManagerSettings.getManagerSettings(host.top(),
                com.ralnovel.util.Utility.getCurrentSchoolId(host.top())).setShowStudentImages(false);
        host.click("trGeneral");
        // The pictures row is hidden once the manager no longer allows student images.
        assertFalse(host.top().findViewById(R.id.trShowStudentPictures).isShown());
    }
}
