/*
 * Checks the orders SendNotifications builds and posts, using no screen and no UI steps. Each test
 * starts a MessagingService and stores one school row, a current school id and a username.
 * settings() then runs NotificationParser over settings XML whose URLs point at that service, so
 * the notification settings are stored before the text, voice and e-mail builders read them. The
 * test stores the text message, the voice type and the sender choice before calling textXml,
 * voiceXml and emailXml in that order, then reads back what each posted. It also shows that a
 * caller id with too few digits posts no voice order.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.School;
import com.ralnovel.fragments.MessageFragment;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;
import com.ralnovel.xmlparser.NotificationParser;
import java.io.StringReader;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import standin.MessagingService;

/**
 * The orders textXml, voiceXml and emailXml build from the recipient CSV and the school's notification settings (read
 * from an action-42 reply by the app's parser), and post to the messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class SendNotificationsOrdersTest {
    /**
     * The Robolectric application, shared by the database, the preferences and the parser, so all
     * of them see the same storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MessagingService messaging;
    private SendNotifications screen;

    @Before
    public void setUp() throws Exception {
        // Started before the activity and the settings exist, because settings() puts its base URL
        // into the XML; tearDown stops it after each test.
        messaging = MessagingService.start();
        // The saved id 1 matches the id of the inserted school row and the school passed to
        // NotificationParser.
        Utility.saveCurrentSchoolId(context, 1);
        School.clearCurrentSchool();
        ContentValues school = new ContentValues();
        school.put("id", 1);
        school.put("name", "Lincoln High");
        school.put("year", "2026");
        school.put("ns_rights", "2");
        // This school number is what the text order's XML must carry as its BillCode.
        school.put("school_no", "1001");
        DBHelper.getSQLiteDatabase(context).insertWithOnConflict("Schools", null, school, 5 /* replace */);
        // The text order's project name must end with this saved username.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "jsmith").commit();
        // Built but not created, so no layout or lifecycle runs; the test calls only the
        // xml-building methods of the instance.
        screen = Robolectric.buildActivity(SendNotifications.class).get();
    }

    @After
    public void tearDown() {
        messaging.stop();
    }

    /** The notification settings as action 42 gives them, read by the app's parser. */
    private void settings(String callerId) throws Exception {
        // Only the caller id changes between calls; the voice and e-mail texts, the signature, the
        // disclaimer and the first EmailId here are what the orders below must carry.
        String xml = "<APNotify><PrimaryUrl>" + messaging.getBaseUrl() + "</PrimaryUrl><AltUrl>" + messaging.getBaseUrl()
                + "/alt</AltUrl><UserName>lincoln_api</UserName><Password>notify1001</Password><DIDShortcode>55555"
                + "</DIDShortcode><CallerID>" + callerId + "</CallerID><IntSchool>0</IntSchool><PhonePrefix>1"
                + "</PhonePrefix><TextMsg>Text</TextMsg><VoiceMsg>Buses run late.</VoiceMsg><EmailMsg>The school"
                + " is closed.</EmailMsg><VoiceMsgType>text</VoiceMsgType><EmailDispName>Lincoln Office</EmailDispName>"
                + "<EmailSubject>Closing</EmailSubject><StuPhoneFld>10</StuPhoneFld><StuMobileFld>11</StuMobileFld>"
                + "<StfPhoneFld>10</StfPhoneFld><StfMobileFld>11</StfMobileFld><StuEmailFld>12</StuEmailFld><StfSchEmailFld>20"
                + "</StfSchEmailFld><StfOwnEmailFld>21</StfOwnEmailFld>" + ALL_ON + "<UserEmail><EmailId>office@lincoln.example.org"
                + "</EmailId><EmailId>principal@lincoln.example.org</EmailId></UserEmail><Unsubscribe><Signature>Lincoln High"
                + " Office</Signature><DisclaimerText>Sent to the contacts on file.</DisclaimerText><EmailAdress>"
                + "unsubscribe@lincoln.example.org</EmailAdress></Unsubscribe></APNotify>";
        // Parsing stores these settings for school 1, the id saved in setUp, where the three
        // builders read them.
        new NotificationParser(context, new InputSource(new StringReader(xml)), false, 1).parse();
    }

    /**
     * The same Text, Voice and Email values are given for all three spec elements.
     */
    private static final String ALL_ON = "<StuSpec><Text>1</Text><Voice>111</Voice><Email>11</Email></StuSpec><StfSpec><Text>1"
            + "</Text><Voice>111</Voice><Email>11</Email></StfSpec><CntSpec><Text>1</Text><Voice>111</Voice><Email>11</Email>"
            + "</CntSpec>";

    @Test
    public void ordersCarryTheListTheMessageAndTheSchoolsSettings() throws Exception {
        // A caller id with brackets, a space and a dash: the voice order must carry only its ten
        // digits.
        settings("(217) 555-0100");
        // The stored text has an ampersand, and the text order must carry the word "and" in its
        // place.
        new APNotify().updateAPTextMessage(context, "textmsg", "Bake sale & book fair", 1);
        // A header row and one recipient; the same CSV is used for the text and the voice order.
        String csv = "PhoneNumber,Name\n2175550101,Lee;Ann\n";
        screen.textXml(csv);
        // Set before voiceXml and equal to the VoiceMsgType in the settings.
        NotificationList.getInstance().setVoiceTypeSelection("text");
        screen.voiceXml(csv);
        // With no sender chosen, the e-mail order's sender must be the first EmailId from the
        // settings.
        MessageFragment.fromUser = null;
        screen.emailXml("EmailAddress,Name\nann.lee@mail.example.org,Lee;Ann\n");

        // The orders come back in posting order, so index 0, 1 and 2 are the text, voice and
        // e-mail orders.
        List<MessagingService.Order> orders = messaging.orders();
        assertEquals(3, orders.size());
        MessagingService.Order text = orders.get(0);
        assertEquals("Bake sale and book fair", text.text);
        assertEquals("2175550101", text.recipients.get(0)[0]);
        assertTrue(text.project.startsWith("SMS ") && text.project.endsWith(" jsmith"));
        assertTrue(text.xml.contains("<BillCode>1001</BillCode>") && text.xml.contains("<ShortCode>55555</ShortCode>"));
        MessagingService.Order voice = orders.get(1);
        assertEquals("Buses run late.", voice.text);
        assertEquals("2175550100", voice.callerId);
        MessagingService.Order email = orders.get(2);
        assertEquals("office@lincoln.example.org", email.from);      // the first address when none was chosen
        // The e-mail text is the EmailMsg, the Signature, the DisclaimerText and an unsubscribe
        // line with the Unsubscribe address, joined by blank lines.
        assertEquals("The school is closed.\n\nLincoln High Office\n\nSent to the contacts on file.\n\n"
                + "To unsubscribe click here unsubscribe@lincoln.example.org", email.text);
        assertTrue(email.html.startsWith("<html><body><pre") && email.html.contains("Lincoln High Office"));

        settings("555-0100");                     // 7 digits: no valid caller id
        screen.voiceXml(csv);
        // Still three orders, so the second voiceXml call posted nothing.
        assertEquals(3, messaging.orders().size());
    }
}
