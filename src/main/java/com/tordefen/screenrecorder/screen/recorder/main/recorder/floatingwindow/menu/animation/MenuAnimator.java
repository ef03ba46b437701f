package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.animation;

import android.graphics.Point;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.FloatingActionMenu.SubActionItem;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.MenuStateListener;

import java.util.List;

/**
 * Animates the sub buttons of a FloatingActionMenu between the menu center and their places on
 * the arc, and reports the state changes to the listener the menu sets.
 */
public abstract class MenuAnimator {
    private MenuStateListener listener;

    public void setListener(MenuStateListener listener) {
        this.listener = listener;
    }

    /**
     * The items sit at the center when this is called; x and y hold their final top-left.
     */
    public abstract void open(Point center, List<SubActionItem> items);

    /**
     * The items sit at x and y when this is called and move back to the center.
     */
    public abstract void close(Point center, List<SubActionItem> items);

    protected void notifyOpening() {
        if (listener != null) listener.onOpening();
    }

    protected void notifyOpened() {
        if (listener != null) listener.onOpened();
    }

    protected void notifyClosing() {
        if (listener != null) listener.onClosing();
    }

    protected void notifyClosed() {
        if (listener != null) listener.onClosed();
    }
}
