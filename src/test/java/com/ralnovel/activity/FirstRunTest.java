/*
 * Runs the full first-run journey with every module and checks the end state. The student list
 * holds 14 rows and each module table has rows. The server saw the setup requests in a fixed
 * order, the first-run flag is cleared, and a login-expiry warning alarm is scheduled about the
 * stored expiry after the login time.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.receiver.WarningAlarmReceiver;
import com.ralnovel.util.DBHelper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Registration, first login, the setup chain and the first full download end on the student list. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends ServerTest {
    /**
     * Every table listed here must hold at least one row after the first full download.
     */
    private static final String[] TABLES = { "Students", "Staff", "Student_Field_Values", "Staff_Field_Values",
            "Student_Contacts", "Contacts", "Contact_Global_Field_Values", "Contact_Local_Field_Values", "Attendance_Codes",
            "Student_Attendance", "Staff_Attendance", "Section_Info", "Section_Grades", "Skill_Info", "Skill_Grades",
            "Comment", "Narrative", "Schedules", "ScheduleTime", "Infraction_Codes", "Penalty_Codes", "Action_Codes",
            "Served_Codes", "Location_Codes", "Student_Incidents", "Incident_Image" };

    /** The number of rows of a table of the app's database. */
    public static int rows(String table) {
        // Counts with `SELECT COUNT(*)` on the app's database. The table name is joined straight
        // into the SQL, so only fixed names from this test are passed.
        SQLiteDatabase db = DBHelper.getSQLiteDatabase(RuntimeEnvironment.getApplication());
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            // A COUNT query always yields exactly one row, so column 0 of the first row is the
            // count.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void firstRunDownloadsEveryModuleAndEndsOnTheChosenGradesStudents() {
        Journeys.firstRunAllModules(host, server);
        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals(14, ((ListView) host.view("student_ListView")).getCount());
        for (String table : TABLES) {
            assertTrue(table + " is empty", rows(table) > 0);
        }
        // The slice starts at the first settings post, so registration and login requests before
        // it are not compared. If that method is absent, `indexOf` gives -1 and `subList` throws.
        List<String> methods = server.asked();
        assertEquals("[2013POSTAPPSETTINGS, 2012GS, 2012GS, 2012GST, 2012GSFieldData, 2012GSTUCNTS, 2012GSTFieldData,"
                + " 2012ATC, 2012STUAT, 2012STAFFAT, 2012GSECTINFO, 2012SECTIONGRADES, 2012SECTIONGRADES, 2012GSKINFO,"
                + " 2012SKILLGRADES, 2012GRCMTS, 2012NARRATIVE, 2012GETSC, 2012GETSCT, 2012DSCODES, 2012STUINC,"
                + " 2012MOBILESYNCUPDATE]",
                methods.subList(methods.indexOf("2013POSTAPPSETTINGS"), methods.size()).toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.getBoolean("FIRSTRUN", true));
        // The stored expiry, in minutes, must equal the login validity.
        int expiry = prefs.getInt("expiry_time", 0);
        assertEquals(expiry, prefs.getInt("login_validity", 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm must target the warning receiver.
        ShadowAlarmManager.ScheduledAlarm warning = alarms.peekNextScheduledAlarm();
        assertEquals(WarningAlarmReceiver.class.getName(),
                shadowOf(warning.operation).getSavedIntent().getComponent().getClassName());
        // Integer division truncates to whole minutes. For example, a trigger 1,799,000 ms after
        // login gives 29, which still passes for an expiry of 30 through the one-minute tolerance.
        long minutes = (warning.getTriggerAtMs() - prefs.getLong("loggedin_time", 0)) / 60000;
        assertTrue(minutes >= expiry - 1 && minutes <= expiry + 1);
    }
}
