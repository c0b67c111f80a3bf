/*
 * Calls the screen's CSV builders directly on an activity that is created but never set up,
 * feeding rows that map a name to a number or an address. The US builder and the e-mail builder
 * run first. Then a school row marked international with prefix +44 is inserted into
 * APNotify_main, and the international builder runs. Each result is compared as a whole string,
 * header included.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recipient CSV rows: a school in the US keeps 10-digit numbers only, an international school puts its prefix
 * before local numbers and 011 for a '+', and e-mail rows need an address.
 */
@RunWith(RobolectricTestRunner.class)
public class SendNotificationsCsvTest {

    /**
     * Each consecutive pair of arguments becomes one single-entry row, name to value; the argument
     * count must be even or the last pair reads past the end.
     */
    private static ArrayList<HashMap<String, String>> rows(String... nameValue) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < nameValue.length; i += 2) {
            HashMap<String, String> row = new HashMap<>();
            row.put(nameValue[i], nameValue[i + 1]);
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void rowsPerKindOfSchoolAndChannel() {
        Context context = RuntimeEnvironment.getApplication();
        // get() without setup, so onCreate does not run; the builders are used as plain methods.
        SendNotifications screen = Robolectric.buildActivity(SendNotifications.class).get();
        // Numbers with ten digits once commas are removed are kept, e.g. "217,555,0105" becomes
        // 2175550105. "(217) 555-0102" is kept as typed. The seven-digit, +1 and empty entries are
        // dropped, and " Lee;Ann" keeps its leading space.
        assertEquals("PhoneNumber,Name\n2175550101, Lee;Ann\n(217) 555-0102,Roe;Al\n2175550105,Ray;Cy\n",
                screen.sendersListNotInternational(rows(" Lee;Ann", "2175550101", "Roe;Al", "(217) 555-0102",
                        "Kim;Jo", "555-0103", "Fox;Di", "+1 217 555 0104", "Day;Bo", "", "Ray;Cy", "217,555,0105"), "text"));
        // The comma in "Lee, Ann" becomes a semicolon so it cannot split the CSV columns; Roe has
        // no address and is dropped.
        assertEquals("EmailAddress,Name\nann.lee@mail.example.org,Lee; Ann\n",
                screen.sendersListEmail(rows("Lee, Ann", "ann.lee@mail.example.org", "Roe;Al", ""), "email"));

        Utility.saveCurrentSchoolId(context, 1);
        ContentValues school = new ContentValues();           // the school's notification settings: international
        school.put("schoolid", 1);
        school.put("intschool", "1");
        school.put("phoneprefix", "+44");
        DBHelper.getSQLiteDatabase(context).insert("APNotify_main", null, school);
        // A local number gets 011 plus the prefix digits: 7700900123 becomes 011447700900123. "+33
        // 1 23 45 67 89" becomes 011 followed by its digits, and "n/a" is dropped.
        assertEquals("PhoneNumber,Name\n011447700900123,Hill;Jo\n01133123456789,Roux;Lea\n",
                screen.sendersListInternational(rows("Hill;Jo", "7700900123", "Roux;Lea", "+33 1 23 45 67 89",
                        "Nobody;No", "n/a"), "text"));
    }
}
