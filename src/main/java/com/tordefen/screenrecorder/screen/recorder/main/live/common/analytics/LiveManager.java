/*
 * A static entry point that forwards every live-streaming call to one current LivePlatform held in
 * a static field. The platform starts as a NoOpPlatformListener, and setPlatform replaces it with
 * a new instance chosen by PlatformType. Callers such as PlatformSelector.setSelected pick the
 * platform first and then drive it through these methods. Callbacks and listeners registered
 * before a switch go to the old instance, and this class does not pass them on to the new one, so
 * they must be registered again after setPlatform.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector.PlatformType;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookPlatformListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.MulticastPlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchPlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.noop.NoOpPlatformListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeLivePlatform;

public class LiveManager {

    /**
     * Shared by every method below and replaced only in setPlatform, so each forwarded call
     * reaches whichever instance was set last.
     */
    private static LivePlatform platform = new NoOpPlatformListener();

    /**
     * Each branch builds a fresh instance, so selecting the same type twice also discards the
     * earlier object and its state. A null argument matches no branch, because equals on a
     * constant with null is false, and the current platform stays in place.
     */
    public static void setPlatform(PlatformType platformType) {
        if (PlatformType.YOUTUBE.equals(platformType)) {
            platform = new YoutubeLivePlatform();
        } else if (PlatformType.FACEBOOK.equals(platformType)) {
            platform = new FacebookPlatformListener();
        } else if (PlatformType.TWITCH.equals(platformType)) {
            platform = new TwitchPlatform();
        } else if (PlatformType.MULTICAST.equals(platformType)) {
            platform = new MulticastPlatform();
        } else if (PlatformType.UNSELECTED.equals(platformType)) {
            platform = new NoOpPlatformListener();
        }
    }

    public static void setPollCallback(PollCallback pollCallback) {
        platform.setPollCallback(pollCallback);
    }

    public static void start() {
        platform.start();
    }

    public static void stop() {
        platform.stop();
    }

    public static void setStatusCallback(ViewerCallback viewerCallback) {
        platform.setStatusCallback(viewerCallback);
    }

    public static void pause() {
        platform.pause();
    }

    public static void openCreateLive(Context context) {
        platform.openCreateLive(context);
    }

    /**
     * The URLs and counts are handed to the current platform unchanged, with no checks here.
     */
    public static void openLiveResult(Context context, String playUrl, String thumbUrl, int watchCount, int commentCount) {
        platform.openLiveResult(context, playUrl, thumbUrl, watchCount, commentCount);
    }

    public static void setLiveEnabled(Context context, boolean enabled) {
        platform.setLiveEnabled(context, enabled);
    }

    public static void addChatCallback(ChatCallback chatCallback) {
        platform.addChatCallback(chatCallback);
    }

    public static void setCommentWindowShown(boolean shown) {
        platform.setCommentWindowShown(shown);
    }

    public static void showLiveTools(Context context) {
        platform.showLiveTools(context);
    }

    public static void removeChatCallback(ChatCallback chatCallback) {
        platform.removeChatCallback(chatCallback);
    }

    public static void setChatEnabled(boolean enabled) {
        platform.setChatEnabled(enabled);
    }

    public static void onPause(Context c) {
        platform.onPause(c);
    }

    public static void resume() {
        platform.resume();
    }

    public static void onResume(Context c) {
        platform.onResume(c);
    }

    public static void hideLiveTools() {
        platform.hideLiveTools();
    }

    /**
     * The result reflects only the current platform, so it can change after setPlatform even
     * though nothing was logged in or out.
     */
    public static boolean isLoggedIn(Context context) {
        return platform.isLoggedIn(context);
    }

    public static void closeLiveScreens() {
        platform.closeLiveScreens();
    }

    public static String getResolutionName() {
        return platform.getResolutionName();
    }

    public static boolean isAudioEnabled() {
        return platform.isAudioEnabled();
    }

    public static void setAccountListener(AccountListener accountListener) {
        platform.setAccountListener(accountListener);
    }

    public static boolean isCommentWindowShown() {
        return platform.isCommentWindowShown();
    }

    public static boolean isChatEnabled() {
        return platform.isChatEnabled();
    }

    /**
     * Like the other queries, this reports the state of the instance set last, not a combined
     * state across platforms.
     */
    public static boolean isReady() {
        return platform.isReady();
    }
}
