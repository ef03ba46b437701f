/*
 * Lets a listener receive a running count and a signal that the count was reset.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat;

public interface CountCallback {

    void onReset();

    void onCount(int count);
}
