/*
 * Keeps the ErrorCallback passed to its constructor in a final field.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

final class ErrorCallbackWrapper {

    private final FacebookApi.ErrorCallback listener;

    ErrorCallbackWrapper(FacebookApi.ErrorCallback errorCallback) {
        this.listener = errorCallback;
    }
}
