package com.renretra.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preference stores that hold the policy data per ad network ("gad", "fan", "ym") and the
 * extra settings ("extra"), and the user flags kept in the extra store.
 */
public final class RenreTraPrefManager {
    static boolean branchFlagTrigger = false;

    private static final String PREF_PREFIX = "renretra_";
    private static final String KEY_INCENT_USER = "incent_user";
    private static final String KEY_RESTRICTED = "restricted";

    private static RenreTraPrefManager instance;
    private final Context context;

    private RenreTraPrefManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RenreTraPrefManager with(Context context) {
        if (instance == null) {
            instance = new RenreTraPrefManager(context);
        }
        return instance;
    }

    public SharedPreferences getGPref(String name) {
        return context.getSharedPreferences(PREF_PREFIX + name, Context.MODE_PRIVATE);
    }

    public boolean isIncentUser() {
        return getGPref("extra").getBoolean(KEY_INCENT_USER, false);
    }

    public boolean isRestricted() {
        return getGPref("extra").getBoolean(KEY_RESTRICTED, false);
    }
}
