/*
 * Receives the answer to a FacebookLiveRequest's create-live request. On success it fills the
 * session's live id, host URL and secret key and goes on to request the share URL; onFinished
 * sends the view to login.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

class LiveAuthCallback implements FacebookApi.AuthCallback {
    final FacebookLiveRequest request;
    LiveAuthCallback(FacebookLiveRequest request) {
        this.request = request;
    }

    @Override
    public void onAuthResult(String liveVideoId, String liveHostUrl,
                             String liveSecretKey) {
        Logger.info("Fblrequest", "liveVideoId: " + liveVideoId + "  sLiveHostUrl = " + liveHostUrl);
        request.session.setLiveVideoId(liveVideoId);
        request.session.setLiveHostUrl(liveHostUrl);
        request.session.setLiveSecretKey(liveSecretKey);
        // The share request reads the live id just stored, so the setters must come first.
        request.requestShareUrl(request.session);
    }

    @Override
    public void onFinished() {
        if (request.getView() != null) {
            Logger.info("Fblrequest", "callback...onAccessTokenInvalid");
            request.getView().onNeedLogin();
        }
    }

}
