package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given UrlCallback: the live video's share link.
 */
final class UrlCallbackWrapper extends ProgressCallbackWrapper<FacebookApi.UrlCallback> {

    private final FacebookApi.UrlCallback listener;

    UrlCallbackWrapper(FacebookApi.UrlCallback urlCallback) {
        super(urlCallback);
        this.listener = urlCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onUrlReceived(new FbJsonParser(response).getPermalinkUrl());
    }
}
