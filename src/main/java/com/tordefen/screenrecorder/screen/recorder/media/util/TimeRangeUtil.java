/*
 * Tests timestamps against Pair ranges of (start, end), with both ends inclusive. A null range
 * means no limit: isWithin and overlaps then return true, isAfter returns false and getStart
 * returns 0.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.util.Pair;

public class TimeRangeUtil {

    public static boolean isAfter(long pts, Pair<Long, Long> timeRange) {
        return timeRange != null && pts > timeRange.second;
    }

    public static boolean isWithin(long pts, Pair<Long, Long> timeRange) {
        return timeRange == null || pts >= timeRange.first && pts <= timeRange.second;
    }

    public static boolean isInRange(long value, long startTimeBound, long endTimeBound) {
        return value >= startTimeBound && value <= endTimeBound;
    }

    public static boolean overlaps(Pair<Long, Long> timeRange, Pair<Long, Long> another) {
        if (timeRange == null || another == null) {
            return true;
        }

        // Touching ends count as overlap: (10, 20) and (20, 30) overlap, but (10, 20) and (21, 30)
        // do not. The third test catches a range that encloses the other.
        return (timeRange.first >= another.first && timeRange.first <= another.second)
                || (timeRange.second >= another.first && timeRange.second <= another.second)
                || (timeRange.first <= another.first && timeRange.second >= another.second);
    }

    public static long getStart(Pair<Long, Long> timeRange) {
        if (timeRange == null) {
            return 0;
        }

        return timeRange.first;
    }

    public static boolean isInvalid(Pair<Long, Long> timeRange) {
        // A zero-length range such as (5, 5) is valid; null, a negative bound or an end before the
        // start is not.
        return timeRange == null
                || timeRange.first < 0
                || timeRange.second < 0
                || timeRange.second - timeRange.first < 0;
    }
}
