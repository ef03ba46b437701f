package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given TokenCallback: the stream key of the live video's stream
 * address, onFinished for an invalid access token and onProgress for any other failure.
 */
final class TokenCallbackWrapper extends FacebookLiveCallback {

    private final FacebookApi.TokenCallback listener;

    TokenCallbackWrapper(FacebookApi.TokenCallback tokenCallback) {
        this.listener = tokenCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onTokenReceived(new FbJsonParser(response).getStreamKey());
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
