package com.ralnovel.launcher;

import android.widget.ListView;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import standin.SchoolWebService;

/** A user's ways through the app's first screens, as the job tests begin them (all through the app's start). */
public final class Journeys {
    public static final String SCHOOL_CODE = "RV100";
    public static final String USER_CODE = "U1001";
    public static final String PASSWORD = "lincoln1";

    private Journeys() {
    }

    /** Launch, grant the permissions, let the splash pass. */
    public static void launch(AppHost host) {
        host.start();
        host.answerPermissions(true, false);
        host.pass(3);
    }

    /** The first run with every module downloaded: each download confirmed ("Yes" is the negative button), each
     * list and date range taken as offered, codes over 200, skill grades, comments and narratives, rotations
     * 1 and 2 with rotation 1 current on the given day. Ends on the student list. */
    public static void firstRunWithAllModules(AppHost host, SchoolWebService server, String rotationDay) {
        // The answers must come in the order the setup asks; one missing or extra shifts every
        // later answer onto the wrong dialog.
        toModules(host, server);
        host.answer("Yes");        // demographics
        for (int i = 0; i < 4; i++) {
            host.answer("neutral");   // student fields, relations, contact fields, staff fields
        }
        host.answer("Yes");        // attendance
        host.answer("neutral");    // the date range
        host.answer("Yes");        // codes over 200
        host.answer("Yes");        // report cards
        host.answer("neutral");    // detailed marking periods
        host.answer("neutral");    // summary marking periods (the first two)
        host.answer("Yes");        // skill grades
        host.answer("neutral");    // skill marking periods
        host.answer("Yes");        // comments
        host.answer("Yes");        // narratives
        host.answer("Yes");        // schedule
        host.answer("neutral");    // rotations
        // Picks rotation 1 by its label before OK, where setupModules keeps the rotation already
        // chosen.
        host.answer("1");          // the current rotation
        host.answer("negative");   // its OK
        // The day is picked by its label, so it must match one the server offers.
        host.answer(rotationDay);  // the current rotation day
        host.answer("negative");   // its OK
        host.answer("Yes");        // discipline
        host.answer("neutral");    // the date range
        host.answer("Yes");        // incident pictures
    }

    /** Taps the row of the student (or, on the Staff list, the staff member) with this GUID. */
    public static void open(AppHost host, String guid) {
        // The Staff list uses the same view id, so one lookup serves both lists.
        ListView list = (ListView) host.view("student_ListView");
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Any row that is not a Student is cast to Staff; another item type throws
            // ClassCastException.
            if (guid.equals(item instanceof Student ? ((Student) item).getGuid() : ((Staff) item).getGuid())) {
                host.row("student_ListView", i);
                return;
            }
        }
        // No row with this GUID; nothing has been tapped.
        throw new IllegalArgumentException("no row " + guid);
    }

    /** The first-run screen: the web service's URL, school code and user, then Register. */
    public static void register(AppHost host, String url, String schoolCode, String userCode) {
        host.type("etUrl", url);
        host.type("etSchoolCode", schoolCode);
        host.type("etUserCode", userCode);
        host.click("btnRegister");
    }

    /** A password typed on the first-login or the login screen, then Login. */
    public static void login(AppHost host, String password) {
        host.type("login_edPassword", password);
        host.click("login_submitBtn");
    }

    /** From a new install to the setup's first module: registration, first login, the grade levels and pictures. */
    private static void toModules(AppHost host, SchoolWebService server) {
        launch(host);
        register(host, server.getBaseUrl(), SCHOOL_CODE, USER_CODE);
        login(host, PASSWORD);
        // positive confirms setup_msg, while in the module dialogs that follow it means "No".
        host.answer("positive");   // setup_msg
        host.answer("neutral");    // the grade levels, all ticked
        host.answer("Yes");        // student pictures
    }

    /** From a new install to the student list: registration, first login, the setup chain with its defaults. */
    public static void firstRun(AppHost host, SchoolWebService server) {
        toModules(host, server);
        // One "No" for each of the five modules; a declined module asks none of its follow-up
        // lists.
        for (int i = 0; i < 5; i++) {
            host.answer("positive");   // "No" to each module's download: demographics ... discipline
        }
    }

    /** As firstRun, but the user turns discipline on when the setup asks: the offered date range, with pictures. */
    public static void firstRunWithDiscipline(AppHost host, SchoolWebService server) {
        toModules(host, server);
        // Only four "No" answers here, since discipline, the fifth, is answered "Yes" below.
        for (int i = 0; i < 4; i++) {
            host.answer("positive");   // demographics, attendance, report cards, schedule: "No"
        }
        host.answer("Yes");        // download discipline data now?
        host.answer("neutral");    // its date range, as offered
        host.answer("Yes");        // incident pictures
    }

    /**
     * As firstRun, but Yes to every module's download (the Yes button is the dialogs' negative one) and OK to each
     * list with its defaults: every module enabled and downloaded.
     */
    public static void firstRunAllModules(AppHost host, SchoolWebService server) {
        toModules(host, server);
        setupModules(host);
    }

    /** The first run with the demographics download and its default choices (every field, mothers' and fathers'
     * contacts), and the attendance download (default dates, no codes over 200) if asked; the rest left off. */
    public static void firstRunWithDemographics(AppHost host, SchoolWebService server, boolean attendance) {
        toModules(host, server);
        host.answer("Yes");        // the demographics download
        for (int i = 0; i < 4; i++) {
            host.answer("neutral");   // OK to the student fields, relations, contact fields, staff fields
        }
        if (attendance) {
            host.answer("Yes");
            host.answer("neutral");   // the date range
        }
        // Four either way: with attendance on, the first "No" answers its codes over 200; with it
        // off, it answers attendance itself.
        for (int i = 0; i < 4; i++) {
            host.answer("No");   // attendance codes over 200 (or attendance), report cards, schedule, discipline
        }
    }

    /**
     * The module screens of the setup chain, each module taken with the choices it offers ticked: a module's
     * download confirm is "Yes" (the dialog's negative button), its lists are left as ticked (OK is the neutral
     * button of a multiple choice, the negative one of a single choice).
     */
    public static void setupModules(AppHost host) {
        host.answer("Yes");        // demographics
        host.answer("neutral");    // student fields
        host.answer("neutral");    // relations shown as contacts
        host.answer("neutral");    // contact fields
        host.answer("neutral");    // staff fields
        host.answer("Yes");        // attendance
        host.answer("neutral");    // date range
        host.answer("Yes");        // codes over 200
        host.answer("Yes");        // report cards
        host.answer("neutral");    // detailed course marking periods
        host.answer("neutral");    // summary course marking periods
        host.answer("Yes");        // skill grades
        host.answer("neutral");    // skill marking periods
        host.answer("Yes");        // comments
        host.answer("Yes");        // narratives
        host.answer("Yes");        // schedule
        host.answer("neutral");    // rotations
        // A single choice's OK is its negative button, so the preselected rotation is kept.
        host.answer("negative");   // current rotation
        host.answer("negative");   // current rotation day
        host.answer("Yes");        // discipline
        host.answer("neutral");    // date range
        host.answer("Yes");        // incident pictures
    }

    /**
     * The first run with demographics on (the other modules off): the student, contact and staff fields as offered
     * (their phones and e-mails among them) and every relation are downloaded, as notifications need them.
     */
    public static void firstRunWithAllRelations(AppHost host, SchoolWebService server) {
        toModules(host, server);
        host.answer("Yes");        // demographics: download
        host.answer("neutral");    // the student fields as offered: all, with the phones and e-mail
        // Each label taps that item of the relations list, adding it to the pretick ones; the
        // neutral OK after them confirms the list.
        host.answer("Guardian");   // the relations: Mother and Father come ticked
        host.answer("Grandparent");
        host.answer("neutral");
        host.answer("neutral");    // the contact fields as offered: the phones, e-mails and primary
        host.answer("neutral");    // the staff fields as offered: all, with the phones and e-mails
        // positive is "No" to each remaining module's download.
        for (int i = 0; i < 4; i++) {
            host.answer("positive");   // attendance, report cards, schedule, discipline: not now
        }
    }

    /** The student list's drawer item "Send Notification". */
    public static void openNotifications(AppHost host) {
        // Row 1 of the drawer; a reordered menu sends this tap elsewhere.
        host.row("list_slidermenu_student", 1);
    }
}
