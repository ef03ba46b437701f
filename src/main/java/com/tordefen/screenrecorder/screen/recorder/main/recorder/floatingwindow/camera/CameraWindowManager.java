/*
 * Keeps one process-wide CameraFloatingWindow and its saved position, stored in CameraSettings as
 * an x/y pair where a negative value means no saved position. show enables the setting and places
 * the window at the saved point or the top-left corner. hide disables the setting, clears the
 * position and dismisses the window. A drag listener saves the window's coordinates after each
 * fling, so the next show restores them.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;

public class CameraWindowManager {

    static void savePosition(int x, int y) {
        CameraWindowManager.storePosition(x, y);
    }

    private static CameraWindowManager instance;
    private CameraFloatingWindow controller;

    private CameraWindowManager(Context context) {
        controller = new CameraFloatingWindow(context);
        PositionListener listener = new PositionListener();
        listener.setWindow(controller);
        controller.setDragListener(listener);
    }

    /**
     * Only the first call's context builds the window; later calls return the same instance and
     * ignore their argument.
     */
    public static CameraWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CameraWindowManager.class) {
                if (instance == null) {
                    instance = new CameraWindowManager(context);
                }
            }
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.stopWindow();
        }
        // After release, the next getInstance builds a new window.
        instance = null;
    }

    public void show() {
        CameraSettings.setEnabled(true);
        applyPosition();
    }

    public void hide() {
        CameraSettings.setEnabled(false);
        // Storing -1, -1 makes the next show place the window at the corner.
        storePosition(-1, -1);
        stopWindow();
    }

    public void applyPosition() {
        // While the setting is off this does nothing, so it cannot bring back a hidden window.
        if (CameraSettings.isEnabled()) {
            Pair<Integer, Integer> pair = savedPosition();
            if (pair.first < 0 || pair.second < 0) {
                controller.moveToCorner();
            } else {
                controller.setPosition(pair.first, pair.second);
            }
            controller.show();
        }
    }

    public void dimWindow() {
        controller.dim();
    }

    public void stopWindow() {
        if (isShowing()) {
            controller.dismiss();
        }
    }

    public boolean isShowing() {
        return controller.isShowing();
    }

    public void setOrientation(int orientation) {
        controller.rotateTo(orientation);
    }

    private static void storePosition(int x, int y) {
        CameraSettings.setPositionX(x);
        CameraSettings.setPositionY(y);
    }

    private static Pair<Integer, Integer> savedPosition() {
        return new Pair<>(CameraSettings.getPositionX(),
                CameraSettings.getPositionY());
    }
    /**
     * After a fling, the window's final X and Y are saved through savePosition as the position
     * pair.
     */
    class PositionListener extends DragFloatingWindow.DefaultDragListener {
        @Override
        public void onFlingEnd() {
            CameraWindowManager.savePosition(controller.getX(), controller.getY());
        }
    }
}
