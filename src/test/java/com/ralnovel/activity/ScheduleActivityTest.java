/*
 * Sets the device clock to 10:25 before starting the SchoolWebService, then runs the first setup
 * with every module. It opens a student's Schedule tab and reads each row through the list's
 * adapter, checking both the shown texts and which rows carry the current-period backgrounds. It
 * steps to the next rotation day, then repeats the checks for a staff member. tearDown closes the
 * host, stops the server and resets the clock, so no later test inherits the fixed time.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.ralnovel.launcher.AppHost;
import com.ralnovel.launcher.DeviceClock;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.Views;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.SchoolWebService;

/** The Schedule tab of a student and of a staff member, the period running now highlighted on the current day. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    private SchoolWebService server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // 10:25 falls inside 09:40 to 11:10, the second row's times, so row 1 is the only row
        // expected to be highlighted on the current day.
        DeviceClock.show(DeviceClock.today(10, 25));   // the device's clock reads 10:25, in the second period
        server = SchoolWebService.start();
    }

    @After
    public void tearDown() {
        // The host is closed before the server stops, and the clock is reset last.
        host.close();
        server.stop();
        DeviceClock.reset();
    }

    private ListView periods() {
        return host.focus().findViewById(R.id.lvSchedule);
    }

    private String day() {
        return ((TextView) host.focus().findViewById(R.id.tvDayName)).getText().toString();
    }

    /** Row n of the list, as its adapter makes it for the list. */
    private View row(int n) {
        // A null convertView makes the adapter build a fresh row for position n, so the check does
        // not depend on which rows the ListView has laid out.
        return periods().getAdapter().getView(n, null, periods());
    }

    private List<String> period(int n) {
        return Views.texts(row(n));
    }

    /** Whether period n shows the current period's strips. */
    private boolean highlighted(int n) {
        View row = row(n);
        // Backgrounds are compared by constant state because each inflation yields its own
        // Drawable instance. A row counts as highlighted only when both the time strip and the
        // course strip match.
        return row.findViewById(R.id.timeLayout).getBackground().getConstantState()
                .equals(host.focus().getDrawable(R.drawable.lang_stripactive).getConstantState())
                && row.findViewById(R.id.courseLayout).getBackground().getConstantState()
                .equals(host.focus().getDrawable(R.drawable.highlight_strip).getConstantState());
    }

    @Test
    public void scheduleTabShowsTheDaysPeriodsWithTheCurrentOneHighlighted() {
        Journeys.firstRunWithAllModules(host, server, "Day A");
        Journeys.open(host, "S-1001");   // Martinez, Ava
        host.tab(3);
        assertTrue(host.focus() instanceof ScheduleActivity);
        assertEquals("Day A", day());
        assertEquals(4, periods().getCount());
        assertEquals(Arrays.asList("08:00", "09:30", "English 9", "Room 101", "Smith, Ann"), period(0));
        assertEquals(Arrays.asList("09:40", "11:10", "Algebra I", "Room 204", "Taylor, Robert"), period(1));
        // A period with no course shows only its two times; no course, room or teacher text
        // appears.
        assertEquals(Arrays.asList("11:50", "13:20"), period(2));
        assertEquals(Arrays.asList(false, true, false, false),
                Arrays.asList(highlighted(0), highlighted(1), highlighted(2), highlighted(3)));

        host.focus().findViewById(R.id.btnNextDay).performClick();
        // settle lets the click's update finish before the label and list are read.
        host.settle();
        assertEquals("Day B", day());
        assertEquals(Arrays.asList("08:00", "09:30", "Biology", "Room 310", "Lopez, Maria"), period(0));
        assertEquals(Arrays.asList("09:40", "11:10"), period(1));
        // On Day B neither row is highlighted, although 09:40 to 11:10 still contains 10:25: the
        // highlight only appears on the current day.
        assertEquals(Arrays.asList(false, false), Arrays.asList(highlighted(0), highlighted(1)));

        host.back();
        host.click("tvStaffHeader");
        Journeys.open(host, "T-502");   // Taylor, Robert: Algebra I on day A, Geometry on day B
        // A staff member's schedule is on tab 2, where a student's is on tab 3.
        host.tab(2);
        assertTrue(host.top() instanceof StaffTabBarActivity);
        assertEquals("Day A", day());
        // A staff row has four texts, with no teacher name after the room.
        assertEquals(Arrays.asList("09:40", "11:10", "Algebra I", "Room 204"), period(1));
        assertTrue(highlighted(1));
        ((BaseActivity) host.focus()).switchTabInActivity(1);   // as a module screen moves its host to another tab
        host.settle();
        // Tab 1 of the staff host is the attendance screen.
        assertTrue(host.focus() instanceof AttendanceActivity);
    }
}
