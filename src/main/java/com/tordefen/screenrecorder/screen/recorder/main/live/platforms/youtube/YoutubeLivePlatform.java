/*
 * Implements LivePlatform for YouTube by forwarding each call to a YouTube singleton or helper,
 * with no state of its own. Chat polling goes to LiveChatPoller and viewer status polling to
 * ViewerPollController. Chat callbacks and the account listener go to YouTubeAvatarLoader, and
 * login and live enablement go to YouTubeLoginManager. Screen navigation goes to
 * YoutubeLiveFacade, and stored preferences to YoutubeSettings. Because the poller and controller
 * are shared singletons, calls made through any instance act on the same polling state.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LivePlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeAvatarLoader;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.chat.LiveChatPoller;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.stream.ViewerPollController;

public class YoutubeLivePlatform implements LivePlatform {

    /**
     * Setting the poll callback is what starts LiveChatPoller. start() and stop() below then stop
     * and release that same poller, so polling runs from the moment a callback is set.
     */
    @Override
    public void setPollCallback(PollCallback callback) {
        LiveChatPoller.getInstance().start(callback);
    }

    @Override
    public void start() {
        LiveChatPoller.getInstance().stop();
    }

    @Override
    public void stop() {
        LiveChatPoller.getInstance().release();
    }

    /**
     * In the same way, setting the status callback starts ViewerPollController, pause() stops it
     * and resume() releases it.
     */
    @Override
    public void setStatusCallback(ViewerCallback callback) {
        ViewerPollController.getInstance().start(callback);
    }

    @Override
    public void pause() {
        ViewerPollController.getInstance().stop();
    }

    @Override
    public void resume() {
        ViewerPollController.getInstance().release();
    }

    /**
     * A new facade is created per call. It has no fields, so nothing carries over between calls.
     */
    @Override
    public void openCreateLive(Context activityCtx) {
        YoutubeLiveFacade youtubeLiveFacade = new YoutubeLiveFacade();
        youtubeLiveFacade.openCreateLive(activityCtx);
    }

    @Override
    public void openLiveResult(Context activityCtx, String playUrl, String thumbUrl,
                               int watchCount, int commentCount) {
        YoutubeLiveFacade youtubeLiveFacade = new YoutubeLiveFacade();
        youtubeLiveFacade.openLiveResult(activityCtx, playUrl, thumbUrl,
                watchCount, commentCount);
    }

    @Override
    public void closeLiveScreens() {
        YoutubeLiveFacade youtubeLiveFacade = new YoutubeLiveFacade();
        youtubeLiveFacade.closeLiveScreens();
    }

    @Override
    public void showLiveTools(Context activityCtx) {
        YoutubeLiveFacade youtubeLiveFacade = new YoutubeLiveFacade();
        youtubeLiveFacade.showLiveTools(activityCtx);
    }

    @Override
    public void hideLiveTools() {
        YoutubeLiveFacade facade = new YoutubeLiveFacade();
        facade.hideLiveTools();
    }


    /**
     * Chat callbacks are registered with YouTubeAvatarLoader, and the account listener below is
     * bound to the same singleton.
     */
    @Override
    public void addChatCallback(ChatCallback chatCallback) {
        YouTubeAvatarLoader.getInstance().addCallback(chatCallback);
    }

    @Override
    public void removeChatCallback(ChatCallback chatCallback) {
        YouTubeAvatarLoader.getInstance().removeCallback(chatCallback);
    }

    @Override
    public void setAccountListener(AccountListener listener) {
        YouTubeAvatarLoader.getInstance().bindStatus(listener);
    }

    /**
     * The login manager is fetched with the given context on every call, and lifecycle pause and
     * resume are forwarded to it.
     */
    @Override
    public void onPause(Context ctx) {
        YouTubeLoginManager.getInstance(ctx).pause();
    }

    @Override
    public void onResume(Context ctx) {
        YouTubeLoginManager.getInstance(ctx).resume();
    }

    @Override
    public boolean isLoggedIn(Context ctx) {
        return YouTubeLoginManager.getInstance(ctx).isLoggedIn();
    }

    @Override
    public void setLiveEnabled(Context ctx,boolean enabled) {
        YouTubeLoginManager.getInstance(ctx).setLiveEnabled(enabled);

    }



    @Override
    public String getResolutionName() {
        return YoutubeSettings.getInstance().getLiveResolution();
    }

    @Override
    public boolean isAudioEnabled() {
        return YoutubeSettings.getInstance().isLiveAudioEnabled();
    }

    /**
     * The comment window flag is stored as the live notice setting, and isCommentWindowShown reads
     * that same setting back.
     */
    @Override
    public void setCommentWindowShown(boolean shown) {
        YoutubeSettings.getInstance().setLiveNoticeShown(shown);
    }

    @Override
    public boolean isCommentWindowShown() {
        return YoutubeSettings.getInstance().isLiveNoticeShown();
    }

    /**
     * Reads the live listing setting, while setChatEnabled below writes through
     * setLiveChatEnabled.
     */
    @Override
    public boolean isChatEnabled() {
        return YoutubeSettings.getInstance().isLiveListingShown();
    }

    @Override
    public void setChatEnabled(boolean enabled) {
        YoutubeSettings.getInstance().setLiveChatEnabled(enabled);
    }

    @Override
    public boolean isReady() {
        return YoutubeSettings.getInstance().isReady();
    }
}
