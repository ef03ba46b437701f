package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

/**
 * Base class with an empty onAccessTokenInvalid, so subclasses override only the calls they care
 * about.
 */
public class FacebookLiveCallback {
    public void onAccessTokenInvalid() {
    }
}
