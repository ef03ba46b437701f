/*
 * Callback contract that Logger fans each logged message or error out to.
 */
package com.tordefen.screenrecorder.screen.recorder.media.analytics;

public interface LogCallback {
    void onLog(String tag, String event, String message);

    void onLog(Throwable tr);

    void onLog(String tag, Throwable tr);
}
