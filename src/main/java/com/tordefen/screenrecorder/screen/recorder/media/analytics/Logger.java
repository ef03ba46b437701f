package com.tordefen.screenrecorder.screen.recorder.media.analytics;

import android.content.Context;

/**
 * this class is used to log errors or messages happened to/in the sdk
 */
public class Logger {
    /**
     * Holds only non-null callbacks, in the order given; empty when none were passed.
     */
    private static LogCallback[] callbacks;
    private static boolean initialized = false;

    /**
     * init method, must be call at the first time when using {@link Logger}
     */
    public synchronized static void init(Context context, LogCallback... callbacks) {
        context.getApplicationContext();
        Logger.initialized = true;
        int length = 0;
        LogCallback[] successful = null;
        if (callbacks != null) {
            successful = new LogCallback[callbacks.length];
            for (LogCallback logCallback : callbacks) {
                if (logCallback != null) {
                    successful[length++] = logCallback;
                }
            }
        }

        Logger.callbacks = new LogCallback[length];
        if (length > 0) {
            System.arraycopy(successful, 0, Logger.callbacks, 0, length);
        }
    }

    /**
     * Every log method calls this first, so logging before init throws instead of skipping
     * silently.
     */
    private synchronized static void checkInitialized() {
        if (!Logger.initialized) {
            throw new IllegalStateException("init() Not called before call this method");
        }
    }

    /**
     * log error, you can implement a call back to receive the msg
     *
     * @param t the exception thrown
     */
    public static void logError(Throwable t) {
        // Callbacks run in order; one that throws stops the ones after it.
        checkInitialized();
        for (LogCallback callback : Logger.callbacks) {
            callback.onLog(t);
        }

    }

    /**
     * log error, passing the event and the exception to every callback
     *
     * @param event the subfix of the event
     * @param t     the exception thrown
     */
    public static void logError(String event, Throwable t) {
        checkInitialized();
        for (LogCallback callback : Logger.callbacks) {
            callback.onLog(event, t);
        }
    }

    /**
     * log message, passing the content to every callback
     *
     * @param event    the subfix of the event
     * @param category the category of the message
     * @param message  the content will be logged
     */
    public static void logMessage(String event, String category, String message) {
        checkInitialized();
        for (LogCallback callback : Logger.callbacks) {
            callback.onLog(event, category, message);
        }

    }
}
