/*
 * Holds one feed label as parsed fields and orders labels by seq, so sorting a list of them puts
 * the lowest seq first.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

public class FeedLabel implements Comparable {
    public int id;
    public String name;
    public int seq;
    public int status;
    public String updateDate;
    public String createDate;

    @Override
    public int compareTo(Object o) {
        return compareSequence((FeedLabel) o);
    }

    @Override
    public String toString() {
        return "id:" + id + " name:" + name + " seq:" + seq + " status:" + status + " updateDate:" + updateDate + " createDate:" + createDate;
    }

    public int compareSequence(FeedLabel other) {
        // Compares the two seq values directly rather than subtracting them, so extreme values
        // cannot overflow the result.
        return seq == other.seq ? 0 : seq > other.seq ? 1 : -1;
    }
}
