/*
 * Enables demographics from Settings and answers its choices of student fields, contacts, contact
 * fields and staff fields. The test then checks what values were stored for each choice. Later
 * changes go through one dialog at a time. A removed field, relationship or staff field has its
 * stored rows deleted here without asking the server. An added field is downloaded for every
 * student counted at the start.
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

import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Demographics settings: the chosen student, contact and staff fields are downloaded; a removal is deleted here. */
@RunWith(RobolectricTestRunner.class)
public class DemographicsSettingsActivityTest extends ServerTest {
    @Test
    public void fieldChoicesDownloadAdditionsAndDeleteRemovals() {
        Journeys.firstRun(host, server);
        String values = "SELECT * FROM Student_Field_Values WHERE school_id = ? AND field_id = ";
        SettingsSteps.openSettings(host);
        host.click("cbEnableDemographics");   // 31, 25, 29, 4, 21, 9, then the choices
        host.answer("Birth Date");
        host.answer("Home Phone");
        host.answer("neutral");
        host.answer("Mother");
        host.answer("Father");
        host.answer("neutral");
        host.answer("Mobile Phone");
        host.answer("neutral");
        host.answer("neutral");   // the staff fields as proposed; then 6, 10, 37, 32
        assertTrue(host.top() instanceof SettingsActivity);
        // The field id is added to the query as a number; 13 is one row per active student, and
        // the second chosen field must have the same count.
        int students = count(values + 1);   // the active students
        assertEquals(13, students);
        assertEquals(students, count(values + 30));
        // A field not chosen yet has no stored values.
        assertEquals(0, count(values + 32));
        String contacts = "SELECT * FROM Student_Contacts WHERE school_id = ? AND relationship = ";
        assertTrue(count(contacts + "'Father'") > 0);
        String contactValues = "SELECT * FROM Contact_Global_Field_Values WHERE school_id = ? AND contact_field_id = ";
        assertTrue(count(contactValues + "'22_Mobile'") > 0);
        String staffValues = "SELECT * FROM Staff_Field_Values WHERE school_id = ? AND field_id = ";
        // Five staff values for this field with the staff fields as proposed.
        assertEquals(5, count(staffValues + 40));

        host.click("trDemographics");
        host.click("trSelectDemoFields");
        host.answer("Home Phone");
        host.answer("neutral");   // a removal: deleted here, nothing asked of the server
        assertEquals(0, count(values + 30));
        // Removing one field leaves the other chosen field's values as they were.
        assertEquals(students, count(values + 1));
        host.click("trSelectDemoFields");
        host.answer("Email");
        host.answer("neutral");   // an addition: 31, 25, 29, 6, 32
        // The added field is filled for the same students as the fields chosen at the start.
        assertEquals(students, count(values + 32));
        // The summary counts two chosen fields, one removed and one added after the first choice.
        assertEquals(string(R.string.currently) + " 2 " + string(R.string.fields), text(host, R.id.tvSelectDemoFieldsValue));

        host.click("trShowContacts");
        host.answer("Father");
        host.answer("neutral");   // removed here
        // Only the dropped relationship's contacts are deleted; the other relationship's contacts
        // stay.
        assertEquals(0, count(contacts + "'Father'"));
        assertTrue(count(contacts + "'Mother'") > 0);
        host.click("trSelectContactFields");
        host.answer("Home Email");
        host.answer("neutral");   // 31, 25, 29, 10, 32
        assertTrue(count(contactValues + "'25_HomeEmail'") > 0);
        host.click("trSelectStaffDemoFields");
        host.answer("School Email");
        host.answer("neutral");   // removed here
        assertEquals(0, count(staffValues + 40));
        // After the staff field change, field 41 must have stored values while field 40 has none.
        assertTrue(count(staffValues + 41) > 0);
    }
}
