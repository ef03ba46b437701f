/*
 * Reads a JSON configuration of polling intervals and writes them into the YouTube, Facebook and
 * Twitch settings singletons. Each platform object is optional. A value is stored only when it is
 * positive, so a missing key or a zero leaves the existing setting alone. Values are logged as
 * seconds.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PollIntervalParser {

    public static void parseIntervals(String jsonStr) {

        // Null or blank input changes no settings.
        if (jsonStr == null || jsonStr.trim().length() == 0) {
            return;
        }
        // Only the JSONObject constructor can throw here, because the opt calls return defaults
        // instead of throwing. Malformed text therefore applies nothing.
        try {
            JSONObject data = new JSONObject(jsonStr);
            JSONObject ytJson = data.optJSONObject("YouTube");
            if (ytJson != null) {
                // optLong gives 0 when the key is absent or not numeric, so the check below skips
                // the setter.
                long ytpi = ytJson.optLong("MinInterval");
                Logger.info("lcpit", "YTB Chat poll interval:" + ytpi + "s.");
                if (ytpi > 0) {
                    YoutubeSettings.getInstance().setLiveCheckInterval(ytpi);
                }
                ytpi = ytJson.optLong("VMinInterval");
                Logger.info("lcpit", "YTB Viewer poll interval:" + ytpi + "s.");
                if (ytpi > 0) {
                    YoutubeSettings.getInstance().setLiveVideoInterval(ytpi);
                }
                // Unlike the keys above, this one defaults to 10. For example, a "YouTube" object
                // without this key still sets the online video poll interval to 10.
                ytpi = ytJson.optLong("OtherLiveViewerCountInterval", 10);
                Logger.info("lcpit", "YTB 直播详情页 Viewer poll interval:" + ytpi + "s.");
                if (ytpi > 0) {
                    YoutubeSettings.getInstance().setOnlineVideoPollInterval(ytpi);
                }
                ytpi = ytJson.optLong("OtherLiveChatInterval", 10);
                Logger.info("lcpit", "YTB 直播详情页 Live chat poll interval:" + ytpi + "s.");
                if (ytpi > 0) {
                    YoutubeSettings.getInstance().setOnlineChatPollInterval(ytpi);
                }
            }
            // Handled independently of YouTube, so a config with only a "Facebook" object updates
            // only the Facebook interval.
            JSONObject fbJson = data.optJSONObject("Facebook");
            if (fbJson != null) {
                long fbpi = fbJson.optLong("MinInterval");
                Logger.info("lcpit", "FB Chat poll interval:" + fbpi + "s.");
                if (fbpi > 0) {
                    FbLiveSettings.getInstance().setCheckInterval(fbpi);
                }
            }
            JSONObject ttJson = data.optJSONObject("Twitch");
            if (ttJson != null) {
                long ttpi = ttJson.optLong("MinInterval");
                Logger.info("lcpit", "TT Chat poll interval:" + ttpi + "s.");
                if (ttpi > 0) {
                    TwitchLiveSettings.getInstance().setCheckInterval(ttpi);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
