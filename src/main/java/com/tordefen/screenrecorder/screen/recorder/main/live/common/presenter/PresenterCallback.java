/*
 * Events a presenter reports to its view: login needed, error, ready, cancelled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter;

public interface PresenterCallback {

    void onNeedLogin();

    void onError(int errorType, Throwable throwable);

    void onLiveReady();

    void onCancelled();

}
