package com.ralnovel.launcher;

import org.junit.After;
import org.junit.Before;
import standin.SchoolWebService;

/** The base of the tests that run the app against the school web service stand-in, started anew for each test. */
public abstract class ServerTest {
    protected SchoolWebService server;
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh AppHost.
     */
    protected final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        server = SchoolWebService.start();
    }

    @After
    public void stopServer() {
        // The app is closed before its server stops.
        host.close();
        if (server != null) server.stop();   // a test may stop it itself
    }
}
