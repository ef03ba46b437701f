package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class FacebookGraphRequestBuilder {

    private Bundle params;
    private JSONObject body;
    private String path;

    private FacebookGraphRequestBuilder() {

    }

    public static FacebookGraphRequestBuilder create() {
        return null;
    }

    /**
     * A null or empty path throws. A missing leading slash is added, so "me/live_videos" becomes
     * "/me/live_videos".
     */
    public FacebookGraphRequestBuilder setPath(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("FaceBook Graph Path is Null");
        }
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        this.path = path;
        return this;
    }

    public FacebookGraphRequestBuilder setBody(JSONObject body) {
        this.body = body;
        return this;
    }

    /**
     * Takes key/value pairs. A null, empty or odd-length list is ignored entirely. The Bundle is
     * created on the first valid call; later calls add keys and overwrite existing ones, so
     * ("a","1","b","2") sets a=1 and b=2.
     */
    public FacebookGraphRequestBuilder setParams(String... params) {
        if (params != null && params.length %2 == 0 && params.length != 0) {
            if (this.params == null) {
                this.params = new Bundle();
            }

            for (int i = 0; i < params.length; i += 2) {
                this.params.putString(params[i], params[i + 1]);
            }
        }
        return this;
    }

    public FacebookLiveCallback build() {
        return null;
    }
}
