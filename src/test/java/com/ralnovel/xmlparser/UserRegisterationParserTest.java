/*
 * Checks under Robolectric what UserRegisterationParser returns for a reply and what it leaves in
 * the app's default shared preferences. A successful reply returns its REG text, saves APUSERNAME,
 * splits EXPIRYTIME into expiry and grace times and sets the settings-saved flag. A refusal still
 * returns its REG text and clears that flag. A FAULT reply is thrown as a SAXException carrying
 * its Fault_String.
 */
package com.ralnovel.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.ralnovel.util.Utility;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** The registration reply (action 30): its answer, the lifetime split into expiry and grace time, the saved-settings flag. */
@RunWith(RobolectricTestRunner.class)
public class UserRegisterationParserTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Nothing clears these between the replies below, so the second reply's checks only pass if
     * parsing overwrites the values the first one stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private String parse(String xml) throws Exception {
        return new UserRegisterationParser(app, new InputSource(new StringReader(xml))).parse();
    }

    @Test
    public void registrationReplyIsReadAndItsLifetimeSplit() throws Exception {
        // The odd minute is dropped by integer halving: 61 / 2 = 30 minutes, so 30 × 60 = 1800
        // seconds for both expiry and grace.
        assertEquals("Y", parse("<REGISTRATION><REG>Y</REG><APUSERNAME>jsmith</APUSERNAME>"
                + "<EXPIRYTIME>61</EXPIRYTIME><APPSETTINGS>y</APPSETTINGS></REGISTRATION>"));
        assertEquals("jsmith", prefs.getString("username", null));
        assertEquals(30 * 60, prefs.getInt("expiry_time", 0));   // 61 / 2 minutes, kept as seconds
        assertEquals(30 * 60, prefs.getInt("grace_time", 0));
        assertTrue(Utility.isSettingsSavedOnServer(app));

        // A refusal comes back as the return value, not as an exception, and its empty APPSETTINGS
        // turns off the flag the first reply set.
        assertEquals("Invalid user.", parse("<REGISTRATION><REG>Invalid user.</REG><EXPIRYTIME>1</EXPIRYTIME>"
                + "<APPSETTINGS></APPSETTINGS></REGISTRATION>"));
        // 1 / 2 is 0, so the parser stores the fallback of 30 as it is, without multiplying by 60.
        assertEquals(30, prefs.getInt("expiry_time", 0));        // nothing left of half a minute: the 30 default
        assertFalse(Utility.isSettingsSavedOnServer(app));

        try {
            // Reaching fail() means no exception was thrown; its AssertionError is not a
            // SAXException, so the catch below does not swallow it.
            parse("<FAULT><Code>1</Code><Fault_String>No METHODNAME in the request.</Fault_String></FAULT>");
            fail();
        } catch (SAXException e) {
            assertEquals("No METHODNAME in the request.", e.getMessage());
        }
    }
}
