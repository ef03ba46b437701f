/*
 * Holds process-wide static state for the watermark screens: the mode, the orientation, the
 * fullscreen flag and a shared id counter. The mode decides which stored set of watermark items
 * and which enabled flag in WatermarkPrefs are read or written: RECORD uses the right set and LIVE
 * the left. Any caller can change this state, so the values seen by the activity depend on call
 * order elsewhere.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class WatermarkState {

    private static Mode mode = Mode.RECORD;
    private static Orientation orientation = Orientation.VERTICAL;
    private static Boolean fullscreen = false;

    public static Mode getMode() {
        return mode;
    }

    public static void setMode(Mode mode) {
        WatermarkState.mode = mode;
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public static Orientation getOrientation() {
        return orientation;
    }

    public static void setOrientation(Orientation orientation) {
        WatermarkState.orientation = orientation;
    }

    /**
     * Returns the opposite of the stored orientation: VERTICAL gives HORIZONTAL and HORIZONTAL
     * gives VERTICAL.
     */
    public static Orientation getDisplayOrientation() {
        return isVertical() ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    /**
     * Shared id counter; WatermarkPersonalizeActivity sets it to the highest loaded item id.
     */
    private static int index;

    /**
     * Pre-increments, so an index of 7 logs 8 and returns 8.
     */
    public static int nextIndex() {
        Logger.info("wtrmrkcnfgmngr", "incrementAndGet  = " + (index + 1));
        return ++index;
    }

    public static int previousIndex() {
        return --index;
    }

    public static void setIndex(int index) {
        WatermarkState.index = index;
        Logger.info("wtrmrkcnfgmngr", "index = " + WatermarkState.index);
    }

    public static void toggleFullscreen() {
        fullscreen = !fullscreen;
    }

    public static boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Clears only fullscreen and orientation; the mode and the id counter keep their values.
     */
    public static void reset() {
        fullscreen = false;
        orientation = Orientation.VERTICAL;
    }

    public static boolean isVertical() {
        return getOrientation() == Orientation.VERTICAL;
    }

    public static boolean isLive() {
        return getMode() == Mode.LIVE;
    }

    public enum Mode {
        RECORD, LIVE
    }

    /**
     * The throwing branch is reached only when mode is null, for example after setMode(null); the
     * same holds for the three methods below.
     */
    public static boolean isWatermarkEnabled() {
        if (mode == Mode.RECORD) {
            return WatermarkPrefs.isRightEnabled();
        } else if (mode == Mode.LIVE) {
            return WatermarkPrefs.isLeftEnabled();
        }
        throw new RuntimeException("no such mode");
    }

    public static void setWatermarkEnabled(boolean enabled) {
        if (mode == Mode.RECORD) {
            WatermarkPrefs.setRightEnabled(enabled);
        } else if (mode == Mode.LIVE) {
            WatermarkPrefs.setLeftEnabled(enabled);
        } else {
            throw new RuntimeException("no such mode");
        }
    }

    public static List<WatermarkItem> getWatermarkItems() {
        if (mode == Mode.RECORD) {
            return WatermarkPrefs.getRightItems();
        } else if (mode == Mode.LIVE) {
            return WatermarkPrefs.getLeftItems();
        }
        throw new RuntimeException("no such mode");
    }

    public static void setWatermarkItems(List<WatermarkItem> infos) {
        if (mode == Mode.RECORD) {
            WatermarkPrefs.setRightItems(infos);
        } else if (mode == Mode.LIVE) {
            WatermarkPrefs.setLeftItems(infos);
        } else {
            throw new RuntimeException("no such mode");
        }
    }
}
