package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given PostCallback: the page's id and picture, onFinished for an
 * invalid access token and onProgress for any other failure.
 */
final class PostCallbackWrapper extends FacebookLiveCallback {

    private final FacebookApi.PostCallback listener;

    PostCallbackWrapper(FacebookApi.PostCallback postCallback) {
        this.listener = postCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onPostLoaded(new FbJsonParser(response).getPageInfo());
    }

    @Override
    public void onAccessTokenInvalid() {
        listener.onFinished();
    }

    @Override
    public void onFailed(JSONObject error) {
        listener.onProgress();
    }
}
