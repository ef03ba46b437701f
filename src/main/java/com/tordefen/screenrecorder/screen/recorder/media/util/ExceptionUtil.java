/*
 * Defines five checked exception types that callers can tell apart by type, each carrying only a
 * message and an optional cause. @Keep keeps each class and its name through code shrinking.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.support.annotation.Keep;

public class ExceptionUtil {
    @Keep
    public static class AVSyncException extends Exception {
        public AVSyncException(String message) {
            super(message);
        }

        public AVSyncException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Keep
    public static class InterruptedException extends Exception {
        public InterruptedException(String message) {
            super(message);
        }

        public InterruptedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Keep
    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String message) {
            super(message);
        }

        public UnsupportedFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Keep
    public static class OutOfSpaceException extends Exception {
        public OutOfSpaceException(String message) {
            super(message);
        }

        public OutOfSpaceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Keep
    public static class PTSErrorException extends Exception {
        public PTSErrorException(String message) {
            super(message);
        }

        public PTSErrorException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
