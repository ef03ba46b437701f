/*
 * Turns the error cases of the create-live request into calls on the view of the
 * FacebookLiveRequest held by the paired LiveAuthCallback. A cancel becomes error 3, onError asks
 * for login, an exception becomes error 2 with the exception attached, and onErrorCode works as
 * its own comment says.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

class LiveAuthErrorCallback extends FbErrorHandler.EmptyFbCallback {
    /**
     * The request is reached through the auth callback, so both callbacks report to the same view.
     */
    final LiveAuthCallback authCallback;
    LiveAuthErrorCallback(LiveAuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    @Override
    public void onCancel() {
        Logger.info("Fblrequest", "FacebookLiveVideoIdRequest : onTimeout");
        authCallback.request.getView().onError(3, null);
    }

    @Override
    public void onError() {
        Logger.info("Fblrequest", "FacebookLiveVideoIdRequest : onNeedLogin");
        authCallback.request.getView().onNeedLogin();
    }

    @Override
    public void onException(Exception e) {
        Logger.info("Fblrequest", "FacebookLiveVideoIdRequest : onException");
        authCallback.request.getView().onError(2, e);
    }

    @Override
    public void onErrorCode(int code) {
        // 420 takes the same path as onError (onNeedLogin), 2 is reported as a missing permission, and
        // every other code is ignored.
        if (code == 420) {
            Logger.info("Fblrequest", "FacebookLiveVideoIdRequest : onAuthError");
            authCallback.request.getView().onNeedLogin();
        } else if (code == 2) {
            Logger.info("Fblrequest", "FacebookLiveVideoIdRequest : lack permission");
            authCallback.request.getView().onError(16, null);
        }
    }
}
