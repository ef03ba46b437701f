/*
 * Checked exception that can be created empty or from a message plus its cause; @Keep stops code
 * shrinkers from removing or renaming the class.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class IdTokenException extends Exception {
    public IdTokenException() {
    }

    public IdTokenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
