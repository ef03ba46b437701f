package com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the live tools chat service: the room it belongs to, its type, an extra tag and
 * the content text (often JSON itself).
 */
public class ChatMessage {
    private final String roomId;
    private final String type;
    private final String extra;
    private final String content;

    public ChatMessage(String roomId, String type, String extra, String content) {
        this.roomId = roomId;
        this.type = type;
        this.extra = extra;
        this.content = content;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    public String getContent() {
        return content;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("roomId", roomId).put("type", type).put("extra", extra)
                .put("content", content);
    }

    static ChatMessage fromJson(JSONObject json) {
        return new ChatMessage(json.optString("roomId", null), json.optString("type", null),
                json.optString("extra", null), json.optString("content", null));
    }
}
