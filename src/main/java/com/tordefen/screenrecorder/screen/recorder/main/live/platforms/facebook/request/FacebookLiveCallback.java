package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

/**
 * Base class with an empty onAccessTokenInvalid, so subclasses override only the calls they care
 * about.
 */
public class FacebookLiveCallback {
    /**
     * Stops the request behind this handle; this base handle has none running.
     */
    public void cancel() {
    }

    public void onAccessTokenInvalid() {
    }
}
