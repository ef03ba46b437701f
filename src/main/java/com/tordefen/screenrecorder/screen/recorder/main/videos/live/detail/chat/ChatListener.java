/*
 * Callbacks through which the chat presenter reports list updates, a chat disabled by its owner,
 * and the results of sending and removing comments.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat;

import java.util.LinkedList;
import java.util.List;

public interface ChatListener {
    void onMessagesUpdated(LinkedList<ChatMessage> messages, List<ChatMessage> newMsg);
    void onChatDisabled();
    void onSendSucceeded(String commentId);
    void onSendFailed(String commentId);

    void onRemoveSucceeded();

    void onRemoveFailed();
}
