/*
 * On failure it schedules the FacebookLiveRequest's stream key fetch and still tells the view the
 * live is ready; onFinished does nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;

class ScheduleRetryCallback implements FacebookApi.ErrorCallback {
    final FacebookLiveRequest request;
    ScheduleRetryCallback(FacebookLiveRequest request) {
        this.request = request;
    }

    @Override
    public void onFailed() {
        // schedule it to retry after 30s
        request.schedulePoll();
        if (request.getView() != null) {
            // The view hears of the live before the key arrives, since schedulePoll fetches the
            // key 30 seconds later.
            request.getView().onLiveReady();
        }
    }

    @Override
    public void onFinished() {

    }
}
