/*
 * Builds videofeed analytics events, hands them to IplReporter, then logs the same JSON under the
 * tag fir. Each event puts a data object (videoId, action and, for play time, duration) inside an
 * ipl_string object that carries mod videofeed and an event_action, and that object is wrapped
 * again under the key ipl_string. A JSONException is logged and the event is dropped, so these
 * calls do not throw to their callers.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

import com.ipl.iplclient.report.IplReporter;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedVideoTracker {
    // 视频曝光上报，videoId 视频id
    public static void trackShow(int videoId) {
        report(videoId, "show", "videoShow");
    }

    // 视频点击上报，videoId 视频id
    public static void trackClick(int videoId) {
        report(videoId, "click", "videoClick");
    }

    // 视频分享上报，videoId 视频id
    public static void trackShare(int videoId) {
        // Share uses the same click event_action as a video click; only the inner action,
        // shareClick, tells the two apart.
        report(videoId, "click", "shareClick");
    }

    /**
     * eventAction goes into ipl_string.event_action and action goes into data.action; for example,
     * trackShow(7) sends event_action show with data videoId 7 and action videoShow.
     */
    private static void report(int videoId, String eventAction, String action) {
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("videoId", videoId);
            data.put("action", action);

            JSONObject ipl_string = new JSONObject();
            ipl_string.put("mod", "videofeed");
            ipl_string.put("event_action", eventAction);
            ipl_string.put("data", data);

            JSONObject eventJson = new JSONObject();
            eventJson.put("ipl_string", ipl_string);

            IplReporter.report(eventJson);
            Logger.info("fir", eventJson.toString());
        } catch (JSONException e) {
            Logger.errorWithError("fir", "report reportAction failed", e);
        }
    }

    // 视频播放时长上报，videoId 视频id，duration 播放时长
    public static void trackPlayTime(int videoId, long duration) {
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("videoId", videoId);
            data.put("action", "playTime");
            data.put("duration", duration);

            // Play time is sent with event_action other, unlike the show, click and share events
            // that go through report.
            JSONObject ipl_string = new JSONObject();
            ipl_string.put("mod", "videofeed");
            ipl_string.put("event_action", "other");
            ipl_string.put("data", data);

            JSONObject eventJson = new JSONObject();
            eventJson.put("ipl_string", ipl_string);

            IplReporter.report(eventJson);
            Logger.info("fir", eventJson.toString());
        } catch (JSONException e) {
            Logger.errorWithError("fir", "report reportVideoPlayTime failed", e);
        }
    }
}
