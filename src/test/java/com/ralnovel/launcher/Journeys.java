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
        for (int i = 0; i < 5; i++) {
            host.answer("positive");   // each module's download: demographics, attendance, report cards, schedule, discipline
        }
    }

    /**
     * The first run with demographics on (the other modules off): the student, contact and staff fields as offered
     * (their phones and e-mails among them) and every relation are downloaded, as notifications need them.
     */
    public static void firstRunWithDemographics(AppHost host, SchoolWebService server) {
        launch(host);
        register(host, server.getBaseUrl(), SCHOOL_CODE, USER_CODE);
        login(host, PASSWORD);
        host.answer("positive");   // setup_msg
        host.answer("neutral");    // the grade levels, all ticked
        host.answer("Yes");        // student pictures
        host.answer("Yes");        // demographics: download
        host.answer("neutral");    // the student fields as offered: all, with the phones and e-mail
        host.answer("Guardian");   // the relations: Mother and Father come ticked
        host.answer("Grandparent");
        host.answer("neutral");
        host.answer("neutral");    // the contact fields as offered: the phones, e-mails and primary
        host.answer("neutral");    // the staff fields as offered: all, with the phones and e-mails
        for (int i = 0; i < 4; i++) {
            host.answer("positive");   // attendance, report cards, schedule, discipline: not now
        }
    }

    /** The student list's drawer item "Send Notification". */
    public static void openNotifications(AppHost host) {
        host.row("list_slidermenu_student", 1);
    }
}
