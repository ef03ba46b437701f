/*
 * Handles the Play Store install-referrer broadcast. When AppSettings reports the flag as unset
 * and the intent has extras, it stores the referrer and reports it through DxStatsReporter. Every
 * intent, whatever its action, is then passed on to the ipl client's own receiver.
 */
package com.tordefen.screenrecorder.screen.recorder.report.pasta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.android.vending.INSTALL_REFERRER")) {
            // markRatedRecorder is called below once a referrer is handled, which sets the flag
            // tested here.
            if (!AppSettings.isHasRatedRecorder()) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String referrer = extras.getString("referrer");
                    Logger.info("InstallReferrerReceiver", "Referrer is: " + referrer);
                    AppSettings.markRatedRecorder();
                    AppSettings.setReferrer(referrer);
                    DxStatsReporter.getInstance(context).reportInstallReferrer(context, referrer);
                }
            }
        }
        new com.ipl.iplclient.receiver.InstallReferrerReceiver().onReceive(context, intent);
    }

}
