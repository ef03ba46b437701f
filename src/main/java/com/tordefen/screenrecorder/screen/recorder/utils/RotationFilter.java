package com.tordefen.screenrecorder.screen.recorder.utils;

/**
 * Debounces rotation readings: a new value is passed on only after it has been read
 * the given number of times in a row; until then the last accepted value is returned.
 */
public class RotationFilter {

    private final int threshold;
    private int accepted = -1;
    private int candidate = -1;
    private int count;

    public RotationFilter(int threshold) {
        this.threshold = Math.max(1, threshold);
    }

    public int filter(int value) {
        if (value == accepted) {
            candidate = value;
            count = 0;
            return accepted;
        }
        if (value == candidate) {
            count++;
        } else {
            candidate = value;
            count = 1;
        }
        if (accepted == -1 || count >= threshold) {
            accepted = value;
            count = 0;
        }
        return accepted;
    }
}
