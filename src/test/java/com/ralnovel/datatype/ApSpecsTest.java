/*
 * Stores one row of channel preference strings each for students, staff and contacts. It then
 * checks that each flag of the returned ApSpecs is on only where its position in the string holds
 * "1".
 */
package com.ralnovel.datatype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import com.ralnovel.util.DBHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The channel preferences a send selects numbers and addresses by: each position of a stored spec string is one
 * channel (text: mobile; voice: mobile, household, office; e-mail: primary, alternate), "1" on, anything else off.
 */
@RunWith(RobolectricTestRunner.class)
public class ApSpecsTest {

    /**
     * Inserts one APNotify_Specs row for school 1 under the given category, storing the text,
     * voice and e-mail strings as given.
     */
    private static void spec(Context context, String category, String text, String voice, String email) {
        ContentValues row = new ContentValues();
        row.put("schoolid", 1);
        row.put("username", "lincoln_api");
        row.put("spec_category", category);
        row.put("text", text);
        row.put("voice", voice);
        row.put("email", email);
        DBHelper.getSQLiteDatabase(context).insert("APNotify_Specs", null, row);
    }

    @Test
    public void eachChannelFollowsItsPositionInTheStoredPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        spec(context, "STUDENT", "0", "10", "1");
        spec(context, "STAFF", "1", "01", "01");
        // Contact voice "0x1": mobile is '0' and off, household is 'x' and off, office is '1' and
        // on.
        spec(context, "CONTACT", "1", "0x1", "10");
        // Only the object from the e-mail call is checked, yet its assertions cover the text and
        // voice flags as well.
        ApSpecs.getTextMsgType(context, "text");
        ApSpecs.getVoiceMsgType(context, "voice");
        ApSpecs spec = ApSpecs.getEmailMsgType(context, "email");
        assertFalse(spec.isStuTextMobile());
        assertTrue(spec.isStuVoiceMobile());
        assertFalse(spec.isStuVoiceHome());
        assertTrue(spec.isStuEmailPrimary());
        assertTrue(spec.isStfTextMobile());
        // Staff voice "01" gives mobile off and household on, and staff e-mail "01" gives primary
        // off and alternate on.
        assertFalse(spec.isStfVoiceMobile());
        assertTrue(spec.isStfVoiceHome());
        assertFalse(spec.isStfEmailPrimary());
        assertTrue(spec.isStfEmailAlternate());
        assertTrue(spec.isCnctTextMobile());
        assertFalse(spec.isCnctVoiceMobile());
        assertFalse(spec.isCnctVoiceHome());
        assertTrue(spec.isCnctVoicePhone());
        assertTrue(spec.isCnctEmailPrimary());
        assertFalse(spec.isCnctEmailAlternate());
    }
}
