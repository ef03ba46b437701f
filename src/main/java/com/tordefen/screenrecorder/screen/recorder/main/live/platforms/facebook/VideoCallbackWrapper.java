package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given VideoCallback: the group's id and picture, onFinished for
 * an invalid access token and onProgress for any other failure.
 */
final class VideoCallbackWrapper extends FacebookLiveCallback {

    private final FacebookApi.VideoCallback listener;

    VideoCallbackWrapper(FacebookApi.VideoCallback videoCallback) {
        this.listener = videoCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onVideoLoaded(new FbJsonParser(response).getGroupInfo());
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
