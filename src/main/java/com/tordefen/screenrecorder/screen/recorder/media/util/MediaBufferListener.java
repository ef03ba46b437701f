/*
 * Callback through which a MediaBuffer reports it is ready, with a flag for continuing.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

public interface MediaBufferListener {
    void onBufferReady(MediaBuffer buffer, boolean readyForNext);
}
