package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the given PagesCallback in a final field set at construction.
 */
final class PagesCallbackWrapper {

    private final FacebookApi.PagesCallback listener;

    PagesCallbackWrapper(FacebookApi.PagesCallback pagesCallback) {
        this.listener = pagesCallback;
    }
}
