/*
 * Lets subclasses be closed from anywhere in the process by a local broadcast that names an alias.
 * Each instance registers its receiver in onCreate and drops it in onDestroy, so only instances
 * between those two calls react. The include action finishes instances whose validateAlias value
 * matches the broadcast's alias, and the exclude action finishes those whose value differs.
 * broadcastQuit sends the include action.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

public abstract class AffinityActivity extends BaseActivity {
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String affinity = intent.getStringExtra("key_affinity");
            String action = intent.getAction();
            if ("com.tordefen.screenrecorder.editor.action.QUIT_EXCLUDE_ACTIVITY".equals(action)) {
                // TextUtils.equals counts two nulls as equal, so an instance with a null alias is
                // not finished by an exclude broadcast that carries no alias extra.
                if (!TextUtils.equals(affinity, validateAlias())) {
                    finish();
                }
            } else if ("com.tordefen.screenrecorder.editor.action.QUIT_INCLUDE_ACTIVITY".equals(action)) {
                if (TextUtils.equals(affinity, validateAlias())) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tordefen.screenrecorder.editor.action.QUIT_EXCLUDE_ACTIVITY");
        filter.addAction("com.tordefen.screenrecorder.editor.action.QUIT_INCLUDE_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    protected abstract String validateAlias();

    /**
     * Uses the application context, so it can be called with no activity at hand.
     */
    public static void broadcastQuit(String alias) {
        Context context = DuRecorderApplication.getAppContext();
        Intent intent = new Intent("com.tordefen.screenrecorder.editor.action.QUIT_INCLUDE_ACTIVITY");
        intent.putExtra("key_affinity", alias);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
