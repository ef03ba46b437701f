package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu;

import android.graphics.Point;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;

/**
 * Bounds of a view expressed through its center from WindowUtils.getViewCenter. Left and top are
 * derived from that center, not from the view's layout.
 */
public class ViewBounds {
    private final View view;

    public ViewBounds(View view) {
        this.view = view;
    }

    // 悬浮菜单的中心点 = View 的中心点
    public Point getCenter() {
        return WindowUtils.getViewCenter(view);
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    /**
     * e.g. center x 300 and width 101 give 300 - 50 = 250; integer division drops the odd pixel.
     */
    public int getLeft() {
        int centerX = getCenter().x;
        return centerX - getWidth() / 2;
    }

    public int getTop() {
        int centerY = getCenter().y;
        return centerY - getHeight() / 2;
    }
}
