/*
 * Decides whether one SourceConfig applies at a given time, measuring time from the first
 * non-negative timestamp it is asked about.
 */
package com.tordefen.screenrecorder.screen.recorder.media.timeline;

import com.tordefen.screenrecorder.screen.recorder.media.timeline.source.SourceConfig;

public class TimeRangeSelector {

    private SourceConfig config;
    private long startTime;


    public TimeRangeSelector(SourceConfig source) {
        this.config = source;
        this.startTime = -1;
    }

    public SourceConfig getEffectAt(long timeUs) {
        if (timeUs < 0) {
            return null;
        }

        // The first valid call fixes the zero point. With a range of 1,000,000 to 3,000,000 and a
        // first call at 5,000,000, a call at 6,500,000 gives 1,500,000 and returns the config.
        if (startTime < 0) {
            startTime = timeUs;
        }

        long current = timeUs - startTime;
        if (current < (long) config.timeRange.first || current > (long) config.timeRange.second) {
            return null;
        }
        return this.config;
    }

    public boolean isActive() {
        return config.isValid();
    }
}
