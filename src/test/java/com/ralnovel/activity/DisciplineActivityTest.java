/*
 * Opens a student's Discipline tab after a first run with discipline data. The test checks the
 * penalty summary and the incident list, then follows a row to the incident-details tab and the
 * add button to the add tab. After each visit it presses back and confirms the Discipline tab,
 * index 4, is current again.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A student's incidents and penalty totals on the Discipline tab; a row opens tab 5, "add" tab 6, back returns. */
@RunWith(RobolectricTestRunner.class)
public class DisciplineActivityTest extends ServerTest {
    /**
     * Assumes the top screen is a `TabActivity`; any other screen fails with a
     * `ClassCastException`.
     */
    private int tab() {
        return ((TabActivity) host.top()).getTabHost().getCurrentTab();
    }

    @Test
    public void listsTheIncidentsAndOpensThemAndTheAddTab() {
        Journeys.firstRunWithDiscipline(host, server);
        // Row 13 of the student list is Williams, Noah.
        host.row(null, IncidentSteps.WILLIAMS);
        assertTrue(host.focus() instanceof DisciplineActivity);

        // Detention: one detention assigned, one served; the verbal warning carries no penalty
        LinearLayout penalties = (LinearLayout) host.view("lytPenalties");
        // Only the detention produces a penalty row, since the warning carries none.
        assertEquals(1, penalties.getChildCount());
        assertEquals("Detention", text(penalties.getChildAt(0), R.id.tvInfraction));
        assertEquals("Total 1, pending 0", text(penalties.getChildAt(0), R.id.tvDate));

        ListView list = (ListView) host.view("lvIncidents");
        // Two incidents in all, with the tardy one as the first visible row.
        assertEquals(2, list.getCount());
        assertEquals("Tardy to class", text(list.getChildAt(0), R.id.tvInfraction));

        host.row("lvIncidents", 0);
        // Opening a row selects the incident shared through `BaseActivity` and switches to the
        // details tab.
        assertEquals(Common.TAB_INCIDENT_DETAILS, tab());
        assertEquals("LH-0002", BaseActivity.selectedIncident.getIncidentRefNo());
        assertFalse(IncidentDetailsActivity.fromDisciplineMainScreen);   // set by the row, taken by the tab
        assertTrue(IncidentSteps.shows(host, "Late again after a warning; detention assigned."));
        assertTrue(IncidentSteps.shows(host, "One detention"));
        // a synced incident: no "+", no delete or date icons
        assertEquals(View.GONE, host.view("ivAddPicture").getVisibility());
        assertFalse(host.view("ivAddIncidentCode").hasOnClickListeners());

        host.back();
        // Back returns to the Discipline tab rather than leaving the student.
        assertEquals(4, tab());
        host.click("btnAddIncident");
        assertEquals(Common.TAB_ADD_INCIDENT_DETAILS, tab());
        // The add tab starts empty and shows nothing of the existing incident.
        assertFalse(IncidentSteps.shows(host, "Tardy to class"));
        host.back();
        assertEquals(4, tab());
        // Leaving the add tab without saving leaves the list at two incidents.
        assertEquals(2, ((ListView) host.view("lvIncidents")).getCount());
    }

    /**
     * Reads the text of one child view of a list or penalty row by its id.
     */
    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }
}
