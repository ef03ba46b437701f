/*
 * Wraps android.util.Log behind a build flag read once into a static field, so every log call and
 * both throw helpers do nothing when debugging is off. All output goes under one fixed tag, with
 * the caller's tag and the current thread name folded into the message.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.util.Log;

import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;

/**
 * 日志帮助类
 */
public class Logger {
    private static boolean debugEnabled = BuildFlags.debugEnabled;
    private static final String TAG = "DURecorder";

    public static void info(String tag, String message) {
        if (debugEnabled) {
            Log.i(TAG, buildMessage(tag, message));
        }
    }

    public static void infoWithError(String tag, String message, Throwable e) {
        if (debugEnabled) {
            Log.i(TAG, buildMessage(tag, message), e);
        }
    }

    public static void warn(String tag, String message) {
        if (debugEnabled) {
            Log.w(TAG, buildMessage(tag, message));
        }
    }

    public static void warnWithError(String tag, String message, Throwable e) {
        if (debugEnabled) {
            Log.w(TAG, buildMessage(tag, message), e);
        }
    }

    @Deprecated
    public static void debug(String tag, String message) {
        if (debugEnabled) {
            Log.d(TAG, buildMessage(tag, message));
        }
    }

    /**
     * Short alias that forwards to the deprecated debug.
     */
    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void error(String tag, String message) {
        if (debugEnabled) {
            Log.e(TAG, buildMessage(tag, message));
        }
    }

    public static void errorWithError(String tag, String message, Throwable e) {
        if (debugEnabled) {
            Log.e(TAG, buildMessage(tag, message), e);
        }
    }

    private static String buildMessage(String tag, String message) {
        StringBuffer buffer = new StringBuffer();
        // Produces {thread}[tag] message, for example {main}[FileHelper] Failed to close the
        // target.
        buffer.append("{").append(Thread.currentThread().getName()).append("}");
        buffer.append("[").append(tag).append("]").append(" ").append(message);
        return buffer.toString();
    }

    /**
     * Throws only when debugging is on; otherwise it returns normally, so callers still need to
     * handle the bad state themselves.
     */
    public static void throwIllegalState(String message) {
        if (debugEnabled) {
            throw new IllegalStateException(message, null);
        }
    }

    public static void throwIllegalStateCause(String message, Throwable e) {
        if (debugEnabled) {
            throw new IllegalStateException(message, e);
        }
    }

}
