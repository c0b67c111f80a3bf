/*
 * Walks the notification composer through each check that should stop it, keeping one screen state
 * from step to step. A text message is typed first, then two students without mobile phones are
 * chosen, and then the delivery options are varied. After that the messaging service's password is
 * changed, and finally the service is stopped. expect matches a dialog exactly and dismisses it.
 * sendExpecting presses send, confirms, matches the error by its start, dismisses it, and checks
 * that the messaging service received no orders.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The send's checks: each stops the composing or the send with its message, and nothing is posted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SendNotificationsChecksTest extends MessagingTest {
    private void expect(String message) {
        assertEquals(message, host.dialogMessage());
        host.answer("positive");
    }

    /**
     * The first positive answers the send confirmation and the second dismisses the error; the
     * match is by prefix, so text after the start is not checked.
     */
    private void sendExpecting(String messageStart) {
        host.click("btnSendMsg");
        host.answer("positive");
        String shown = host.dialogMessage();
        assertTrue(shown, shown.startsWith(messageStart));
        host.answer("positive");
        // Checked after every failed send, so any send that posts an order fails the test even
        // when the right message showed.
        assertEquals(0, messaging.orders().size());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void eachCheckStopsWithItsMessage() {
        Journeys.firstRunWithAllRelations(host, server);
        Journeys.openNotifications(host);
        // With no message type ticked, skipping to the recipients is refused.
        host.click("btnSkiptoRecipients");
        expect(string(R.string.no_option_selected_msg));
        host.click("texttypeCheck");
        host.click("btnSkiptoRecipients");
        // Text is ticked but the message is still empty.
        expect("Please enter the Message Text.");
        host.type("enterTextMessage", "Picture day is Friday.");
        host.click("btnSkiptoRecipients");
        host.click("btnNext");
        // Next with no recipient option chosen.
        expect("Please select at least one option to send the notification.");

        // two students chosen one by one, neither with a mobile phone
        host.click("individualStudentList");
        host.clickInRow("recipientListStudent", 0, "studentSelect");   // Brown, Ethan
        host.clickInRow("recipientListStudent", 2, "studentSelect");   // Cohen, Benjamin
        host.click("btnDone");
        host.click("btnNext");
        host.click("btnNext");
        expect("Please select at least one option to send the message.");

        host.click("checkContactBtn");
        host.click("relationshipContacts");
        host.click("Mother");                  // ticked, and unticked again
        // Two clicks leave Mother unticked, so the send reaches the relationship check with none
        // selected.
        host.click("Mother");
        host.click("btnNext");
        sendExpecting("Please select at least one relationship by contacts.");

        host.click("btnBack");
        host.click("btnBack");                 // the recipients: the two students are still chosen
        host.click("btnNext");
        host.click("checkContactBtn");
        host.click("checkStudentBtn");
        host.click("btnNext");
        // Students only, and neither has a mobile phone, so there is no one to send to.
        sendExpecting(string(R.string.no_records_found));

        host.click("btnBack");
        host.click("checkContactBtn");
        host.click("allContacts");
        host.click("btnNext");
        // The service's password changes after setup, so the credentials the app saved are
        // refused.
        messaging.setPassword("lincoln_api", "reset-by-the-district");
        sendExpecting(string(R.string.error_user_apnotify));

        messaging.stop();
        // With the service stopped, the same send fails on reaching it instead.
        sendExpecting(string(R.string.error_url_apnotify));
    }
}
