/*
 * Keeps a set of chat callbacks and delivers each incoming message to all of them. Subclasses
 * supply bindStatus.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;

import java.util.HashSet;
import java.util.Set;

public abstract class ChatCallbackHub {

    /**
     * A HashSet, so adding the same callback twice keeps one entry, and the delivery order is not
     * defined.
     */
    private Set<ChatCallback> callbacks = new HashSet<>();

    public ChatCallbackHub() {
    }

    public void addCallback(ChatCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ChatCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Callbacks must not add or remove entries from inside onMessage, because the HashSet iterator
     * fails fast with ConcurrentModificationException.
     */
    public void dispatchMessage(String message) {
        for (ChatCallback cb : callbacks) {
            cb.onMessage(message);
        }
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    public abstract void bindStatus(AccountListener accountListener);
}
