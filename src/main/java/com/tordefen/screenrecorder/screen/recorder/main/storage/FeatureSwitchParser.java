/*
 * Reads a JSON feature-switch payload and copies selected boolean flags into the app's settings
 * stores, logging each value under the "fse" tag. Each key is read with optBoolean, so a missing
 * key or one that is not a boolean or "true"/"false" string stores false. The video-recommend flag
 * is not read from the payload and is always stored as true. A null payload changes nothing, and a
 * payload that fails to parse is only logged.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.LiveFeedPrefs;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureSwitchParser {
    /**
     * Runs only when data is non-null and the JSON object can be built; after that, every setter
     * below runs in the listed order.
     */
    public static void applyFeatureSwitches(String data) {
        if (data != null) {
            try {
                // This constructor is the step that throws JSONException on malformed text, so bad
                // input jumps to the catch before any setting is written.
                JSONObject json = new JSONObject(data);
                // optBoolean returns false for an absent key, so a payload such as
                // {"RateEnabled":true} turns YouTube login off and rating on.
                boolean liveEnable = json.optBoolean("YouTubeLiveEnabled");
                Logger.info("fse", "YouTubeLiveEnabled:" + liveEnable);
                AppSettings.setYoutubeLoginEnabled(liveEnable);

                boolean recomRec = json.optBoolean("RecomRecedEnabled");
                Logger.info("fse", "RecomRecedEnabled:" + recomRec);
                ExtraInfoPrefs.setAppRecommendEnabled(recomRec);

                boolean rateEnabled = json.optBoolean("RateEnabled");
                Logger.info("fse", "RateEnabled:" + rateEnabled);
                AppSettings.setRatingEnabled(rateEnabled);

                boolean twitchLiveEnabled = json.optBoolean("TwitchLiveEnabled");
                Logger.info("fse", "TwitchLiveEnabled:" + twitchLiveEnabled);
                AppSettings.setTwitchLiveEnabled(twitchLiveEnabled);

                boolean liveTimeEnabled = json.optBoolean("YouTubeTagEnable");
                Logger.info("fse", "YouTubeTagEnable:" + liveTimeEnabled);
                YoutubeSettings.getInstance().setLiveTimeEnabled(liveTimeEnabled);

                boolean liveCommentsEnabled = json.optBoolean("LiveCommentEnable");
                Logger.info("fse", "LiveCommentEnable:" + liveCommentsEnabled);
                YoutubeSettings.getInstance().setLiveCommentsEnabled(liveCommentsEnabled);

                // The key is "LiveCheckSubscribeNumber", but its value is stored through
                // setLiveVideoSendEnabled.
                boolean liveVideoSendEnabled = json.optBoolean("LiveCheckSubscribeNumber");
                Logger.info("fse", "LiveCheckSubscribeNumber:" + liveVideoSendEnabled);
                YoutubeSettings.getInstance().setLiveVideoSendEnabled(liveVideoSendEnabled);

                boolean liveVideoFeedEnabled = json.optBoolean("LiveVideoFeedEnable");
                Logger.info("fse", "LiveVideoFeedEnable:" + liveVideoFeedEnabled);
                LiveFeedPrefs.setLiveFeedEnabled(liveVideoFeedEnabled);
                // Fixed at true whatever the payload holds, so ExtraInfoPrefs always ends up with
                // video recommendations enabled.
                boolean videoRecommendEnabled = true;
                Logger.info("fse", "RecomYoutubeEndEnabled:" + videoRecommendEnabled);
                ExtraInfoPrefs.setVideoRecommendEnabled(videoRecommendEnabled);
            } catch (JSONException e) {
                // The exception is swallowed, and every setting keeps whatever value it had before
                // the call.
                Logger.info("fse", "get YouTubeLiveEnabled from data pipe failed:");
            }
        }
    }
}
