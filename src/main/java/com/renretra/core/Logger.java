package com.renretra.core;

import android.util.Log;

/**
 * Log output of the RenreTra library.
 */
final class Logger {
    private static final String TAG = "RenreTra";

    private Logger() {
    }

    static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
