package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the given PostCallback in a final field set at construction.
 */
final class PostCallbackWrapper {

    private final FacebookApi.PostCallback listener;

    PostCallbackWrapper(FacebookApi.PostCallback postCallback) {
        this.listener = postCallback;
    }
}
