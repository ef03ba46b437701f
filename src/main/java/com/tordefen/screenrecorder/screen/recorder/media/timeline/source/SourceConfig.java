/*
 * Describes one effect: a filter name, a start and end time pair, the source value and an enabled
 * flag that isValid also reports.
 */
package com.tordefen.screenrecorder.screen.recorder.media.timeline.source;

import android.util.Pair;

public class SourceConfig<T> {
    public String filterName;
    public Pair<Long, Long> timeRange;
    public T source;
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isValid() {
        return enabled;
    }
}
