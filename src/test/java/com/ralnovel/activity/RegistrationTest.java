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

/** The first-run screen registers the device (action 30) and answers each refusal with its message. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ServerTest {
    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the three fields, presses Register and returns the alert's message, closing the alert. */
    private String refusal(String url, String schoolCode, String userCode) {
        // Every call starts on the first-run screen and must end back on it, so the next refusal
        // can be typed there. The positive answer closes the alert.
        Journeys.register(host, url, schoolCode, userCode);
        String message = host.message();
        host.answer("positive");
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
        return message;
    }

    @Test
    public void registrationRepliesGiveTheirMessagesAndARegisteredDeviceGoesToTheFirstLogin() {
        Journeys.launch(host);
        String url = server.getBaseUrl();
        // An empty address gets the server error message, not a field message, because nothing is
        // checked before the request.
        assertEquals(string(R.string.server_error_msg), refusal("", "RV100", "U1001"));
        assertEquals(string(R.string.invalid_schoolcode), refusal(url, "", "U1001"));
        assertEquals(string(R.string.invalid_user), refusal(url, "RV100", ""));
        assertEquals(string(R.string.invalid_schoolcode), refusal(url, "XX999", "U1001"));
        assertEquals(string(R.string.invalid_user), refusal(url, "RV100", "U9999"));
        // U1003 is refused as a user who has already registered this app.
        assertEquals(string(R.string.user_already_registered), refusal(url, "RV100", "U1003"));

        // After all the refusals, the same good codes still register and move on to the first
        // login.
        Journeys.register(host, url, "RV100", "U1001");
        assertTrue(host.top() instanceof InitialLoginActivity);
        assertEquals(string(R.string.welcome) + " jsmith", ((TextView) host.view("tvWelcome")).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(url, prefs.getString("url", null));
        assertEquals("RV100", prefs.getString("schoolCode", null));
        assertEquals("U1001", prefs.getString("userCode", null));
        // the setup has not run yet: FIRSTRUN stays true until the student list, so the next start is the first-run screen again
        assertTrue(prefs.getBoolean("FIRSTRUN", true));

        // The device leaves and starts again. The three-second wait lets the launch screen hand
        // over, and the stored user code is filled back in.
        host.back();
        host.start();
        host.pass(3);
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
        assertEquals("U1001", ((TextView) host.view("etUserCode")).getText().toString());
        // this device registered before, so the request says its data was wiped
        assertEquals(string(R.string.data_wipe_user_invalid_msg), refusal(url, "RV100", "U1004"));
    }
}
