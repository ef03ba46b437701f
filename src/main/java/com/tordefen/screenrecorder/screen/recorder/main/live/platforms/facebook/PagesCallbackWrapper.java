package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given PagesCallback: the groups found, onFinished for an invalid
 * access token and onProgress for any other failure.
 */
final class PagesCallbackWrapper extends FacebookLiveCallback {

    private final FacebookApi.PagesCallback listener;

    PagesCallbackWrapper(FacebookApi.PagesCallback pagesCallback) {
        this.listener = pagesCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onPagesLoaded(new FbJsonParser(response).parseGroups());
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
