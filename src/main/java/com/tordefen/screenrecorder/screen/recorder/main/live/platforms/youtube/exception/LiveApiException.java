/*
 * Checked exception that can be created empty or from a message wrapping an underlying cause.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.exception;

public class LiveApiException extends Exception {
    public LiveApiException() {
    }

    public LiveApiException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
