/*
 * Backs LivePlatform for Facebook by forwarding each call to a shared singleton or to a new
 * FbLiveNavigator, and keeps no state of its own. Chat polling goes to FacebookChatPoller, viewer
 * counts go to ViewerCountPoller, and chat and account listeners go to FacebookLiveAccountManager.
 * Lifecycle and login status go to FacebookManager, and stored preferences to FbLiveSettings. The
 * singleton method that each call reaches is the one written below, and its name does not always
 * match the interface method's name.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LivePlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog.ViewerCountPoller;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager.FacebookLiveAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager.FacebookManager;

public class FacebookPlatformListener implements LivePlatform {

    @Override
    public void setPollCallback(PollCallback pollCallback) {
        // Calls start on the shared chat poller with the given callback, so setting a poll
        // callback is what begins chat polling.
        FacebookChatPoller.getInstance().start(pollCallback);
    }

    @Override
    public void start() {
        // Calls stop on the same chat poller that setPollCallback started.
        FacebookChatPoller.getInstance().stop();
    }

    @Override
    public void stop() {
        // Calls release on that same chat poller.
        FacebookChatPoller.getInstance().release();
    }

    @Override
    public void setStatusCallback(ViewerCallback viewerCallback) {
        // Viewer counts use a separate shared poller, started with the given callback.
        ViewerCountPoller.getInstance().start(viewerCallback);
    }

    @Override
    public void pause() {
        // Calls stop on the viewer poller; resume calls release on it.
        ViewerCountPoller.getInstance().stop();
    }

    @Override
    public void resume() {
        ViewerCountPoller.getInstance().release();
    }

    @Override
    public void openCreateLive(Context context) {
        // Each navigation call builds a new FbLiveNavigator, and none is kept between calls.
        new FbLiveNavigator().openCreateLive(context);
    }

    @Override
    public void openLiveResult(Context context, String eventId, String eventName, int startTimeSec, int durationSeconds) {
        // The event id, name, start time and duration are passed on unchanged.
        new FbLiveNavigator().openLiveResult(context, eventId, eventName,startTimeSec,durationSeconds);
    }

    @Override
    public void closeLiveScreens() {
        new FbLiveNavigator().selectPlatform();
    }

    @Override
    public void showLiveTools(Context context) {
        // Opens the login flow through the navigator.
        new FbLiveNavigator().openLogin(context);
    }

    @Override
    public void hideLiveTools() {
        new FbLiveNavigator().logout();
    }

    @Override
    public void addChatCallback(ChatCallback chatCallback) {
        // Listeners are registered with the shared account manager, and removeChatCallback undoes
        // this.
        FacebookLiveAccountManager.getInstance().addCallback(chatCallback);
    }

    @Override
    public void removeChatCallback(ChatCallback chatCallback) {
        FacebookLiveAccountManager.getInstance().removeCallback(chatCallback);
    }

    @Override
    public void setAccountListener(AccountListener accountListener) {
        FacebookLiveAccountManager.getInstance().bindStatus(accountListener);
    }

    @Override
    public void onPause(Context context) {
        // Forwards to FacebookManager.onStart; onResume forwards to onStop.
        FacebookManager.getInstance().onStart();
    }

    @Override
    public void onResume(Context context) {
        FacebookManager.getInstance().onStop();
    }

    @Override
    public boolean isLoggedIn(Context context) {
        // Login status comes from FacebookManager.isActive; the Context is not used.
        return FacebookManager.getInstance().isActive();
    }

    @Override
    public void setLiveEnabled(Context context, boolean isEnabled) {
        // The flag goes to FacebookManager.onMuted unchanged.
        FacebookManager.getInstance().onMuted(isEnabled);
    }

    @Override
    public String getResolutionName() {
        return FbLiveSettings.getInstance().getResolution();
    }

    @Override
    public boolean isAudioEnabled() {
        return FbLiveSettings.getInstance().isNotifyAll();
    }

    @Override
    public void setCommentWindowShown(boolean isMuted) {
        // Stored with setNotifyScreen and read back by isCommentWindowShown.
        FbLiveSettings.getInstance().setNotifyScreen(isMuted);
    }

    @Override
    public boolean isCommentWindowShown() {
        return FbLiveSettings.getInstance().isNotifyScreen();
    }

    @Override
    public boolean isChatEnabled() {
        // Reads isNotifyLive, while setChatEnabled writes setFloatingPanelShown, which isReady
        // reads.
        return FbLiveSettings.getInstance().isNotifyLive();
    }

    @Override
    public void setChatEnabled(boolean isChatEnabled) {
        FbLiveSettings.getInstance().setFloatingPanelShown(isChatEnabled);
    }

    @Override
    public boolean isReady() {
        return FbLiveSettings.getInstance().isFloatingPanelShown();
    }
}
