/*
 * Pairs a value with its time range; frames marked consumed are skipped when rendering.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background;

import android.util.Pair;

public class TimedFrame<T> {
    public Pair<Long, Long> timeRange;
    public T value;
    public boolean consumed = false;
}
