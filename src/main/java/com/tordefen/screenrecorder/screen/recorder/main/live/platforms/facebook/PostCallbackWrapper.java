package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given PostCallback: the page's id and picture.
 */
final class PostCallbackWrapper extends ProgressCallbackWrapper<FacebookApi.PostCallback> {

    private final FacebookApi.PostCallback listener;

    PostCallbackWrapper(FacebookApi.PostCallback postCallback) {
        super(postCallback);
        this.listener = postCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onPostLoaded(new FbJsonParser(response).getPageInfo());
    }
}
