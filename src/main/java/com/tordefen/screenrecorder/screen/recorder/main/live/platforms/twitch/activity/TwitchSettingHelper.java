/*
 * Reads and writes Twitch live settings for the settings screen: the offered resolution list, the
 * chosen resolution and the stream link in TwitchLiveSettings, and the saved user name in
 * AppSettings.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class TwitchSettingHelper {

    private Context context;

    private List<String> resolutions;

    public TwitchSettingHelper(Context context) {
        this.context = context;
    }

    public List<String> getResolutions() {
        // Built once and cached. Each larger label is added only when the screen's shorter side
        // exceeds the step below it. Example: a 1080 x 2340 screen gives min 1080, so five items,
        // 1080p down to 240p.
        if (resolutions == null) {
            resolutions = new ArrayList<>();
            int minScreenSize = Math.min(DeviceUtils.getScreenHeight(
                    DuRecorderApplication.getAppContext()),
                    DeviceUtils.getScreenWidth(DuRecorderApplication.getAppContext()));
            if (minScreenSize > 1440) {
                resolutions.add("2160p");
            }
            if (minScreenSize > 1080) {
                resolutions.add("1440p");
            }
            if (minScreenSize > 720) {
                resolutions.add("1080p");
            }
            resolutions.add("720p");
            resolutions.add("480p");
            resolutions.add("360p");
            resolutions.add("240p");
        }
        return resolutions;
    }

    public String getCurrentResolution() {
        return TwitchLiveSettings.getInstance().getResolution();
    }

    /**
     * The argument is a position in the list from getResolutions(), which must have run first to
     * build it.
     */
    public void setResolution(int resolution) {
        String selected = resolutions.get(resolution);
        TwitchLiveSettings.getInstance().setResolution(selected);
    }

    public String getUserName() {
        return AppSettings.getTwitchUserName();
    }

    public String getShareLink() {
        return TwitchLiveSettings.getInstance().getStreamLink();
    }
}
