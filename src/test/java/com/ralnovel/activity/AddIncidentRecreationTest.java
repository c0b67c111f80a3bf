/*
 * Gives a new incident an infraction and two places, recreates the screen, then deletes one place
 * through its rebuilt row. The saved incident must keep only the other place.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;

import com.ralnovel.datatype.Incident;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recording an incident across a recreated screen: the rows rebuilt from the kept incident delete their own detail. */
@RunWith(RobolectricTestRunner.class)
public class AddIncidentRecreationTest extends ServerTest {
    @Test
    public void rowsRebuiltAfterARecreationDeleteTheirOwnDetail() {
        Journeys.firstRunWithDiscipline(host, server);
        host.row(null, IncidentSteps.KOWALSKI);
        host.click("btnAddIncident");
        IncidentSteps.add(host, "Infraction");
        IncidentSteps.pick(host, "Fighting");
        IncidentSteps.add(host, "Place");
        IncidentSteps.pick(host, "Gymnasium");
        IncidentSteps.add(host, "Place");
        IncidentSteps.pick(host, "Cafeteria");
        // With two details of the same kind in place, a rebuilt row that removed the wrong one
        // would leave the place deleted here instead of the other.
        host.recreate();

        IncidentSteps.delete(host, "Gymnasium");
        Incident saved = IncidentSteps.unsent().get(0);
        assertEquals(1, saved.getPlaces().size());
        assertEquals("Cafeteria", saved.getPlaces().get(0).getName());
    }
}
