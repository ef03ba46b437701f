package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import org.json.JSONObject;

/**
 * Base of the wrappers whose callback reports progress: an invalid access token reaches its
 * onFinished, any other failure its onProgress.
 */
abstract class ProgressCallbackWrapper<T extends FacebookApi.BaseCallback & FacebookApi.ProgressCallback>
        extends FacebookLiveCallback {

    private final T callback;

    ProgressCallbackWrapper(T callback) {
        this.callback = callback;
    }

    @Override
    public void onAccessTokenInvalid() {
        callback.onFinished();
    }

    @Override
    public void onFailed(JSONObject error) {
        callback.onProgress();
    }
}
