package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import org.json.JSONObject;

/**
 * Pairs a SuccessCallback with a group id; both are final and fixed together. The answer tells
 * whether a live may be posted on that id; an id the Graph API doesn't know (error code 100) is
 * reported through onCancel.
 */
final class CallbackWithIdWrapper extends ProgressCallbackWrapper<FacebookApi.SuccessCallback> {

    private final FacebookApi.SuccessCallback listener;

    private final String groupId;

    CallbackWithIdWrapper(FacebookApi.SuccessCallback successCallback, String groupId) {
        super(successCallback);
        this.listener = successCallback;
        this.groupId = groupId;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onSuccess(response.optBoolean("can_post"), groupId);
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
