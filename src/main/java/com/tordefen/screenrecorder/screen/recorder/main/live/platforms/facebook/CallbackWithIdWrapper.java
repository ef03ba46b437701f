package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import org.json.JSONObject;

/**
 * Pairs a SuccessCallback with a video id; both are final and fixed together. The answer tells
 * whether a live may be posted on that id; an id the Graph API doesn't know (error code 100) is
 * reported through onCancel.
 */
final class CallbackWithIdWrapper extends ProgressCallbackWrapper<FacebookApi.SuccessCallback> {

    private final FacebookApi.SuccessCallback listener;

    private final String videoId;

    CallbackWithIdWrapper(FacebookApi.SuccessCallback successCallback, String videoId) {
        super(successCallback);
        this.listener = successCallback;
        this.videoId = videoId;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onSuccess(response.optBoolean("can_post"), videoId);
    }

    @Override
    public void onFailed(JSONObject error) {
        if (error != null && error.optInt("code") == 100) {
            listener.onCancel();
        } else {
            listener.onProgress();
        }
    }
}
