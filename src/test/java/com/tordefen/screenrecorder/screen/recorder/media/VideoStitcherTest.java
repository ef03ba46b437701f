package com.tordefen.screenrecorder.screen.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.tordefen.screenrecorder.screen.recorder.media.util.ExceptionUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Merging videos: sources are checked before anything is encoded. */
@RunWith(RobolectricTestRunner.class)
public class VideoStitcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static VideoStitcher.Source<String> source(File file) {
        return new VideoStitcher.Source<>(file.getPath(), 0, -1, 1f, 0, null, false, null);
    }

    @Test
    public void refusesMissingFilesAndReportsAFileWithoutVideo() throws Exception {
        VideoStitcher stitcher = new VideoStitcher();
        File out = new File(tmp.getRoot(), "merged.mp4");
        assertEquals(1, stitcher.start(out.getPath(), Arrays.<VideoStitcher.Source>asList(
                source(new File(tmp.getRoot(), "gone.mp4")))));

        File voice = tmp.newFile("voice.mp4");
        DataSource data = DataSource.toDataSource(voice.getPath());
        ShadowMediaExtractor.addTrack(data, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        final List<Object> events = new ArrayList<>();
        stitcher.setListener(new VideoStitcher.StitchListener() {
            @Override public void onStarted() { events.add("started"); }
            @Override public void onProgress(int progress) { }
            @Override public void onError(Exception error) { events.add(error); }
            @Override public void onSuccess(String outputPath, long durationMs) { events.add("success"); }
            @Override public void onFinished() { events.add("finished"); }
        });
        assertEquals(0, stitcher.start(out.getPath(), Arrays.<VideoStitcher.Source>asList(source(voice))));
        for (int i = 0; i < 250 && events.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("started", events.get(0));
        assertTrue(String.valueOf(events), events.get(1) instanceof ExceptionUtil.UnsupportedFileException);
        assertFalse(out.exists());
    }
}
