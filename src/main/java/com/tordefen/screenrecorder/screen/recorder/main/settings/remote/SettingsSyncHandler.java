package com.tordefen.screenrecorder.screen.recorder.main.settings.remote;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the watermark switches the server decides from the data pipe: forcing the watermark on,
 * and closing the camera window's watermark. A missing key turns its switch off; empty or
 * malformed data changes nothing.
 */
public class SettingsSyncHandler {

    public static void handleSync(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            boolean forceWatermark = json.optBoolean("ForceOpenWatermark");
            Logger.info("ssh", "ForceOpenWatermark:" + forceWatermark);
            AppSettings.setForceOpenWatermarkEnabled(forceWatermark);

            boolean closeCameraWatermark = json.optBoolean("CloseCameraWatermark");
            Logger.info("ssh", "CloseCameraWatermark:" + closeCameraWatermark);
            AppSettings.setCloseCameraWatermarkEnabled(closeCameraWatermark);
        } catch (JSONException e) {
            Logger.info("ssh", "settings sync from data pipe is not JSON");
        }
    }
}
