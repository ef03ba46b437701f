/*
 * Presents the live-tools layout editor, using the data's viewer flag as its orientation. Each
 * onShow saves the rects under the current flag, flips the flag, then pushes the rects and
 * switches for the new flag to the view, so successive calls alternate between the two sets.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class LiveLayoutPresenter extends LayoutPresenter {
    public LiveLayoutPresenter(LayoutDataHelper data, LayoutView view) {
        super(data, view);
    }

    @Override
    public boolean isHorizontal() {
        return data.isViewer();
    }

    @Override
    public void onShow() {
        super.onShow();
        boolean hor = data.isViewer();
        if (!hor) {
            Logger.info("LiveComponentLayoutPresenter", "toggle location orientation: portrait -> landscape");
            data.saveLocation(false);
            data.setViewer(true);
            view.setLocations(data.getRects());
            view.setSwitches(data.isEnableSwap(), true);
        } else {
            data.saveLocation(true);
            data.setViewer(false);
            view.setLocations(data.getRects());
            view.setSwitches(data.isEnableSwap(), false);
        }
    }


    @Override
    public void hidePanel() {
        super.hidePanel();
    }

    @Override
    public void saveLocation() {
        // Saves under whichever flag is current, which is the one onShow last set.
        data.saveLocation(data.isViewer());
    }
}
