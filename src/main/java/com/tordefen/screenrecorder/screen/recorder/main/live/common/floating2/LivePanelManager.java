/*
 * Keeps one lazily created overlay panel and routes live statistics to it. LiveManager calls back
 * with viewer and comment counts, which update the panel, and with chat items and history totals,
 * which go to LiveChatFloatingManager. Showing the panel registers this object as the status
 * callback, and as the poll callback only when the comment area is visible. Hiding it pauses
 * LiveManager, then starts it again when comments are visible and the chat window is not showing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.floating2;

import android.content.Context;
import android.content.res.Configuration;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating.LiveChatFloatingManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class LivePanelManager implements PollCallback,ViewerCallback {

    /**
     * reset sets this to null, after which getInstance builds a new manager with no panel.
     */
    private static LivePanelManager instance;

    /**
     * Null until the first show, then kept across hide so that later shows reuse the same window.
     */
    private LivePanelFloatingWindow panel;

    public static LivePanelManager getInstance() {
        if (instance == null) {
            synchronized (LivePanelManager.class) {
                if (instance == null) {
                    instance = new LivePanelManager();
                }
            }
        }
        return instance;
    }

    private LivePanelManager() {
    }

    /**
     * Counts that arrive before the first show are dropped, because no panel exists yet.
     */
    public void updateAudience(int count) {
        if (panel != null) {
            panel.setAudienceCount(count);
        }
    }

    public void updateCommentCount(int count) {
        if (panel != null) {
            panel.setCommentCount(count);
        }
    }

    public void setCommentVisibility(int visibility) {
        if (panel != null) {
            panel.setCommentVisibility(visibility);
        }
    }

    public void show(Context context) {
        if (panel == null) {
            panel = new LivePanelFloatingWindow(context);
        }
        panel.show();
        LiveManager.setStatusCallback(this);
        // The poll callback is only registered when the comment area is visible at the time of
        // showing.
        if (panel.isCommentVisible()) {
            LiveManager.setPollCallback(this);
        }
    }

    public void hide(Context context) {
        if (panel != null) {
            if (canRemove()) {
                panel.dismiss();
                LiveManager.pause();
                // Polling restarts after the pause only if comments are visible and the chat
                // window is not already showing.
                if (panel.isCommentVisible() && !LiveChatFloatingManager.getInstance().isShowing()) {
                    LiveManager.start();
                }
            }
        }
    }

    /**
     * True when there is no panel or the panel is showing. hide returns early when there is no
     * panel, so it only acts when the panel is showing.
     */
    public boolean canRemove() {
        return panel == null || panel.isShowing();
    }

    public static void reset() {
        instance = null;
    }

    public void setPortraitMode(boolean portrait) {
        if (panel != null) {
            panel.setPortrait(portrait);
        }
    }

    /**
     * Static, so it can be called without creating the manager. It does nothing until getInstance
     * has created one.
     */
    public static void onConfigurationChanged(Configuration configuration) {
        if (instance != null) {
            instance.setPortraitMode(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onItems(List<PollItem> items) {
        Logger.info("lspfwmanager","live panel onChatMessageList");
        LiveChatFloatingManager.getInstance().showComments(items);
    }

    @Override
    public void onInterval(int totalChatCount) {
        Logger.info("lspfwmanager","live panel onTotalChatMessages "+totalChatCount);
        // The history total goes to the chat window, while onCount below sends the running total
        // to this panel.
        LiveChatFloatingManager.getInstance().updateHistoricalCount(totalChatCount);
    }

    @Override
    public void onCount(int totalChatCount) {
        Logger.info("lspfwmanager","live panel onStatePanelTotalChatMessage "+totalChatCount);
        updateCommentCount(totalChatCount);
    }

    @Override
    public void onViewerCount(int count) {
        Logger.info("lspfwmanager","live panel onViewCount "+count);
        updateAudience(count);
    }

}
