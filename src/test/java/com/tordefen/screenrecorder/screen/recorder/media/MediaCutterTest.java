package com.tordefen.screenrecorder.screen.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/** The cut job's source and ranges, as the video editor sets them before cutting. */
@RunWith(RobolectricTestRunner.class)
public class MediaCutterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File video(String name, MediaFormat track) throws Exception {
        File file = tmp.newFile(name);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaExtractor.addTrack(source, track, new byte[16]);
        return file;
    }

    @Test
    public void readsTheSourceAndKeepsTheRangesInsideIt() throws Exception {
        MediaFormat portrait = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        portrait.setInteger("rotation-degrees", 90);
        MediaCutter cutter = new MediaCutter();
        assertTrue(cutter.setSourcePath(video("rec.mp4", portrait).getPath()));
        assertEquals(10000, cutter.getDuration());
        assertEquals(720, cutter.getVideoSize().getWidth());
        assertEquals(1280, cutter.getVideoSize().getHeight());

        // trim: the end is held to the video's end
        assertEquals(8000, cutter.addTimeRange(2000, 12000));
        // remove the middle: the parts before and after it are kept
        assertEquals(8000, cutter.addRanges(Arrays.asList(Pair.create(0L, 3000L), Pair.create(5000L, 10000L))));
        // ranges outside the video, or none, keep the whole video
        assertEquals(10000, cutter.addRanges(Arrays.asList(Pair.create(12000L, 13000L))));
        assertEquals(10000, cutter.addRange(null));
    }

    @Test
    public void refusesWhatItCannotCut() throws Exception {
        MediaCutter audioOnly = new MediaCutter();
        assertFalse(audioOnly.setSourcePath(video("voice.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).getPath()));
        assertFalse(new MediaCutter().setSourcePath(new File(tmp.getRoot(), "none.mp4").getPath()));

        File rec = video("rec.mp4", MediaFormat.createVideoFormat("video/avc", 1280, 720));
        MediaCutter cutter = new MediaCutter();
        assertTrue(cutter.setSourcePath(rec.getPath()));
        assertTrue(rec.delete());
        assertEquals(1, cutter.startCut());
    }
}
