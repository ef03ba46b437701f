/*
 * Declares the operations each streaming-service implementation supplies so that LiveManager can
 * drive them all in the same way: opening screens, lifecycle control, chat and poll callbacks, and
 * state queries. Some methods come in pairs with and without a Context, such as pause and onPause
 * or resume and onResume. Implementations receive their arguments straight from LiveManager.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;

public interface LivePlatform {

    void openCreateLive(Context context);

    void setLiveEnabled(Context context, boolean enabled);

    /**
     * watchCount and commentCount arrive unchanged from LiveManager.openLiveResult.
     */
    void openLiveResult(Context context, String playUrl, String thumbUrl, int watchCount, int commentCount);

    void setCommentWindowShown(boolean shown);

    void stop();

    void showLiveTools(Context context);

    /**
     * Paired with removeChatCallback, and a caller that adds a callback should remove that same
     * object when it is done.
     */
    void addChatCallback(ChatCallback chatCallback);

    void removeChatCallback(ChatCallback chatCallback);

    void setChatEnabled(boolean enabled);

    void setStatusCallback(ViewerCallback viewerCallback);

    void setAccountListener(AccountListener accountListener);

    /**
     * Receives the poll callback from LiveManager.setPollCallback, which reaches only the platform
     * current at that moment.
     */
    void setPollCallback(PollCallback pollCallback);

    void pause();

    void onPause(Context context);

    void resume();

    void onResume(Context context);

    void start();

    void closeLiveScreens();

    boolean isLoggedIn(Context context);

    void hideLiveTools();

    String getResolutionName();

    boolean isAudioEnabled();

    boolean isCommentWindowShown();

    boolean isChatEnabled();

    boolean isReady();
}
