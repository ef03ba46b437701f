package com.tordefen.screenrecorder.screen.recorder.main.videos.live;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import standin.portal.PortalServer;

/**
 * Starts the portal stand-in on a free loopback port and sends every http(s) call of the test to
 * it: the stand-in answers the portal's requests and refuses the rest.
 */
public class PortalBackend extends ExternalResource {
    private PortalServer server;
    private int port;

    public PortalServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = new PortalServer(0);
        server.start();
        port = server.getListeningPort();
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** A new stand-in on the port of the one stopped before, as a server that comes back. */
    public void restart() throws Exception {
        server = new PortalServer(port);
        server.start();
    }

    @Override
    protected void after() {
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        server.stop();
    }

    /** Runs the main looper until done holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
