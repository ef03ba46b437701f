/*
 * Fetches one page of a channel's live history with Volley and turns the JSON into LiveVideoInfo
 * objects. loadHistory adds the app's locale string and builds a GET to "lvportal/liveHistory.do"
 * with channel and paging parameters. Every request carries the "chmng" tag, so
 * cancelPendingRequests drops all of them at once. The parser reads channel fields from the
 * top-level object into one ChannelInfo and attaches that same instance to each video from "list".
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.network.UrlBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.ChannelInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelVideosApi {

    private static final String TAG = "chmng";

    /**
     * 15 s initial timeout, one retry, backoff multiplier 1: Volley adds timeout × multiplier on
     * retry, so the second attempt waits 30 s.
     */
    private static RetryPolicy createRetryPolicy() {
        return new DefaultRetryPolicy(
                15000,
                1,
                1f);
    }

    /**
     * onSuccess may receive null when the response lacks the required channel fields or has no
     * videos.
     */
    public interface HistoryCallback {
        void onSuccess(List<LiveVideoInfo> videos);

        void onError(VolleyError error);
    }


    /**
     * Cancels every queued request with this tag, whichever caller started it.
     */
    public static void cancelPendingRequests() {
        RequestManager.cancelAll(TAG);
    }

    public static void loadHistory(int pageNumber, int pageSize, String channelId, HistoryCallback callback) {
        // The locale comes from a resource string, so it follows the device's resolved language.
        String currentLang = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
        Logger.info(TAG, "pageNumber = " + pageNumber + "  channelId = " + channelId);
        requestHistory(pageNumber, pageSize, channelId, currentLang, callback);
    }

    private static void requestHistory(int pageNumber, int pageSize, String channelId, String language, final HistoryCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("locale", language);
        // String.valueOf turns a null channelId into the text "null" rather than failing.
        params.put("channelId", String.valueOf(channelId));
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        String url = UrlBuilder.buildUrl(null, "lvportal/liveHistory.do", params, false);
        Logger.info(TAG, "url:" + url);
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // With a null callback the response is neither parsed nor delivered.
                        if (callback != null) {
                            List<LiveVideoInfo> videos = parseResponse(jsonObject);
                            callback.onSuccess(videos);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
        // Caching is off, so each page is fetched fresh.
        request.setShouldCache(false);
        request.setTag(TAG);
        request.setRetryPolicy(createRetryPolicy());
        RequestManager.addToRequestQueue(request);
    }

    private static List<LiveVideoInfo> parseResponse(JSONObject jsonObject) {
        ChannelInfo channelInfo = new ChannelInfo();
        try {
            // channelId, channelName and channelAvatarUrl are required; if any is missing the
            // whole page becomes null.
            channelInfo.channelId = jsonObject.getString("channelId");
            channelInfo.channelName = jsonObject.getString("channelName");
            channelInfo.avatarUrl = jsonObject.getString("channelAvatarUrl");
        } catch (JSONException e) {
            return null;
        }
        // Optional fields default to 0 or "". Only a "subscribeHide" of exactly 1 hides the count.
        channelInfo.subscribeHidden = jsonObject.optInt("subscribeHide") == 1;
        channelInfo.subscribeCount = jsonObject.optInt("subscribeCount");
        channelInfo.gameId = jsonObject.optInt("gameId");
        channelInfo.gameName = jsonObject.optString("gameName");
        channelInfo.userIdentity = jsonObject.optInt("userIdentity");
        JSONArray jsonArray = jsonObject.optJSONArray("list");
        // A missing or empty "list" returns null rather than an empty list.
        if (jsonArray == null || jsonArray.length() <= 0) {
            return null;
        }
        return parseVideos(channelInfo, jsonArray);
    }

    private static List<LiveVideoInfo> parseVideos(ChannelInfo channelInfo, JSONArray array) {
        List<LiveVideoInfo> videos = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // Non-object entries are skipped, so the result can be shorter than the array.
            if (object == null) {
                continue;
            }
            LiveVideoInfo info = new LiveVideoInfo();
            info.type = 1;
            info.platform = object.optInt("platform");
            info.videoId = object.optString("videoId");
            info.videoTitle = object.optString("videoTitle");
            info.videoThumbnails = object.optString("videoThumbUrl");
            // Any non-zero "living" value marks the video as live; a missing value counts as not
            // live.
            info.isLiving = object.optInt("living", 0) != 0;
            // All videos on a page share this one ChannelInfo instance.
            info.channelInfo = channelInfo;
            info.extraInfo = object.optString("liveChatId");
            videos.add(info);
        }
        return videos;
    }
}
