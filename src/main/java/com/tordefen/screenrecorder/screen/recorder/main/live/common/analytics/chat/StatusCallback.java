/*
 * Reports start, stop and mute changes, and lets the caller ask whether the listener is active.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat;

public interface StatusCallback {
    void onStart();

    void onStop();

    void onMuted(boolean muted);

    boolean isActive();
}
