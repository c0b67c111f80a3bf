package com.ralnovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.ralnovel.activity.R;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without the phone app installed, its link opens the store page; the release-notes link opens its page. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentLinksTest extends MessagingTest {
    @Test
    public void linksOpenTheStorePageAndTheReleaseNotes() {
        Journeys.firstRun(host, server);
        Journeys.openNotifications(host);
        host.click("tv_download");
        Intent store = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        Uri page = store.getData();
        assertEquals("market", page.getScheme());
        assertEquals("details", page.getHost());
        assertFalse(page.getQueryParameter("id").isEmpty());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        host.click("tv_releaseNotes");
        Intent notes = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, notes.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.releasenote_url), notes.getDataString());
    }
}
