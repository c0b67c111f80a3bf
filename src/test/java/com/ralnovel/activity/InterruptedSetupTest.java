package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The setup's failure path: the first full download without a network offers Retry or Try Again Later; later, the device
 * registers again and the first login goes straight to the download with the settings already collected.
 */
@RunWith(RobolectricTestRunner.class)
public class InterruptedSetupTest extends ServerTest {
    @Test
    public void downloadWithoutNetworkIsTriedAgainLaterFromTheCollectedSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is kept so the same network can be restored after the offline part.
        NetworkInfo network = cm.getActiveNetworkInfo();
        Journeys.launch(host);
        Journeys.register(host, server.getBaseUrl(), Journeys.SCHOOL_CODE, Journeys.USER_CODE);
        Journeys.login(host, Journeys.PASSWORD);
        host.answer("positive");   // setup_msg
        host.answer("neutral");    // grades
        host.answer("Yes");        // student pictures
        // The network is dropped only after the setup dialogs, so only the download meets it.
        shadowOf(cm).setActiveNetworkInfo(null);
        Journeys.setupModules(host);   // its last answer starts the download
        String noNetwork = RuntimeEnvironment.getApplication().getString(R.string.netwrok_error);
        assertEquals(noNetwork, host.message());
        // Retry while still offline shows the same error again.
        host.answer("Retry");
        assertEquals(noNetwork, host.message());
        host.answer("Try Again Later");
        // Try Again Later closes the app and leaves no screen.
        assertNull(host.top());

        shadowOf(cm).setActiveNetworkInfo(network);
        host.start();
        host.pass(3);
        // The setup never finished, so a new start goes back to registration.
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);   // the setup never ended
        Journeys.register(host, server.getBaseUrl(), Journeys.SCHOOL_CODE, Journeys.USER_CODE);
        // Earlier requests are counted here so the check below sees only this login's.
        int before = server.asked().size();
        Journeys.login(host, Journeys.PASSWORD);
        assertTrue(host.top() instanceof StudentListActivity);
        assertEquals(14, ((ListView) host.view("student_ListView")).getCount());
        List<String> methods = server.asked().subList(before, server.asked().size());
        // There are no setup dialogs this time. The login goes from the stored settings straight
        // to the download.
        assertEquals("[2012AUTHAPUSER, 2012MOBILESETTINGS, 2012MGRSETTINGS, 2012GS]", methods.subList(0, 4).toString());
        assertTrue(methods.contains("2012STUINC"));
    }
}
