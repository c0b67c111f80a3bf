/*
 * Runs a local HTTP server on a free loopback port that records each request body and answers with
 * a fixed reply, then has WebService send attendance actions to it. range() pulls the STARTDATE,
 * ENDDATE and ATCODES values from the newest request. Between calls the test changes one
 * AttendanceSettings object, checking the default range, a chosen range for both actions, and the
 * current-date choice. The school id saved in setUp selects which settings are read.
 */
package com.ralnovel.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.AttendanceSettings;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The attendance date range the app asks the web service for (actions 3, students, and 38, staff): the chosen dates,
 * "Current Date" standing for the day of the request, and before any choice this year's 1 January to today. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceAttendanceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Bodies are appended on the server's handler thread and read on the test thread, so both
     * sides lock on this list.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // a server that only keeps what it is sent
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole body is read before the reply is sent.
                in.transferTo(body);
            }
            synchronized (requests) {
                requests.add(body.toString(StandardCharsets.UTF_8));
            }
            byte[] reply = "<REPLY/>".getBytes(StandardCharsets.UTF_8);
            // The content length is the reply's byte count, so the client gets a complete
            // response.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // School 1 is the current school here and also the id range passes to execute.
        Utility.saveCurrentSchoolId(context, 1);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** STARTDATE, ENDDATE and ATCODES of the request the action sends. */
    private String range(int action) throws Exception {
        // range reads the last recorded request straight after this call, so the send must have
        // finished by then.
        new WebService(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/", false).execute(action, false, "", 1);
        String request;
        synchronized (requests) {
            request = requests.get(requests.size() - 1);
        }
        StringBuilder sb = new StringBuilder();
        for (String tag : new String[] {"STARTDATE", "ENDDATE", "ATCODES"}) {
            // The lazy group takes the first element of each tag, and a missing tag gives "?", so
            // a failed assertion shows which value was absent. The result reads start, a space,
            // end, a space, then the codes.
            Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(request);
            sb.append(m.find() ? m.group(1) : "?").append(tag.equals("ATCODES") ? "" : " ");
        }
        return sb.toString();
    }

    @Test
    public void attendanceRequestsCarryTheChosenRange() throws Exception {
        Calendar now = Calendar.getInstance();
        // Today is formatted as dd-MMM-yyyy, the form the expected values use.
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(now.getTime());
        AttendanceSettings settings = AttendanceSettings.getAttendanceSettings(context, 1);
        // With no range chosen, the range runs from the first of January of this year to today,
        // with entries and withdrawals off.
        assertEquals("01-Jan-" + now.get(Calendar.YEAR) + " " + today + " false", range(3));

        // No save follows these setters; the requests that follow must still carry the new values.
        settings.setFromDate("3-Nov-2025");
        settings.setToDate("20-Nov-2025");
        settings.setShowEntryNWithdrawls(true);
        assertEquals("3-Nov-2025 20-Nov-2025 true", range(3));
        assertEquals("3-Nov-2025 20-Nov-2025 true", range(38));

        // The current-date string stands for the day of the request, so the end date becomes
        // today.
        settings.setToDate(context.getString(R.string.current_date));
        assertEquals("3-Nov-2025 " + today + " true", range(38));
    }
}
