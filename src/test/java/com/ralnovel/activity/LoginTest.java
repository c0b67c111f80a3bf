package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Later logins (action 34): the stored user, a wrong and the right password, offline within the validity window,
 * an account the server made inactive; then the wiped device registers again and takes the server-saved settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {
    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Back and "Yes" on the student list close the app; the next tap on its icon starts it again. */
    private void restart() {
        host.back();
        host.answer("Yes");
        assertEquals(null, host.top());
        host.start();
        host.pass(3);
    }

    @Test
    public void laterLoginsOnlineOfflineAndAfterTheServerDisabledTheDevice() {
        Journeys.firstRunAllModules(host, server);
        restart();
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals("jsmith", ((TextView) host.view("tv_userName")).getText().toString());
        Journeys.login(host, "lincoln2");
        assertEquals(string(R.string.invaid_pwd), host.message());
        host.answer("positive");
        Journeys.login(host, Journeys.PASSWORD);
        assertTrue(host.top() instanceof StudentListActivity);
        // The online later login reaches the server and ends with this request.
        assertEquals("2012MOBILELOGIN", server.asked().get(server.asked().size() - 1));

        // offline: the stored password opens the stored data for the hours the code computes
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        restart();
        shadowOf(cm).setActiveNetworkInfo(null);
        int requests = server.asked().size();
        Journeys.login(host, Journeys.PASSWORD);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // This mirrors the app's rule: expiry plus grace, minus the whole hours elapsed. Each
        // timestamp is floored to the hour before subtracting.
        long hour = 60 * 60 * 1000;
        int hours = prefs.getInt("expiry_time", 0) + prefs.getInt("grace_time", 0)
                - (int) (System.currentTimeMillis() / hour - prefs.getLong("loggedin_time", 0) / hour);
        // Above 24 hours the text shows days plus any remaining hours, e.g. 58 gives "2 days 10
        // hours" and 48 gives "2 days". At 24 or less it shows hours only.
        String left = hours > 24 ? hours / 24 + " " + string(R.string.days)
                + (hours % 24 > 0 ? " " + hours % 24 + " " + string(R.string.hours) : "") : hours + " " + string(R.string.hours);
        assertEquals(string(R.string.login_validity_msg) + " " + left, host.message());
        host.answer("positive");
        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals(14, ((ListView) host.view("student_ListView")).getCount());
        // An offline login sends no request to the server.
        assertEquals(requests, server.asked().size());

        // the server made the device inactive: the data is wiped and the first-run screen says why
        restart();
        shadowOf(cm).setActiveNetworkInfo(network);
        // The server now reports the device inactive, and the next online login finds that.
        server.setRecord("devices", "username", "jsmith", "active", "N");
        Journeys.login(host, Journeys.PASSWORD);
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
        assertEquals(string(R.string.device_inactive_msg), host.message());
        host.answer("positive");
        assertTrue(prefs.getBoolean("FIRSTRUN", false));
        // The wipe empties both the student and the staff tables.
        assertEquals(0, FirstRunTest.rows("Students") + FirstRunTest.rows("Staff"));

        // registered again, the first login offers the settings this user saved on the server
        Journeys.register(host, server.getBaseUrl(), Journeys.SCHOOL_CODE, Journeys.USER_CODE);
        Journeys.login(host, Journeys.PASSWORD);
        assertEquals(string(R.string.server_settings_confirm), host.message());
        // Requests are counted after the confirm appears, so only those started by Yes are
        // compared.
        requests = server.asked().size();
        host.answer("Yes");
        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals(14, ((ListView) host.view("student_ListView")).getCount());
        List<String> methods = server.asked().subList(requests, server.asked().size());
        assertEquals("[2012SC, 2013GETAPPSETTINGS]", methods.subList(0, 2).toString());
        assertTrue(methods.contains("2012STUINC"));
    }
}
