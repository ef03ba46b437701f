package com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.ConnectionQuality;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.rtmp.RtmpIngestServer;

/**
 * The live publisher: it publishes the session's stream to the RTMP address (retrying a failed
 * connection), then starts the encoders; the screen encoder needs the screen capture, which is
 * not granted here, so its failed start reaches the publisher's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePublisherTest {
    private RtmpIngestServer server;
    private int port;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new RtmpIngestServer();
        port = server.start(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private LivePublisher.PublishListener listener() {
        return new LivePublisher.PublishListener() {
            public void onStreaming() {
                events.add("streaming");
            }

            public void onNetworkQualityChanged(ConnectionQuality quality, String info) {
                events.add("quality " + quality);
            }

            public void onError(LivePublisher publisher, Exception exception) {
                events.add("error " + exception.getMessage());
            }

            public void onProgress(LivePublisher publisher, int code, long time) {
                events.add("stopped");
            }

            public void onStarted(LivePublisher publisher) {
                events.add("started");
            }

            public void onPreparing(LivePublisher publisher) {
                events.add("preparing");
            }

            public void onPermissionResult(LivePublisher publish, int code) {
                events.add("permission " + code);
            }
        };
    }

    @Test
    public void publishesTheStreamOfTheAddressThenReportsTheEncoderThatCannotStart() throws Exception {
        LivePublisher publisher = new LivePublisher();
        publisher.setListener(listener());
        AccountListener live = new AccountListener();
        live.setServerAddress("rtmp://127.0.0.1:" + port + "/live2");
        live.setStreamUrl("stream-key");
        publisher.writeFrame(LiveEncoderConfig.create360p());
        publisher.publish(live.createPublishSession(), app);

        RtmpIngestServer.StreamStats stats = null;
        for (int i = 0; i < 500 && (stats == null || !events.contains("error ScreenCaptureTask init resource error")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            stats = server.getStream("stream-key");
            Thread.sleep(20);
        }
        assertNotNull(stats);
        assertEquals("live2", stats.app);
        assertTrue(events.toString(), events.contains("error ScreenCaptureTask init resource error"));
        publisher.stop();
    }

    @Test
    public void aFailedConnectionIsRetriedAfterTwoSeconds() throws Exception {
        server.stop();
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int freePort = probe.getLocalPort();
        probe.close();
        LivePublisher publisher = new LivePublisher();
        publisher.setListener(listener());
        AccountListener live = new AccountListener();
        live.setServerAddress("rtmp://127.0.0.1:" + freePort + "/live2");
        live.setStreamUrl("late-key");
        publisher.publish(live.createPublishSession(), app);

        // nothing listens yet: the first attempt fails; the ingest comes up before the retry
        Thread.sleep(500);
        server = new RtmpIngestServer();
        server.start(freePort);
        for (int i = 0; i < 300 && server.getStream("late-key") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(server.getStream("late-key"));
        assertFalse(events.toString(), events.contains("error Failed to connect."));
        publisher.stop();
    }

    @Test
    public void aLiveStoppedWhileARetryWaitsIsRetriedWhenItGoesOutAgain() throws Exception {
        server.stop();
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int freePort = probe.getLocalPort();
        probe.close();
        LivePublisher publisher = new LivePublisher();
        publisher.setListener(listener());
        AccountListener live = new AccountListener();
        live.setServerAddress("rtmp://127.0.0.1:" + freePort + "/live2");
        live.setStreamUrl("again-key");

        // the first attempt fails and the user stops while its retry waits, then goes live again;
        // that attempt fails too, and the ingest comes up before its retry
        publisher.publish(live.createPublishSession(), app);
        runMainFor(500);
        publisher.stop();
        runMainFor(2500);
        publisher.publish(live.createPublishSession(), app);
        runMainFor(500);
        server = new RtmpIngestServer();
        server.start(freePort);
        for (int i = 0; i < 300 && server.getStream("again-key") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(server.getStream("again-key"));
        publisher.stop();
    }

    private static void runMainFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
