/*
 * Checked exception with a message and cause, marked @Keep so build-time shrinking leaves it in
 * place.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.support.annotation.Keep;

@Keep
final class NotificationCastException extends Exception {
    public NotificationCastException(String message, Throwable e) {
        super(message, e);
    }
}
