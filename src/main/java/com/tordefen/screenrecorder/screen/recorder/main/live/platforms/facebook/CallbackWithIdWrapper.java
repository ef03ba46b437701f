package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

/**
 * Pairs a SuccessCallback with a video id; both are final and fixed together.
 */
final class CallbackWithIdWrapper {

    private final FacebookApi.SuccessCallback listener;

    private final String videoId;

    CallbackWithIdWrapper(FacebookApi.SuccessCallback successCallback, String videoId) {
        this.listener = successCallback;
        this.videoId = videoId;
    }
}
