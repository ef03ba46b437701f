package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given PostsCallback: the user's pages, onFinished for an invalid
 * access token and onProgress for any other failure.
 */
final class PostsCallbackWrapper extends FacebookLiveCallback {

    private final FacebookApi.PostsCallback listener;

    PostsCallbackWrapper(FacebookApi.PostsCallback postsCallback) {
        this.listener = postsCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onPostsLoaded(new FbJsonParser(response).parsePages());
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
