package com.tordefen.screenrecorder.screen.recorder.media.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;

import java.util.Arrays;

/** Speed ranges of an edited video: output length and output time of each input time. */
public class SpeedHelperTest {

    private static SpeedConfig speed(long fromS, long toS, float speed) {
        return new SpeedConfig(Pair.create(fromS * 1000000, toS * 1000000), speed);
    }

    @Test
    public void durationCountsEachRangeAtItsSpeedAndGapsAtOne() {
        // given out of order: 6..8 s at 0.5, 2..4 s at 2
        SpeedHelper helper = new SpeedHelper(Arrays.asList(speed(6, 8, 0.5f), speed(2, 4, 2f)));
        // 2 + 1 + 2 + 4 + 2
        assertEquals(11000000, helper.speedAdjustedDuration(0, 10000000));
        // a cut starting inside the fast range: 0.5 + 2 + 4 + 1
        assertEquals(7500000, helper.speedAdjustedDuration(3000000, 9000000));
        // a cut ending before any range
        assertEquals(1000000, helper.speedAdjustedDuration(0, 1000000));
        assertEquals(0, helper.speedAdjustedDuration(5000000, 5000000));
        // no range: the whole video at one speed
        assertEquals(5000000, new SpeedHelper(Arrays.asList(new SpeedConfig(null, 2f))).speedAdjustedDuration(0, 10000000));
        assertEquals(10000000, new SpeedHelper(null).speedAdjustedDuration(0, 10000000));
    }

    @Test
    public void mapsFrameTimesAndTellsFastForward() {
        SpeedHelper helper = new SpeedHelper(Arrays.asList(speed(2, 4, 2f)));
        // each step since the last frame runs at the speed of the new frame's time
        assertEquals(1000000, helper.mapOutputTime(1000000));
        assertEquals(2000000, helper.mapOutputTime(3000000));
        assertEquals(2020000, helper.mapOutputTime(3040000));
        assertEquals(3980000, helper.mapOutputTime(5000000));
        assertEquals(2f, helper.getSpeed(3500000), 0f);
        assertEquals(1f, helper.getSpeed(4500000), 0f);

        assertTrue(helper.isFastForward(2000000, 4000000));
        assertFalse(helper.isFastForward(0, 10000000));
        assertFalse(helper.isFastForward(4000000, 2000000));
    }
}
