/*
 * Drives the student list after a first run against the test server. It checks, in order, the
 * synced names and a row's photo, then search and its empty view, the A-Z side index and the grade
 * filter. It then switches to the staff list and checks the drawer's entries before and after a
 * rights change picked up by Sync All. Every step works on the same list and drawer views, so each
 * assertion rests on the state the step before it left.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.ralnovel.datatype.Student;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The synced student and staff lists, their search, A-Z index, grade filter, empty view and drawer. */
@RunWith(RobolectricTestRunner.class)
public class StudentListTest extends ServerTest {
    @Test
    public void browsesSearchesAndFiltersTheLists() {
        Journeys.firstRun(host, server);
        ListView list = (ListView) host.view("student_ListView");
        // Names are compared in list order and exactly as the rows show them, trailing " !"
        // included.
        assertEquals(Arrays.asList("Brown, Ethan !", "Chen, Liam", "Cohen, Benjamin", "Garcia, Mason", "Garcia, Olivia",
                "Johnson, Sophia", "Kowalski, James", "Lee, Harper", "Martinez, Ava", "Nguyen, Lucas", "Okafor, Amelia",
                "Patel, Mia", "Rossi, Isabella", "Williams, Noah"), Rows.column(list, R.id.student_name));
        // The row is built straight from the adapter, so the photo check does not depend on which
        // rows the list has laid out.
        ImageView photo = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.student_image);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        host.type("search_box", "garcia");
        assertEquals(Arrays.asList("Garcia, Mason", "Garcia, Olivia"), Rows.column(list, R.id.student_name));
        // A term that matches no name leaves zero rows, and the no-records view must then be
        // shown.
        host.type("search_box", "zzz");
        assertEquals(0, list.getCount());
        assertTrue(host.view("no_records").isShown());
        // Clearing the search restores all 14 rows, which the index position and the filter count
        // below assume.
        host.type("search_box", "");

        ViewGroup index = (ViewGroup) host.view("sideIndex");
        // The index child is picked by its letter's offset from 'A', so 'K' - 'A' = 10. In the
        // full sorted list, "Kowalski, James" sits at position 6, which must become the first
        // visible row.
        host.touch(index.getChildAt('K' - 'A'), 0);
        assertEquals(6, list.getFirstVisiblePosition());

        host.click("grade_btn");
        host.answer("10");
        host.answer("neutral");
        // After the grade dialog is answered with "10" and its neutral button, seven rows remain,
        // and the loop checks that every one of them has grade "9".
        assertEquals(7, list.getCount());
        for (int i = 0; i < list.getCount(); i++) assertEquals("9", ((Student) list.getItemAtPosition(i)).getGrade());

        host.click("tvStaffHeader");
        assertEquals(Arrays.asList("Adams, Karen", "Clark, David", "Lopez, Maria", "Smith, Ann", "Taylor, Robert"),
                Rows.column(list, R.id.student_name));
        // On the staff list the grade filter button is not shown.
        assertFalse(host.view("grade_btn").isShown());

        host.click("showaction");
        ListView drawer = (ListView) host.view("list_slidermenu_student");
        assertEquals(Arrays.asList("Students/Staff", "Send Notification", "Sync All", "Settings", "Switch School", "Sign Out"),
                Rows.texts(drawer));
        host.back();
        // A different right is stored for jsmith at Lincoln High before Sync All. After the sync,
        // the reopened drawer no longer lists Send Notification.
        server.setRight("jsmith", "Lincoln High", "NS", "1");
        host.click("showaction");
        host.click("Sync All");
        host.answer("Yes");
        host.click("showaction");
        assertEquals(Arrays.asList("Students/Staff", "Sync All", "Settings", "Switch School", "Sign Out"), Rows.texts(drawer));
    }
}
