package com.syvarel.app.bma;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.SoapStandIn;

/**
 * Starts the service stand-in (stubs/standin) once per JVM on a free loopback port and points
 * the connector and the popup's fixed image host (through the HTTP proxy setting) at it; waits
 * for the app's background tasks.
 */
public class StandIn {

    public static synchronized void start() throws IOException {
        if (System.getProperty("soap.endpoint") == null) {
            int port = SoapStandIn.start(Integer.getInteger("port", 0)).getAddress().getPort();
            System.setProperty("soap.endpoint", "http://127.0.0.1:" + port + "/cctvservice/SerViceCCTV.asmx");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
