package com.priderel.vws;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import server.StubServer;

/** Starts the stub server on a free loopback port before any test, and points the app at it. */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        System.setProperty("vws.server", "http://127.0.0.1:" + StubServer.start(0).port());
    }
}
