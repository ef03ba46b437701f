/*
 * Connects LayoutDataHelper with a LayoutView for the component position editor. refresh picks
 * landscape or portrait, and applyHorizontal records that choice and pushes switch states and
 * rectangles to the view. Drags feed updateLocation, and saveLocation persists the result. The
 * nested Builder collects the flags and chooses the concrete presenter.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class LayoutPresenter {

    protected LayoutDataHelper data;
    protected LayoutView view;

    public LayoutPresenter(LayoutDataHelper data, LayoutView view) {
        this.data = data;
        this.view = view;
    }

    public void refresh() {
        // Mode is 0 (landscape in LayoutView's terms) when the viewer flag or the horizontal flag
        // is set, otherwise 1. For example viewer=false with horizontal=false gives 1 and then
        // applyHorizontal(false).
        int mode = data.isViewer() || data.isHorizontal() ? 0 : 1;

        view.setMode(mode);
        applyHorizontal(mode == 0 ? true : false);
    }

    public boolean isHorizontal() {
        return data.isHorizontal();
    }

    public void applyHorizontal(boolean horizontal) {
        // The flag must be set before getRects runs, because on the broadcaster page it decides
        // which cached set is returned.
        data.setHorizontal(horizontal);
        view.setSwitches(data.isEnableSwap(), isHorizontal());
        view.setLocations(data.getRects());
    }

    public void onShow() {
    }

    public void updateLocation(int viewId, float left, float top) {
        Logger.info("LiveComponentLayoutPresenter", "update location:" + left + "," + top);
        data.updateLocation(viewId, left, top);
    }

    public void saveLocation() {
        data.saveLocation(data.isHorizontal());
    }

    public void hidePanel() {
        view.dismissPanel();
    }

    public void setViewVisible(int viewId, boolean visible) {
        view.setViewVisible(viewId, visible);
    }

    /**
     * Analytics only: the event carries the current orientation as "horizontal" or "vertical".
     */
    public void reportDrag() {
        LiveEventLogger.logCustomEvent("viewer_position_drag", isHorizontal()? "horizontal":"vertical");
    }

    public void reportOk() {
        LiveEventLogger.logCustomEvent("viewer_position_ok", isHorizontal()? "horizontal":"vertical");
    }

    public static class Builder {
        private boolean enableSwap;
        private boolean horizontal;
        private boolean broadcaster;
        private boolean viewer;

        private ArrayList<Integer> visibleItems;

        public Builder setVisibleItems(ArrayList<Integer> items) {
            this.visibleItems = items;
            return this;
        }

        public Builder setBroadcaster(boolean broadcaster) {
            this.broadcaster = broadcaster;
            return this;
        }

        public Builder setHorizontal(boolean horizontal) {
            this.horizontal = horizontal;
            return this;
        }

        public Builder setEnableSwap(boolean enableSwap) {
            this.enableSwap = enableSwap;
            return this;
        }

        public Builder setViewer(boolean viewer) {
            this.viewer = viewer;
            return this;
        }

        public LayoutPresenter build(LayoutView view) {
            LayoutDataHelper data = new LayoutDataHelper()
                    .setHorizontal(horizontal)
                    .setEnableSwap(enableSwap)
                    .setViewer(viewer)
                    .setVisibleItems(visibleItems)
                    .setBroadcaster(broadcaster);

            // broadcaster=true yields a BroadcasterPresenter, which saves locations when shown;
            // any other value yields a LiveLayoutPresenter.
            return broadcaster ? new BroadcasterPresenter(data, view) : new LiveLayoutPresenter(data, view);
        }
    }
}
