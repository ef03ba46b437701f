/*
 * Owns one lazily created Volley queue for Twitch requests and adds or cancels requests by tag. A
 * null or empty tag falls back to one shared default, so callers must pass the same tag to add and
 * cancel.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

public class TwitchRequestManager {

    private static volatile RequestQueue requestQueue;

    private TwitchRequestManager() {

    }

    /**
     * Double-checked locking on the volatile field builds the queue at most once.
     */
    public static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            synchronized (TwitchRequestManager.class) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(
                            DuRecorderApplication.getAppContext());
                }
            }
        }
        return requestQueue;
    }

    public static void addRequest(Request request, String tag) {
        if (request != null) {
            request.setTag(TextUtils.isEmpty(tag) ? "twirequmanager" : tag);
            getRequestQueue().add(request);
        }
    }

    public static void cancelRequest(String tag) {
        String tagKey = TextUtils.isEmpty(tag) ? "twirequmanager" : tag;
        // cancelAll stops every queued or running request with this tag; ChatManager and
        // TwitchLiveRequest use different tags, so neither cancels the other's requests.
        getRequestQueue().cancelAll(tagKey);
    }

}
