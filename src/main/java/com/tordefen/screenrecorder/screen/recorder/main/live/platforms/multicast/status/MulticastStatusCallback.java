/*
 * Singleton StatusCallback that forwards each call (start, stop, the active check and the mute
 * flag) to the FacebookManager singleton, so multicast status follows the Facebook session.
 * getInstance returns it typed as StatusCallback, so callers reach only the interface methods.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.status;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.StatusCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager.FacebookManager;

public class MulticastStatusCallback implements StatusCallback {
    private static MulticastStatusCallback instance = new MulticastStatusCallback();

    @Override
    public void onStart() {
        FacebookManager.getInstance().onStart();
    }

    @Override
    public void onStop() {
        FacebookManager.getInstance().onStop();
    }

    @Override
    public boolean isActive() {
        return FacebookManager.getInstance().isActive();
    }

    @Override
    public void onMuted(boolean muted) {
        FacebookManager.getInstance().onMuted(muted);
    }

    public static StatusCallback getInstance() {
        return instance;
    }
}
