/*
 * Registers, tries a wrong password, then logs in with the right one. The test checks the refusal,
 * the cleared password field, the stored encrypted password and its decryption, and the setup
 * message. It ends on the grade picker of General settings, and checks that the server's first
 * five requests came in the expected order.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first login (action 0) refuses a wrong password and stores the right one, encrypted, before the setup. */
@RunWith(RobolectricTestRunner.class)
public class InitialLoginTest extends ServerTest {
    @Test
    public void wrongPasswordIsClearedAndTheRightOneIsStoredEncryptedBeforeTheSetup() throws Exception {
        Journeys.launch(host);
        Journeys.register(host, server.getBaseUrl(), Journeys.SCHOOL_CODE, Journeys.USER_CODE);
        Journeys.login(host, "lincoln2");
        // A wrong password yields the invalid-password alert.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invaid_pwd), host.message());
        host.answer("positive");
        // The refused password field is emptied.
        assertEquals("", ((TextView) host.view("login_edPassword")).getText().toString());

        Journeys.login(host, Journeys.PASSWORD);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String stored = prefs.getString("redikerhash", "");
        // The stored value must be present and must differ from the plain password.
        assertTrue(!stored.isEmpty() && !stored.equals(Journeys.PASSWORD));
        // Decrypting the stored value gives back the exact password.
        assertEquals(Journeys.PASSWORD, BaseActivity.decrypt(stored));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setup_msg), host.message());
        host.answer("positive");
        // Accepting the setup message opens General settings with the grade selection dialog.
        assertTrue(host.top() instanceof GeneralSettingsActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.select_grades),
                ((TextView) host.view("android:id/alertTitle")).getText().toString());
        // Registration, two user authentications (the wrong try and the right one), the school,
        // then manager settings.
        assertEquals("[2012REDAPMOBILEREG, 2012AUTHAPUSER, 2012AUTHAPUSER, 2012SC, 2012MGRSETTINGS]",
                server.asked().subList(0, 5).toString());
    }
}
