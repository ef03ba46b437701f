/*
 * Remembers which streaming platform the user picked and keeps LiveManager pointing at the
 * matching implementation. reset undoes a selection: it first clears account state for the
 * platform in use, then releases the live stream, refreshes the float-window live icon, and
 * finally returns the selection to UNSELECTED.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager.FacebookLiveAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.login.TwitchAvatarManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeAvatarLoader;

public class PlatformSelector {

    private static PlatformType selected = PlatformType.UNSELECTED;

    /**
     * Sets the field before LiveManager switches, so getSelected and LiveManager's platform change
     * together on every call.
     */
    public static void setSelected(PlatformType platform) {
        selected = platform;
        LiveManager.setPlatform(platform);
    }

    public static PlatformType getSelected() {
        return selected;
    }

    /**
     * Reads selected before anything else, so the cleanup for the old platform runs. UNSELECTED
     * and MULTICAST do no platform-specific work.
     */
    public static void reset(Context context) {
        if (selected == PlatformType.FACEBOOK) {
            FbLiveSettings.getInstance().setSelectedLive(null);
            FacebookLiveAccountManager.getInstance().logout();
        } else if (selected == PlatformType.YOUTUBE) {
            YouTubeAvatarLoader.getInstance().refreshAvatar();
        } else if (selected == PlatformType.TWITCH) {
            TwitchAvatarManager.getInstance().clearAvatar();
        } else if (selected == PlatformType.MULTICAST) {
        }
        // Runs whatever the selected type was, including UNSELECTED.
        LiveStreamManager.getInstance(context).release();
        LiveFloatWindowManager.getInstance(context).updateLiveIcon();
        // Must come last, because setting UNSELECTED earlier would make the branch above skip the
        // platform's cleanup.
        setSelected(PlatformType.UNSELECTED);
    }

    public enum PlatformType {
        UNSELECTED, FACEBOOK, YOUTUBE, TWITCH, MULTICAST
    }
}
