/*
 * Plain holder for one chat line: sender, text and a timestamp that ChatManager compares.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.chat;

public class ChatMessage {
    public String userName;
    public String message;
    public long timestamp;
}
