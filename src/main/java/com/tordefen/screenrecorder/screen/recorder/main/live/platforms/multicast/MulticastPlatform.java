/*
 * Adapts the multicast live mode to the shared LivePlatform interface almost entirely by
 * delegation. Poll and viewer callbacks go to two eagerly created poll-task singletons, and so do
 * the start, stop, pause and resume calls. Screen actions go to a fresh MulticastLauncher.
 * Lifecycle, login and live-enable calls go to the MulticastStatusCallback singleton, which
 * forwards them to the Facebook manager. The chat, account and comment-window setters are empty,
 * and the resolution, audio, comment-window, chat and readiness getters return null or false, so
 * callers see no chat, no audio and a platform that never reports ready.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LivePlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.launcher.MulticastLauncher;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.poll.MulticastPollTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.status.MulticastStatusCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.viewer.MulticastViewerPollTask;

public class MulticastPlatform implements LivePlatform {
    @Override
    public void setPollCallback(PollCallback pollCallback) {
        // The task is a process-wide singleton, so every MulticastPlatform instance drives the
        // same task and callback state.
        MulticastPollTask.getInstance().start(pollCallback);
    }

    @Override
    public void start() {
        MulticastPollTask.getInstance().stop();
    }

    @Override
    public void stop() {
        MulticastPollTask.getInstance().release();
    }

    @Override
    public void setStatusCallback(ViewerCallback viewerCallback) {
        MulticastViewerPollTask.getInstance().start(viewerCallback);
    }

    @Override
    public void pause() {
        MulticastViewerPollTask.getInstance().stop();
    }

    @Override
    public void resume() {
        MulticastViewerPollTask.getInstance().release();
    }

    @Override
    public void addChatCallback(ChatCallback chatCallback) {

    }

    @Override
    public void removeChatCallback(ChatCallback chatCallback) {

    }

    @Override
    public void openCreateLive(Context ctx) {
        // MulticastLauncher has no fields, so building a new one per call carries no state between
        // the launch, result, quit and tools calls.
        new MulticastLauncher().launch(ctx);
    }

    @Override
    public void openLiveResult(Context context, String playUrl, String thumbUrl, int watchCount, int commentCount) {
        new MulticastLauncher().openLiveResult(context, playUrl, thumbUrl, watchCount, commentCount);
    }

    @Override
    public void closeLiveScreens() {
        new MulticastLauncher().quit();
    }

    @Override
    public void setAccountListener(AccountListener config) {

    }

    @Override
    public String getResolutionName() {
        return null;
    }

    @Override
    public boolean isAudioEnabled() {
        return false;
    }

    @Override
    public void setCommentWindowShown(boolean shown) {

    }

    @Override
    public void showLiveTools(Context context) {
        new MulticastLauncher().showLiveTools(context);
    }

    @Override
    public boolean isCommentWindowShown() {
        return false;
    }

    @Override
    public boolean isChatEnabled() {
        return false;
    }

    @Override
    public void setChatEnabled(boolean enable) {

    }

    @Override
    public void hideLiveTools() {
        new MulticastLauncher().hideLiveTools();
    }

    @Override
    public void onPause(Context context) {
        MulticastStatusCallback.getInstance().onStart();
    }

    @Override
    public void onResume(Context context) {
        MulticastStatusCallback.getInstance().onStop();
    }

    @Override
    public boolean isLoggedIn(Context context) {
        // The multicast mode has no account of its own: login is FacebookManager's active flag,
        // read through the status callback.
        return MulticastStatusCallback.getInstance().isActive();
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setLiveEnabled(Context context, boolean enabled) {
        MulticastStatusCallback.getInstance().onMuted(enabled);
    }
}
