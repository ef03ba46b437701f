package com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter;

/**
 * View side of a presenter; BasePresenter.detach() drops the presenter's reference to it.
 */
public interface PresenterCallback {

    void onStart();

    void onError(int errorType, Throwable throwable);

    void onPause();

    void onStop();

}
