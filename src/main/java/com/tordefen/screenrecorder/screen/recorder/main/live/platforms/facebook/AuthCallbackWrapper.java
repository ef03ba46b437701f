package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import org.json.JSONObject;

/**
 * Hands the created live video to the given AuthCallback: its id and the two parts of its stream
 * address. An invalid access token reaches onFinished; other failures go to the error callback.
 */
final class AuthCallbackWrapper extends FacebookLiveCallback {

    private final FacebookApi.AuthCallback listener;

    private final FbErrorHandler.FbErrorCallback errorCallback;

    AuthCallbackWrapper(FacebookApi.AuthCallback authCallback, FbErrorHandler.FbErrorCallback errorCallback) {
        this.listener = authCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        FbJsonParser parser = new FbJsonParser(response);
        listener.onAuthResult(parser.getId(), parser.getStreamBase(), parser.getStreamKey());
    }

    @Override
    public void onAccessTokenInvalid() {
        listener.onFinished();
    }

    @Override
    public void onFailed(JSONObject error) {
        FbErrorHandler.handleError(error, errorCallback);
    }
}
