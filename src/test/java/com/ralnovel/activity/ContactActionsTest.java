/*
 * Opens the second student's demographics and taps the action button beside a phone, a mobile, an
 * e-mail and an address row. Each tap must hand another app the intent built from that row's
 * value: dial, SMS, a chooser around a send, and a map query. With the call permission denied, the
 * dial tap sends nothing and shows a toast instead.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dial, SMS, e-mail and map from a demographics row, each the intent built from the row's value. */
@RunWith(RobolectricTestRunner.class)
public class ContactActionsTest extends ServerTest {
    @Test
    public void dialsTextsMailsAndMapsTheRowsValue() {
        Journeys.firstRunWithDemographics(host, server, false);
        host.row("student_ListView", 1);

        Intent dial = tap("217-555-0152", 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the space after tel:, so the number is compared exactly as the screen
        // builds it.
        assertEquals("tel: 217-555-0152", dial.getDataString());
        Intent sms = tap("217-555-1104", 3);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:217-555-1104", sms.getDataString());
        Intent chooser = tap("lin.chen@mail.example.org", 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"lin.chen@mail.example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent map = tap("88 Birch Lane\nSpringfield, IL 62702", 1);
        // The map query turns the row's line break into a space and drops its comma.
        assertEquals("geo:0,0?q=88 Birch Lane Springfield IL 62702", map.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        int sent = host.external.size();
        // Called once before the tap so that the toast checked afterwards can only be the one the
        // denied tap shows.
        host.newToast();
        tap("217-555-0152", 1);
        // No new intent was sent, because the denied permission stops the dial.
        assertEquals(sent, host.external.size());
        assertEquals("Please enable permissions", host.newToast());
    }

    /** Taps the button at position i of the row showing text; returns the last intent for another app. */
    private Intent tap(String text, int i) {
        // The buttons are siblings of the value's own text view in the row's layout, so i counts
        // from the row's first child, not from the first button.
        View button = ((ViewGroup) host.view(text).getParent()).getChildAt(i);
        button.performClick();
        host.settle();
        return host.external.get(host.external.size() - 1);
    }
}
