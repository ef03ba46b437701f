/*
 * Turns chat messages from the "donation" room into DonationInfo objects and passes them to
 * registered listeners. The single static instance subscribes to ChatServiceManager when the class
 * is initialized, so the subscription exists once getInstance is first used. Each matching message
 * is parsed from JSON and checked with isValid, then handed to every listener in the static set.
 * Messages that fail parsing or validation go to Logger.throwIllegalState with their raw content
 * instead. Listeners are added and removed through the instance but are stored statically.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.event;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat.ChatMessage;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationInfoSource {
    public static volatile DonationInfoSource instance = new DonationInfoSource();
    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while dispatch iterates,
     * and registering the same listener twice keeps one entry.
     */
    private static final Set<DonationInfoListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<DonationInfoListener, Boolean>());

    public static DonationInfoSource getInstance() {
        return instance;
    }

    {
        // This is an instance initializer, so the chat subscription is made when the static
        // instance is constructed, before the private constructor body runs.
        ChatServiceManager.MessageListener messageListener = new ChatServiceManager.MessageListener() {
            @Override
            public void onMessage(ChatMessage message) {
                // Messages from any other room are dropped without logging.
                if (message != null && TextUtils.equals(message.getRoomId(), "donation")) {
                    DonationInfo info = parse(message);
                    if (info != null && info.isValid()) {
                        dispatch(info);
                    } else {
                        Logger.throwIllegalState(message.getContent());
                    }
                }
            }
        };
        ChatServiceManager.getInstance().addListener(messageListener);
    }

    private DonationInfoSource() {
    }

    /**
     * Runs on whichever thread delivered the chat message, calling listeners one after another in
     * the set's unspecified order.
     */
    private void dispatch(DonationInfo info) {
        for (DonationInfoListener listener : listeners) {
            if (listener != null) {
                Logger.info("DonationInfoSource", info.toString() + "will dispatch to listener" + listener.toString());
                listener.onDonationInfo(info);
            }
        }
    }

    /**
     * Parses the JSON content of a chat message with the keys "name", "amount" and "type".
     */
    private DonationInfo parse(ChatMessage message) {
        // "amount" may be missing (a subscription has none) and then stays null; any other missing
        // or mistyped key throws JSONException. Empty content yields null.
        DonationInfo donationInfo = null;
        String content = message.getContent();
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                DonationInfo parsed = new DonationInfo();
                parsed.setName(json.getString("name"));
                if (json.has("amount")) {
                    parsed.setAmount((float) json.getDouble("amount"));
                }
                parsed.setType(json.getInt("type"));
                // Assigned only after every key is read, so a JSONException part-way through never
                // hands out a half-filled object.
                donationInfo = parsed;
            } catch (JSONException e) {
                Logger.throwIllegalStateCause(content, e);
            }
        }
        return donationInfo;
    }

    public void addListener(DonationInfoListener listener) {
        // The listener must be non-null, because its toString is called before it is stored.
        Logger.info("DonationInfoSource", "will add listener" + listener.toString());
        listeners.add(listener);
    }

    public void removeListener(DonationInfoListener listener) {
        Logger.info("DonationInfoSource", "will remove listener" + listener.toString());
        listeners.remove(listener);
    }
}
