/*
 * Adapts the LivePlatform interface to Twitch by forwarding each call to a Twitch component. Chat
 * and viewer calls go to the ChatManager and ViewerCountManager singletons, and screen navigation
 * goes to a new TwitchLiveHelper. Avatar and account binding go to TwitchAvatarManager, login
 * calls to TwitchLoginManager, and flag getters and setters to TwitchLiveSettings. The class holds
 * no state of its own, so every TwitchPlatform instance acts on the same shared singletons.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LivePlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.chat.ChatManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.login.TwitchAvatarManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.login.TwitchLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.ui.ViewerCountManager;

public class TwitchPlatform implements LivePlatform {
    @Override
    public void setPollCallback(PollCallback pollCallback) {
        ChatManager.getInstance().start(pollCallback);
    }

    @Override
    public void start() {
        ChatManager.getInstance().stop();
    }

    @Override
    public void stop() {
        ChatManager.getInstance().release();
    }

    @Override
    public void setStatusCallback(ViewerCallback viewerCallback) {
        ViewerCountManager.getInstance().start(viewerCallback);
    }

    @Override
    public void pause() {
        ViewerCountManager.getInstance().stop();
    }

    @Override
    public void resume() {
        ViewerCountManager.getInstance().release();
    }

    @Override
    public void openCreateLive(Context context) {
        // A fresh helper is built for each call, so nothing carries over between this and the
        // other four helper-backed methods.
        new TwitchLiveHelper().startCreateLive(context);
    }

    @Override
    public void openLiveResult(Context context, String accountName, String accessToken, int panelX, int panelY) {
        // Account name, token and panel coordinates are passed through unchanged.
        new TwitchLiveHelper().onLiveEnded(context, accountName, accessToken, panelX, panelY);
    }

    @Override
    public void closeLiveScreens() {
        new TwitchLiveHelper().selectTwitchPlatform();
    }

    @Override
    public void showLiveTools(Context context) {
        new TwitchLiveHelper().openLiveSettings(context);
    }

    @Override
    public void hideLiveTools() {
        new TwitchLiveHelper().clearTwitchLogin();
    }

    @Override
    public void addChatCallback(ChatCallback chatCallback) {
        // Callbacks are registered on the avatar hub, so they receive the avatar URL that
        // bindStatus dispatches.
        TwitchAvatarManager.getInstance().addCallback(chatCallback);
    }

    @Override
    public void removeChatCallback(ChatCallback chatCallback) {
        TwitchAvatarManager.getInstance().removeCallback(chatCallback);
    }

    @Override
    public void setAccountListener(AccountListener accountListener) {
        TwitchAvatarManager.getInstance().bindStatus(accountListener);
    }

    @Override
    public void onPause(Context context) {
        // onPause starts the login flow through TwitchLoginManager.onStart, and onResume only
        // clears the login activity's callback.
        TwitchLoginManager.getInstance().onStart();
    }

    @Override
    public void onResume(Context context) {
        TwitchLoginManager.getInstance().onStop();
    }

    @Override
    public boolean isLoggedIn(Context context) {
        // True only when the current live config is a TwitchLiveConfig that has an access token.
        return TwitchLoginManager.getInstance().isActive();
    }

    @Override
    public void setLiveEnabled(Context context, boolean calledFromPanel) {
        // calledFromPanel decides whether WebView cookies are cleared along with the saved user
        // name and stream link.
        TwitchLoginManager.getInstance().onMuted(calledFromPanel);
    }

    @Override
    public String getResolutionName() {
        return TwitchLiveSettings.getInstance().getResolution();
    }

    @Override
    public boolean isAudioEnabled() {
        // Audio state is read from the notify-alert flag.
        return TwitchLiveSettings.getInstance().isLiveNotifyAlertEnabled();
    }

    @Override
    public void setCommentWindowShown(boolean entered) {
        // This setter and isCommentWindowShown share the notify-screen flag.
        TwitchLiveSettings.getInstance().setLiveNotifyScreenEnabled(entered);
    }

    @Override
    public boolean isCommentWindowShown() {
        return TwitchLiveSettings.getInstance().isLiveNotifyScreenEnabled();
    }

    @Override
    public boolean isChatEnabled() {
        // The getter reads the notify-slide flag, but setChatEnabled writes the floating-panel
        // flag, which isReady reads back.
        return TwitchLiveSettings.getInstance().isLiveNotifySlideEnabled();
    }

    @Override
    public void setChatEnabled(boolean isEnable) {
        TwitchLiveSettings.getInstance().setFloatingPanelShown(isEnable);
    }

    @Override
    public boolean isReady() {
        return TwitchLiveSettings.getInstance().isFloatingPanelShown();
    }
}
