/*
 * Wraps the YouTube player base class with the live controller, forwarding setters for live mode,
 * comments, subscribe and donate, watcher count and title straight to it. The controller comes
 * from createController, and the player shows its reload button on errors and whenever playback
 * goes idle.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.player.youtube;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.ChatMessage;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.YouTubeControllerView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.YouTubePlayerListeners;

import java.util.ArrayList;
import java.util.List;

public class YouTubeLivePlayer extends DuYouTubePlayer {

    private YouTubeLiveController controller;
    private boolean subscribed;

    public YouTubeLivePlayer(Context context) {
        this(context, null);
    }

    public YouTubeLivePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Relies on controller being set by createController before this line; because the field has
     * no initializer, a value assigned during the superclass constructor is not overwritten. The
     * soft input mode resizes the controller's window for the keyboard and keeps the keyboard
     * hidden when the window first appears.
     */
    public YouTubeLivePlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) controller.getLayoutParams();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN;
    }

    public void setCommentFuncEnabled(boolean enabled) {
        controller.setCommentFuncEnabled(enabled);
    }

    public void setCommentEditPanelVisible(boolean visible) {
        controller.setCommentEditPanelVisible(visible);
    }

    public void setCommentEditViewEnabled(boolean enabled) {
        controller.setCommentEditViewEnabled(enabled);
    }

    public void setWatcherCount(String number) {
        controller.setWatcherCount(number);
    }

    public void setLiveMode(boolean isLive) {
        controller.setLiveMode(isLive);
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        controller.setSubscribed(subscribed);
    }

    public void setSubscribeVisible(boolean visible) {
        controller.setSubscribeVisible(visible);
    }

    public void setDonateVisible(boolean visible) {
        controller.setDonateVisible(visible);
    }

    public void setVideoTitle(String title) {
        controller.setTitle(title);
    }

    /**
     * The same top padding goes on the player and on the controller's head panel, so both move
     * down together.
     */
    public void applyStatusBarPadding() {
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.durec_meizu_flyme_os_padding_top);
        setPadding(0, paddingTop, 0, 0);
        controller.setHeadPadding(paddingTop);
    }

    @Override
    protected void onControllerFocusChanged(boolean wantFocus) {
        super.onControllerFocusChanged(wantFocus);
        setControllerFocusable(wantFocus);
    }

    @Override
    protected YouTubeControllerView createController() {
        controller = new YouTubeLiveController(getContext());
        return controller;
    }

    @Override
    protected void onPlayerError(YouTubePlayer.ErrorReason reason) {
        super.onPlayerError(reason);
        controller.setReloadButtonVisible(true);
    }

    @Override
    protected void onPlayStateChanged(YouTubePlayerListeners.PlayState state) {
        super.onPlayStateChanged(state);
        controller.setReloadButtonVisible(state == YouTubePlayerListeners.PlayState.IDLE);
    }

    /**
     * Turns comments on, then copies the list so the controller's background loop does not see
     * later changes by the caller. messages must not be null, or addAll throws.
     */
    public void setLiveComments(List<ChatMessage> messages) {
        setCommentFuncEnabled(true);
        List<ChatMessage> danmakuList = new ArrayList<>();
        danmakuList.addAll(messages);
        controller.showComments(danmakuList);
    }

    public void setLiveControllerListener(YouTubeLiveController.LiveControllerListener listener) {
        this.controller.setLiveControllerListener(listener);
    }

    public Point getSubscribeBtnLocation() {
        return controller.getSubscribeBtnLocation();
    }

    /**
     * Releases the underlying player held by the base class; the controller's danmaku view is
     * released separately when it detaches.
     */
    public void release() {
        youTubePlayer.release();
    }
}
