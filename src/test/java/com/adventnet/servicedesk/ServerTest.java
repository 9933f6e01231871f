package com.adventnet.servicedesk;

import com.adventnet.servicedesk.server.SDStartupListener;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the server's data as the web application does, once per test run, on the in-memory
 * database and server home that the build gives the tests.
 */
public abstract class ServerTest {
    private static boolean started = false;

    @BeforeAll
    static synchronized void startServer() {
        if (!started) {
            new SDStartupListener().contextInitialized(null);
            started = true;
        }
    }
}
