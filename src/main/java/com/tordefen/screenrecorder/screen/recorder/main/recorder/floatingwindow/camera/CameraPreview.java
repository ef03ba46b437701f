/*
 * Runs a live preview of the device camera through the legacy Camera API inside a TextureView.
 * open waits for the surface texture if needed, then the camera is opened on a background thread,
 * its picture and preview sizes are chosen from the texture and display size, the preview is
 * started, and a matrix fitting the rotated preview into the view is applied on the UI thread.
 * switchCamera closes the current camera and reopens the other facing one, and release closes it
 * for good. cameraLock guards the camera and a generation counter so a close that happens during a
 * background open releases the late camera. State changes reach the listener on the UI thread and
 * are also sent as local broadcasts, so setStateListener should be called before open.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.TransparentActivity;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview {

    private Context context;
    private final TextureView textureView;
    /**
     * Holds -1 when no camera of the requested facing exists; open then reports an error instead
     * of opening.
     */
    private int cameraId = -1;
    private Camera camera;
    private final Object cameraLock = new Object();
    /**
     * Incremented by every closeCamera; a background open records it first and discards its camera
     * if it changed, so a close issued while opening always wins.
     */
    private int openGeneration;

    /**
     * Filled by configureParameters, applied in startPreview and then re-read there so it reflects
     * what the camera actually accepted.
     */
    private Camera.Parameters parameters;
    private CameraStateListener stateListener;
    private boolean frontFacing;

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.info("cie","onSurfaceTextureAvailable " + width + " " + height);
            // Opening is deferred to here when open was called before the texture existed.
            openCameraWithPermission(width,height,false);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.info("cie","onSurfaceTextureSizeChanged " + width + " " + height);
            onSurfaceSizeChanged(width,height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Logger.info("cie","onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture itself; the camera
            // stays open until release is called.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
    private Camera.Size previewSize;

    private int findCameraId(boolean front) {
        try {
            int number = Camera.getNumberOfCameras();
            for (int i = 0; i < number; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                // Returns the first camera whose facing matches; if querying cameras throws, -1 is
                // returned as if none matched.
                if (cameraInfo.facing == (front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    return i;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    public CameraPreview(Context context, TextureView textureView, boolean front) {
        this.context = context;
        this.textureView = textureView;
        // The id is resolved once here and again only by switchCamera.
        cameraId = findCameraId(front);
        this.frontFacing = front;
    }


    public void setStateListener(CameraStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void onDisplayRotation(int displayRotation) {
        // Re-applies the display orientation and transform for the new rotation using the view's
        // current size.
        applyTransform(displayRotation,textureView.getWidth(),textureView.getHeight());
    }

    public void open() {
        if (cameraId < 0) {
            notifyError();
        } else {
            if (textureView.isAvailable()) {
                openCameraWithPermission(textureView.getWidth(),textureView.getHeight(),false);
            } else {
                // Without a texture yet, opening continues from onSurfaceTextureAvailable.
                textureView.setSurfaceTextureListener(surfaceListener);
            }
        }
    }

    public void release() {
        // Detaching the listener first stops a later texture callback from reopening the camera
        // after it is closed.
        textureView.setSurfaceTextureListener(null);
        closeCamera(true);
    }


    public void switchCamera() {
        if (!textureView.isAvailable()) {
            notifyError();
        } else {
            // Sends onPause, closes without the closing/closed notifications, flips facing and
            // reopens with restart set, so success is reported as onResume instead of onOpened and
            // any failure through notifyError.
            notifyPreviewPausing();
            closeCamera(false);
            frontFacing = !frontFacing;
            cameraId = findCameraId(frontFacing);
            openCameraWithPermission(textureView.getWidth(),textureView.getHeight(), true);
        }
    }

    private void openCameraWithPermission(final int widht, final int height, final boolean restart) {
        if (!restart) {
            // Opening is broadcast only for a first open, not for a restart from switchCamera.
            notifyOpening();
        }

        if (DeviceUtils.isOppo() || DeviceUtils.isFlyme()) {
            Runnable runnable =new Runnable() {
                @Override
                public void run() {
                    doOpenCamera(widht, height, restart);
                }
            };
            // On these devices the open is handed to TransparentActivity.launchWithTimeout with a
            // 500 value instead of running directly.
            TransparentActivity.launchWithTimeout(context, runnable, 500);
        } else {
            doOpenCamera(widht, height,restart);
        }
    }

    private void doOpenCamera(final int widht, final int height, final boolean restart) {
        final int generation;
        synchronized (cameraLock) {
            // The generation is read on the calling thread before the background work starts, so
            // any close after this point invalidates this open.
            generation = openGeneration;
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                Logger.info("cie","Camera open....");
                try {
                    // A missing texture or a null camera is turned into an exception so it goes
                    // through the same error path as open failures.
                    SurfaceTexture texture = textureView.getSurfaceTexture();
                    if (texture == null) {
                        throw new RuntimeException("texture is null");
                    }
                    Camera opened = Camera.open(cameraId);
                    if (opened == null) {
                        throw new RuntimeException("camera is null");
                    }
                    synchronized (cameraLock) {
                        // A close ran while Camera.open was blocking, so the new camera is
                        // released and no state is reported.
                        if (generation != openGeneration) {
                            opened.release();
                            return;
                        }
                        camera = opened;
                        // Configuration and preview start run under the lock so closeCamera cannot
                        // release the camera while it is being set up.
                        startPreview(texture, widht, height);
                    }
                    if (restart) {
                        notifyPreviewResuming();
                    } else {
                        notifyOpened();
                    }
                    Logger.info("cie","Camera open over....");
                } catch (Exception e) {
                    ReportHelper.getInstance();
                    // Every failure in opening or starting the preview is reported as a crash and
                    // then as an error state.
                    ReportHelper.reportCrash("camera_err",e);
                    notifyError();
                }
            }
        });
    }

    /**
     * Chooses the picture size and the preview size for the given texture size and
     * enables continuous video focus when it is supported.
     */
    private void configureParameters(int width ,int height) {

        parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        // The largest supported picture size by area sets the aspect ratio that both the picture
        // and preview sizes must match.
        Size largest = Collections.max(parameters.getSupportedPictureSizes(), new AreaComparator());

        int w = width;
        int h = height;
        // Find out if we need to swap dimension to get the preview size relative to sensor coordinate.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager.getDefaultDisplay().getRotation();

        CameraInfo info = new CameraInfo();
        try {
            // If the info query fails, orientation stays at its default of 0, so dimensions are
            // treated as unswapped in portrait.
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {

        }

        int sensorOrientation = info.orientation;

        // Swapping is needed when display and sensor orientations differ by 90 degrees; e.g.
        // ROTATION_0 with a sensor at 90 turns a 300x400 texture into 300 wide becoming 400, and a
        // 1080x1920 display into a 1920x1080 bound.
        boolean swappedDimensions = false;
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true;
                }
                break;
            default:
                Logger.error("cie","Display rotation is invalid: " + displayRotation);
        }

        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        // Get maximum possible size of desired preview size
        int maxWidth = point.x;
        int maxHeight = point.y;

        int rotatedPreviewWidth = w;
        int rotatedPreviewHeight = h;
        int maxPreviewWidth = maxWidth;
        int maxPreviewHeight = maxHeight;
        if (swappedDimensions) {
            rotatedPreviewWidth = h;
            rotatedPreviewHeight = w;
            maxPreviewWidth = maxHeight;
            maxPreviewHeight = maxWidth;
        }
        // Cap the preview size at 1920x1080
        final int MAX_PREVIEW_WIDTH = 1920;
        final int MAX_PREVIEW_HEIGHT = 1080;
        // The bound is clamped per axis, e.g. 2400x1080 becomes 1920x1080 and 1920x1200 becomes
        // 1920x1080.
        if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
            maxPreviewWidth = MAX_PREVIEW_WIDTH;
        }
        if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
            maxPreviewHeight = MAX_PREVIEW_HEIGHT;
        }

        Logger.info("cie","largest:" + largest.width + "x" + largest.height + " sensorOrientation:" + sensorOrientation + " textureSize:" + rotatedPreviewWidth + "x" + rotatedPreviewHeight + " maxPreviewSize:" + maxPreviewWidth + "x" + maxPreviewHeight);
        // Picture and preview sizes are picked from their own supported lists with the same bounds
        // and aspect ratio, so they end up with matching shapes.
        Size size = chooseSize(parameters.getSupportedPictureSizes(), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth,
                maxPreviewHeight, largest);
        parameters.setPictureSize(size.width, size.height);
        Logger.info("cie","Picture size:" + size.width + "x" + size.height);
        previewSize = chooseSize(parameters.getSupportedPreviewSizes(), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth,
                maxPreviewHeight, largest);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        Logger.info("cie","Preview size:" + previewSize.width + "x" + previewSize.height);

        // Continuous video focus is only set when listed as supported, since setting an
        // unsupported mode would make setParameters fail.
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }

    /**
     * Configures the camera and starts the preview on the given texture.
     */
    private void startPreview(SurfaceTexture texture, final int width, final int height) throws IOException {
        Logger.info("cie","startPreview...");
        if (camera != null) {
            configureParameters(width, height);
            // The texture buffer is sized to the chosen preview so the transform in applyTransform
            // scales from the real frame size.
            texture.setDefaultBufferSize(previewSize.width, previewSize.height);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread because applyTransform calls setTransform on the
                    // view; the camera field is already set, so its null check passes.
                    onSurfaceSizeChanged(width,height);
                }
            });
            // Parameters must be applied before the texture is attached and the preview started.
            camera.setParameters(parameters);
            camera.setPreviewTexture(texture);
            camera.startPreview();
            parameters = camera.getParameters();

            Logger.info("cie", "最终设置:PreviewSize--With = "
                    +parameters.getPreviewSize().width
                    +" Height = " +parameters.getPreviewSize().height);
        }

    }

    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                // Unknown rotation values are treated as 0 degrees.
                return 0;
        }
    }
    private static int calculateDisplayOrientation(int degree, int cameraId) {
        final android.hardware.Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // If the query fails, info keeps its defaults of orientation 0 and back facing.
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {

        }
        Logger.info("cie","info.orientation:" + info.orientation);
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror of the front camera
            return (360 - (info.orientation + degree) % 360) % 360;
        } else { // back-facing
            // E.g. a back sensor at 90 gives 90 at display rotation 0 and 0 at rotation 90; adding
            // 360 keeps the result non-negative.
            return (info.orientation - degree + 360) % 360;
        }
    }


    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class AreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return compareArea(lhs, rhs);
        }
        public int compareArea(Size lhs, Size rhs) {
            // Multiplying as long keeps large sizes from overflowing int before comparison.
            long lhsArea = lhs.width * (long) lhs.height;
            long rhsArea = rhs.width * (long) rhs.height;
            return lhsArea == rhsArea ? 0 : lhsArea > rhsArea ? 1 : -1;
        }
    }

    private void closeCamera(boolean closeThread) {
        if (closeThread) {
            // Only release passes true, so switchCamera's temporary close sends no closing or
            // closed states.
            notifyClosing();
        }
        synchronized (cameraLock) {
        // Incremented even when no camera is open, which cancels a background open that has not
        // finished yet.
        openGeneration++;
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception e) {

            } finally {
                // Release runs in finally so the camera is freed even if stopping the preview
                // throws; those errors are ignored.
                camera.release();
                camera = null;
            }
        }
        }
        if (closeThread) {
            notifyClosed();
        }
    }


    private void onSurfaceSizeChanged(int width,int height) {
        // Does nothing until a camera is open and a preview size has been chosen.
        if (textureView != null && previewSize != null && context != null && camera != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int displayRotation = windowManager.getDefaultDisplay().getRotation();
            applyTransform(displayRotation,width,height);
        }
    }

    private void applyTransform(int displayRotation, int surfaceWidth, int surfaceHeight) {
        if (textureView != null && previewSize != null && context != null && camera != null) {
            int rotationDegree = rotationToDegrees(displayRotation);
            int displayOrientation = calculateDisplayOrientation(rotationDegree, cameraId);
            Logger.info("cie","rotation:" + displayRotation + " rotationDegree:" + rotationDegree + " orientation:" + displayOrientation);
            try {
                // A failure here is only logged, and the view transform is still applied.
                camera.setDisplayOrientation(displayOrientation);
            } catch (RuntimeException e) {
                Logger.warn("cie", "setDisplayOrientation failed: " + Log.getStackTraceString(e));
            }
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0, 0, surfaceWidth, surfaceHeight);
            RectF bufferRect;
            // Preview sizes are in sensor landscape terms, so the buffer rectangle is swapped for
            // the upright rotations 0 and 180 and kept for 90 and 270.
            if (90 == rotationDegree || 270 == rotationDegree) {
                bufferRect = new RectF(0, 0, previewSize.width, previewSize.height);
            } else {
                bufferRect = new RectF(0, 0, previewSize.height, previewSize.width);
            }

            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            // Maps the view onto the buffer rectangle centered in it, then scales by the larger
            // ratio so the preview fills the view and overflow is cropped; e.g. view 300x400 with
            // preview 640x480 at rotation 0 scales by max(400/480, 300/640) = 0.833.
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) surfaceHeight / previewSize.height, (float) surfaceWidth / previewSize.width);
            matrix.postScale(scale, scale, centerX, centerY);
            textureView.setTransform(matrix);
        }

    }

    /**
     * Chooses the smallest size with the aspect ratio of {@code afr} that is at least
     * {@code width}x{@code height} and at most {@code maxWidth}x{@code maxHeight}; if there is
     * none, the largest smaller one within the max size; otherwise the first of {@code choices}.
     *
     * @param choices The list of sizes that the camera supports
     * @param width   The minimum desired width
     * @param height  The minimum desired height
     * @param maxWidth The maximum desired width
     * @param maxHeight The maximum desired height
     * @param afr The size whose aspect ratio is required
     * @return The chosen size
     */
    private static Size chooseSize(List<Size> choices, int width, int height, int maxWidth, int maxHeight, Size afr) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<>();
        int w = afr.width;
        int h = afr.height;
        for (Size option : choices) {
            // The ratio test uses integer math, e.g. with afr 4000x3000 a 640x480 option passes
            // since 640*3000/4000 = 480, while 1280x720 fails since that gives 960.
            if (option.width <= maxWidth && option.height <= maxHeight &&
                    option.height == option.width * h / w) {
                if (option.width >= width && option.height >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new AreaComparator());
        } else {
            Logger.error("cie", "Couldn't find any suitable preview size");
            // Falls back to the first supported size with no ratio or bound check.
            return choices.get(0);
        }
    }

    private void notifyOpening() {
        // Opening and closing are only broadcast, from the calling thread; the listener has no
        // matching callbacks.
        broadcastState(context,"state_opening");
    }

    private void notifyOpened() {
        // Sent 150 ms later on the UI thread, like the other listener callbacks.
        ThreadUtils.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onOpened();
                }
                broadcastState(context,"state_opened");
            }
        },150);
    }

    private void notifyPreviewPausing() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onPause();
                }
            }
        });
    }

    private void notifyPreviewResuming() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onResume();
                }
            }
        });
    }

    private void notifyClosing() {
        broadcastState(context,"state_closing");
    }

    private void notifyClosed() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onClosed();
                }
            }
        });

        // The broadcast is sent right away while the listener call is posted, so the two are not
        // ordered relative to each other.
        broadcastState(context,"state_closed");
    }

    private void notifyError() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onError();
                }
            }
        });

        broadcastState(context,"state_error");
    }

    private static void broadcastState(Context context, String state) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        // Receivers read the state name from the "state" extra; being a local broadcast, it stays
        // inside this app's process.
        Intent intent = new Intent("com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED");
        intent.putExtra("state",state);
        bm.sendBroadcast(intent);
    }

    /**
     * Every callback is invoked on the UI thread; onPause and onResume come only from
     * switchCamera.
     */
    public interface CameraStateListener {
        void onOpened();
        void onError();
        void onClosed();
        void onPause();
        void onResume();
    }


    public static boolean hasBackCamera() {
        return hasCamera(CameraInfo.CAMERA_FACING_BACK);
    }
    public static boolean hasFrontCamera() {
        return hasCamera(CameraInfo.CAMERA_FACING_FRONT);
    }
    private static boolean hasCamera(int facing) {
        // Multiple cameras are only queryable from SDK 9, so older versions report no camera.
        if (getSdkVersion() < 9) {
            return false;
        }
        final int numberOfCameras = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                // A camera whose info cannot be read is skipped and the search continues.
                Camera.getCameraInfo(i, cameraInfo);
                if (facing == cameraInfo.facing) {
                    return true;
                }
            } catch (Exception e) {}
        }
        return false;
    }
    /**
     * Get os version
     */
    private static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

}
