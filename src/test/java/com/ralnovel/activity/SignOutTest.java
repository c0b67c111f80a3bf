/*
 * Signs out three ways: from the list's drawer, from the settings screen's menu and from General
 * settings' menu. After each one only the login screen is left, and the test logs in again. Back
 * on the student list then asks whether to exit, and Yes closes every screen.
 */
package com.ralnovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-out from the list's drawer and from the settings menus returns to the login screen; Back on the list asks to exit. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest extends ServerTest {
    @Test
    public void signOutReturnsToLoginAndBackOnTheListAsksToExit() {
        Journeys.firstRun(host, server);
        host.click("showaction");
        host.click("Sign Out");
        // Sign-out leaves a single screen, the login screen, with no student list under it.
        assertEquals(1, host.screens().size());
        assertTrue(host.top() instanceof LoginActivity);

        Journeys.login(host, Journeys.PASSWORD);
        host.click("showaction");
        host.click("Settings");
        // From the settings hub's own options menu this time, not the drawer.
        host.menu("itemSignOut");                 // the settings screen's menu
        assertTrue(host.top() instanceof LoginActivity);

        Journeys.login(host, Journeys.PASSWORD);
        host.click("showaction");
        host.click("Settings");
        host.click("trGeneral");
        host.menu("itemSignOut");                 // General settings' menu
        // Even two screens deep, sign-out leaves only the login screen.
        assertEquals(1, host.screens().size());
        assertTrue(host.top() instanceof LoginActivity);

        Journeys.login(host, Journeys.PASSWORD);
        assertTrue(host.top() instanceof StudentListActivity);
        host.back();
        // The exit question is read from the dialog's standard message view.
        assertEquals("Do you want to exit?", ((TextView) host.view("android:id/message")).getText().toString());
        host.answer("Yes");
        // Answering Yes leaves no screen open.
        assertTrue(host.screens().isEmpty());
    }
}
