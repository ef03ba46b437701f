/*
 * Polls Twitch for the active stream's viewer count and passes changes to the ViewerCallback
 * target on the main thread. A singleton built on PollTask, its constructor takes the Twitch
 * config from LiveStreamManager and the check interval from settings. Each poll cancels the
 * previous request with the same tag and asks for the count by stream key. The callback stores the
 * count in the config and notifies only when it differs from the last value sent. release resets
 * that state and drops the singleton, so the next getInstance rebuilds it with current settings.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.ui;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveConfig;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class ViewerCountManager extends PollTask<ViewerCallback> {
    private final static String TAG = "twilistatusinfomanager";

    private static ViewerCountManager instance;

    /**
     * -1 means nothing has been reported yet, so the first count, even 0, is always delivered.
     */
    protected int selectedIndex = -1;
    protected int notifiedIndex = -1;

    private TwitchLiveConfig platform;

    private ViewerCountManager() {
        AccountListener info = LiveStreamManager.getInstance(context).getLiveInfo();
        // platform stays null when the current live info is not a TwitchLiveConfig.
        platform = info instanceof TwitchLiveConfig? (TwitchLiveConfig)info : null;
        long interval = TwitchLiveSettings.getInstance().getCheckInterval();
        Logger.info(TAG, "Twitch viewer poll interval:" + interval + "s.");
        // The setting is in seconds and stored multiplied by 1000, e.g. 30 becomes 30000 ms.
        this.interval = interval * 1000;
    }

    public static ViewerCountManager getInstance() {
        synchronized (ViewerCountManager.class) {
            if (instance == null) {
                instance = new ViewerCountManager();
            }
            return instance;
        }
    }

    @Override
    protected void poll() {
        // Cancelling first keeps at most one count request per poll in flight under this tag.
        TwitchRequestManager.cancelRequest(TAG);
        TwitchAccountManager.obtainViewerCount(platform.getStreamKey(), TAG, listener);
    }

    @Override
    protected void pollOnce() {
        Logger.info(TAG, "notifyResult");
    }

    @Override
    public void release() {
        // Resetting both indexes means a reused reference would report the next count again.
        selectedIndex = -1;
        notifiedIndex = -1;
        synchronized (ViewerCountManager.class) {
            instance = null;
        }
    }

    private void notifySelected(final int index) {
        // target is read when the posted block runs, so a target cleared in between receives
        // nothing.
        ThreadUtils.runOnMainThread(() -> {
            if (target != null) {
                target.onViewerCount(index);
            }
        });
    }

    private TwitchAccountManager.ViewerCountCallback listener = new TwitchAccountManager.ViewerCountCallback() {

        @Override
        public void onCount(int count) {
            platform.setViewerCount(count);
            selectedIndex = count;
            // For counts 5, 5, 7 the target is told 5 and then 7; the repeated 5 is skipped,
            // though the config is updated each time.
            if(notifiedIndex != selectedIndex) {
                notifiedIndex = selectedIndex;
                notifySelected(notifiedIndex);
            }
        }

        @Override
        public void onError(int errorCode, VolleyError error) {
            // Errors are only logged; the last reported count stays and the next poll tries again.
            Logger.info(TAG, "obtain viewer counts error.");
        }
    };

}
