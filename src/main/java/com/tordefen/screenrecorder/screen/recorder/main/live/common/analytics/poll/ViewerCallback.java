/*
 * Receives the current viewer count.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll;

public interface ViewerCallback {

    void onViewerCount(int count);
}
