package com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoListener;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.chat.LiveChatServer;

/**
 * Live donations: while the streamer is live, a donation or a subscription (which has no amount)
 * the chat service sends to the streamer reaches the donation listeners (the overlays); messages of
 * other rooms and malformed donations don't.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDonationChatTest {
    private LiveChatServer server;

    @Before
    public void setUp() throws Exception {
        server = new LiveChatServer(0);
        server.start(5000, false);
        System.setProperty("live.chat.url", "ws://127.0.0.1:" + server.getListeningPort() + "/chat");
    }

    @After
    public void tearDown() {
        ChatServiceManager.getInstance().disconnectAsync();
        server.stop();
    }

    @Test
    public void donationForTheStreamerReachesTheDonationListeners() throws Exception {
        final List<DonationInfo> received = new CopyOnWriteArrayList<>();
        final CountDownLatch latch = new CountDownLatch(2);
        DonationInfoListener listener = info -> {
            received.add(info);
            latch.countDown();
        };
        DonationInfoSource.getInstance().addListener(listener);
        try {
            final CountDownLatch connected = new CountDownLatch(1);
            ChatServiceManager.getInstance().connectAsync("streamer-1", connected::countDown);
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            // the client sees the handshake's answer before the server has opened its side
            for (long end = System.currentTimeMillis() + 10000; !server.isConnected("streamer-1")
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }

            server.deliver("streamer-1", "news", "1", "", "{\"name\":\"Ann\",\"amount\":2,\"type\":1}");
            server.deliver("streamer-1", "donation", "1", "", "{\"name\":\"\",\"amount\":2,\"type\":1}");
            server.deliver("someone-else", "donation", "1", "", "{\"name\":\"Bob\",\"amount\":9,\"type\":1}");
            server.deliver("streamer-1", "donation", "1", "", "{\"name\":\"Ann\",\"amount\":2.5,\"type\":1}");
            server.deliver("streamer-1", "donation", "1", "", "{\"name\":\"Cy\",\"type\":1}");

            assertTrue(latch.await(10, TimeUnit.SECONDS));
            Thread.sleep(300);
            assertEquals(2, received.size());
            assertEquals("Ann", received.get(0).getName());
            assertEquals(2.5f, received.get(0).getAmount(), 0.001f);
            assertEquals("Cy", received.get(1).getName());
            assertEquals(1, received.get(1).getType());
        } finally {
            DonationInfoSource.getInstance().removeListener(listener);
        }
    }
}
