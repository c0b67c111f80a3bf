/*
 * Builds the upload XML from a database seeded through DisciplineRecords and compares the result
 * whole. The seed holds one downloaded incident and three recorded ones across two students.
 * Details are attached only to the first recorded incident, so the expected output shows each
 * detail element there and only empty dates and comments on the others. The builder also sets the
 * static incident count, which must cover only the recorded incidents.
 */
package com.ralnovel.util;

import static org.junit.Assert.assertEquals;

import android.util.Base64;
import com.ralnovel.activity.DisciplineActivity;
import com.ralnovel.datatype.Action;
import com.ralnovel.datatype.DisciplineRecords;
import com.ralnovel.datatype.Image;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Place;
import com.ralnovel.datatype.Staff;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload of the incidents recorded on the device (action 22): grouped by student, every detail, and their count. */
@RunWith(RobolectricTestRunner.class)
public class AddIncidentsXMLBuilderTest {

    @Test
    public void sendsTheUnsentIncidentsOfEachStudentWithTheirDetails() throws Exception {
        DisciplineRecords.codes();
        DisciplineRecords.downloaded("I-1", "S-1", new long[] {2}, new long[] {});   // synced: not sent
        // Two recorded incidents for the first student and one for the second. Output is grouped
        // by student, so the third recorded incident appears in the first student's group, ahead
        // of the second student.
        Incident first = DisciplineRecords.recorded("MHB2", "S-1", "03 December,2026");
        DisciplineRecords.recorded("MHB3", "S-2", "04 December,2026");
        DisciplineRecords.recorded("MHB4", "S-1", "05 December,2026");

        Action action = new Action();
        action.setId(3);
        action.setIncidentId("MHB2");
        action.setDate("06 December,2026");
        // Each detail is saved against incident id MHB2, which ties it to the first recorded
        // incident.
        action.save(DisciplineRecords.context());
        Staff teacher = new Staff();
        // The teacher's id is looked up from its staff code, and the expected XML sends that code
        // back in STF.
        teacher.setId(Staff.getStaffId(DisciplineRecords.context(), "T-1", DisciplineRecords.SCHOOL));
        teacher.setIncidentId("MHB2");
        teacher.save(DisciplineRecords.context());
        Place place = new Place();
        place.setId(1);
        place.setIncidentId("MHB2");
        place.save(DisciplineRecords.context());
        // The expected text encodes these bytes with the same Base64.DEFAULT call rather than a
        // literal, so any trailing newline the encoder adds matches.
        byte[] picture = {1, 2, 3};
        new Image("MHB2", picture).save(DisciplineRecords.context());
        // The dollar sign and backslash must reach the XML unchanged; the literal's double
        // backslash is a single character.
        first.getComments().add("Paid $5 for the \\ broken pass");
        Incident.updateComments(DisciplineRecords.context(), first);

        String xml = AddIncidentsXMLBuilder.buildXMLInputForAddIncidents(DisciplineRecords.context(), DisciplineRecords.SCHOOL);

        // The incident already in sync is left out: 3 recorded, not 4 in all.
        assertEquals(3, DisciplineActivity.SYNCINCIDENTSCOUNT);
        assertEquals("<STU GUID=\"S-1\">"
                + "<INC ><INCDATE>03 December,2026</INCDATE><FD></FD><CTS>Paid $5 for the \\ broken pass</CTS><IF>1</IF>"
                + "<AC Date=\"06 December,2026\">3</AC><STF>T-1</STF><L>1</L>"
                + "<PIC ID=\"0\">" + Base64.encodeToString(picture, Base64.DEFAULT) + "</PIC></INC>"
                + "<INC ><INCDATE>05 December,2026</INCDATE><FD></FD><CTS></CTS><IF>1</IF></INC></STU>"
                + "<STU GUID=\"S-2\"><INC ><INCDATE>04 December,2026</INCDATE><FD></FD><CTS></CTS><IF>1</IF></INC></STU>", xml);
    }
}
