/*
 * Changes the grade levels in General settings and checks the database and student list after each
 * change. Unticking both grades is refused. Keeping only grade 9 deletes the grade 10 students,
 * leaving 7. Ticking 10 again downloads them back, up to 14.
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

/** The grade levels in General settings: a removal deletes students, an addition downloads them. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsGradesTest extends ServerTest {
    @Test
    public void removedGradesAreDeletedAndAddedOnesDownloaded() {
        Journeys.firstRun(host, server);
        // Students of the current school; `count` supplies the school id for the placeholder.
        String students = "SELECT * FROM Students WHERE school_id = ?";
        SettingsSteps.openSettings(host);
        host.click("trGeneral");
        host.click("trSelectGrade");
        // Unticking both 9 and 10 leaves no grade, which the dialog refuses.
        host.answer("9");
        host.answer("10");
        host.answer("neutral");
        assertEquals(string(R.string.no_option_selected_msg), message(host));
        host.answer("positive");
        // Ticking 9 again leaves grade 9 as the only choice.
        host.answer("9");
        host.answer("neutral");
        assertEquals(0, count(students + " AND grade_level = '10'"));
        assertEquals(7, count(students));
        host.back();
        host.back();
        // Backing out twice reaches the student list, which now shows only the 7 remaining
        // students.
        assertEquals(7, SettingsSteps.listCount(host));

        SettingsSteps.openSettings(host);
        host.click("trGeneral");
        host.click("trSelectGrade");
        host.answer("10");
        host.answer("neutral");   // 31, 25, 29, 2, then each module's screen in turn
        assertTrue(host.top() instanceof GeneralSettingsActivity);
        // The chain for the added grade must leave this shared flag cleared.
        assertFalse(DisciplineSettingsActivity.generalSettingChanged);
        assertEquals(14, count(students));
        host.back();
        host.back();
        assertEquals(14, SettingsSteps.listCount(host));
    }
}
