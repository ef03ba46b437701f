/*
 * Announces a VIP status change through a local broadcast carrying the new and previous states,
 * then stores the new state and its reject time; null results are ignored.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools;

import android.content.Intent;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.StatusResponse;

public class VipStatusBroadcaster {
    public static void broadcastVipStatus(StatusResponse.StatusResult result) {
        if (result == null) {
            return;
        }
        // The previous status must be read before setVipStatus below overwrites it, or status_old
        // would equal the new state.
        int statusOld = LiveToolsPreferences.getVipStatus();
        Intent intent = new Intent("com.tordefen.screenrecorder.editor.action.VIP_REQUEST_STATUS_CHANGED");
        intent.putExtra("status", result.state);
        intent.putExtra("status_old", statusOld);
        android.support.v4.content.LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);

        LiveToolsPreferences.setVipStatus(result.state);
        // expireTime is added to the current time in milliseconds; for example, an expireTime of
        // 60000 sets the reject time one minute from now.
        LiveToolsPreferences.setVipRejectTime(System.currentTimeMillis() + result.expireTime);
    }
}
