/*
 * Used by FacebookApi.newGroupSearchRequest; the same callback is handed to
 * ProgressCallbackWrapper and kept here for onResponse.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given PagesCallback: the groups found.
 */
final class PagesCallbackWrapper extends ProgressCallbackWrapper<FacebookApi.PagesCallback> {

    private final FacebookApi.PagesCallback listener;

    PagesCallbackWrapper(FacebookApi.PagesCallback pagesCallback) {
        super(pagesCallback);
        this.listener = pagesCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Each response is parsed afresh, and the callback gets the list that parseGroups returns.
        listener.onPagesLoaded(new FbJsonParser(response).parseGroups());
    }
}
