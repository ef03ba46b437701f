/*
 * Maps the error cases of ScheduleRetryCallback's request onto its FacebookLiveRequest's view the
 * same way LiveAuthErrorCallback does: error 3 for a cancel, login for onError, and error 2 with
 * the exception, but with no error-code handling.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbErrorHandler;

class ScheduleRetryErrorCallback extends FbErrorHandler.EmptyFbCallback {
    final ScheduleRetryCallback retryCallback;
    ScheduleRetryErrorCallback(ScheduleRetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void onCancel() {
        retryCallback.request.getView().onError(3, null);
    }

    @Override
    public void onError() {
        retryCallback.request.getView().onNeedLogin();
    }

    @Override
    public void onException(Exception e) {
        retryCallback.request.getView().onError(2, e);
    }

}
