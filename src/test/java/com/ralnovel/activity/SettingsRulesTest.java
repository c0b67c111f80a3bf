/*
 * Calls BaseActivity's shared helpers directly on a bare created activity. fromDateAfterToDate
 * compares d-MMM-yyyy strings, and the current_date string stands for today. isNewFieldsAdded and
 * getRemovedFields compare comma-separated lists as sets, ignoring order and spaces.
 */
package com.ralnovel.activity;

import static com.ralnovel.activity.SettingsSteps.date;
import static com.ralnovel.activity.SettingsSteps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the settings screens share: a date range, what a changed selection adds or removes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    @Test
    public void fromAfterToIsRefusedAndCurrentDateMeansToday() {
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class).create().get();
        assertTrue(a.fromDateAfterToDate("2-Mar-2026", "1-Mar-2026"));
        // Equal dates do not count as "after".
        assertFalse(a.fromDateAfterToDate("1-Mar-2026", "1-Mar-2026"));
        // Yesterday against the current-date string is not after, but tomorrow is.
        assertFalse(a.fromDateAfterToDate(date(-1), string(R.string.current_date)));
        assertTrue(a.fromDateAfterToDate(date(1), string(R.string.current_date)));
    }

    @Test
    public void onlyNewItemsCountAsAddedAndTheRestAsRemoved() {
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class).create().get();
        // The second list has only items the first has, so nothing new: "30, 1" is a subset of
        // "1,30,32".
        assertFalse(a.isNewFieldsAdded("1,30,32", "30, 1"));
        // True because 31 is not in the first list.
        assertTrue(a.isNewFieldsAdded("1,30", "1,31"));
        // Items of the first list that are missing from the second, in the first list's order:
        // with only 30 kept, "1,32" is left.
        assertEquals("1,32", a.getRemovedFields("1,30,32", "30"));
        // Every item of the first list is in the second, so nothing was removed.
        assertEquals("", a.getRemovedFields("1,30", "30,1,31"));
    }
}
