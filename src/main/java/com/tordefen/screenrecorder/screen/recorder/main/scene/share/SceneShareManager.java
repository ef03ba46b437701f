/*
 * Decides when to offer the share prompt, using a stored counter that is read and written through
 * AppSettings on each call to showShareGuide. When the counter reads 2, the prompt activity is
 * started one second later as a new task, marked with the "dialog" origin.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.share;

import android.content.Context;
import android.content.Intent;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * 分享引导管理类
 */

public class SceneShareManager {

    public static void showShareGuide(final Context context) {
        int count = AppSettings.getSystemSettingRefreshTime();
        Logger.info("SceneShareManager", "当前已经录屏次数:" + count);
        // A stored value of 2 means two earlier calls have already been counted, so this is the
        // third one.
        if (count == 2) {
            Logger.info("SceneShareManager", "第三次录屏结束，展示分享应用引导");
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchShareDialog(context);
                }
            }, 1000);
        }
        //超过三次录屏次数后不再记录
        if (count < 3) {
            AppSettings.setSystemSettingRefreshTime(++count);
        }
    }

    static void launchShareDialog(Context context) {
        startShareActivity(context);
    }

    private static void startShareActivity(Context context) {
        Intent intent = new Intent(context, SceneShareActivity.class);
        intent.putExtra("form", "dialog");
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context without NEW_TASK throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
