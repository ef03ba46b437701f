/*
 * Holds private encoding counters and timestamps, with the timestamps starting at -1 and the
 * counters at 0; the class declares no methods that read or change them.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen;

public class EncodeStats {
    private long baseTimeUs = 0;
    private long lastPtsUs = -1;
    private int keyFrameCount = 0;

    private long firstPtsUs = -1;
    private long totalDurationUs = 0;

    private int droppedFrameCount = 0;
    private long lastDropPtsUs = -1;

    private int pendingFrames = 0;


}
