/*
 * Reports the start and stop of a live session to the app's server as Volley JSON POSTs queued
 * through RequestManager, and closes a session left open. startLive stores the video id as the
 * session id before sending. stopLive clears that id once its request succeeds or fails.
 * recoverLive sends a stop for a stored id when no live stream is active, filling only videoId and
 * locale. The response listeners only log in debug builds, apart from stopLive clearing the id.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.session;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.network.UrlBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.LiveFeedPrefs;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveSessionApi {

    /**
     * When buildStartJson returns null, nothing is stored or sent.
     */
    public static void startLive(LiveStartInfo startInfo) {
        JSONObject json = buildStartJson(startInfo);
        if (json != null) {
            // The id is stored before the request goes out, so recoverLive can later send a stop
            // for it even if stopLive is never called.
            LiveFeedPrefs.setLiveSessionId(startInfo.videoId);
            Map<String, String> queries = new HashMap<>(2);
            queries.put("locale", startInfo.locale);
            // liveNotEmbed=1 is added only for a non-embeddable stream; the body also carries the
            // same fact as liveEmbed 0.
            if (!startInfo.liveEmbed) {
                queries.put("liveNotEmbed", "1");
            }
            String loginUrl = UrlBuilder.buildUrl(null, "lvportal/start.do", queries, false);
            if (BuildFlags.debugEnabled) {
                Logger.info("livfosh","url:"+loginUrl);
                Logger.info("livfosh","requestJson:"+json);
            }
            JsonObjectRequest request = new JsonObjectRequest(loginUrl, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (BuildFlags.debugEnabled) {
                        Logger.info("livfosh","response"+jsonObject);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (BuildFlags.debugEnabled) {
                        Logger.info("livfosh","error"+error);
                    }
                }
            });
            // Caching is turned off so every call reaches the server.
            request.setShouldCache(false);
            // Uses a 20-second initial timeout and up to 3 retries, with each retry's timeout
            // grown by a backoff multiplier of 2.0.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 2.0F));
            RequestManager.addToRequestQueue(request);
        }
    }

    /**
     * org.json's put drops the key when given a null value, so unset strings are left out of the
     * body instead of sent as null. Booleans are sent as 1 or 0, and a JSONException makes the
     * method return null.
     */
    private static JSONObject buildStartJson(LiveStartInfo startInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("locale", startInfo.locale);
            jsonObject.put("platform", startInfo.platform);

            jsonObject.put("videoId", startInfo.videoId);
            jsonObject.put("videoUrl", startInfo.videoUrl);
            jsonObject.put("videoTitle", startInfo.videoTitle);
            jsonObject.put("videoThumbUrl", startInfo.videoThumbUrl);

            jsonObject.put("channelId", startInfo.channelId);
            jsonObject.put("channelName", startInfo.channelName);
            jsonObject.put("channelAvatarUrl", startInfo.channelAvatarUrl);

            jsonObject.put("subscribeCount", startInfo.subscribeCount);
            jsonObject.put("subscribeHide", startInfo.subscribeHide ? 1 : 0);

            jsonObject.put("liveChatId", startInfo.liveChatId);
            jsonObject.put("liveEmbed", startInfo.liveEmbed ? 1 : 0);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    public static void stopLive(LiveStopInfo stopInfo) {
        if (stopInfo == null) {
            return;
        }
        JSONObject json = buildStopJson(stopInfo);
        if (json != null) {
            // The locale goes only in the query string; the stop body has no locale key.
            Map<String, String> queries = new HashMap<>(2);
            queries.put("locale", stopInfo.locale);
            String loginUrl = UrlBuilder.buildUrl(null, "lvportal/stop.do", queries, false);
            JsonObjectRequest request = new JsonObjectRequest(loginUrl, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The stored id is cleared on success and on error alike, so recoverLive does
                    // not send the same stop again.
                    LiveFeedPrefs.setLiveSessionId("");
                    if (BuildFlags.debugEnabled) {
                        Logger.info("livfosh","response"+jsonObject);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LiveFeedPrefs.setLiveSessionId("");
                    if (BuildFlags.debugEnabled) {
                        Logger.info("livfosh","error"+error);
                    }
                }
            });
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 2.0F));
            RequestManager.addToRequestQueue(request);
        }
    }

    public static void recoverLive() {
        String sessionId = LiveFeedPrefs.getLiveSessionId();
        // Sends a stop only when a session id is still stored and no live stream is active.
        if (!TextUtils.isEmpty(sessionId) && !RecordingState.liveEnabled) {
            Logger.info("livfosh","recoverFromForceStop:"+sessionId);
            LiveStopInfo stopInfo = new LiveStopInfo();
            stopInfo.videoId = sessionId;
            // The locale comes from the app's current-language string resource; the counts keep
            // their zero defaults and platform stays 1.
            stopInfo.locale = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
            stopLive(stopInfo);
        }
    }

    /**
     * Follows the same null-key and 1-or-0 boolean rules as buildStartJson.
     */
    private static JSONObject buildStopJson(LiveStopInfo stopInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", stopInfo.platform);
            jsonObject.put("videoId", stopInfo.videoId);
            jsonObject.put("viewCount", stopInfo.viewCount);
            jsonObject.put("liveWatcher", stopInfo.liveWatcher);
            jsonObject.put("subscribeCount", stopInfo.subscribeCount);
            jsonObject.put("subscribeHide", stopInfo.subscribeHide?1:0);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }
}
