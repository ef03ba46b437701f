/*
 * Throttles frames to a maximum rate: shouldSkip computes the average fps since the first recorded
 * frame as if this frame were kept, and recordFrame has to be called for each kept frame.
 */
package com.tordefen.screenrecorder.screen.recorder.media.render;

public class FrameRateController {
    /**
     * max fps
     * */
    private int maxFps;

    private long frameCount = 0;

    private long firstTimeUs = -1;

    public FrameRateController(int maxFps) {
        this.maxFps = maxFps;
    }

    public boolean shouldSkip(long timeUs) {
        int fps = currentFps(frameCount + 1, timeUs);
        return fps > maxFps;
    }

    public void recordFrame(long timeUs) {
        if (firstTimeUs == -1) {
            firstTimeUs = timeUs;
        }
        frameCount ++;
    }

    private int currentFps(long frameCount, long timeUs) {
        // Example: 30 frames over 1,000,000 us give 30. Before any frame is recorded the result is
        // 0, so the first frame passes unless maxFps is negative.
        return firstTimeUs == -1 ? 0 : timeUs <= firstTimeUs ? Integer.MAX_VALUE : (int) (frameCount * 1000 *1000 / (timeUs - firstTimeUs));
    }
}
