/*
 * Checks the XML that WebService posts for registration, first login and login with settings,
 * reading each body through a local HTTP server started for each request. The escaping test checks
 * each of the five XML characters, and that an existing entity is escaped again rather than kept.
 * It also checks that null and empty input both give an empty string. The request test sets the
 * session fields, then changes preferences and general settings between requests to show where
 * each field comes from.
 */
package com.ralnovel.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;
import com.ralnovel.activity.R;
import com.ralnovel.activity.RalnoVelApp;
import com.ralnovel.datatype.GeneralSettings;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request template's fills for registration (30), the first login (0) and the login (34), and their escaping. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void escapeSpecialCharsEscapesTheFiveXmlCharactersOnce() throws Exception {
        // Only escapeSpecialChars is called, so this URL is never contacted.
        WebService service = new WebService(app, "http://127.0.0.1:9/", false);
        // Every ampersand is escaped, including the one in an existing entity: "&amp;" becomes
        // "&amp;amp;".
        assertEquals("Adams&amp;Co1 &lt;b&gt; &apos;x&apos; &quot;y&quot; &amp;amp;",
                service.escapeSpecialChars("Adams&Co1 <b> 'x' \"y\" &amp;"));
        assertEquals("", service.escapeSpecialChars(null));
        assertEquals("", service.escapeSpecialChars(""));
    }

    /** The body the app posts for an action, read by a server standing by on the loopback address. */
    private String request(int action) throws Exception {
        // A fresh server is created for each call on a free loopback port, and it is stopped in
        // finally even when execute throws.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The one-slot array lets the handler lambda hand the body back; it stays null if no
        // request arrives.
        String[] body = new String[1];
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body[0] = out.toString(StandardCharsets.UTF_8);
            }
            byte[] reply = "<R/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + app.getString(R.string.path);
            new WebService(app, url, false).execute(action, false, "", Utility.getCurrentSchoolId(app));
        } finally {
            server.stop(0);
        }
        return body[0];
    }

    private static String field(String xml, String name) {
        // DOTALL lets a value span lines, and the lazy group stops at the first closing tag; a
        // missing tag gives null.
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void registrationAndLoginRequestsCarryTheirFields() throws Exception {
        // The phone-state permission is granted before any request is built, since the
        // registration request carries device fields.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RalnoVelApp session = RalnoVelApp.getInstance();
        session.setSchoolCode("RV100");
        session.setUserCode("U1002");
        session.setUserName("mjones");
        session.setPassword("Adams&Co1");

        String register = request(30);
        assertEquals("2012REDAPMOBILEREG", field(register, "METHODNAME"));
        assertEquals("RV100", field(register, "SCHOOLCODE"));
        assertEquals("U1002", field(register, "USERCODE"));
        // The model and OS fields are built from Build values, so the expectations use the same
        // values rather than literals.
        assertEquals(Build.BRAND + " " + Build.DEVICE, field(register, "MODELNO"));
        assertEquals("Android " + Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE, field(register, "OSINFO"));
        assertEquals("data_wiped", field(register, "DATAWIPED"));   // never registered: the placeholder stays
        // Marking the device registered with the same school code, user code and user name changes
        // DATAWIPED from the placeholder to true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("register", true)
                .putString("schoolCode", "RV100").putString("userCode", "U1002").putString("username", "mjones").commit();
        assertEquals("true", field(request(30), "DATAWIPED"));

        String login = request(0);
        assertEquals("2012AUTHAPUSER", field(login, "METHODNAME"));
        assertEquals("RV100", field(login, "SCHOOLCODE"));
        // The user name and password are wrapped in CDATA, yet the password's ampersand is still
        // escaped inside it.
        assertEquals("<![CDATA[mjones]]>", field(login, "USERNAME"));
        assertEquals("<![CDATA[Adams&amp;Co1]]>", field(login, "PASSWORD"));

        // These are the settings of the current school id; the school name and year set here fill
        // the login-with-settings request.
        GeneralSettings settings = GeneralSettings.getGeneralSettings(app, Utility.getCurrentSchoolId(app));
        settings.setCurrentSchool("Lincoln High");
        settings.setYear("2026");
        String withSettings = request(34);
        assertEquals("2012MOBILELOGIN", field(withSettings, "METHODNAME"));
        assertEquals("U1002", field(withSettings, "USERCODE"));
        assertEquals("<![CDATA[mjones]]>", field(withSettings, "USERNAME"));
        assertEquals("<![CDATA[Adams&amp;Co1]]>", field(withSettings, "PASSWORD"));
        assertEquals("<![CDATA[Lincoln High]]>", field(withSettings, "SCHOOLNAME"));
        assertEquals("2026", field(withSettings, "YEAR"));
    }
}
