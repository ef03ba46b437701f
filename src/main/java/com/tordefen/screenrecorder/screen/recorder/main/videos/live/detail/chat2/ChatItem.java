/*
 * Tags one adapter row with its type, TYPE_HEADER (0) or TYPE_MESSAGE (1), and holds its payload,
 * which is null for the header.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat2;

class ChatItem {

    /**
     * data 可以是 {@link com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.ChatMessage}
     */
    Object data;
    int type;

    public ChatItem(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    static int TYPE_HEADER = 0;
    static int TYPE_MESSAGE = 1;
}
