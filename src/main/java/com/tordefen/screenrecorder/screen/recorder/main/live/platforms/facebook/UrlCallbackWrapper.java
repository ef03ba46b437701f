package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the given UrlCallback in a final field set at construction.
 */
final class UrlCallbackWrapper {

    private final FacebookApi.UrlCallback listener;

    UrlCallbackWrapper(FacebookApi.UrlCallback urlCallback) {
        this.listener = urlCallback;
    }
}
