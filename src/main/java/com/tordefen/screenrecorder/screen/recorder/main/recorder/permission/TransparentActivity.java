/*
 * Launches a transparent activity through a PendingIntent and, once it starts, runs a
 * caller-supplied action through ThreadUtils.post. It can also quit itself after a timeout. The
 * action is held in a static field that launchWithTimeout sets before sending the intent and
 * onStop clears, so a launch runs whichever action was set last.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * 利用 PendingIntent 方式启动透明 Activity。
 */

public class TransparentActivity extends AffinityActivity{

    /**
     * Static so the action carries over from the launch call to the new instance. A second launch
     * made before the first instance starts replaces it.
     */
    private static Runnable pendingAction = null;

    @Override
    protected String validateAlias() {
        return "transparent";
    }

    @Override
    public String getActivityAlias2() {
        return "\u900f\u660e Activity";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 超过 kill_time 毫秒后结束该 Activity
        Intent intent = getIntent();
        if(intent != null){
            // For example, a kill_time of 3000 calls broadcastQuit with the same "transparent"
            // alias that validateAlias returns, 3000 ms after onStart. A value of 0, a missing
            // extra or a negative value schedules nothing.
            int keepDuration = intent.getIntExtra("kill_time", 0);
            if(keepDuration > 0){
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        broadcastQuit("transparent");
                    }
                },keepDuration);
            }
        }
        // Because onStop clears the field, a later stop and restart of the same instance does not
        // run the action again.
        if(pendingAction != null){
            ThreadUtils.post(pendingAction);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pendingAction = null;
    }

    public static void launchWithTimeout(Context context, Runnable pendingAction, int timeoutMillis) {
        TransparentActivity.pendingAction = pendingAction;
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.putExtra("kill_time", timeoutMillis);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the newest kill_time applies. If send fails, the error is only printed
            // and pendingAction stays set.
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key press is reported as handled, so the default key handling, Back included, does not
     * close this activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
