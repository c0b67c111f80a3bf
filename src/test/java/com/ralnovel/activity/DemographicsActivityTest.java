/*
 * Seeds one student's records directly, with no server, and opens the demographics screen twice.
 * With the address settings on, each address is one row with a street part and a city line. With
 * both turned off, the student address and the primary contact's address split into one labelled
 * row per part. The contact marked Primary is listed first in both views.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.launcher.AppHost;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the demographics view rests on: the primary contact first, addresses folded into one row only when enabled. */
@RunWith(RobolectricTestRunner.class)
public class DemographicsActivityTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void foldsAddressesWhenEnabledAndPutsThePrimaryContactFirst() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The screen reads the app's current student when it is created, so this must be set
        // before open.
        RalnoVelApp.getInstance().setStudent(SchoolRecords.seed(ctx));
        Activity folded = open();
        // Folded, the student address is the street above a line of state and zip, because the
        // empty city adds nothing.
        assertEquals(Arrays.asList("Birth Date", "01/02/2010", "Student Address", "12 Main St\nNJ 07001", "Home Phone", "555-0100"),
                Rows.texts(folded.findViewById(R.id.dg_table_sublyt)));
        // The primary contact's extra address lines come before the street, joined by commas; the
        // other contact has no extra lines, so only the street shows.
        assertEquals(Arrays.asList("Mother : ", "Doe, Mary", "Primary", "Contact Address", "Apt 4, Rear, 5 Oak Rd\nSpringfield, IL 62701",
                "Mobile Phone", "555-0200", "Father : ", "Doe, John", "Contact Address", "5 Oak Rd\nSpringfield, IL 62701",
                "Mobile Phone", "555-0300"), Rows.texts(folded.findViewById(R.id.dg_cntct_table_lyt)));

        DemographicsSettings settings = DemographicsSettings.getDemographicsSettings(ctx, 1);
        settings.setAddressEnabled(false);
        settings.setContactAddressEnabled(false);
        // A new activity is built so that its rows are made with the address settings turned off.
        Activity unfolded = open();
        // An empty city still gets its label row, with no value text after it.
        assertEquals(Arrays.asList("Birth Date", "01/02/2010", "Street", "12 Main St", "City", "State", "NJ", "Zip", "07001",
                "Home Phone", "555-0100"), Rows.texts(unfolded.findViewById(R.id.dg_table_sublyt)));
        assertEquals(Arrays.asList("Mother : ", "Doe, Mary", "Primary", "Address Line 1", "Apt 4", "Address Line 2", "Rear",
                "Street", "5 Oak Rd", "City", "Springfield", "State", "IL", "Zip", "62701", "Mobile Phone", "555-0200"),
                Rows.texts(unfolded.findViewById(R.id.dg_cntct_table_lyt)).subList(0, 17));
    }

    private Activity open() {
        // setup takes the activity through creation to the resumed state before the rows are read.
        Activity a = Robolectric.buildActivity(DemographicsActivity.class).setup().get();
        host.settle();
        return a;
    }
}
