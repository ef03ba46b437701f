/*
 * Fetches two lists from the server with Volley and passes the parsed results to a callback: the
 * category list, and one page of live videos for a category. Each public load method reads the
 * current language string from the app context and sends it as the locale parameter. It does this
 * through a private request method, which builds the URL, queues a JsonArrayRequest and, on
 * success, parses the JSON array into model objects. Both request kinds share one tag and one
 * retry policy, so cancelRequests targets them together, and errors go straight to the callback's
 * onError.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.ChannelInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.RankedItem;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.network.UrlBuilder;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveFeedApi {
    /**
     * The callback may be null; the request is still sent, but its response and any error are then
     * only logged.
     */
    public static void loadCategories(final CategoryCallback callback) {
        Context context = DuRecorderApplication.getAppContext();
        String defaultLang = context.getString(R.string.durec_current_language);
        requestCategories(defaultLang, callback);
    }

    private static void requestCategories(String lang, CategoryCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("locale", lang);
        // The path and parameters go to UrlBuilder; the null first argument and false flag are
        // passed as they stand.
        String url = UrlBuilder.buildUrl(null, "lvportal/listGames.do", params, false);
        Logger.info("lmvadgver", "url:" + url);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.info("lmvadgver", "onResponse" + response);
                if (callback != null) {
                    parseCategories(response, callback);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.infoWithError("lmvadgver", "cms onErrorResponse : ", error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        // Caching is off, so each call goes to the network instead of returning a stored response.
        request.setShouldCache(false);
        // The shared tag lets cancelRequests drop this request along with any video feed request.
        request.setTag("lmvadgver");
        request.setRetryPolicy(defaultRetryPolicy());
        RequestManager.addToRequestQueue(request);
    }

    /**
     * Turns each JSON object in the array into a RankedItem in server order; the order field is
     * only stored as priority and is not used to sort. Entries that are not objects are skipped, a
     * missing id or order becomes 0, and a missing name becomes an empty string. An empty array
     * still calls onCategoriesLoaded, with an empty list.
     */
    private static void parseCategories(JSONArray jsonArray, CategoryCallback callback) {
        int length = jsonArray.length();
        List<RankedItem> categories = new ArrayList<>();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                if (item != null) {
                    RankedItem category = new RankedItem();
                    category.setId(item.optInt("id"));
                    category.setLabel(item.optString("name"));
                    category.setPriority(item.optInt("order"));
                    categories.add(category);
                }
            }
        }
        callback.onCategoriesLoaded(categories);
    }

    /**
     * Requests one page of live videos for a category. For example, pageNumber 2, pageSize 10 and
     * categoryId 5 give the parameters gameId=5, pageNumber=2 and pageSize=10 beside the locale.
     * As with categories, a null callback means the response is ignored.
     */
    public static void loadVideoFeed(int pageNumber, int pageSize, long categoryId, final VideoFeedCallback callback) {
        Context context = DuRecorderApplication.getAppContext();
        String lang = context.getString(R.string.durec_current_language);
        Logger.info("lmvadgver", "pageNumber = " + pageNumber + "  gameId = " + categoryId);

        requestVideoFeed(pageNumber, pageSize, categoryId, lang, callback);
    }

    private static void requestVideoFeed(int pageNumber,
                                         int pageSize,
                                         long categoryId,
                                         String lang,
                                         final VideoFeedCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("locale", lang);
        // The category id is sent under the name gameId as a decimal string of the full long.
        params.put("gameId", String.valueOf(categoryId));
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        String url = UrlBuilder.buildUrl(null, "lvportal/listLives.do", params, false);
        Logger.info("lmvadgver", "url:" + url);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (callback != null) {
                    parseVideoFeed(response, callback);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.infoWithError("lmvadgver", "video feed onErrorResponse : ", error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        request.setShouldCache(false);
        request.setTag("lmvadgver");
        request.setRetryPolicy(defaultRetryPolicy());
        RequestManager.addToRequestQueue(request);
    }

    /**
     * Volley's DefaultRetryPolicy with a 15000 ms timeout, one retry and a backoff multiplier of
     * 1.0, so a request gets at most two attempts of 15 seconds each, about 30 seconds before
     * onError.
     */
    private static RetryPolicy defaultRetryPolicy() {
        return new DefaultRetryPolicy(15000, 1, 1.0f);
    }

    public static void cancelRequests() {
        RequestManager.cancelAll("lmvadgver");
    }

    /**
     * Builds one LiveVideoInfo per JSON object, each with a ChannelInfo nested inside, and skips
     * entries that are not objects. Missing numbers default to 0 and missing strings to empty, and
     * the list goes to onVideosLoaded even when it is empty.
     */
    private static void parseVideoFeed(JSONArray jsonArray, VideoFeedCallback callback) {
        List<LiveVideoInfo> videos = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item != null) {
                LiveVideoInfo video = new LiveVideoInfo();
                // Every video parsed here gets type 1.
                video.type = 1;
                video.platform = item.optInt("platform");
                video.videoId = item.optString("videoId");
                video.videoTitle = item.optString("videoTitle");
                video.videoThumbnails = item.optString("videoThumbUrl");
                // living is read as an int: any non-zero value, such as 1 or 2, counts as live,
                // and a missing value as not live. subscribeHide below follows the same rule.
                video.isLiving = item.optInt("living", 0) != 0;

                ChannelInfo channel = new ChannelInfo();
                channel.channelId = item.optString("channelId");
                channel.channelName = item.optString("channelName");
                channel.avatarUrl = item.optString("channelAvatarUrl");
                channel.description = item.optString("channelDesc");
                channel.userIdentity = item.optInt("userIdentity");
                channel.subscribeCount = item.optLong("subscribeCount");
                channel.subscribeHidden = item.optInt("subscribeHide", 0) != 0;
                channel.gameId = item.optInt("gameId");
                channel.gameName = item.optString("gameName");
                video.channelInfo = channel;

                // The live chat id is kept in the generic extraInfo field.
                video.extraInfo = item.optString("liveChatId");

                Logger.info("lmvadgver", "video info = " + video.toString());

                videos.add(video);
            }
        }
        callback.onVideosLoaded(videos);
    }

    public interface CategoryCallback {
        void onError(VolleyError error);

        void onCategoriesLoaded(List<RankedItem> categories);
    }

    public interface VideoFeedCallback {
        void onError(VolleyError error);

        void onVideosLoaded(List<LiveVideoInfo> videos);
    }
}
