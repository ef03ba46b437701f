package com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat;

public class ChatMessageBuilder {
    private String roomId;
    private String type;
    private String extra;
    private String content;

    public ChatMessageBuilder setRoomId(String roomId) {
        this.roomId = roomId;
        return this;
    }

    public ChatMessageBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public ChatMessageBuilder setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public ChatMessageBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public ChatMessage build() {
        return new ChatMessage(roomId, type, extra, content);
    }
}
