package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the given AuthCallback in a final field set at construction.
 */
final class AuthCallbackWrapper {

    private final FacebookApi.AuthCallback listener;

    AuthCallbackWrapper(FacebookApi.AuthCallback authCallback) {
        this.listener = authCallback;
    }
}
