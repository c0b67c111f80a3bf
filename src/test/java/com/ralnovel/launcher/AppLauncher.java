package com.ralnovel.launcher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.MessagingService;
import standin.SchoolWebService;

/**
 * Starts the app as a device would: the stand-in servers (printing their URLs), then StartActivity, then a user's steps read from the file
 * named by -Dapp.steps (or standard input with "-"), one a line. After each step it prints what the user sees
 * (with the toasts and notifications the app posted).
 * Steps: grant | deny | deny-forever | wait SECONDS | type VIEW TEXT | click VIEW | row N [LIST] | menu ITEM
 * | answer positive|negative|neutral|ITEM | back | tab N | touch VIEW [DX] (a finger moving DX pixels) | shot NAME | # comment
 * | inrow N LIST VIEW (a tap on VIEW inside row N, as a row's check box) | tap VIEW (a tap that leaves background
 * work running, as Record's timer) | beside N TEXT (a tap on view N of the row holding TEXT, as an incident's "+")
 * | home | reopen (the user leaves the app, comes back) | alarm RECEIVER (the alarm set for a receiver of
 * com.ralnovel.receiver goes off) | rotate (the screen is recreated) | hold | release (the network waits, answers again)
 * VIEW is an id name (login_btn, android:id/button1) or the view's text; LIST an id name; $SERVER stands for the
 * web service's URL.
 * Not matched by surefire's includes: it runs through AppMain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        SchoolWebService server = SchoolWebService.start();
        MessagingService messaging = MessagingService.start();
        // The messaging URL is handed to the web service before the app starts, so the app can
        // reach it from its first request.
        server.setMessagingUrl(messaging.getBaseUrl());
        System.out.println("SERVER the school's web service: " + server.getBaseUrl());
        System.out.println("SERVER the messaging service: " + messaging.getBaseUrl());
        AppHost host = new AppHost();
        try {
            host.start();
            host.settle();
            System.out.println("== start\n" + host.describeScreen());
            String steps = System.getProperty("app.steps");
            // With no steps given, only the start screen is printed; the finally block still stops
            // everything.
            if (steps == null) return;
            BufferedReader in = new BufferedReader(steps.equals("-")
                    ? new InputStreamReader(System.in) : new FileReader(steps));
            for (String line; (line = in.readLine()) != null; ) {
                // $SERVER is replaced after trimming, so it can appear anywhere in a step,
                // including in typed text.
                line = line.trim().replace("$SERVER", server.getBaseUrl());
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("== " + line);
                // A bad step, such as a missing word or a number that does not parse, is reported
                // and the run goes on; checked exceptions end the run.
                try {
                    step(host, line);
                } catch (RuntimeException e) {
                    System.out.println("STEP FAILED: " + e);
                }
                System.out.println(host.describeScreen());
            }
        } finally {
            // The host is closed before the servers stop, and both servers stop even when a step
            // ends the run.
            host.close();
            server.stop();
            messaging.stop();
        }
    }

    private static void step(AppHost host, String line) throws Exception {
        // The limit of 3 keeps spaces in the third word, so "type username a b" types "a b"; VIEW
        // itself cannot hold a space.
        String[] w = line.split("\\s+", 3);
        // Everything after the first space, so "click Sign in" clicks the view with the text "Sign
        // in".
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (w[0]) {
            case "grant": host.answerPermissions(true, false); break;
            case "deny": host.answerPermissions(false, true); break;
            case "deny-forever": host.answerPermissions(false, false); break;
            case "wait": host.pass(Double.parseDouble(w[1])); break;
            case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
            case "click": host.click(rest); break;
            case "row": host.row(w.length > 2 ? w[2] : null, Integer.parseInt(w[1])); break;
            case "menu": host.menu(rest); break;
            case "answer": host.answer(rest); break;
            case "back": host.back(); break;
            case "tab": host.tab(Integer.parseInt(w[1])); break;
            case "touch": host.touch(host.view(w[1]), w.length > 2 ? Float.parseFloat(w[2]) : 0); break;
            // This splits without a limit and needs all four words; a missing word fails only this
            // step.
            case "inrow": String[] r = line.split("\\s+"); host.clickInRow(r[2], Integer.parseInt(r[1]), r[3]); break;
            case "tap": host.tapWhileRunning(rest); break;
            case "beside": host.beside(w[2], Integer.parseInt(w[1])); break;
            case "home": host.home(); break;
            case "reopen": host.reopen(); break;
            // An unknown receiver name throws ClassNotFoundException, which is not caught per step
            // and ends the run.
            case "alarm": host.fireAlarm(Class.forName("com.ralnovel.receiver." + w[1])); break;
            case "rotate": host.recreate(); break;
            case "hold": host.hold(); break;
            case "release": host.release(); break;
            case "shot": System.out.println("SHOT " + host.screenshot(w[1])); break;
            default: throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }
}
