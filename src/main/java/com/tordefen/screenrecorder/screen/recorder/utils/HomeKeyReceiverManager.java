/*
 * Shares one broadcast receiver for the home key among keyed listeners held in a static map. The
 * receiver is registered when the first key is added and unregistered when the map empties, either
 * through unregister or after a home press. On a close-system-dialogs broadcast whose reason extra
 * is homekey, each callback's shouldRemove is called and those returning true are dropped.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeKeyReceiverManager {
    /**
     * Insertion-ordered; keys are unique, so registering an existing key replaces its callback
     * without registering the receiver again.
     */
    private static Map<String, HomeKeyCallback> listeners = new LinkedHashMap<>();

    private static BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    notifyHomePressed(context);
                }
            }
        }
    };

    /**
     * The size check must run before put, otherwise the first listener would never register the
     * receiver.
     */
    public static void register(Context context, String key, HomeKeyCallback callback) {
        if (listeners.size() == 0) {
            //当前是第一个监听的，需要注册监听器
            registerReceiver(context);
        }
        listeners.put(key, callback);
    }

    private static void registerReceiver(Context context) {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(homeKeyReceiver, homeFilter);
    }

    public static void unregister(Context context, String key) {
        listeners.remove(key);
        if (listeners.size() == 0) {
            //已没有监听者，需要注销监听器
            unregisterReceiver(context);
        }
    }

    private static void unregisterReceiver(Context context) {
        // An exception, such as unregistering a receiver that is not registered, is ignored.
        try {
            context.unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {

        }
    }

    private static void notifyHomePressed(Context context) {
        // Keys to remove are collected first and removed after the loop, because removing from the
        // map while iterating its key set throws ConcurrentModificationException.
        List<String> keyList = new ArrayList<>();
        for (String key : listeners.keySet()) {
            HomeKeyCallback callback = listeners.get(key);
            if (callback.shouldRemove()) {
                keyList.add(key);
            }
        }
        for (String key : keyList) {
            listeners.remove(key);
        }
        if (listeners.size() == 0) {
            //已没有监听者，需要注销监听器
            unregisterReceiver(context);
        }

    }

    public interface HomeKeyCallback {
        boolean shouldRemove();
    }
}
