package com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.c.a.a.c_2;
import com.c.a.a.d_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import standin.rtmp.RtmpIngestServer;

/**
 * Going live: the publisher connects to the RTMP address of the live, sends the codec headers and
 * then the encoded frames.
 */
@RunWith(RobolectricTestRunner.class)
public class FlvMuxerTest {
    private RtmpIngestServer server;
    private int port;

    @Before
    public void setUp() throws IOException {
        server = new RtmpIngestServer();
        port = server.start(0);
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
    }

    private static c_2 handler() {
        return new c_2(new c_2.a_2() {
            public void a(String msg) { }
            public void b(String msg) { }
            public void a() { }
            public void b() { }
            public void c() { }
            public void d() { }
            public void e() { }
            public void f() { }
            public void a(double bandwidth) { }
            public void b(double ratio) { }
            public void c(double fps) { }
            public void a(SocketException e) { }
            public void a(IOException e) { }
            public void a(IllegalArgumentException e) { }
            public void a(IllegalStateException e) { }
        });
    }

    private static MediaCodec.BufferInfo info(int size, long ptsUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, ptsUs, flags);
        return info;
    }

    @Test
    public void publishesHeadersAndFramesToTheStreamOfTheAddress() throws Exception {
        FlvMuxer muxer = new FlvMuxer(handler());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 1}));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, 3}));
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
        int videoTrack = muxer.addTrack(video);
        int audioTrack = muxer.addTrack(audio);

        d_2 session = new d_2();
        session.a = "rtmp://127.0.0.1:" + port + "/live2/stream-key";
        muxer.start(session);
        for (int i = 0; i < 100 && !muxer.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(muxer.isConnected());

        // a key frame larger than one RTMP chunk, then a delta frame and two audio frames
        byte[] keyFrame = new byte[9000];
        keyFrame[3] = 1;
        keyFrame[4] = 0x65;
        muxer.writeSampleData(videoTrack, ByteBuffer.wrap(keyFrame), info(keyFrame.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        muxer.writeSampleData(videoTrack, ByteBuffer.wrap(new byte[]{0, 0, 1, 0x41, 7}), info(5, 33000, 0));
        muxer.writeSampleData(audioTrack, ByteBuffer.wrap(new byte[64]), info(64, 0, 0));
        muxer.writeSampleData(audioTrack, ByteBuffer.wrap(new byte[64]), info(64, 23000, 0));

        RtmpIngestServer.StreamStats stats = null;
        for (int i = 0; i < 100; i++) {
            stats = server.getStream("stream-key");
            if (stats != null && stats.videoMessages.get() == 2 && stats.audioMessages.get() == 2) {
                break;
            }
            Thread.sleep(50);
        }
        assertNotNull(stats);
        assertEquals("live2", stats.app);
        assertTrue(stats.videoHeader);
        assertTrue(stats.audioHeader);
        assertEquals(2, stats.videoMessages.get());
        assertEquals(2, stats.audioMessages.get());
        muxer.stop();
        assertTrue(!muxer.isConnected());
    }

    @Test
    public void stopWhileConnectingClosesTheSocketThatConnectsLater() throws Exception {
        // the server's accept queue is full, so the publisher's connect waits until it drains
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<Socket> queued = new ArrayList<>();
            try {
                while (true) {
                    Socket s = new Socket();
                    queued.add(s);
                    s.connect(slow.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException full) {
                queued.remove(queued.size() - 1);
            }
            FlvMuxer muxer = new FlvMuxer(handler());
            d_2 session = new d_2();
            session.a = "rtmp://127.0.0.1:" + slow.getLocalPort() + "/live2/stream-key";
            muxer.start(session);
            Thread.sleep(200);
            muxer.stop();
            for (Socket s : queued) {
                slow.accept();
            }
            Socket late = slow.accept();
            late.setSoTimeout(5000);
            // the stopped live must not go on to the handshake: its late socket is closed
            assertEquals(-1, late.getInputStream().read());
        }
    }

    @Test
    public void framesOfALiveLongerThanFourAndAHalfHoursStillReachTheServer() throws Exception {
        FlvMuxer muxer = new FlvMuxer(handler());
        int track = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 360));
        d_2 session = new d_2();
        session.a = "rtmp://127.0.0.1:" + port + "/live2/long-live";
        muxer.start(session);
        for (int i = 0; i < 100 && !muxer.isConnected(); i++) {
            Thread.sleep(50);
        }
        byte[] config = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 1, 0, 0, 0, 1, 0x68, 3};
        muxer.writeSampleData(track, ByteBuffer.wrap(config), info(config.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        byte[] frame = new byte[9000];
        frame[3] = 1;
        frame[4] = 0x65;
        long fiveHoursUs = 5 * 3600 * 1000000L;
        muxer.writeSampleData(track, ByteBuffer.wrap(frame), info(5, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        muxer.writeSampleData(track, ByteBuffer.wrap(frame), info(frame.length, fiveHoursUs, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        muxer.writeSampleData(track, ByteBuffer.wrap(frame), info(5, fiveHoursUs + 33000, 0));

        RtmpIngestServer.StreamStats stats = server.getStream("long-live");
        for (int i = 0; i < 100 && stats.videoMessages.get() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, stats.videoMessages.get());
        muxer.stop();
    }
}
