/*
 * Checks which ratings a report card section shows. Detailed marking periods pick ratings by
 * column number, and summary ones by the marking period's name. It stores four marking periods for
 * school 1 and builds one section whose five ratings are named like those periods. It then
 * compares the texts of the adapter's group and child views.
 */
package com.ralnovel.adapter;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.FrameLayout;
import com.ralnovel.datatype.Rating;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.Section;
import com.ralnovel.launcher.Views;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which ratings a section shows: the detailed marking periods pick ratings by their column's number, the summary ones
 * by the marking period's name. */
@RunWith(RobolectricTestRunner.class)
public class ReportCardAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void selectedMarkingPeriodsPickTheRatingsShown() throws Exception {
        Utility.saveCurrentSchoolId(context, 1);
        SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
        // Each pair is the marking period id (its column number) and its name; there is no period
        // 4.
        String[][] periods = {{"1", "Q1"}, {"2", "Q2"}, {"3", "CMT"}, {"5", "FIN"}};
        for (String[] p : periods) {
            ContentValues cv = new ContentValues();
            cv.put("id", p[0]);
            cv.put("name3char", p[1]);
            cv.put("type", "1");
            cv.put("school_id", 1);
            db.insertOrThrow("Course_MarkingPeriods", null, cv);
        }
        ArrayList<Rating> ratings = Rating.getRatings(new ArrayList<>(Arrays.asList("A", "B+", "2", "X", "C")));
        for (String[] p : periods) ratings.get(Integer.parseInt(p[0]) - 1).setName(p[1]);
        Section section = new Section();
        section.setCourse_number("ENG9");
        section.setCourse_description("English 9");
        // With no staff, the group header holds only the course number and description.
        section.setStaff(null);
        section.setCourseRatings(ratings);
        ReportCardsSettings settings = ReportCardsSettings.getReportCardsSettings(context, 1);
        // Detailed 1,3,5 selects columns 1, 3 and 5, giving Q1/A, CMT/2 and FIN/C. Summary 2,5
        // matches the periods named Q2 and FIN, giving B+ and C.
        settings.setSelectedDetailedCourseMarkingPeriods("1,3,5");
        settings.setSelectedSummaryCourseMarkingPeriods("2,5");

        ReportCardAdapter adapter = new ReportCardAdapter(context, new ArrayList<>(Arrays.asList(section)), settings);
        FrameLayout parent = new FrameLayout(context);
        // The group view lists the header, then each summary name with ":" followed by its value.
        // The child view lists the detailed names first, then their values.
        assertEquals(Arrays.asList("ENG9\nEnglish 9", "Q2:", "B+", "FIN:", "C"),
                Views.texts(adapter.getGroupView(0, false, null, parent)));
        assertEquals(Arrays.asList("Q1", "CMT", "FIN", "A", "2", "C"),
                Views.texts(adapter.getChildView(0, 0, true, null, parent)));
    }
}
