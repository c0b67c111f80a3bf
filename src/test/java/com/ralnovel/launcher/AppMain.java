/*
 * Runs AppLauncher through JUnitCore from a plain main, passing an optional first argument as the
 * app.steps property, then exits 0 on success or 1 after printing each failure's trace.
 */
package com.ralnovel.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The app's start: plain main() that runs AppLauncher (Robolectric hosts the app) through JUnitCore. */
public class AppMain {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("app.steps", args[0]);
        // A -D value the user already set is kept; otherwise preinstrumented jars are switched
        // off.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
