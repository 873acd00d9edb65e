package com.mobile.biosign;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import companyserver.CompanyServer;

/**
 * Starts the company server stand-in on 127.0.0.1 for a test and points the app at it.
 */
public class ServerRule extends ExternalResource {

    public CompanyServer server;

    @Override
    protected void before() throws Throwable {
        server = CompanyServer.start(0);
        AppState.configUrl = server.baseUrl();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's work runs on its own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
