/*
 * Keeps the layout flags and the list of visible component ids for the live tools position editor,
 * and turns them into a map from component id to on-screen rectangle. Rectangles are read lazily
 * from LiveToolsPreferences, one set for landscape and one for portrait, and cached.
 * updateLocation edits the cached set in place and saveLocation writes it back to preferences. The
 * setters return the helper for chaining, and LayoutPresenter.Builder calls them all before any
 * rectangle is requested.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.graphics.RectF;
import android.util.SparseArray;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class LayoutDataHelper {

    private ArrayList<Integer> visibleItems;
    private boolean enableSwap;
    private boolean horizontal;
    private boolean broadcaster;
    private boolean viewer;

    /**
     * getRects fills broadcasterRects in the non-landscape case and viewerRects in the landscape
     * case. Each set stays built for the helper's lifetime, so calling setVisibleItems later does
     * not change a set that already exists.
     */
    private SparseArray<RectF> broadcasterRects;
    private SparseArray<RectF> viewerRects;

    public LayoutDataHelper setBroadcaster(boolean broadcaster) {
        this.broadcaster = broadcaster;
        return this;
    }

    public LayoutDataHelper setViewer(boolean viewer) {
        this.viewer = viewer;
        return this;
    }

    public LayoutDataHelper setEnableSwap(boolean enableSwap) {
        this.enableSwap = enableSwap;
        return this;
    }

    public LayoutDataHelper setHorizontal(boolean layoutHorizontal) {
        horizontal = layoutHorizontal;
        return this;
    }

    /**
     * Get component rect in display area
     */
    public SparseArray<RectF> getRects() {
        // On a viewer page (broadcaster false) the orientation comes from the viewer flag, and on
        // the broadcaster page it comes from the horizontal flag. For example broadcaster=true
        // with horizontal=false gives isHorizontalScreen=false and the portrait set, while
        // broadcaster=false with viewer=true gives the landscape set whatever horizontal holds.
        boolean isViewScreenPage = !isBroadcaster();
        boolean isHorizontalScreen = isViewScreenPage ? isViewer() : isHorizontal();
        if (isHorizontalScreen) {
            if (viewerRects == null) {
                viewerRects = buildRects(visibleItems, isViewScreenPage, isHorizontalScreen);
            }
            return viewerRects;
        } else {
            if (broadcasterRects == null) {
                broadcasterRects = buildRects(visibleItems, isViewScreenPage, isHorizontalScreen);
            }
            return broadcasterRects;
        }
    }

    private SparseArray<RectF> buildRects(ArrayList<Integer> visible,
                                          boolean isViewScreenPage, boolean isHorizontalScreen) {
        // A null visible list yields an empty map, so getRects never returns null.
        if (visible == null) {
            return new SparseArray<>();
        }
        SparseArray<RectF> rects = new SparseArray<>();
        RectF rectF = null;
        for (int i = 0; i < visible.size(); i++) {
            // Each id picks a landscape or portrait getter by isHorizontalScreen. Ids 1, 4 and 2
            // also pass isViewScreenPage, so viewer and broadcaster pages keep separate positions.
            // Id 8 has one slot per orientation, and id 16 passes only the orientation.
            switch (visible.get(i)) {
                // news notification
                case 1:
                    rectF = isHorizontalScreen ?
                            LiveToolsPreferences.getInfoLocationRect(isViewScreenPage) :
                            LiveToolsPreferences.getInfoLocationPortRect(isViewScreenPage);
                    break;
                // subscription and donation goals
                case 4:
                    rectF = isHorizontalScreen ?
                            LiveToolsPreferences.getGoalLandscapeRect(isViewScreenPage) :
                            LiveToolsPreferences.getGoalPortraitRect(isViewScreenPage);
                    break;
                case 16:
                    rectF = LiveToolsPreferences.getChatViewRect(isHorizontalScreen);
                    break;
                // live information
                case 8:
                    rectF = isHorizontalScreen ?
                            LiveToolsPreferences.getLanInfoLocation() :
                            LiveToolsPreferences.getPortInfoLocation();
                    break;
                // donation leaderboard
                case 2:
                    rectF = isHorizontalScreen ?
                            LiveToolsPreferences.getRewardInfoRect(isViewScreenPage):
                            LiveToolsPreferences.getRewardInfoPortRect(isViewScreenPage);
                    break;
            }
            // The rectangle is stored under the item id itself, which is why saveLocation can look
            // entries up with the same numbers, such as rects.get(4).
            rects.put(visible.get(i), rectF);
        }
        return rects;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean isEnableSwap() {
        return enableSwap;
    }

    public boolean isBroadcaster() {
        return broadcaster;
    }

    public boolean isViewer() {
        return viewer;
    }

    public LayoutDataHelper setVisibleItems(ArrayList<Integer> items) {
        visibleItems = items;
        return this;
    }

    public void updateLocation(int viewId, float left, float top) {
        // Only left and top carry the new position; right and bottom are set to -1. The entry
        // replaces any rectangle the current set held for that id, and getRects may build that set
        // first.
        RectF rectF = new RectF(left, top, -1, -1);
        getRects().put(viewId, rectF);
    }

    public void saveLocation(boolean isHorizontalScreen) {
        Logger.info("LiveComponentDataHelper", "saveLocation, isBroadcaster:" + broadcaster + ",landscape:" + isHorizontalScreen);
        boolean isViewerScreen = !broadcaster;

        // The rectangles come from whichever set getRects picks from the helper's flags. The
        // landscape or portrait preference slot written below is chosen by the isHorizontalScreen
        // argument instead, and LayoutPresenter passes its horizontal flag.
        SparseArray<RectF> rects = getRects();

        Logger.info("LiveComponentDataHelper", "view locations:" + rects);

        // Each id is written only when the set holds a rectangle for it. Id 16 is not written
        // here, and id 8 uses one slot per orientation shared by both pages.
        RectF rectF = rects.get(4);
        if (rectF != null) {
            if(isHorizontalScreen){
                LiveToolsPreferences.setGoalLandscapeRect(isViewerScreen, rectF);
            }else{
                LiveToolsPreferences.setGoalPortraitRect(isViewerScreen, rectF);
            }
        }

        rectF = rects.get(1);
        if (rectF != null) {
            if(isHorizontalScreen) {
                LiveToolsPreferences.setInfoLocationRect(isViewerScreen, rectF);
            }else{
                LiveToolsPreferences.setInfoLocationPortRect(isViewerScreen,rectF);
            }
        }

        rectF = rects.get(2);
        if (rectF != null) {
            if (isHorizontalScreen) {
                LiveToolsPreferences.setRewardInfoRect(isViewerScreen, rectF);
            }else{
                LiveToolsPreferences.setRewardInfoPortRect(isViewerScreen, rectF);
            }
        }
        rectF = rects.get(8);
        if (rectF != null) {
            if (isHorizontalScreen) {
                LiveToolsPreferences.setLanInfoLocation(rectF);
            }else{
                LiveToolsPreferences.setPortInfoLocation(rectF);
            }
        }
    }

}
