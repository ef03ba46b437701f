package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the given VideoCallback in a final field set at construction.
 */
final class VideoCallbackWrapper {

    private final FacebookApi.VideoCallback listener;

    VideoCallbackWrapper(FacebookApi.VideoCallback videoCallback) {
        this.listener = videoCallback;
    }
}
