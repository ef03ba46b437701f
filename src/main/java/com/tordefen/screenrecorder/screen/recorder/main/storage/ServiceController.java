/*
 * Starts, stops and tears down the app's floating windows (floating control, brush, GIF window,
 * live bubble, screenshot window), chosen by a bit mask. startServices does nothing while the app
 * reports a float window visible, and otherwise shows each selected window whose gate allows it.
 * The gates read the shared RecordingState flags and per-feature enable settings. stopServices
 * hides or pauses the selected windows; pauseServices releases or destroys them.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.Context;
import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushManager;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushSettings;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;

public class ServiceController {
    // Each bit of "who" (2, 4, 8, 16, 32) selects one of the floating windows.
    public static void startServices(int who, Bundle data) {
        // When any float window is already reported visible, the whole start request is ignored,
        // whatever bits are set.
        boolean visible = DuRecorderApplication.isFloatWindowVisible();
        if (!visible) {
            Context context = DuRecorderApplication.getAppContext();
            // A mask of 6 has bits 2 and 4 set, so only the floating window and brush branches are
            // tried, each still subject to its own gate.
            if (hasFlag(who, 2) &&
                    canStartFloatingWindow(context)) {
                FloatingWindowManager.getInstance(context).handleArgs(data);
            }

            if (hasFlag(who, 4) &&
                    canStartBrush()) {
                BrushManager.restoreFromBundle(context, data);
            }

            if (hasFlag(who, 8) &&
                    canStartCountdown()) {
                GifFloatWindowManager.show(context);
            }

            if (hasFlag(who, 16) &&
                    canStartLiveBubble(context)) {
                LiveFloatWindowManager.getInstance(context).show();
            }
            if (hasFlag(who, 32) &&
                    canStartFloatingControl(context)) {
                ScreenshotWindowManager.show(context);
            }
        }
    }

    /**
     * Hides without checking RecordingState. The brush, GIF and screenshot windows are paused only
     * while their feature setting is enabled; the floating window and live bubble are hidden
     * unconditionally.
     */
    public static void stopServices(int who) {
        Context context = DuRecorderApplication.getAppContext();
        if (hasFlag(who, 2)) {
            FloatingWindowManager.getInstance(context).hideAll();
        }
        if (hasFlag(who, 4) &&
                BrushSettings.isEnabled()) {
            BrushManager.pauseBrushes(context);
        }
        if (hasFlag(who, 8) &&
                GifPreferences.isEnabled()) {
            GifFloatWindowManager.pause(context);
        }
        if (hasFlag(who, 16)) {
            LiveFloatWindowManager.getInstance(context).hide();
        }
        if (hasFlag(who, 32) &&
                ScreenshotPrefs.isEnabled()) {
            ScreenshotWindowManager.suspend(context);
        }
    }

    /**
     * Calls release, destroy or hide for every selected bit with no setting or state checks.
     */
    public static void pauseServices(int who) {
        Context context = DuRecorderApplication.getAppContext();
        if (hasFlag(who, 2)) {
            FloatingWindowManager.getInstance(context).release();
        }
        if (hasFlag(who, 4)) {
            BrushManager.destroyBrushes(context);
        }
        if (hasFlag(who, 8)) {
            GifFloatWindowManager.hide(context);
        }
        if (hasFlag(who, 16)) {
            LiveFloatWindowManager.getInstance(context).destroy();
        }
        if (hasFlag(who, 32)) {
            ScreenshotWindowManager.release(context);
        }
    }

    /**
     * Requires every bit of target to be present; with single-bit targets, 34 & 32 == 32 is true
     * while 34 & 16 == 0 is false.
     */
    private static boolean hasFlag(int who, int target) {
        return (who & target) == target;
    }

    /**
     * Any one of recording, counting, paused, capturing, or live mode with the
     * show-while-recording setting off blocks the floating window.
     */
    private static boolean canStartFloatingWindow(Context context) {
        boolean starting = RecordingState.recording;
        boolean dontShowDuringCountdown = RecordingState.counting;
        boolean dontShowWhilePaused = RecordingState.paused;
        boolean dontShowBecauseOfLivePrefs = RecordingState.liveEnabled && !AppSettings.isShowFloatWindowWhileRecording();
        boolean dontShowWhenCleaningTemp = RecordingState.capturing;
        return !(starting || dontShowDuringCountdown || dontShowWhilePaused || dontShowBecauseOfLivePrefs
                || dontShowWhenCleaningTemp);
    }

    /**
     * The brush is restored only when there is no countdown or pause and the brush setting is
     * enabled.
     */
    private static boolean canStartBrush() {
        return !(RecordingState.counting || RecordingState.paused) &&
                BrushSettings.isEnabled();
    }

    /**
     * Despite its name, this gates the GIF float window: no countdown running and the GIF setting
     * enabled.
     */
    private static boolean canStartCountdown() {
        return !RecordingState.counting &&
                GifPreferences.isEnabled();
    }

    /**
     * The live bubble shows only while live and not recording.
     */
    private static boolean canStartLiveBubble(Context context) {
        boolean isLiveActive = RecordingState.liveEnabled;
        boolean isRecording = RecordingState.recording;
        return isLiveActive && !isRecording;
    }


    /**
     * Gates the screenshot window the same way as the GIF window: no countdown and the screenshot
     * setting enabled.
     */
    private static boolean canStartFloatingControl(Context context) {
        return !RecordingState.counting &&
                ScreenshotPrefs.isEnabled();
    }

}
