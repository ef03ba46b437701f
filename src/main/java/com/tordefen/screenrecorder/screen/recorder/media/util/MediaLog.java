package com.tordefen.screenrecorder.screen.recorder.media.util;

/**
 * Debug-only logging: every method writes under one shared tag, and only after
 * setDebugEnabled(true) has been called. Each message is prefixed with the current thread's name
 * and a sub-tag.
 */
public class MediaLog {
    private static final String TAG = "AcmeMediaSDK";
    /**
     * A static flag shared by all callers; it starts false, so nothing is logged until it is
     * turned on.
     */
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        MediaLog.debugEnabled = enabled;
    }

    public static void info(String subTag, String message) {

        if (debugEnabled) {

            android.util.Log.i(TAG, formatMessage(subTag, message));
        }
    }

    public static void warn(String subTag, String message) {

        if (debugEnabled) {

            android.util.Log.w(TAG, formatMessage(subTag, message));
        }
    }

    public static void error(String subTag, String message) {

        if (debugEnabled) {

            android.util.Log.e(TAG, formatMessage(subTag, message));
        }
    }

    public static void error(String subTag, String message, Throwable tr) {

        if (debugEnabled) {

            android.util.Log.e(TAG, formatMessage(subTag, message), tr);
        }
    }

    /**
     * For example, message "x" with subTag "DeviceUtil" on thread "main" becomes
     * "{main}[DeviceUtil] x".
     */
    private static String formatMessage(String subTag, String message) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("{").append(Thread.currentThread().getName()).append("}");
        buffer.append("[").append(subTag).append("] ");
        buffer.append(message);

        return buffer.toString();
    }
}
