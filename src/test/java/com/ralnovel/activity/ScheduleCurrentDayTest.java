package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rotation-day arithmetic of BaseActivity.onResume: one step per change of date, however many days passed,
 * forward when the date is later than the reference date and back when it is earlier, wrapping around the days. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCurrentDayTest {
    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri"};
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Today shifted by amount in the given field, written in the dd-MM-yyyy form the settings
     * store.
     */
    private static String date(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
    }

    /** The schedule screen resumes with the given day current since the given reference date. */
    private ScheduleSettings resume(ActivityController<ScheduleActivity> screen, String day, String referenceDate)
            throws ADPException {
        // Pausing first makes resume run onResume again with the new settings.
        screen.pause();
        ScheduleSettings settings = ScheduleSettings.getScheduleSettings(context, 1);
        settings.setCurrRotationday(day);
        settings.setReferenceDate(referenceDate);
        settings.save(1);
        screen.resume();
        return settings;
    }

    @Test
    public void rotationDayStepsOncePerDateChangeAndWraps() throws Exception {
        Utility.saveCurrentSchoolId(context, 1);
        SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
        // Five days of rotation 2, all with CurrentDay 0, so the settings alone say which day is
        // current.
        for (String day : DAYS) {
            ContentValues cv = new ContentValues();
            cv.put("DayName", day);
            cv.put("CurrentDay", 0);
            cv.put("school_id", 1);
            cv.put("rotation_id", 2);
            db.insertOrThrow("RotationDays", null, cv);
        }
        ScheduleSettings settings = ScheduleSettings.getScheduleSettings(context, 1);
        settings.setEnable(true);
        settings.setCurrRotation("2");
        settings.setCurrRotationday("Wed");
        settings.save(1);
        Student student = new Student();
        student.setStudentId(1);
        student.setRecordId("1001");
        // The schedule screen reads the current student, so one is set before it is built.
        RalnoVelApp.getInstance().setStudent(student);
        ActivityController<ScheduleActivity> screen = Robolectric.buildActivity(ScheduleActivity.class).setup();

        // Each step resets the reference date to today.
        String today = date(Calendar.DAY_OF_MONTH, 0);
        assertEquals("Wed", settings.getCurrRotationday());   // the same date: no step
        // a Friday's day seen three days later, after a week end: one step, wrapping to the first day
        settings = resume(screen, "Fri", date(Calendar.DAY_OF_MONTH, -3));
        assertEquals("Mon", settings.getCurrRotationday());
        // Ids count from 1 in the rotation's order, Mon 1 to Fri 5.
        assertEquals(1, settings.getCurrRotationdayID());
        assertEquals(today, settings.getReferenceDate());
        // a reference date in last December: a later year counts before a smaller month or day
        settings = resume(screen, "Tue", "31-12-" + (Calendar.getInstance().get(Calendar.YEAR) - 1));
        assertEquals("Wed", settings.getCurrRotationday());
        // the clock set back before the reference date: one step back, wrapping to the last day
        settings = resume(screen, "Mon", date(Calendar.MONTH, 1));
        assertEquals("Fri", settings.getCurrRotationday());
        assertEquals(5, settings.getCurrRotationdayID());
        assertEquals(today, settings.getReferenceDate());
        // as saved
        ScheduleSettings.clear();
        assertEquals("Fri", ScheduleSettings.getScheduleSettings(context, 1).getCurrRotationday());
    }
}
