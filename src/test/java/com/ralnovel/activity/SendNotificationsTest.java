/*
 * Runs the whole notification flow through the UI, using the host and server from MessagingTest.
 * After a first run with all relations, the user fills in a text, a voice message and an e-mail,
 * picks a sender, chooses grade 10 and also ticks its students, then sends and confirms. The test
 * then reads the three orders the messaging service got, in posting order. It checks their types
 * (ML, VL, EB), texts and recipients, and that the closing dialog gives each order's id.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.MessagingService;

/** A text, a voice message and an e-mail to a grade's students and household contacts are posted as orders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SendNotificationsTest extends MessagingTest {
    @Test
    public void textVoiceAndEmailToAGradeArePostedAndTheirJobIdsShown() {
        Journeys.firstRunWithAllRelations(host, server);
        Journeys.openNotifications(host);
        host.click("texttypeCheck");
        host.type("enterTextMessage", "School is closed tomorrow.");
        host.click("voicetypeCheck");
        host.type("enterText", "School is closed tomorrow because of the storm.");
        host.click("emailtypeCheck");
        host.type("emailName", "Lincoln Office");
        host.type("emailSubject", "Closing");
        host.type("emailText", "The school is closed.");
        // The sender picked here is the address the e-mail order's from field must match.
        host.row("fromEmail", 1);
        host.click("btnSkiptoRecipients");
        // The existing comments name the choices; the recipient counts asserted below follow from
        // grade 10's data as the server gives it.
        host.click("10");                  // grade 10: its students' contacts
        host.click("btnNext");
        host.click("checkStudentBtn");     // and the students themselves; contacts: household, all
        host.click("btnNext");
        // The review screen shows the typed text before anything is sent.
        assertEquals("School is closed tomorrow.", ((TextView) host.view("textMessage")).getText().toString());
        host.click("btnSendMsg");
        // The sends happen only after this positive answer on the confirm dialog.
        host.answer("positive");

        List<MessagingService.Order> orders = messaging.orders();
        assertEquals(3, orders.size());
        MessagingService.Order text = orders.get(0);
        MessagingService.Order voice = orders.get(1);
        MessagingService.Order email = orders.get(2);
        assertEquals("ML", text.type);
        assertEquals("School is closed tomorrow.", text.text);
        // rows() sorts, so this list is in string order, not posting order. The match is exact, so
        // the dashes in some numbers and the space after the comma in others must come through as
        // the order carries them.
        assertEquals(List.of("217-555-1111,Garcia;Carlos", "217-555-1112,Garcia;Rosa", "217-555-1113,Nguyen;Thanh",
                "217-555-1114,Rossi;Marco", "217-555-1115,Rossi;Giulia", "217-555-1116,Okafor;Ngozi",
                "217-555-1117,Kowalski;Peter", "217-555-1118,Lee;Jennifer", "217-555-1120,Cohen;Rachel",
                "2175550158, Nguyen;Lucas", "2175550159, Rossi;Isabella", "2175550160, Garcia;Mason",
                "2175550161, Okafor;Amelia", "2175550162, Kowalski;James", "2175550163, Lee;Harper"), rows(text));
        assertEquals("VL", voice.type);
        assertEquals("School is closed tomorrow because of the storm.", voice.text);
        // the students' mobile and home phones, their contacts' mobile, home and work phones
        assertEquals(36, voice.recipients.size());
        assertTrue(rows(voice).contains("217-555-0108,Nguyen;Thanh"));
        assertEquals("EB", email.type);
        assertEquals("principal@lincoln.example.org", email.from);
        assertEquals("Lincoln Office", email.displayName);
        assertEquals("Closing", email.subject);
        assertTrue(email.text.startsWith("The school is closed.\n\nLincoln High School Office"));
        // the grade's 7 students' e-mails, their household contacts' 9 home and 2 work addresses
        assertEquals(18, email.recipients.size());
        assertTrue(rows(email).contains("cgarcia@work.example.org,Garcia;Carlos"));
        // The dialog joins one line per order with blank lines, and each line gives that order's
        // id.
        assertEquals("Text message has been submitted successfully as Job ID: #" + text.id
                + "\n\nVoice message has been submitted successfully as Job ID: #" + voice.id
                + "\n\nE-Mail message has been submitted successfully as Job ID: #" + email.id, host.dialogMessage());
    }

    /**
     * Joins the first two fields of each recipient with a comma and sorts the result. Comparisons
     * then ignore posting order and any later fields.
     */
    private static List<String> rows(MessagingService.Order order) {
        List<String> rows = new ArrayList<>();
        for (String[] r : order.recipients) rows.add(r[0] + "," + r[1]);
        Collections.sort(rows);
        return rows;
    }
}
