/*
 * Owns the comment box and the history panel through one shared instance and feeds them from
 * LiveManager polling. show creates both windows on first use, reuses them afterwards, links the
 * panel's expand state to the box's visibility and registers itself as the poll callback. Polled
 * items go to the box, the interval count to the panel and the total count to LivePanelManager.
 * Orientation changes are forwarded to both windows.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.floating;

import android.content.Context;
import android.content.res.Configuration;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating2.LivePanelManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class LiveChatFloatingManager implements PollCallback {

    private static LiveChatFloatingManager instance;

    private CommentBoxFloatingWindow commentBoxWindow;

    private HistoricalPanelFloatingWindow historicalPanelWindow;

    /**
     * Opening the panel shows the box's history; closing it returns the box to the live list.
     */
    private HistoricalPanelFloatingWindow.OnPanelExpandListener toggleListener = new HistoricalPanelFloatingWindow.OnPanelExpandListener() {
        @Override
        public void onExpandChanged(boolean expanded) {
            if (commentBoxWindow != null) {
                commentBoxWindow.setVisible(expanded);
            }
        }
    };

    /**
     * Double-checked creation; later calls return the same object until reset.
     */
    public static LiveChatFloatingManager getInstance() {
        if (instance == null) {
            synchronized (LiveChatFloatingManager.class) {
                if (instance == null) {
                    instance = new LiveChatFloatingManager();
                }
            }
        }
        return instance;
    }

    private LiveChatFloatingManager() {
    }

    /**
     * Only clears the static reference; the next getInstance builds a fresh manager with no
     * windows.
     */
    public static void reset() {
        instance = null;
    }

    public void showComments(List<PollItem> comments) {
        if (commentBoxWindow != null) {
            commentBoxWindow.addComments(comments);
        }

    }

    public void updateHistoricalCount(int count) {
        if (historicalPanelWindow != null) {
            historicalPanelWindow.setCount(count);
        }
    }

    /**
     * The context is used only when a window is first created. The listener is set on every call
     * because the panel's dismiss clears it.
     */
    public void show(Context context) {
        if (commentBoxWindow == null) {
            commentBoxWindow = new CommentBoxFloatingWindow(context);
        }
        if (historicalPanelWindow == null) {
            historicalPanelWindow = new HistoricalPanelFloatingWindow(context);
        }
        commentBoxWindow.show();
        historicalPanelWindow.setExpandListener(toggleListener);
        historicalPanelWindow.show();
        LiveManager.setPollCallback(this);
    }

    public void hide(Context context) {
        // Nothing happens unless both windows exist and at least one of them is showing.
        if (commentBoxWindow != null && historicalPanelWindow != null) {
            if (isShowing()) {
                commentBoxWindow.dismiss();
                historicalPanelWindow.dismiss();

                // After hiding, LiveManager is started again for YouTube, or whenever
                // LivePanelManager reports it cannot be removed.
                if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE
                        || !LivePanelManager.getInstance().canRemove()) {
                    LiveManager.start();
                }
            }
        }
    }

    public boolean isShowing() {
        return commentBoxWindow != null && historicalPanelWindow != null
                && (commentBoxWindow.isShowing() || historicalPanelWindow.isShowing());
    }

    public void setPortrait(boolean portrait) {
        if (commentBoxWindow != null) {
            commentBoxWindow.setPortrait(portrait);
        }

        if (historicalPanelWindow != null) {
            historicalPanelWindow.setPortrait(portrait);
        }
    }

    /**
     * Ignored until an instance exists; any orientation other than portrait is passed on as
     * landscape.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (instance != null) {
            instance.setPortrait(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);

        }
    }

    @Override
    public void onItems(List<PollItem> items) {
        showComments(items);
    }

    @Override
    public void onInterval(int lastPollMessageCount) {
        Logger.info("LiveChatFloatingWindowM", "chat total:" + lastPollMessageCount);
        updateHistoricalCount(lastPollMessageCount);
    }

    @Override
    public void onCount(int totalMessageCount) {
        Logger.info("LiveChatFloatingWindowM", "state panel chat total:" + totalMessageCount);

        LivePanelManager.getInstance().updateCommentCount(totalMessageCount);
    }
}
