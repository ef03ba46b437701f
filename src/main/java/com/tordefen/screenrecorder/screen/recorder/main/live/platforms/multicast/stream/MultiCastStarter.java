/*
 * Presenter that runs a Facebook live request for the multicast mode. The Facebook request does
 * the login and live creation; this class only forwards lifecycle calls to it and wraps the view
 * callback. The wrapper passes login, error and cancel events through unchanged. On onLiveReady it
 * first fills the shared MultiCastConfig from the same session the request was built with.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.stream;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.BasePresenter;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.PresenterCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;

public class MultiCastStarter extends BasePresenter {
    private FacebookLiveRequest liveRequest;
    private MultiCastConfig config;
    private FacebookLiveSession session;

    public MultiCastStarter(Context context, MultiCastConfig config,
                            FacebookLiveSession session) {
        super(context);
        // The request is built on the same session object later passed to buildUrl, so both work
        // from one live.
        this.liveRequest = new FacebookLiveRequest(context, session);
        this.config = config;
        this.session = session;
    }

    @Override
    public void setView(final PresenterCallback callback) {
        // The caller's callback is captured as final and is reached only through this wrapper.
        liveRequest.setView(new PresenterCallback() {
            @Override
            public void onNeedLogin() {
                callback.onNeedLogin();
            }

            @Override
            public void onLiveReady() {
                // The stream URL is rebuilt from the session first, so a caller that publishes while
                // handling onLiveReady already gets this live's URL and ids.
                config.buildUrl(session);
                callback.onLiveReady();
            }

            @Override
            public void onError(int errorCode, Throwable e) {
                callback.onError(errorCode, e);
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }
        });
    }

    @Override
    public void onStart() {
        liveRequest.onStart();
    }

    @Override
    public void onResume() {
        liveRequest.onResume();
    }

    @Override
    public void onStop() {
        liveRequest.onStop();
    }

    @Override
    public void detach() {
        liveRequest.detach();
    }
}
