/*
 * Holds one chat entry with two kinds of identity. Equality and hashing use only the server
 * message id. isSameAs matches author channel and text, which lets a comment sent from this
 * device, still without an id, be paired with the server's copy of it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat;

import android.text.TextUtils;

public class ChatMessage {

    public enum SendType {CLIENT_SEND, NORMAL}

    public String messageId;
    public String authorChannelId;
    public String authorName;
    public String text;
    public SendType type;

    public ChatMessage(String messageId, String authorChannelId, String authorName, String text, SendType type) {
        this.messageId = messageId;
        this.authorChannelId = authorChannelId;
        this.authorName = authorName;
        this.text = text;
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        ChatMessage msg = (ChatMessage) obj;
        // TextUtils.equals treats two null ids as equal, so all messages not yet given an id
        // compare equal to each other.
        return TextUtils.equals(this.messageId, msg.messageId);
    }

    @Override
    public int hashCode() {
        return messageId == null ? 0 : messageId.hashCode();
    }

    public boolean isSameAs(ChatMessage msg) {
        return TextUtils.equals(this.authorChannelId, msg.authorChannelId)
                && TextUtils.equals(this.text, msg.text);
    }
}
