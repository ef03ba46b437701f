/*
 * Layout presenter chosen when the builder's broadcaster flag is set. Every override delegates to
 * LayoutPresenter except onShow, which persists the current component locations before showing the
 * panel, where the base onShow does nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

public class BroadcasterPresenter extends LayoutPresenter{

    BroadcasterPresenter(LayoutDataHelper data, LayoutView view) {
        super(data, view);
    }

    @Override
    public boolean isHorizontal() {
        return super.isHorizontal();
    }

    @Override
    public void applyHorizontal(boolean horizontal) {
        super.applyHorizontal(horizontal);
    }

    @Override
    public void saveLocation() {
        super.saveLocation();
    }

    @Override
    public void onShow() {
        saveLocation();
        view.showPanel();
    }

    @Override
    public void hidePanel() {
        super.hidePanel();
    }
}
