/*
 * Checks incident numbering and the student list using the DisciplineRecords helpers on the
 * device's database. listed builds a student holding only a guid and renders each of its incidents
 * as its reference number, adding " unsent" when it is not in sync. The test shows getLastId
 * following the highest recorded MHB number, even one recorded for another school, and shows an
 * uploaded incident leaving the list.
 */
package com.ralnovel.datatype;

import static org.junit.Assert.assertEquals;

import com.ralnovel.util.Utility;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Numbering of the incidents recorded on the device, and which incidents a student's list shows as they sync. */
@RunWith(RobolectricTestRunner.class)
public class IncidentTest {

    /**
     * Only the guid is set, so the student's incidents are matched by guid alone.
     */
    private static ArrayList<String> listed(String guid) {
        Student student = new Student();
        student.setGuid(guid);
        ArrayList<String> refs = new ArrayList<>();
        for (Incident incident : Incident.getIncidents(DisciplineRecords.context(), student)) {
            refs.add(incident.getIncidentRefNo() + (incident.isInSync() ? "" : " unsent"));
        }
        return refs;
    }

    @Test
    public void numbersFollowTheLastIncidentOfAnySchoolAndListsFollowTheSync() throws Exception {
        DisciplineRecords.codes();
        assertEquals(0, Incident.getLastId(DisciplineRecords.context()));   // the first one recorded is MHB1
        DisciplineRecords.downloaded("I-1", "S-1", new long[] {}, new long[] {});
        DisciplineRecords.downloaded("I-2", "S-2", new long[] {}, new long[] {});
        Utility.saveCurrentSchoolId(DisciplineRecords.context(), 2);
        DisciplineRecords.recorded("MHB3", "S-9", "01 December,2026");
        Utility.saveCurrentSchoolId(DisciplineRecords.context(), DisciplineRecords.SCHOOL);
        // MHB3 belongs to school 2, yet it still sets the last number here.
        assertEquals(3, Incident.getLastId(DisciplineRecords.context()));
        DisciplineRecords.recorded("MHB4", "S-1", "02 December,2026");
        assertEquals(4, Incident.getLastId(DisciplineRecords.context()));

        // The unsent incident is listed before the downloaded one.
        assertEquals("[MHB4 unsent, I-1]", listed("S-1").toString());
        // uploaded: hidden until the download brings the server's copy
        Incident.updateSyncFlag(DisciplineRecords.context(), DisciplineRecords.SCHOOL, 1);
        assertEquals("[I-1]", listed("S-1").toString());
        // Only SCHOOL's incidents were flagged, so school 2's MHB3 stays unsent.
        assertEquals(1, Incident.getIncidentsNotInSync(DisciplineRecords.context(), 2).size());
    }
}
