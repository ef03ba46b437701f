/*
 * Coordinates one screenshot from request to saved file. It checks storage, obtains a
 * MediaProjection, grabs a bitmap, plays the capture animation and saves the image asynchronously.
 * It then records the foreground app for the file and posts a notification. Registered listeners
 * hear onStart when a capture begins and onEnd once it fails or the save callback returns, and
 * RecordingState.capturing is set alongside them. A single lazily created instance holds the
 * application context, the capturer and the report tag.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.HeadsUpWindowFactory;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.ScreenshotOperator;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.media.ScreenshotCapturer;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenshotManager {
    /**
     * Created on the first getInstance call. Later calls return the same object and ignore their
     * context argument.
     */
    private static ScreenshotManager instance = null;

    private Context context;
    /**
     * Guarded by its own monitor. As a HashSet it ignores a listener added twice and calls
     * listeners in no fixed order.
     */
    private final Set<ScreenshotListener> listeners = new HashSet<ScreenshotListener>();

    /**
     * Created on the first takeScreenshot call and reused for every later capture.
     */
    private ScreenshotCapturer capturer;

    /**
     * Extra value sent with the success report event. It stays null until setReportTag is called.
     */
    private String reportTag;

    public static ScreenshotManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenshotManager.class) {
                if (instance == null) {
                    instance = new ScreenshotManager(context);
                }
            }
        }
        return instance;
    }

    private ScreenshotManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(ScreenshotListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ScreenshotListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setReportTag(String tag) {
        reportTag = tag;
    }

    /**
     * Capture the current screen.
     */
    public synchronized int takeScreenshot() {
        if (capturer == null) {
            capturer = new ScreenshotCapturer(context);
        }
        // Returns 5 without starting a capture when the active storage directory cannot be
        // resolved. onEnd still fires in that case, so listeners can see onEnd with no matching
        // onStart. A return of 0 only means the projection request was issued; the result arrives
        // later through callbacks.
        if (!checkEnvironment()) {
            ToastUtils.showLong(R.string.durec_picture_save_fail);
            notifyEnd();
            return 5;
        }

        notifyStart();
        boolean pauseBrush = false;
        // When no projection is held yet, BrushManager.selectActiveBrush runs before the request
        // and resumeActiveBrush runs in its callback. When a projection is already held, neither
        // call is made.
        if (!ProjectionPermissionManager.hasProjection()) {
            pauseBrush = true;
        }
        if (pauseBrush) {
            BrushManager.selectActiveBrush(context);
        }
        final boolean resumeBrush = pauseBrush;
        ProjectionPermissionManager.requestProjection(context,
                new ProjectionPermissionManager.ProjectionCallback() {
                    @Override
                    public void onProjectionResult(ProjectionPermissionManager.ProjectionHolder holder) {
                        if (resumeBrush) {
                            BrushManager.resumeActiveBrush(context);
                        }
                        capture(holder.projection);
                    }
                });
        return 0;
    }

    /**
     * A null bitmap shows an error toast and ends the capture at once. Otherwise the animation
     * window is shown and the save runs in the background, and the capture ends whether or not the
     * save returns a path.
     */
    private void capture(MediaProjection projection) {
        capturer.captureBitmap(projection,
                new ScreenshotCapturer.FrameCallback<Bitmap>() {
                    @Override
                    public void onResult(final Bitmap bitmap) {
                        if (bitmap == null) {
                            ToastUtils.show(R.string.durec_save_screenshot_error);
                            notifyEnd();
                            return;
                        }

                        ScreenshotAnimWindow.show(context, bitmap, null);

                        ScreenshotOperator.saveScreenshotAsync(context, bitmap, new ScreenshotOperator.ScreenshotCallback() {
                            @Override
                            public void onResult(final String path) {
                                // A null or empty path means the save failed, which leads to an
                                // error toast and no report event.
                                boolean suc = !TextUtils.isEmpty(path);
                                if (suc) {
                                    attachAppInfo(bitmap, path);
                                    ReportHelper.getInstance();
                                    ReportHelper.reportEvent("record_details", "screenshot_successful", reportTag);
                                } else {
                                    ToastUtils.show(R.string.durec_save_screenshot_error);
                                }
                                // notifyEnd does not wait for the attach-and-notify work that
                                // attachAppInfo posts.
                                notifyEnd();
                            }
                        });
                    }
                });
    }

    private boolean checkEnvironment() {
        try {
            StoragePaths.getActiveStorageDir();
            return true;
        } catch (StoragePaths.StorageDirException e) {
            return false;
        }
    }

    private void attachAppInfo(final Bitmap bitmap, final String path) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                List<String> packages = PackageUtils.getRecentPackageNames(context);

                // Every stored attach entry is cleared first. Then the last entry of each package
                // list is recorded for this path. An empty list leaves its key unset, and the app
                // name is stored only when a label is found.
                FileAttachInfoManager.clearAll();
                if (packages.size() > 0) {
                    FileAttachInfoManager.putInfo(path, "attach_classname_", packages.get(packages.size() - 1));
                }
                List<String> processes = PackageUtils.getTopPackageNames(context);
                if (processes.size() > 0) {
                    String packageName = processes.get(processes.size() - 1);
                    FileAttachInfoManager.putInfo(path, "attach_pkgname_", packageName);

                    String appName = PackageUtils.getAppLabel(context, packageName);
                    if (appName != null) {
                        FileAttachInfoManager.putInfo(path, "attach_appname_", appName);
                    }
                }
                FileAttachInfoManager.flush();
                // The notification is shown only after the attach info is flushed, and only on the
                // successful save path.
                showResult(bitmap, path);
            }
        });
    }

    private void notifyStart() {
        // Set before any listener runs, so listeners already see the capturing state in onStart.
        RecordingState.capturing = true;
        synchronized (listeners) {
            for (ScreenshotListener listener : listeners) {
                listener.onStart();
            }
        }
    }

    private void notifyEnd() {
        // Listeners must not add or remove listeners from onStart or onEnd, because the set is
        // iterated while locked. Capturing ends first, so onEnd may bring the floating window back.
        RecordingState.capturing = false;
        synchronized (listeners) {
            for (ScreenshotListener listener : listeners) {
                listener.onEnd();
            }
        }
    }

    private void showResult(final Bitmap bitmap, final String path) {
        //显示
        NotificationHelper2.showNotification(DuRecorderApplication.getAppContext(),
                NotificationHelper.buildScreenshotNotification(DuRecorderApplication.getAppContext(), bitmap, path));
        // The heads-up window follows the system notification by 600 ms, and only when the setting
        // is enabled.
        if (AppSettings.isScreenshotHeadsUpEnabled()) {
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HeadsUpWindowFactory.showScreenshotNotification(DuRecorderApplication.getAppContext(), bitmap, path);
                }
            }, 600);
        }
    }

    /**
     * onStart and onEnd are invoked while the listener set is locked, on whichever thread started
     * or ended the capture.
     */
    public interface ScreenshotListener {
        void onStart();

        void onEnd();
    }
}
