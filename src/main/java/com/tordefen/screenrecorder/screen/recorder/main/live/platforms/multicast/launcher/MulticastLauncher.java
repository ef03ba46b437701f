/*
 * Opens and closes the multicast screens. launch starts the create-live activity and quit
 * broadcasts a quit under the "multicast" key through AffinityActivity. The result and live-tools
 * methods do nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.launcher;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivity;

public class MulticastLauncher {
    public void launch(Context ctx) {
        MultiCastCreateLiveActivity.start(ctx);
    }

    public void openLiveResult(Context context, String playUrl, String thumbUrl, int watchCount, int commentCount) {

    }

    public void quit() {
        AffinityActivity.broadcastQuit("multicast");
    }

    public void showLiveTools(Context context) {

    }

    public void hideLiveTools() {

    }
}
