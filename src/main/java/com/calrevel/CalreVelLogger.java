/*
 * Sends named events to Firebase Analytics and mirrors each one to logcat. One shared instance is
 * created from the context of the first getInstance call and reused afterwards; contexts passed to
 * later calls are ignored.
 */
package com.calrevel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Send log to Firebase
 */

public final class CalreVelLogger {
    private static CalreVelLogger instance;

    private FirebaseAnalytics firebaseAnalytics;

    private CalreVelLogger(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static CalreVelLogger getInstance(Context context) {
        if (instance == null) {
            instance = new CalreVelLogger(context);
        }

        return instance;
    }

    public void log(@NonNull @Size(min = 1L, max = 32L) String event) {
        // Passing "" selects the String overload, so the event still gets the time fields but no
        // message key.
        log(event, "");
    }

    public void log(@NonNull @Size(min = 1L, max = 32L) String event, Bundle bundle) {
        Log.i("CalreVelLogger", "log: " + event);

        if (bundle != null) {
            firebaseAnalytics.logEvent(event, bundle);
        } else {
            firebaseAnalytics.logEvent(event, null);
        }
    }

    /**
     * Every event carries the same instant twice, as epoch milliseconds under time_long and as a
     * locale-formatted string under time_string. message is added to the bundle and to the log
     * line only when it is non-empty.
     */
    public void log(@NonNull @Size(min = 1L, max = 32L) String event, @NonNull String message) {
        Bundle bundle = new Bundle();

        long time = System.currentTimeMillis();

        bundle.putLong("time_long", time);
        bundle.putString("time_string", new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.getDefault()).format(new Date(time)));

        String logString = "log: " + event;

        if (!TextUtils.isEmpty(message)) {
            logString += " | message=" + message;

            bundle.putString("message", message);
        }

        Log.i("CalreVelLogger", logString);

        firebaseAnalytics.logEvent(event, bundle);
    }
}
