package com.tordefen.screenrecorder.screen.recorder.media.encoder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaMuxerWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordFactory;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The recording's sound: microphone PCM through the AAC encoder into the muxed file. */
@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsTheMicrophoneIntoTheOutputFile() throws Exception {
        // the device side: a 44.1 kHz mono microphone that delivers in real time (the user lets the
        // app use it), and an AAC encoder
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    buffer.put(buffer.position(), (byte) 7);
                    buffer.position(buffer.position() + 1);
                }
                return size;
            }
        });
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaCodecList.reset(); // the app's start has listed the device's codecs already
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));

        final CountDownLatch saved = new CountDownLatch(1);
        final String[] result = new String[1];
        final long[] savedMs = new long[1];
        final Exception[] error = new Exception[1];
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new MediaMuxerWrapper.MediaMuxerListener() {
            @Override public void onStarted() { }
            @Override public void onProgress(long ms, boolean isAudio) { }
            @Override public void onError(Exception e) { error[0] = e; saved.countDown(); }
            @Override public void onSaved(String path, long totalMs) {
                result[0] = path;
                savedMs[0] = totalMs;
                saved.countDown();
            }
            @Override public void onStopped() { saved.countDown(); }
            @Override public void onPaused() { }
            @Override public void onResumed() { }
            @Override public void onAllEnded() { }
        });
        File output = new File(tmp.getRoot(), "rec.mp4");
        muxer.setOutputPath(output.getPath());
        AudioRecordWrapper microphone = AudioRecordFactory.createAudioRecord(44100, 1, 2048, true);
        assertNotNull(microphone);
        muxer.addSource(new AudioEncoder(microphone));
        assertTrue(muxer.prepare());
        muxer.start();
        Thread.sleep(500);
        muxer.stop();

        assertTrue(saved.await(10, TimeUnit.SECONDS));
        assertNull(error[0]);
        assertEquals(output.getPath(), result[0]);
        assertTrue(output.length() > 0);
        assertTrue("recorded ms: " + savedMs[0], savedMs[0] > 100 && savedMs[0] < 1000);
    }
}
