// Stand-in for the DianXin statistics service (not served by any registry). The real one sent
// counts and events to its server; this one writes them to the log.
package com.dianxinos.dxservice.core;

import android.content.Context;
import android.util.Log;

public class DxStatsService {
    private static final String TAG = "DxStatsService";
    private static DxStatsService instance;
    private final Context context;
    private int mode;

    private DxStatsService(Context context) {
        this.context = context;
    }

    public static synchronized DxStatsService getInstance(Context context) {
        if (instance == null) {
            instance = new DxStatsService(context);
        }
        return instance;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void reportAlive() {
        Log.i(TAG, "alive " + context.getPackageName());
    }

    public void reportStart() {
        Log.i(TAG, "start " + context.getPackageName());
    }

    public void reportCount(String key, String subKey, int count) {
        Log.i(TAG, "count " + key + "/" + subKey + " +" + count);
    }

    public void reportEvent(String key, int priority, Object data) {
        Log.i(TAG, "event " + key + " " + data);
    }

    public void reportEvent(String key, int priority, int policy, int type, Object data) {
        Log.i(TAG, "event " + key + " " + data);
    }
}
