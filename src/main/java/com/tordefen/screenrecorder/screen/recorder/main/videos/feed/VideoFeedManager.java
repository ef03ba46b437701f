/*
 * Fetches feed labels and paged video lists from the server with Volley requests and turns the
 * JSON replies into FeedLabel and FeedVideo lists. loadLabels and loadVideos parse on a background
 * thread and post the result back through ThreadUtils.runOnUiThread. For video requests onStart
 * fires when a response arrives and is followed by onSuccess, while a transport failure goes
 * straight to onError. A reply that reports failure or fails to parse still reaches onSuccess,
 * with a null list. getBehavior reads a JSON setting from DataPipeManager.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

import android.text.TextUtils;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.network.UrlBuilder;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedManager {

    public static void loadLabels(final LabelListCallback callback) {
        String labelUrl = UrlBuilder.buildUrl(null, "portal/listAllLabels.do", null);
        // Parsing is moved off the response listener to a background thread, and the callback is
        // then posted to the UI thread.
        JsonArrayRequest request = new JsonArrayRequest(labelUrl, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<FeedLabel> labels = parseLabels(response);
                        if (callback != null) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLabelsLoaded(labels);
                                }
                            });
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        // Caching is turned off on each request here, so every call fetches fresh data.
        request.setShouldCache(false);
        RequestManager.addToRequestQueue(request);
    }

    /**
     * Keeps only rows with status 1; a kept row missing id or name, or an element that is not an
     * object, aborts the whole parse and returns null, as does an empty array. seq defaults to 1,
     * and Collections.sort leaves the final order to FeedLabel's own ordering.
     */
    private static ArrayList<FeedLabel> parseLabels(JSONArray response) {
        int len = response.length();
        if (len > 0) {
            ArrayList<FeedLabel> list = new ArrayList<>(len);
            try {
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    int status = jsonObject.optInt("status");
                    if (status == 1) {
                        FeedLabel label = new FeedLabel();
                        label.id = jsonObject.getInt("id");
                        label.name = jsonObject.getString("name");
                        label.seq = jsonObject.optInt("seq", 1);
                        label.status = status;
                        label.updateDate = jsonObject.optString("updateDate");
                        label.createDate = jsonObject.optString("createDate");
                        list.add(label);
                    }
                }
                Collections.sort(list);
                return list;
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    public static void loadVideos(int labelId, int pageNumber, int pageSize, final VideoListCallback callback) {
        // The label, page and page size are sent as query parameters; label 0 is the value
        // loadFirstPage uses.
        String videosUrl = UrlBuilder.buildUrl(null, "portal/listVideos.do", buildParams(labelId, pageNumber, pageSize));
        JsonObjectRequest request = new JsonObjectRequest(videosUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (callback != null) {
                    // Called before parsing, so the caller can time the request alone.
                    callback.onStart();
                }
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<FeedVideo> videos = null;
                        int totalRows = 0;
                        try {
                            // getBoolean throws when success is missing, skipping the optInt
                            // below, so such a reply gives onSuccess(null, 0). A success of false
                            // keeps totalRows but leaves the list null.
                            boolean success = response.getBoolean("success");
                            totalRows = response.optInt("totalRows");
                            if (success) {
                                videos = parseVideos(response);
                            }
                        } catch (JSONException ignored) {
                        }
                        if (callback != null) {
                            // Copies into finals because the UI-thread runnable can capture only
                            // effectively final locals.
                            final ArrayList<FeedVideo> finalVideos = videos;
                            final int finalTotalRows = totalRows;
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(finalVideos, finalTotalRows);
                                }
                            });
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        request.setShouldCache(false);
        RequestManager.addToRequestQueue(request);
    }

    public interface VideoListCallback {
        void onStart();
        void onSuccess(ArrayList<FeedVideo> videos, int totalRows);
        void onError(String error);
    }

    public interface LabelListCallback {
        void onError(String error);
        void onLabelsLoaded(ArrayList<FeedLabel> labels);
    }

    /**
     * Only rows with status 1 are kept. id, author, name, videoUrl and imgUrl are required, so one
     * missing field in a kept row makes the whole page null. An empty rows array also returns
     * null. userInfo is set only for a row that carries its user.
     */
    private static ArrayList<FeedVideo> parseVideos(JSONObject response) {
        try {
            JSONArray rows = response.getJSONArray("rows");
            int len = rows.length();
            if (len > 0) {
                ArrayList<FeedVideo> list = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    JSONObject data = rows.getJSONObject(i);
                    int status = data.optInt("status");
                    if (status == 1) {
                        FeedVideo video = new FeedVideo();
                        video.videoId = data.getInt("id");
                        video.labelId = data.optInt("labelId");
                        video.author = data.getString("author");
                        video.name = data.getString("name");
                        video.videoUrl = data.getString("videoUrl");
                        video.imageUrl = data.getString("imgUrl");
                        video.sourceCreateDate = data.optString("sourceCreateDate");
                        video.updateDate = data.optString("updateDate");
                        video.createDate = data.optString("createDate");
                        video.status = status;
                        video.labelName = data.optString("labelName");
                        video.description = data.optString("description");
                        video.skipSecond = data.optInt("skipSecond");
                        JSONObject user = data.optJSONObject("userInfo");
                        if (user != null) {
                            video.userInfo = new FeedUserInfo();
                            video.userInfo.id = user.optInt("id");
                            video.userInfo.name = user.optString("name");
                            video.userInfo.avatarUrl = user.optString("avatarUrl");
                            video.userInfo.videoCount = user.optInt("videoCount");
                        }

                        list.add(video);
                    }
                }
                return list;
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Values are passed as decimal strings; a HashMap keeps no order, so UrlBuilder decides how
     * they appear in the URL.
     */
    private static Map<String, String> buildParams(int labelId, int pageNumber, int pageSize) {
        Map<String, String> params = new HashMap<>();
        params.put("labelId", String.valueOf(labelId));
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        return params;
    }

    /**
     * Returns the behavior number from the stored JSON, or 0 when the value is empty, not valid
     * JSON, or lacks the key.
     */
    public static int getBehavior() {
        String featureVideoConfig = DataPipeManager.getInstance().getPipeData(13);
        Logger.info("VideoFeedManager", "data pipe:" + featureVideoConfig);
        if (!TextUtils.isEmpty(featureVideoConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(featureVideoConfig);
                return jsonObject.optInt("behavior", 0);
            } catch (JSONException e) {
                return 0;
            }
        }
        return 0;
    }

    // Loads the first page of all labels; parsing runs on the response thread
    public static void loadFirstPage(final VideoListCallback callback) {
        // Fixed to label 0, page 1 and page size 20.
        String videosUrl = UrlBuilder.buildUrl(null, "portal/listVideos.do", buildParams(0, 1, 20));
        JsonObjectRequest request = new JsonObjectRequest(videosUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onStart();
                }
                ArrayList<FeedVideo> videos = null;
                int totalRows = 0;
                try {
                    // Same success and totalRows handling as loadVideos, so a missing success
                    // field again yields a null list and a total of 0.
                    boolean success = response.getBoolean("success");
                    totalRows = response.optInt("totalRows");
                    if (success) {
                        videos = parseVideos(response);
                    }
                } catch (JSONException ignored) {
                }
                if (callback != null) {
                    callback.onSuccess(videos, totalRows);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        request.setShouldCache(false);
        RequestManager.addToRequestQueue(request);
    }
}
