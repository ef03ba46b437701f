/*
 * Eagerly created singleton for multicast viewer polling, exposed only as
 * PollTask<ViewerCallback>; poll and pollOnce are empty, so no viewer data is fetched.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.viewer;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;

public class MulticastViewerPollTask extends PollTask<ViewerCallback> {

    private static PollTask<ViewerCallback> instance = new MulticastViewerPollTask();

    public static PollTask<ViewerCallback> getInstance() {
        return instance;
    }

    @Override
    protected void poll() {

    }

    @Override
    protected void pollOnce() {

    }
}
