/*
 * Opens student and staff records from the list and reads each tab host: which tabs are visible
 * and enabled, which child activity is current, and that the child lives inside the host's tab
 * content. The tab chosen on one record decides where the next record opens, including a staff
 * record after switching the list with its header.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A student row opens TabBarActivity, a staff row StaffTabBarActivity, on the tabs the module settings enable. */
@RunWith(RobolectricTestRunner.class)
public class RecordTabsTest extends ServerTest {
    @Test
    public void opensRecordsOnTheEnabledTabsAndRemembersTheLast() {
        Journeys.firstRunWithDemographics(host, server, true);
        host.row("student_ListView", 1);
        TabActivity record = (TabActivity) host.top();
        assertTrue(record instanceof TabBarActivity);
        Activity demographics = record.getCurrentActivity();
        assertTrue(demographics instanceof DemographicsActivity);
        assertSame(record, demographics.getParent());
        // The child's window is placed in the host's tabcontent frame and laid out, not started as
        // a separate screen.
        assertSame(record.findViewById(android.R.id.tabcontent), demographics.getWindow().getDecorView().getParent());
        assertTrue(demographics.getWindow().getDecorView().getHeight() > 0);
        TabWidget tabs = record.getTabWidget();
        assertEquals(Arrays.asList(true, true, false, false, false), enabled(tabs));
        // The third tab is disabled; its label, the RelativeLayout's second child, is drawn dark
        // gray.
        assertEquals(Color.DKGRAY, ((TextView) ((RelativeLayout) tabs.getChildAt(2)).getChildAt(1)).getCurrentTextColor());

        // Tapping the disabled tab keeps Demographics as the current activity.
        host.tab(2);
        assertSame(demographics, record.getCurrentActivity());
        host.tab(1);
        assertTrue(record.getCurrentActivity() instanceof AttendanceActivity);
        assertSame(record, record.getCurrentActivity().getParent());

        host.back();
        assertTrue(host.top() instanceof StudentListActivity);
        host.row("student_ListView", 3);
        // Row 3 opens on Attendance, the tab picked on the previous record.
        assertTrue(((TabActivity) host.top()).getCurrentActivity() instanceof AttendanceActivity);

        host.back();
        host.click("tvStaffHeader");
        host.row("student_ListView", 0);
        TabActivity staff = (TabActivity) host.top();
        assertTrue(staff instanceof StaffTabBarActivity);
        assertEquals(Arrays.asList(true, true, false), enabled(staff.getTabWidget()));
        assertTrue(staff.getCurrentActivity() instanceof AttendanceActivity);
        host.tab(0);
        assertTrue(staff.getCurrentActivity() instanceof DemographicsActivity);
        assertSame(staff, staff.getCurrentActivity().getParent());
    }

    /**
     * Lists isEnabled for visible tabs only, in order; hidden tabs are skipped, so the student
     * record's five-entry list means five visible tabs, whatever getTabCount returns.
     */
    private static List<Boolean> enabled(TabWidget tabs) {
        List<Boolean> enabled = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getChildTabViewAt(i).getVisibility() == View.VISIBLE) enabled.add(tabs.getChildTabViewAt(i).isEnabled());
        }
        return enabled;
    }
}
