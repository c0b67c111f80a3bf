/*
 * Walks the first run with demographics, opens the second student, and compares every text on the
 * field and contact tables in order. It then opens the staff list and compares one staff member's
 * fields.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A student's chosen fields and contacts, the primary contact first and addresses folded; a staff member's fields. */
@RunWith(RobolectricTestRunner.class)
public class DemographicsTest extends ServerTest {
    @Test
    public void showsFieldsAndContactsPrimaryFirst() {
        Journeys.firstRunWithDemographics(host, server, false);
        host.row("student_ListView", 1);
        Activity student = host.focus();
        // Label and value alternate, and a multi-line address is one text with a newline between
        // its lines.
        assertEquals(Arrays.asList("Birth Date", "07/02/2011", "Student Address", "88 Birch Lane\nSpringfield, IL 62702",
                "Home Room", "HR-101", "Home Phone", "217-555-0102", "Mobile Phone", "217-555-0152",
                "Email", "liam.chen@students.lincoln.example.org"), Rows.texts(student.findViewById(R.id.dg_table_sublyt)));
        // Each contact opens with its relation and name. Lin Chen, marked Primary, comes before
        // Wei Chen. A field with no value adds only its label, as with Lin's Work Phone and Wei's
        // Work Email.
        assertEquals(Arrays.asList("Mother : ", "Chen, Lin", "Primary", "Contact Address", "88 Birch Lane\nSpringfield, IL 62702",
                "Mobile Phone", "217-555-1104", "Home Phone", "217-555-0102", "Work Phone", "Home Email", "lin.chen@mail.example.org",
                "Work Email", "lchen@work.example.org", "Primary", "Y", "Lives With", "Y", "Pickup Allowed", "Y",
                "Father : ", "Chen, Wei", "Contact Address", "88 Birch Lane\nSpringfield, IL 62702",
                "Mobile Phone", "217-555-1103", "Home Phone", "217-555-0102", "Work Phone", "217-555-2103",
                "Home Email", "wei.chen@mail.example.org", "Work Email", "Primary", "N", "Lives With", "Y", "Pickup Allowed", "Y"),
                Rows.texts(student.findViewById(R.id.dg_cntct_table_lyt)));

        // Back on the student list, the staff header switches the list to staff before row 3 is
        // opened.
        host.back();
        host.click("tvStaffHeader");
        host.row("student_ListView", 3);
        assertEquals("Smith, Ann", Rows.texts(host.view("tvStudentName")).get(0));
        assertEquals(Arrays.asList("Home Room", "HR-101", "Home Phone", "217-555-0201", "Mobile Phone", "217-555-0251",
                "School Email", "asmith@lincoln.example.org", "Personal Email", "ann.smith@mail.example.org"),
                Rows.texts(host.focus().findViewById(R.id.dg_table_sublyt)));
    }
}
