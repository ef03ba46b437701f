package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given UrlCallback: the live video's share link, onFinished for an
 * invalid access token and onProgress for any other failure.
 */
final class UrlCallbackWrapper extends FacebookLiveCallback {

    private final FacebookApi.UrlCallback listener;

    UrlCallbackWrapper(FacebookApi.UrlCallback urlCallback) {
        this.listener = urlCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onUrlReceived(new FbJsonParser(response).getPermalinkUrl());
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
