/*
 * Keeps background frames sorted by start time and hands out the frame that covers a given time,
 * dropping frames whose ranges are already over. A null or empty list leaves frames null, and
 * every query then returns null or false. pollFrame removes passed frames for good, so a later
 * call with an earlier time cannot return them.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background;

import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.media.util.TimeRangeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FrameTimeline {
    private final List<TimedFrame> frames;

    public FrameTimeline(List<TimedFrame> frameList) {
        if (frameList != null && !frameList.isEmpty()) {
            frames = new ArrayList<>(frameList.size());
            frames.addAll(frameList);
            Collections.sort(frames, new Comparator<TimedFrame>() {
                @Override
                public int compare(TimedFrame o1, TimedFrame o2) {
                    // The long difference is clamped to -1..1 before the int cast, so starts
                    // 5,000,000,000 apart give 1 instead of an overflowed value.
                    return (int) Math.max(Math.min(TimeRangeUtil.getStart(o1.timeRange) - TimeRangeUtil.getStart(o2.timeRange), 1L), -1L);
                }
            });
        } else {
            frames = null;
        }
    }

    /**
     * Removes the frames that {@code time} has passed and returns the first frame covering it, or null.
     */
    public TimedFrame pollFrame(long time) {
        if (frames != null) {
            List<TimedFrame> removeFrames = new ArrayList<>();
            TimedFrame frame = null;
            // The scan stops at the first range containing time; a frame that has neither passed
            // nor covers time stays in the list.
            for (TimedFrame f : frames) {
                if (TimeRangeUtil.isAfter(time, f.timeRange)) {
                    removeFrames.add(f);
                    continue;
                }
                if (TimeRangeUtil.isWithin(time, f.timeRange)) {
                    frame = f;
                    break;
                }
            }

            frames.removeAll(removeFrames);
            return frame;
        }

        return null;
    }

    public boolean containsRange(Pair<Long, Long> range) {
        if (frames != null) {
            for (TimedFrame f : frames) {
                if (TimeRangeUtil.overlaps(range, f.timeRange)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clear() {
        if (frames != null) {
            frames.clear();
        }
    }
}
