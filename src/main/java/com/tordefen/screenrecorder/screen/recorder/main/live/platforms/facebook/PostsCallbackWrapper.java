/*
 * Used by FacebookApi.newPagesRequest, whose fields ask for access_token, so each parsed page can
 * carry its own token.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given PostsCallback: the user's pages.
 */
final class PostsCallbackWrapper extends ProgressCallbackWrapper<FacebookApi.PostsCallback> {

    private final FacebookApi.PostsCallback listener;

    PostsCallbackWrapper(FacebookApi.PostsCallback postsCallback) {
        super(postsCallback);
        this.listener = postsCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Each response is parsed afresh, and the callback gets the list that parsePages returns.
        listener.onPostsLoaded(new FbJsonParser(response).parsePages());
    }
}
