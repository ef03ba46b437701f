/*
 * Hosts the camera preview view in a draggable overlay window. The window starts at a saved size
 * and is inset from the top-left edge by a dimension resource. Resize callbacks from the view
 * enlarge the window to its maximum while a resize drag runs, then apply the final size when the
 * drag ends. Close and camera-error callbacks hide the window through the CameraWindowManager
 * singleton. show and dim switch touchability and opacity, dismiss stops the camera on a worker
 * thread and saves the width, and rotateTo moves the window after a screen rotation.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.view.WindowManager;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class CameraFloatingWindow extends DragFloatingWindow {
    private CameraWindow cameraWindow;
    private int edgeSpace;

    public CameraFloatingWindow(Context context) {
        super(context);
        this.cameraWindow = createCameraWindow();
        setContentView(this.cameraWindow);
        this.edgeSpace = this.context.getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_edge_space);
        int size = AppSettings.getCameraWindowSize();
        setMargin(this.edgeSpace);
        setPosition(this.edgeSpace, this.edgeSpace);
        setWidth(size);
        setHeight(size);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges instead of being kept
        // inside them.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    private CameraWindow createCameraWindow() {
        this.cameraWindow = new CameraWindow(this.context);
        this.cameraWindow.setListener(new CameraWindow.CameraWindowListener() {
            @Override
            public void onResizeBegin() {
                // The window grows to the largest allowed size before the drag, so the view can
                // grow up to that size inside it; onResized shrinks the window again.
                int maxSize = context.getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_size_max);
                setWidth(maxSize);
                setHeight(maxSize);
                refresh();
            }

            @Override
            public void onResized(float targetWidth, float targetHeight, boolean result) {
                // result is true only for the gesture's final event, so during the drag the window
                // stays at its maximum and only the end size is applied to it.
                if (result) {
                    setWidth((int) targetWidth);
                    setHeight((int) targetHeight);
                    refresh();
                }
            }

            @Override
            public void onCloseRequested() {
                CameraWindowManager.getInstance(context).hide();
                ReportHelper.getInstance();
                ReportHelper.reportEvent("settings_details", "camera_close", "camera");
            }

            @Override
            public void onCameraError() {
                ToastUtils.showLong(context, R.string.durec_camera_window_error);
                CameraWindowManager.getInstance(context).hide();
            }
        });
        return this.cameraWindow;
    }

    @Override
    public void show() {
        // Clears FLAG_NOT_TOUCHABLE (16) and the zero alpha left by dim.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        content.setAlpha(1.0f);
        super.show();
        // startPreview and stopPreview synchronize on this same view, so this check-and-start
        // cannot interleave with the background stop posted by dismiss.
        synchronized (cameraWindow) {
            if (!cameraWindow.isRunning()) {
                cameraWindow.startPreview();
            }
        }
    }

    @Override
    protected String getReportName() {
        return "相机窗口";
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The stop runs on a worker thread and rechecks isShowing under the lock, so a show that
        // follows quickly keeps the camera open instead of releasing it.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (cameraWindow) {
                    if (!isShowing()) {
                        cameraWindow.stopPreview();
                    }
                }
            }
        });
        cameraWindow.setHandleVisibility(false);
        AppSettings.setCameraWindowSize(getWidth());
    }

    // Moves the window center proportionally from the previous screen size to the rotated one.
    public void rotateTo(int orientation) {
        cameraWindow.setCurrentScreenOrientation(orientation);
        int screenWidth = WindowUtils.getScreenWidth(context);
        int screenHeight = WindowUtils.getScreenHeight(context);
        // The new height stands for the previous width and the new width for the previous height.
        // E.g. a center of (540, 960) on 1080x1920 becomes (960, 540) on 1920x1080, since
        // 1920*(540/1080)=960 and 1080*(960/1920)=540.
        int newX = (int) (screenWidth * ((float) getCenterX() / screenHeight));
        int newY = (int) (screenHeight * ((float) getCenterY() / screenWidth));
        setPosition(newX - (getWidth() / 2), newY - (getHeight() / 2));
        show();
    }

    public void dim() {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (isShowing()) {
            // The base show is called only while already showing, so dimming a hidden window does
            // not display it.
            super.show();
        }
        content.setAlpha(0.0f);
    }

    public void moveToCorner() {
        setPosition(edgeSpace, edgeSpace);
    }
}
