package com.tordefen.screenrecorder.screen.recorder.main.settings.remote;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the settings page's remote switches from the data pipe: whether the feedback entry and
 * the settings guide are shown. A missing key leaves its entry shown; empty or malformed data
 * changes nothing.
 */
public class SettingsDataHandler {

    public static void handleData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            boolean feedbackEnabled = json.optBoolean("FeedbackEnabled", true);
            Logger.info("sdh", "FeedbackEnabled:" + feedbackEnabled);
            AppSettings.setFeedbackEntryShown(feedbackEnabled);

            boolean guideEnabled = json.optBoolean("SettingGuideEnabled", true);
            Logger.info("sdh", "SettingGuideEnabled:" + guideEnabled);
            AppSettings.setSettingGuideActive(guideEnabled);
        } catch (JSONException e) {
            Logger.info("sdh", "settings data from data pipe is not JSON");
        }
    }
}
