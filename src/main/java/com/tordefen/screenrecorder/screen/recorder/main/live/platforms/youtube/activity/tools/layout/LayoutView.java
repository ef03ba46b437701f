package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.graphics.RectF;
import android.util.SparseArray;

/**
 * The view side of the layout screen, driven by LayoutPresenter.
 */
public interface LayoutView {

    /**
     *
     * @param mode 0: landscape   1: portrait
     */
    void setMode(int mode);

    void setViewVisible(int viewId, boolean visible);

    /**
     * set components locations
     */
    void setLocations(SparseArray<RectF> locations);

    /**
     * set switch status, available or unavailable
     */
    void setSwitches(boolean swap, boolean horizontal);

    /**
     * show panel
     */
    void showPanel();

    /**
     * hide panel
     */
    void dismissPanel();
}
