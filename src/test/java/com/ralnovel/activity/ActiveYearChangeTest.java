package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.util.DBHelper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After the server moved the school to a new year, the next login runs the General settings cascade again. */
@RunWith(RobolectricTestRunner.class)
public class ActiveYearChangeTest extends ServerTest {
    @Test
    public void newActiveYearReDownloadsTheSchoolAtTheNextLogin() {
        Journeys.firstRunAllModules(host, server);
        host.back();
        host.answer("Yes");
        server.setRecord("schools", "name", "Lincoln High", "year", "2027");
        // Requests counted so far, so only those made after the year change are checked below.
        int before = server.asked().size();
        host.start();
        host.pass(3);
        Journeys.login(host, Journeys.PASSWORD);

        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals(14, ((ListView) host.view("student_ListView")).getCount());
        try (Cursor c = DBHelper.getSQLiteDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT year, data_synced FROM Schools", null)) {
            c.moveToFirst();
            assertEquals("2027", c.getString(0));
            // data_synced "T" shows the cascade for the new year completed.
            assertEquals("T", c.getString(1));
        }
        // the stand-in refuses a request for a year it does not hold, so each of these was asked for 2027
        List<String> methods = server.asked().subList(before, server.asked().size());
        // The login and settings calls must come first and in this order; the module downloads are
        // checked only for presence, in any order.
        assertEquals("[2012MOBILELOGIN, 2012GS, 2012GS, 2012GST, 2012DB, 2012GSFieldData]", methods.subList(0, 6).toString());
        for (String module : new String[] { "2012STUAT", "2012SECTIONGRADES", "2012GETSC", "2012STUINC", "2012MOBILESYNCUPDATE" }) {
            assertTrue(module, methods.contains(module));
        }
    }
}
