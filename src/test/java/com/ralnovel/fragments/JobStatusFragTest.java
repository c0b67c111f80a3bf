package com.ralnovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.widget.TextView;
import com.ralnovel.activity.R;
import com.ralnovel.activity.SendNotifications;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.MessagingService;

/** The drawer's Reports item shows the jobs sent from the screen, newest first; Back returns to the message. */
@RunWith(RobolectricTestRunner.class)
public class JobStatusFragTest extends MessagingTest {
    @Test
    public void reportsShowsTheJobsSent() {
        Journeys.firstRunWithAllRelations(host, server);
        Journeys.openNotifications(host);
        host.row("list_slidermenu_apnotify", 3);
        FragmentManager fragments = ((SendNotifications) host.top()).getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.jobStatusFragment).isVisible());
        assertFalse(fragments.findFragmentById(R.id.msgFragment).isVisible());
        host.view(RuntimeEnvironment.getApplication().getString(R.string.job_status_msg));
        host.click("btnBack");
        assertTrue(fragments.findFragmentById(R.id.msgFragment).isVisible());
        assertFalse(fragments.findFragmentById(R.id.jobStatusFragment).isVisible());

        send("texttypeCheck", "enterTextMessage", "School is closed tomorrow.");
        send("voicetypeCheck", "enterText", "School is closed tomorrow because of the storm.");
        List<MessagingService.Order> orders = messaging.orders();
        host.row("list_slidermenu_apnotify", 3);
        assertEquals("Voice message has been submitted successfully as Job ID: #" + orders.get(1).id
                + "\n\nText message has been submitted successfully as Job ID: #" + orders.get(0).id,
                ((TextView) host.view("tvJobStatus")).getText().toString());
    }

    /** One message to grade 10's students, sent, and its result dialog closed. */
    private void send(String type, String field, String text) {
        host.click(type);
        host.type(field, text);
        host.click("btnSkiptoRecipients");
        host.click("10");
        host.click("btnNext");
        host.click("checkStudentBtn");
        host.click("btnNext");
        host.click("btnSendMsg");
        host.answer("positive");
        host.answer("positive");
    }
}
