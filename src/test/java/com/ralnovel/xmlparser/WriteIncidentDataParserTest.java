/*
 * Checks how WriteIncidentDataParser handles upload replies for school SCHOOL. The setup records
 * one incident for school 2 and two for SCHOOL, then builds the upload XML for SCHOOL. A reply
 * counting 1, a reply with no count, and a Fault reply all leave both incidents unsent; the
 * Fault's text comes back as a SAXException. A count of 2 marks the two sent incidents as synced,
 * while one recorded afterwards and school 2's stay unsent.
 */
package com.ralnovel.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnovel.datatype.DisciplineRecords;
import com.ralnovel.datatype.Incident;
import com.ralnovel.services.WriteIncidentDataService;
import com.ralnovel.util.AddIncidentsXMLBuilder;
import com.ralnovel.util.Utility;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** The upload's reply: the incidents sent are marked synced only when the server counts as many as were sent. */
@RunWith(RobolectricTestRunner.class)
public class WriteIncidentDataParserTest {

    /**
     * Parses the reply as the answer to SCHOOL's upload.
     */
    private static void reply(String xml) throws Exception {
        new WriteIncidentDataParser(DisciplineRecords.context(), new InputSource(new StringReader(xml)),
                DisciplineRecords.SCHOOL).parse();
    }

    /**
     * Number of the school's incidents not yet in sync.
     */
    private static int unsent(int school) {
        return Incident.getIncidentsNotInSync(DisciplineRecords.context(), school).size();
    }

    @Test
    public void marksTheIncidentsSyncedOnlyWhenTheCountMatches() throws Exception {
        DisciplineRecords.codes();
        Utility.saveCurrentSchoolId(DisciplineRecords.context(), 2);
        DisciplineRecords.recorded("MHB1", "S-9", "01 December,2026");   // another school's
        Utility.saveCurrentSchoolId(DisciplineRecords.context(), DisciplineRecords.SCHOOL);
        DisciplineRecords.recorded("MHB2", "S-1", "02 December,2026");
        DisciplineRecords.recorded("MHB3", "S-2", "03 December,2026");
        // Builds SCHOOL's upload from MHB2 and MHB3, the incidents the reply counts are compared
        // against.
        AddIncidentsXMLBuilder.buildXMLInputForAddIncidents(DisciplineRecords.context(), DisciplineRecords.SCHOOL);

        // 1 of 2 is a mismatch: nothing is marked and the service status is "false".
        reply("<WRSTUINC><TotalNoOfIncidentRecordsAdded>1</TotalNoOfIncidentRecordsAdded></WRSTUINC>");
        assertEquals(2, unsent(DisciplineRecords.SCHOOL));
        assertEquals("false", WriteIncidentDataService.status);
        // A reply with no count marks nothing either.
        reply("<WRSTUINC></WRSTUINC>");
        assertEquals(2, unsent(DisciplineRecords.SCHOOL));
        try {
            reply("<WRSTUINC><Fault>Server busy</Fault></WRSTUINC>");
            // Reached only if the Fault reply does not throw.
            fail();
        } catch (SAXException e) {
            assertEquals("Server busy", e.getMessage());
        }
        assertEquals(2, unsent(DisciplineRecords.SCHOOL));

        DisciplineRecords.recorded("MHB4", "S-3", "04 December,2026");   // recorded while the upload was under way
        // The count matches the 2 sent, so MHB2 and MHB3 become synced; MHB4 was not in the upload
        // and stays unsent.
        reply("<WRSTUINC><TotalNoOfIncidentRecordsAdded>2</TotalNoOfIncidentRecordsAdded></WRSTUINC>");
        assertEquals(1, unsent(DisciplineRecords.SCHOOL));
        assertEquals("MHB4", Incident.getIncidentsNotInSync(DisciplineRecords.context(), DisciplineRecords.SCHOOL).get(0).getIncidentRefNo());
        assertEquals(1, unsent(2));
        assertEquals("true", WriteIncidentDataService.status);
    }
}
