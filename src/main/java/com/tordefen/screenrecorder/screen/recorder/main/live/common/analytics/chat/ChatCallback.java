/*
 * Receives each chat message as plain text.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat;

public interface ChatCallback {

    void onMessage(String text);
}
