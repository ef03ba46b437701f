package com.tordefen.screenrecorder.screen.recorder.media;

import static org.junit.Assert.assertEquals;

import android.support.v4.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The recording settings as the recorder reads them: stored choice, preset fallback, device limits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080 x 1920 portrait screen
public class MediaRecordParamsTest {

    @Test
    public void resolutionFallsBackToThePresetAndFollowsTheOrientation() {
        MediaRecordParams.applyAutoPreset(new Pair<>(1280, 720));
        MediaRecordParams.setOrientationMode(100); // follow the screen

        // a size that is not offered gives the preset's
        MediaRecordParams.setVideoResolution(new Pair<>(1000, 500));
        assertEquals(new Pair<>(720, 1280), MediaRecordParams.getVideoResolution());

        MediaRecordParams.setVideoResolution(new Pair<>(1080, 1920));
        assertEquals(new Pair<>(1080, 1920), MediaRecordParams.getVideoResolution());
        MediaRecordParams.setOrientationMode(102); // landscape
        assertEquals(new Pair<>(1920, 1080), MediaRecordParams.getVideoResolution());
    }

    @Test
    public void bitrateAndFrameRateAreOfferedValuesWithinLimits() {
        MediaRecordParams.applyAutoPreset(new Pair<>(1280, 720));
        MediaRecordParams.setVideoResolution(new Pair<>(1920, 1080));

        MediaRecordParams.setVideoBitrate(12000000);
        assertEquals(8000000, MediaRecordParams.getVideoBitrate()); // below 1440p at most 8 Mbps
        MediaRecordParams.setVideoBitrate(3000000);                 // not offered: the preset's
        assertEquals(4000000, MediaRecordParams.getVideoBitrate());
        MediaRecordParams.setVideoBitrate(-1);
        assertEquals(4000000, MediaRecordParams.getVideoBitrate());

        MediaRecordParams.setVideoFrameRate(60);
        assertEquals(60, MediaRecordParams.getVideoFrameRate());
        MediaRecordParams.setVideoFrameRate(45);
        assertEquals(30, MediaRecordParams.getVideoFrameRate());
    }
}
