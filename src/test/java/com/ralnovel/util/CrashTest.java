/*
 * Launches the app to its first screen, then calls the default uncaught-exception handler directly
 * with a wrapped exception instead of throwing one. After the host settles, no screen may remain.
 * The first log entry under the report tag must begin with the outer exception, include its cause
 * and name the SDK level.
 */
package com.ralnovel.util;

import static org.junit.Assert.assertTrue;

import com.ralnovel.activity.WebSrvcSettingsActivity;
import com.ralnovel.launcher.AppHost;
import com.ralnovel.launcher.Journeys;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** An exception nothing catches is logged by ANRExceptionHandler with its cause, and the app's screens close. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * Created for each test and closed in tearDown, so screens are released even when an assertion
     * fails.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void anUncaughtExceptionIsReportedAndClosesTheScreens() {
        Journeys.launch(host);
        assertTrue(host.top() instanceof WebSrvcSettingsActivity);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler must already be installed once the launch has finished.
        assertTrue(handler instanceof ANRExceptionHandler);
        handler.uncaughtException(Thread.currentThread(),
                new RuntimeException("task failed", new IllegalStateException("no rows")));
        // Closing the screens is checked only after settle, not straight after the call.
        host.settle();
        assertTrue(host.screens().isEmpty());
        String report = ShadowLog.getLogsForTag("Report ::").get(0).msg;
        assertTrue(report.startsWith("java.lang.RuntimeException: task failed"));
        assertTrue(report.contains("java.lang.IllegalStateException: no rows"));
        assertTrue(report.contains("SDK: 35"));
    }
}
