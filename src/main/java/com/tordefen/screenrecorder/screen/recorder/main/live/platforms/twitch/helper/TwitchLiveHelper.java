/*
 * Stateless entry points for the Twitch live flow that forward to other components. They open the
 * create-live screen, log end-of-live analytics and show a toast, broadcast a quit keyed "twitch",
 * and show or dismiss the live tools dialog. No fields are kept, so any instance behaves the same.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper;

import android.content.Context;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

public class TwitchLiveHelper {

    public void startCreateLive(Context context) {
        TwitchCreateLiveActivity.start(context);
    }

    public void onLiveEnded(Context context, String platformLink, String platformClass, int visitors, int comments) {
        // Four analytics events are logged under the "Twitch" platform name, and only then is the
        // ended toast shown.
        LiveEventLogger.logFinish("Twitch");
        LiveEventLogger.logLink("Twitch", platformLink);
        LiveEventLogger.logVisitors("Twitch", visitors);
        LiveEventLogger.logComments("Twitch", comments);
        ToastUtils.show(R.string.durec_live_ended);
    }

    public void selectTwitchPlatform() {
        AffinityActivity.broadcastQuit("twitch");
    }

    public void openLiveSettings(Context context) {
        LiveToolsDialog.show(context);
    }

    public void clearTwitchLogin() {
        LiveToolsDialog.dismiss();
    }

}
