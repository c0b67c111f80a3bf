package com.ralnovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.MessagingService;

/** Channel preferences per recipient type are saved and the next send follows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class APNotifySettingsFragTest extends MessagingTest {
    @Test
    public void preferencesAreSavedAndTheNextSendFollowsThem() {
        Journeys.firstRunWithAllRelations(host, server);
        Journeys.openNotifications(host);
        host.click("settingsaction");      // Students are shown first
        host.click("tmobile");             // no text messages to students' mobiles
        host.click("specStaff");
        host.click("ealternate");          // no e-mail to staff's personal addresses
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("0", APNotify.getAPSpecs(context, "STUDENT").getText());
        assertEquals("10", APNotify.getAPSpecs(context, "STAFF").getEmail());
        assertEquals("1", APNotify.getAPSpecs(context, "CONTACT").getText());

        host.click("btnBack");
        host.click("texttypeCheck");
        host.type("enterTextMessage", "Early dismissal at noon.");
        host.click("emailtypeCheck");
        host.type("emailSubject", "Early dismissal");
        host.type("emailText", "School ends at noon today.");
        host.click("btnSkiptoRecipients");
        host.click("9");
        host.click("gsStaffCheck");
        host.click("btnNext");
        host.click("checkStudentBtn");
        host.click("btnNext");
        host.click("btnSendMsg");
        host.answer("positive");

        List<MessagingService.Order> orders = messaging.orders();
        List<String> texted = names(orders.get(0));
        assertFalse(texted.contains(" Martinez;Ava"));         // a student: text preference off
        assertTrue(texted.contains("Martinez;Elena"));         // her mother
        assertTrue(texted.contains("Smith;Ann"));              // staff
        List<String> mailed = addresses(orders.get(1));
        assertTrue(mailed.contains("ava.martinez@students.lincoln.example.org"));
        assertTrue(mailed.contains("asmith@lincoln.example.org"));
        assertFalse(mailed.contains("ann.smith@mail.example.org"));
    }

    private static List<String> names(MessagingService.Order order) {
        List<String> names = new ArrayList<>();
        for (String[] r : order.recipients) names.add(r[1]);
        return names;
    }

    private static List<String> addresses(MessagingService.Order order) {
        List<String> addresses = new ArrayList<>();
        for (String[] r : order.recipients) addresses.add(r[0]);
        return addresses;
    }
}
