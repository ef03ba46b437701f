package com.tordefen.screenrecorder.screen.recorder.media.muxer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;

/** The muxer under recording and stitching: two sources, samples pulled in, saved on stop. */
@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static class Events implements MediaMuxerWrapper.MediaMuxerListener {
        String savedPath;
        long savedMs = -1;
        Exception error;
        boolean stopped;

        @Override public void onStarted() { }
        @Override public void onProgress(long ms, boolean isAudio) { }
        @Override public void onError(Exception e) { error = e; }
        @Override public void onSaved(String path, long totalMs) { savedPath = path; savedMs = totalMs; }
        @Override public void onStopped() { stopped = true; }
        @Override public void onPaused() { }
        @Override public void onResumed() { }
        @Override public void onAllEnded() { }
    }

    private File output;
    private Events events = new Events();

    private MediaMuxerWrapper startMuxer() {
        output = new File(tmp.getRoot(), "clip.mp4");
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(events);
        muxer.setOutputPath(output.getPath());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 480);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        muxer.addSource(new MediaSimpleSource(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)));
        muxer.addSource(new MediaSimpleSource(video));
        assertTrue(muxer.prepare());
        muxer.start();
        assertTrue(muxer.isMuxerStarted());
        return muxer;
    }

    private File[] recordings() {
        return new File(tmp.getRoot(), ".recording").listFiles((dir, name) -> name.endsWith(".rec"));
    }

    private static void pull(MediaMuxerWrapper muxer, boolean audio, long timeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 4, timeUs, 0);
        muxer.pullSample(audio, new MediaBuffer(null, ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), info));
    }

    @Test
    public void savesTheRecordingWithTheLongerTracksDuration() {
        MediaMuxerWrapper muxer = startMuxer();
        // while recording, the temporary file's name tells the repair the recording's parameters
        File[] recording = recordings();
        assertEquals(1, recording.length);
        assertArrayEquals(new int[] {320, 480, 25, 44100, 1}, MediaMuxerWrapper.parseTrackInfo(recording[0].getPath()));

        for (int i = 0; i < 3; i++) {
            pull(muxer, false, 1000000 + i * 33333);
        }
        for (int i = 0; i < 5; i++) {
            pull(muxer, true, 1000000 + i * 25000);
        }
        muxer.stop();

        assertNull(events.error);
        assertEquals(output.getPath(), events.savedPath);
        assertEquals(100, events.savedMs);
        assertTrue(output.exists());
        assertFalse(recording[0].exists());
    }

    @Test
    public void anAudioOnlyRecordingsNameGivesItsAudioParameters() {
        assertArrayEquals(new int[] {-1, -1, -1, 44100, 2},
                MediaMuxerWrapper.parseTrackInfo("/sdcard/.recording/voice_au_44100_2.rec"));
    }

    @Test
    public void aSampleGoingBackInTimeIsReportedAndTheFileStillSaved() {
        MediaMuxerWrapper muxer = startMuxer();
        pull(muxer, false, 2000000);
        pull(muxer, true, 2000000);
        pull(muxer, false, 1000000);
        assertNotNull(events.error);
        muxer.stop();
        assertEquals(output.getPath(), events.savedPath);
    }

    @Test
    public void aTrackWithoutSamplesLeavesNoFile() {
        MediaMuxerWrapper muxer = startMuxer();
        pull(muxer, false, 1000000);
        muxer.stop();
        assertNull(events.savedPath);
        assertTrue(events.stopped);
        assertFalse(output.exists());
        assertEquals(0, recordings().length);
    }
}
