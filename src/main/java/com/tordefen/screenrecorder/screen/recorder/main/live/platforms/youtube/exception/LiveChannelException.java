/*
 * Checked exception built empty or from a message and a cause; @Keep stops code shrinkers from
 * stripping or renaming the class.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class LiveChannelException extends Exception {

    public LiveChannelException() {
    }

    public LiveChannelException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
