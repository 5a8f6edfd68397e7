package com.priderel.vws;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import server.StubServer;

/** Starts the stub server on a free loopback port before any test, and points the app at it. */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        System.setProperty("vws.server", "http://127.0.0.1:" + StubServer.start(0).port());
        // As on Android, URL.getContent() gives the body's stream (the JVM's own handlers would decode images with AWT).
        URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
            @Override
            public Object getContent(URLConnection c) throws IOException {
                return c.getInputStream();
            }
        });
    }
}
