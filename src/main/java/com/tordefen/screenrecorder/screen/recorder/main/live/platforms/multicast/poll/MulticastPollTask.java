/*
 * Eagerly created singleton poll task for multicast live data; both poll hooks are empty, so
 * starting or stopping it through the PollTask base fetches nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.poll;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollTask;

public class MulticastPollTask extends PollTask<PollCallback> {
    private static MulticastPollTask instance = new MulticastPollTask();

    public static MulticastPollTask getInstance() {
        return instance;
    }

    @Override
    protected void poll() {

    }

    @Override
    protected void pollOnce() {

    }
}
