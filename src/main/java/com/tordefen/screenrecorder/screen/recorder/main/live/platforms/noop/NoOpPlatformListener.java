/*
 * A live platform that does nothing. Every void method of LivePlatform has an empty body and
 * stores nothing, and every query returns a fixed answer: false for the boolean checks and null
 * for the resolution name. Code that holds a LivePlatform can call this one just like a real
 * platform, and nothing happens.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.noop;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LivePlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;

public class NoOpPlatformListener implements LivePlatform {

    @Override
    public void setPollCallback(PollCallback pollCallback) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void setStatusCallback(ViewerCallback viewerCallback) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void openCreateLive(Context context) {

    }

    @Override
    public void openLiveResult(Context context, String playUrl, String thumbUrl, int watchCount, int commentCount) {

    }

    @Override
    public void closeLiveScreens() {

    }

    @Override
    public void showLiveTools(Context context) {

    }

    @Override
    public void hideLiveTools() {

    }

    @Override
    public void addChatCallback(ChatCallback chatCallback) {

    }

    @Override
    public void removeChatCallback(ChatCallback chatCallback) {

    }

    @Override
    public void setAccountListener(AccountListener accountListener) {

    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public boolean isLoggedIn(Context context) {
        // Always reports nobody signed in, so no account-dependent path is taken on the strength
        // of this answer.
        return false;
    }

    @Override
    public void setLiveEnabled(Context context, boolean isEnabled) {

    }

    @Override
    public String getResolutionName() {
        // Null, not an empty string, so code that reads the name must allow for null.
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
    public boolean isCommentWindowShown() {
        // Stays false even after setCommentWindowShown(true), because that setter stores nothing.
        return false;
    }

    @Override
    public boolean isChatEnabled() {
        // Stays false even after setChatEnabled(true), for the same reason.
        return false;
    }

    @Override
    public void setChatEnabled(boolean isChatEnabled) {

    }

    @Override
    public boolean isReady() {
        // Always false, so this platform never reports itself ready.
        return false;
    }
}
