package com.tordefen.screenrecorder.screen.recorder.main.gif;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.RecordResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;

/**
 * The floating GIF button. While the GIF feature is enabled the button floats over other apps; a
 * tap starts a GIF recording of the screen (asking for the projection first when needed), and a
 * second tap stops it. The position is kept in GifPreferences.
 */
public class GifFloatWindowManager {
    private static final String TAG = "GifFloatWindowManager";
    private static GifFloatWindow window;
    private static GifRecorder2 recorder;

    public static boolean isEnabled() {
        return GifPreferences.isEnabled();
    }

    public static void enable(Context context) {
        GifPreferences.setEnabled(true);
        show(context);
    }

    public static void disable(Context context) {
        GifPreferences.setEnabled(false);
        hide(context);
    }

    public static boolean isShowing() {
        return window != null && window.isShowing();
    }

    public static void setSavedPosition(int x, int y) {
        GifPreferences.setPositionX(x);
        GifPreferences.setPositionY(y);
    }

    /**
     * Shows the button at the saved position, or at the left edge halfway down, while enabled.
     */
    public static void show(Context context) {
        if (!isEnabled()) {
            return;
        }
        if (window == null) {
            window = new GifFloatWindow(context.getApplicationContext());
        }
        int x = GifPreferences.getPositionX();
        int y = GifPreferences.getPositionY();
        if (x < 0 || y < 0) {
            x = 0;
            y = WindowUtils.getScreenHeight(context) / 2;
        }
        window.setPosition(x, y);
        window.show();
    }

    /**
     * Takes the button off the screen for a while (a screenshot, another window); a running GIF
     * recording goes on.
     */
    public static void pause(Context context) {
        if (window != null) {
            window.dismiss();
        }
    }

    /**
     * Stops a running GIF recording and removes the button.
     */
    public static void hide(Context context) {
        stopRecording();
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    public static void onConfigurationChanged(Configuration configuration) {
        if (window != null && window.isShowing()) {
            window.snapToEdge();
        }
    }

    private static boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    private static void toggleRecording(final Context context) {
        if (isRecording()) {
            stopRecording();
        } else if (ProjectionPermissionManager.hasProjection()) {
            startRecording(context);
        } else {
            ProjectionPermissionManager.requestProjection(context, new ProjectionPermissionManager.ProjectionCallback() {
                @Override
                public void onProjectionResult(ProjectionPermissionManager.ProjectionHolder holder) {
                    if (holder.projection != null) {
                        startRecording(context);
                    }
                }
            });
        }
    }

    private static void startRecording(final Context context) {
        String path;
        try {
            path = StoragePaths.RecordMasterEditDirs.getGifDir() + File.separator
                    + "GIF_" + System.currentTimeMillis() + ".gif";
        } catch (Exception e) {
            ToastUtils.showLong(context, R.string.durec_floatbutton_record_file_null);
            return;
        }
        int screenWidth = DeviceUtils.getScreenWidth(context);
        int screenHeight = DeviceUtils.getScreenHeight(context);
        Pair<Integer, Integer> size = GifSizeHelper.computeGifSize(screenWidth, screenHeight);
        // The capture is scaled like the screen; the status bar strip is cut from its top.
        int statusBar = DeviceUtils.getStatusBarHeight(context) * size.first / screenWidth;
        int captureHeight = screenHeight * size.first / screenWidth;
        recorder = new GifRecorder2(context);
        recorder.setStatusBarHeight(statusBar);
        recorder.setCallback(new GifRecorder2.Callback() {
            @Override
            public void onStart() {
                if (window != null) window.setRecording(true);
            }

            @Override
            public void onFrameAdded(int frame) {
            }

            @Override
            public void onSaved(String outputPath, Bitmap lastFrame) {
                RecordFileManager.addImageRecord(context, outputPath, false);
                RecordResultActivity.startGifResult(context, outputPath);
            }

            @Override
            public void onFailed(int errorMessage) {
                ToastUtils.showLong(context, R.string.durec_gif_record_failed);
            }

            @Override
            public void onStop() {
                if (window != null) window.setRecording(false);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        try {
            recorder.prepare(path, size.first, captureHeight);
            recorder.start();
        } catch (Exception e) {
            Logger.warn(TAG, "start failed: " + e);
            recorder = null;
            ToastUtils.showLong(context, R.string.durec_gif_record_failed);
        }
    }

    private static void stopRecording() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    private static class GifFloatWindow extends DragFloatingWindow {
        private final ImageView button;

        GifFloatWindow(final Context context) {
            super(context);
            int size = context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
            setWidth(size);
            setHeight(size);
            button = new ImageView(context);
            button.setImageResource(R.drawable.durec_gif_float_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleRecording(context);
                }
            });
            setContentView(button);
            DefaultDragListener dragListener = new DefaultDragListener() {
                @Override
                public void onFlingEnd() {
                    setSavedPosition(getX(), getY());
                }
            };
            dragListener.setWindow(this);
            setDragListener(dragListener);
        }

        void setRecording(boolean recording) {
            button.setImageResource(recording ? R.drawable.durec_gif_float_button_recording
                    : R.drawable.durec_gif_float_button);
        }

        @Override
        protected String getReportName() {
            return "GifFloatWindow";
        }
    }
}
