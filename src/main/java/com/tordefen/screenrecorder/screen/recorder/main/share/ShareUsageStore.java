/*
 * Stores, in the private SharedPreferences file sp_share, when each activity was last used for
 * each share type. A key joins lastUseTime, the activity name and the type, so activity a.B with
 * type 1 uses lastUseTimea.B1. A pair that was never stored reads as 0.
 */
package com.tordefen.screenrecorder.screen.recorder.main.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

public class ShareUsageStore {
    private static BasePrefs store = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_share", Context.MODE_PRIVATE);
        }
    };

    public static void setLastUseTime(String activityName,int shareType,long time) {
        store.putLong("lastUseTime" + activityName + shareType,time);
    }

    public static long getLastUseTime(String activityName, int shareType) {
        return store.getLong("lastUseTime" + activityName + shareType,0);
    }
}
