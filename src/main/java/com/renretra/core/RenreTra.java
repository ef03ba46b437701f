package com.renretra.core;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Entry point of the RenreTra library: keeps the options it is initialised with, identifies the
 * user by an id kept in the extra store, and keeps the message-topic subscription flag.
 */
public final class RenreTra {
    static int branchFlag = 0;

    private static RenreTra instance;

    private final Context context;
    private final RenreTraOptions options;

    private RenreTra(Context context, RenreTraOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public static synchronized void initialize(Context context, RenreTraOptions options) {
        if (instance == null) {
            instance = new RenreTra(context, options);
        }
    }

    public static RenreTra get() {
        if (instance == null) {
            throw new IllegalStateException("RenreTra.initialize must be called first");
        }
        return instance;
    }

    /**
     * Gives this install its user id once: the device id when retrieving it is enabled, else a
     * random id.
     */
    public void identifyUser() {
        RenreTraPrefManager prefs = RenreTraPrefManager.with(context);
        if (prefs.getGPref("extra").getString("user_id", null) != null) {
            return;
        }
        String id = null;
        if (options != null && options.isRetrieveDeviceIdEnabled()) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        prefs.getGPref("extra").edit().putString("user_id", id).apply();
        if (options != null && options.isEnableLogging()) {
            Logger.info("user id " + id);
        }
    }

    public void syncSubcribedMessageTopics(boolean subscribe) {
        RenreTraPrefManager.with(context).getGPref("extra").edit().putBoolean("topics_subscribed", subscribe).apply();
    }
}
