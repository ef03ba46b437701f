package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import org.json.JSONObject;

/**
 * Base class with empty result calls, so subclasses override only the calls they care about.
 */
public class FacebookLiveCallback {
    /**
     * Stops the request behind this handle; this base handle has none running.
     */
    public void cancel() {
    }

    public void onAccessTokenInvalid() {
    }

    /**
     * The Graph API's answer to a request that succeeded.
     */
    public void onResponse(JSONObject response) {
    }

    /**
     * The Graph API's error object, or null when no answer came.
     */
    public void onFailed(JSONObject error) {
    }
}
