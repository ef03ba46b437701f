package com.tordefen.screenrecorder.screen.recorder.media.speed;

import android.util.Pair;

/**
 * One speed applied over a range in microseconds. SpeedHelper divides durations by speed, so 2.0
 * halves output time.
 */
public class SpeedConfig {
    /**
     * range of media which need to change the speed
     * in us(1000 * ms)
     * null if the whole media should apply the speed
     * */
    public Pair<Long, Long> range;

    /**
     * new speed
     * */
    public float speed;

    public SpeedConfig(Pair<Long, Long> range, float speed) {
        this.range = range;
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "SpeedConfig rangeUs:<"
                + (range != null ? (range.first + "~" + range.second) : null)
                + ">" + " speed:" + speed;
    }
}
