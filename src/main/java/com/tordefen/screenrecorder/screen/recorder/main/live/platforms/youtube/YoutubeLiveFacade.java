/*
 * Sends YouTube live actions to their screens: opening the create-live and result activities,
 * closing those screens, and showing or dismissing the live tools dialog. It holds no state, so a
 * new instance per call acts the same as a shared one.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeLiveResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.stream.LiveToolsDialog;

public class YoutubeLiveFacade {
    /**
     * The false flag is passed unchanged to YoutubeCreateLiveActivity.start.
     */
    public void openCreateLive(Context activityCtx) {
        YoutubeCreateLiveActivity.start(activityCtx, false);
    }

    /**
     * Passes the play and thumbnail URLs and the watch and comment counts straight through to the
     * result activity.
     */
    public void openLiveResult(Context activityCtx, String playUrl, String thumbUrl,
                               int watchCount, int commentCount) {
        YoutubeLiveResultActivity.start(activityCtx, playUrl, thumbUrl,
                watchCount, commentCount);
    }

    /**
     * Closes the screens by broadcasting a quit under the "youtube" key through AffinityActivity,
     * rather than finishing activities directly.
     */
    public void closeLiveScreens() {
        AffinityActivity.broadcastQuit("youtube");
    }

    public void showLiveTools(Context activityCtx) {
        LiveToolsDialog.show(activityCtx);
    }

    public void hideLiveTools() {
        LiveToolsDialog.dismiss();
    }
}
