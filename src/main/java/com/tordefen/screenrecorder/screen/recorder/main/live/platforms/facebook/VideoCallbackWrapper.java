package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given VideoCallback: the group's id and picture.
 */
final class VideoCallbackWrapper extends ProgressCallbackWrapper<FacebookApi.VideoCallback> {

    private final FacebookApi.VideoCallback listener;

    VideoCallbackWrapper(FacebookApi.VideoCallback videoCallback) {
        super(videoCallback);
        this.listener = videoCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onVideoLoaded(new FbJsonParser(response).getGroupInfo());
    }
}
