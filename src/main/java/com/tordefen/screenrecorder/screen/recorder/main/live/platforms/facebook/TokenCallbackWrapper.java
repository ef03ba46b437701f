package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the given TokenCallback in a final field set at construction.
 */
final class TokenCallbackWrapper {

    private final FacebookApi.TokenCallback listener;

    TokenCallbackWrapper(FacebookApi.TokenCallback tokenCallback) {
        this.listener = tokenCallback;
    }
}
