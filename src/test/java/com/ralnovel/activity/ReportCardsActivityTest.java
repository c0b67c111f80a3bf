package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import com.ralnovel.launcher.Views;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Report Cards tab, a section per course with its ratings, skills, comments and narrative. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")   // the launcher's screen: the opened section shows below its heading
public class ReportCardsActivityTest extends ServerTest {
    /**
     * Depth-first search for the first WebView under v, or null if there is none. The narrative is
     * drawn in a WebView nested inside the opened section.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void reportCardsTabShowsEachSectionsRatingsSkillsCommentsAndNarrative() {
        Journeys.firstRunWithAllModules(host, server, "Day A");
        Journeys.open(host, "S-1001");   // Martinez, Ava
        host.tab(2);
        assertTrue(host.focus() instanceof ReportCardsActivity);
        ExpandableListView list = host.focus().findViewById(R.id.elvReportCards);
        // Three sections, one row each while all are closed.
        assertEquals(3, list.getCount());
        // the summary marking periods: the first two chosen at the first run
        View english = list.getChildAt(0);
        assertEquals(Arrays.asList("ENG9\nEnglish 9 College Prep", "Smith, Ann", "Q1:", "A", "Q2:", "A-"),
                Views.texts(english));
        TextView grade = english.findViewById(R.id.txtMEXVal);
        // The grade is compared with a fresh TextView's typeface, so the check does not depend on
        // which typeface the system uses.
        assertNotEquals(new TextView(host.focus()).getTypeface(), grade.getTypeface());   // ADP.ttf

        // Opening a section inserts its detail row right below it, so the count goes from 3 to 4
        // and that row is child 1.
        list.performItemClick(english, 0, list.getItemIdAtPosition(0));
        host.pass(0.1);   // a frame: the list lays out the opened section
        assertEquals(4, list.getCount());
        // The texts come in drawing order: the period headings, then their ratings, then the
        // skills table and the comments.
        List<String> details = Views.texts(list.getChildAt(1));
        // the detailed marking periods (every one) with their ratings, the MP8 comment column among them
        assertEquals(Arrays.asList("Q1", "Q2", "MT", "S1", "Q3", "Q4", "A", "A-", "A", "A", "FIN", "CMT", "4"),
                details.subList(0, 13));
        assertEquals(Arrays.asList("Skills", "Q1", "Q2",
                "Participates in class activities", "4", "4",
                "Completes homework on time", "4", "3",
                "Reads grade-level text with understanding", "4", "4",
                "Writes clearly for different purposes", "3", "4",
                "Comments", "C1-A pleasure to have in class"), details.subList(13, details.size()));
        // The narrative is loaded into the WebView as data, not set as text, so it is read back
        // from the last data loaded.
        String narrative = shadowOf(webView(list.getChildAt(1))).getLastLoadData().data;
        assertTrue(narrative, narrative.contains("Ava is a strong reader and writer who helps classmates."));
    }
}
