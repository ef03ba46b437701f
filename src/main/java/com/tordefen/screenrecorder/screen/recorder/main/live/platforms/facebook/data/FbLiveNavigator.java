/*
 * Routes the Facebook live screens through static entry points. openCreateLive and openLiveResult
 * start activities, and the result screen gets the privacy, cover URL, view mode and viewer count
 * unchanged. openLogin shows LiveToolsDialog and logout hides it. selectPlatform sends
 * AffinityActivity's quit broadcast tagged "facebook". The class holds no state, so any instance
 * behaves the same.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog.LiveToolsDialog;

public class FbLiveNavigator {
    public void openCreateLive(Context context) {
        FacebookCreateLiveActivity.start(context);
    }

    public void openLiveResult(Context context, String privacy, String liveCoverUrl, int viewMode, int viewers) {
        FacebookLiveResultActivity.launch(context, privacy, liveCoverUrl, viewMode, viewers);
    }

    public void selectPlatform() {
        AffinityActivity.broadcastQuit("facebook");
    }

    public void openLogin(Context context) {
        LiveToolsDialog.show(context);
    }

    public void logout() {
        LiveToolsDialog.hide();
    }
}
