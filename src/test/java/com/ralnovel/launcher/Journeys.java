package com.ralnovel.launcher;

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

    /** From a new install to the student list: registration, first login, the setup chain with its defaults. */
    public static void firstRun(AppHost host, SchoolWebService server) {
        launch(host);
        register(host, server.getBaseUrl(), SCHOOL_CODE, USER_CODE);
        login(host, PASSWORD);
        host.answer("positive");   // setup_msg
        host.answer("neutral");    // the grade levels, all ticked
        host.answer("Yes");        // student pictures
        setupModules(host);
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
        host.answer("negative");   // current rotation
        host.answer("negative");   // current rotation day
        host.answer("Yes");        // discipline
        host.answer("neutral");    // date range
        host.answer("Yes");        // incident pictures
    }
}
