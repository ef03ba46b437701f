/*
 * Builds livefeed analytics events as nested JSON and hands them to IplReporter. Each payload sits
 * under "ipl_string" with a module name, an event name and a data object holding the video id, an
 * action code, and either the channel or a duration. Show events go out once per video id for the
 * life of the process, while clicks and durations are sent on every call. The action codes are 1
 * for show, 2 and 3 for the two click kinds, and 4 for show duration.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.feedstats;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.ipl.iplclient.report.IplReporter;

public class EventReporter {
    /**
     * Created lazily and never cleared, so once a video id has been reported it is skipped for the
     * rest of the process.
     */
    private static Set<String> shownVideoIds;

    public static void reportShow(String videoId, String channelName) {
        if (shownVideoIds == null) {
            shownVideoIds = new HashSet<>();
        }
        if (!shownVideoIds.contains(videoId)) {
            shownVideoIds.add(videoId);
            EventReporter.sendEvent("show", 1, videoId, channelName);
        }
    }

    public static void reportPrimaryClick(String videoId, String channelName) {
        EventReporter.sendEvent("click", 2, videoId, channelName);
    }

    public static void reportSecondaryClick(String videoId, String channelName) {
        EventReporter.sendEvent("click", 3, videoId, channelName);
    }

    public static void reportShowDuration(String videoId, long duration) {
        EventReporter.sendDurationEvent("show", 4, videoId, duration);
    }

    /**
     * Any JSONException while building the payload is swallowed, so the event is dropped without
     * notice.
     */
    private static void sendEvent(String event, int action, String videoId, String channelName) {
        try {
            JSONObject data = new JSONObject();
            data.put("videoId", videoId);
            // The channel name is stored under the key "channelId".
            data.put("channelId", channelName);
            data.put("action", action);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mod", "livefeed");
            jsonObject.put("event_action", event);
            jsonObject.put("data", data);
            JSONObject mainObject = new JSONObject();
            mainObject.put("ipl_string", jsonObject);
            IplReporter.report(mainObject);
        } catch (JSONException ignored) {

        }
    }

    /**
     * Builds the same layout as sendEvent, but data carries a duration and no channel field.
     */
    private static void sendDurationEvent(String event, int action, String videoId, long duration) {
        try {
            JSONObject data = new JSONObject();
            data.put("videoId", videoId);
            data.put("duration", duration);
            data.put("action", action);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mod", "livefeed");
            jsonObject.put("event_action", event);
            jsonObject.put("data", data);
            JSONObject mainObject = new JSONObject();
            mainObject.put("ipl_string", jsonObject);
            IplReporter.report(mainObject);
        } catch (JSONException ignored) {
        }
    }
}
