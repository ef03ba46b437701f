package com.tordefen.screenrecorder.screen.recorder.media.mp4.common;

import java.util.Arrays;

public class Mp4Util {

    /**
     * Packs up to four characters big-endian, one byte each. "mdat" gives 0x6D646174 and "ab"
     * gives 0x6162. Longer strings give -1.
     */
    public static int fourCcToInt(String fourCc) {
        int length = fourCc.length();
        int num = 0;
        if (length <= 4) {
            for (int i = 0; i < length; i++) {
                num = (num << 8) | fourCc.charAt(i);
            }
        } else {
            num = -1;
        }
        return num;
    }

    /**
     * If one timescale is an exact multiple of the other, integer math is used: source 1000,
     * target 90000 and timestamp 9000 give 9000 / 90 = 100. Otherwise the timestamp is multiplied
     * by source / target as a double and truncated. A zero timescale throws ArithmeticException at
     * the % check.
     */
    public static long scaleTimestamp(long timestamp, long sourceTimescale, long targetTimescale) {
        if (targetTimescale >= sourceTimescale && (targetTimescale % sourceTimescale) == 0) {
            return timestamp / (targetTimescale / sourceTimescale);
        } else if (targetTimescale < sourceTimescale && (sourceTimescale % targetTimescale) == 0) {
            return timestamp * (sourceTimescale / targetTimescale);
        } else {
            return (long) ((double) (timestamp) * ((double) sourceTimescale / (double) targetTimescale));
        }
    }

    /**
     * Same rules as scaleTimestamp, applied to each element in place.
     */
    public static void scaleTimestampsInPlace(long[] timestamps, long sourceTimescale, long targetTimescale) {
        if (targetTimescale >= sourceTimescale && (targetTimescale % sourceTimescale) == 0) {
            long factor = (targetTimescale / sourceTimescale);
            for (int i = 0; i < timestamps.length; i++) {
                timestamps[i] = timestamps[i] / factor;
            }
        } else if (targetTimescale < sourceTimescale && (sourceTimescale % targetTimescale) == 0) {
            long factor = (sourceTimescale / targetTimescale);
            for (int i = 0; i < timestamps.length; i++) {
                timestamps[i] = timestamps[i] * factor;
            }
        } else {
            double factor = ((double) sourceTimescale / (double) targetTimescale);
            for (int i = 0; i < timestamps.length; i++) {
                timestamps[i] = (long) ((double) (timestamps[i]) * factor);
            }
        }
    }

    /**
     * Returns the index of the first sample at or after {@code timeUs}.
     *
     * @param timeUs            The time to search for.
     * @param sampleTimestamps  The timestamps of the samples to search.
     * @param inclusiveSample   If sampleTimestamps[index] == timeUs, return that index instead of the
     *                          subsequent one.
     * @param allowEndOfTracked If true, the returned index is clamped to the index of the last sample.
     * @return The index found.
     */
    public static int binarySearchSampleIndex(long[] sampleTimestamps, long timeUs,
                                              boolean inclusiveSample, boolean allowEndOfTracked) {
        // Needs ascending timestamps. With duplicates, Arrays.binarySearch may return any matching
        // index.
        int index = Arrays.binarySearch(sampleTimestamps, timeUs);
        if (index < 0) {
            // Insertion point. Example: [0, 10, 20] searched for 15 gives ~(-3) = 2.
            index = ~index;
        } else if (!inclusiveSample) {
            index++;
        }
        // For an empty array, clamping returns -1.
        return allowEndOfTracked ? Math.min(sampleTimestamps.length - 1, index) : index;

    }


}
