package com.ralnovel.launcher;

import org.junit.After;
import org.junit.Before;
import standin.MessagingService;

/** A ServerTest with the messaging service stand-in too, its address given by the school web service. */
public abstract class MessagingTest extends ServerTest {
    protected MessagingService messaging;

    @Before
    public void startMessaging() throws Exception {
        messaging = MessagingService.start();
        server.setMessagingUrl(messaging.getBaseUrl());
    }

    @After
    public void stopMessaging() {
        messaging.stop();
    }
}
