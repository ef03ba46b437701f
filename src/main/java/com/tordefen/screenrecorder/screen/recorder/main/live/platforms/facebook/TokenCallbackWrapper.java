package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;

import org.json.JSONObject;

/**
 * Hands a Graph API answer to the given TokenCallback: the stream key of the live video's stream
 * address.
 */
final class TokenCallbackWrapper extends ProgressCallbackWrapper<FacebookApi.TokenCallback> {

    private final FacebookApi.TokenCallback listener;

    TokenCallbackWrapper(FacebookApi.TokenCallback tokenCallback) {
        super(tokenCallback);
        this.listener = tokenCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        listener.onTokenReceived(new FbJsonParser(response).getStreamKey());
    }
}
