/*
 * Drives one screen-recording session around a RecordController. A singleton reads the settings,
 * checks storage and battery, asks for audio and screen-capture permission, runs an optional
 * countdown and then starts the encoder on a worker thread. The controller reports back through
 * the RecordStateListener and ElapsedListener callbacks. These move a five-value state that is
 * mirrored into RecordingState and passed on to the registered RecordListener and DurationListener
 * objects. Battery, screen and phone receivers, a storage polling thread and a shake listener can
 * pause or stop the session; a stop carries a numeric reason that reaches listeners in onSaved.
 * resetState undoes per-session changes after each stop, save or error, and release tears the
 * singleton down.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt.CountdownView;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt.LowBatteryDialog;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt.NoSpaceDialog;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt.ShakeCloseDialog;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.AudioPermissionHelper;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.PermissionDialogs;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.TransparentActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.shake.ShakeDetector;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark.WatermarkBitmapItem;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.media.RecordController;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source.DecorationSource;
import com.tordefen.screenrecorder.screen.recorder.media.metadata.FileMetadata;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PrefsUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements both controller callback interfaces, so the RecordController built in initialize
 * drives every state change here; a worker thread started by startDelayed runs the start of a
 * recording, while receivers and background runnables call the other methods.
 */
public class RecordService implements RecordController.RecordStateListener, RecordController.ElapsedListener {
    /**
     * Callbacks for UI observers. They are invoked while the listeners set is locked, so a
     * listener that adds or removes listeners from another thread waits until the loop ends.
     */
    public interface RecordListener {
        void onStart();

        void onCountdown(int result);

        void onSaved(int reason, String path, long durationMs);

        void onError(Exception exception);

        void onPause();

        void onRotationChanged(int rotation);

        void onResume();

        void onStop();

        void onInterrupted();

        void onCountdownEnd();

        void onRestart();
    }

    /**
     * Set by stopRecordWithReason just before requestStop and passed to onSaved. Reasons used
     * here: 0 manual, 2 low space, 5 screen off, 6 storage error, 7 battery, 8 and 9 shake. It is
     * never cleared, so a save without a new stop request reports the last reason.
     */
    private int stopReason = 0;
    private final Set<RecordListener> listeners = new HashSet<>();

    /**
     * Values for state, kept only through setState so that RecordingState stays in step with it.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_INTERRUPTED = 2;
    public static final int STATE_COUNTDOWN = 3;
    public static final int STATE_RECORDING = 4;
    public static final int STATE_PAUSED = 5;

    private int state = STATE_IDLE;

    /**
     * Kept as a list and used for per-second elapsed updates; addTimeListener keeps each entry
     * unique.
     */
    private final List<DurationListener> timeListeners = new ArrayList<>();
    private RecordController mediaRecorder;
    /**
     * Holds the last millisecond value passed to time listeners, not the exact encoder time;
     * onElapsed updates it only when the whole second changes, and resetState sets it back to 0.
     */
    private long elapsedTime = 0;
    /**
     * showTouchesConfig is the user's setting for this recording, showTouches is the system value
     * found before recording, and showTouchesSaved marks that the system value was replaced and
     * must be written back.
     */
    private boolean showTouchesConfig;
    private boolean showTouches;
    private boolean showTouchesSaved;
    private String outputPath;
    private boolean overlayEnabled;
    private int rotation;
    /**
     * Read again in configureMediaRecorder and updated on rotation; setupOverlays uses it to pick
     * portrait or landscape watermark coordinates.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private CountdownView floatingWindow;
    /**
     * True only from the start of a countdown until the countdown finishes, as read by isPaused; a
     * pause of the encoder does not change it.
     */
    private boolean paused;

    /**
     * Cleared by release, so the next getInstance call builds a fresh service with a new
     * controller and new receivers.
     */
    private static RecordService instance = null;

    private Display display;

    private int recordMode;

    private StorageWatcher storageWatcher;

    private final Context context;

    private FpsFloatWindow fpsWindow;

    /**
     * Private: instances come only from getInstance, and the context given there is kept for the
     * service's whole life.
     */
    private RecordService(Context context) {
        this.context = context;
        initialize();
    }

    public void addListener(RecordListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removing the last listener releases the whole service, so a caller that wants to keep
     * recording must stay registered; release runs inside this lock, which is fine because Java
     * locks are reentrant.
     */
    public void removeListener(RecordListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.size() <= 0) {
                release();
            }
        }
    }

    /**
     * Called after listeners have seen onSaved. It stores the encoder level and the file's
     * modification time in the video file; a write failure is only printed and never reaches
     * listeners.
     */
    private void writeMetadata(String path) {
        File file = new File(path);
        FileMetadata fileMetadata = new FileMetadata();
        fileMetadata.setRecordMode(recordMode);
        // Type 1 marks a basic recording (level 2): the reference that a "_basic_" repair looks for.
        fileMetadata.setType(recordMode == 2 ? 1 : 0);
        fileMetadata.setLastModified(file.lastModified());
        try {
            FileMetadata.writeToFile(file, fileMetadata, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * COUNTDOWN, RECORDING and PAUSED all set RecordingState.recording; IDLE and INTERRUPTED clear
     * it. RecordingState.counting and paused follow COUNTDOWN and PAUSED alone.
     */
    private void setState(int state) {
        // Assigns the field first so that getState and RecordingState agree once this returns.
        this.state = state;
        if (state == STATE_RECORDING || state == STATE_PAUSED || state == STATE_COUNTDOWN) {
            RecordingState.recording = true;
        } else {
            RecordingState.recording = false;
        }
        RecordingState.counting = state == STATE_COUNTDOWN;
        RecordingState.paused = state == STATE_PAUSED;
    }

    public int getState() {
        return state;
    }

    /**
     * Called by the controller once the encoder is really running, not when startRecord returns;
     * only from here on are time updates delivered and shake detection active.
     */
    @Override
    public void onStart() {
        setState(STATE_RECORDING);
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onStart();
            }
        }

        if (fpsWindow != null && AppSettings.isShowFloatDialogWindow()) {
            fpsWindow.setFpsVisible(true);
        }
        AppSettings.setInRecordingSession(true);
        startShakeDetection();
    }

    /**
     * resetState runs before listeners are told, so they already see STATE_IDLE; the file is then
     * registered and stamped with metadata.
     */
    @Override
    public void onSaved(String path, long durationMs) {
        // overlayEnabled, passed below, was fixed by setupOverlays when this recording was
        // configured.
        resetState();
        RecordFileManager.addVideoRecord(context, path, overlayEnabled, false);
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onSaved(stopReason, path, durationMs);
            }
        }

        writeMetadata(path);
    }

    @Override
    public void onPause() {
        setState(STATE_PAUSED);
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        setState(STATE_RECORDING);
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        resetState();
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onStop();
            }
        }
    }

    /**
     * Listeners are told before the crash report and analytics event are sent.
     */
    @Override
    public void onError(Exception exception) {
        resetState();
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onError(exception);
            }
        }

        reportRecordError(exception);
    }

    /**
     * Also called from checkPermissionsThenStart, so INTERRUPTED marks the permission step as
     * well; RecordingState.recording is false during it.
     */
    public void onInterrupted() {
        setState(STATE_INTERRUPTED);
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onInterrupted();
            }
        }
    }

    /**
     * Result 0 means permissions are done and recording goes on; 1 comes from a dismissed or
     * cancelled audio prompt and 2 from a refused screen capture. A non-zero result sets IDLE
     * before listeners hear it, and 0 keeps the current state until startAfterReady.
     */
    public void onCountdown(int result) {
        if (result != 0) {
            setState(STATE_IDLE);
        }
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onCountdown(result);
            }
        }
        if (result == 0) {
            startAfterReady();
        }
    }

    /**
     * Undoes everything a session set up: time counter, screen and phone receiver, state, FPS
     * window, session flag, show-touches value, storage poller and shake listener. Each step can
     * be repeated harmlessly, because the receiver unregister swallows the error for a receiver
     * that is not registered.
     */
    private void resetState() {
        elapsedTime = 0;
        unregisterScreenReceiver();
        setState(STATE_IDLE);
        if (fpsWindow != null) {
            fpsWindow.setFpsVisible(false);
        }
        AppSettings.setInRecordingSession(false);
        // Writes back the system show-touches value only when startDelayed replaced it, then
        // clears the flag so a second reset does not write it again.
        if (showTouchesSaved) {
            PrefsUtils.putInt(context, "show_touches", showTouches ? 1 : 0);
            showTouchesSaved = false;
        }
        if (storageWatcher != null) {
            storageWatcher.stopWatching();
        }
        stopShakeDetection();
    }

    /**
     * Uses the exception class name when the message is null, and adds the cause the same way when
     * there is one.
     */
    private void reportRecordError(Exception exception) {
        ReportHelper.reportCrash("onRecordError", exception);

        Bundle bundle = new Bundle();
        bundle.putString("event", "record_fail");
        bundle.putString("message", exception.getMessage() == null ? exception.getClass().getName() : exception.getMessage());
        Throwable throwable = exception.getCause();
        if (throwable != null) {
            bundle.putString("cause", throwable.getMessage() == null ? throwable.getClass().getName() : throwable.getMessage());
        }
        ReportHelper.reportEventData("fail", bundle);
    }

    public interface DurationListener {
        void onElapsed(long millis);
    }

    /**
     * Removing and adding again moves an existing listener to the end instead of adding it twice.
     */
    public void addTimeListener(DurationListener listener) {
        synchronized (timeListeners) {
            if (timeListeners.contains(listener)) {
                timeListeners.remove(listener);
            }
            timeListeners.add(listener);
        }
    }

    public void removeTimeListener(DurationListener listener) {
        synchronized (timeListeners) {
            if (timeListeners.contains(listener)) {
                timeListeners.remove(listener);
            }
        }
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Posts a main-thread update only while RECORDING and only when the whole second changes. For
     * example, stored 1999 and new 2000 give 1 and 2 seconds, so listeners get 2000; a later 2500
     * is skipped because 2000/1000 equals 2500/1000.
     */
    @Override
    public void onElapsed(final long millis) {
        if (state == STATE_RECORDING && elapsedTime / 1000 != millis / 1000) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (timeListeners) {
                        for (DurationListener listener : timeListeners) {
                            listener.onElapsed(millis);
                        }
                    }
                }
            });
            // Set on the calling thread right after posting, so the posted runnable still sends
            // the captured millis and not a newer value.
            elapsedTime = millis;
        }
    }

    /**
     * Lazy singleton with a check inside the class lock; the context passed on later calls is
     * ignored once an instance exists.
     */
    public static RecordService getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordService.class) {
                if (instance == null) {
                    instance = new RecordService(context);
                }
            }
        }
        return instance;
    }

    /**
     * Results of checkPreconditions; SUPPORT means recording may start. NO_SDCARD is handled by
     * checkStorageAndBattery but never returned by checkPreconditions.
     */
    enum CheckResult {
        NO_SDCARD,
        NO_SPACE,
        LOW_ELECTRICITY,
        STORAGE_ERROR,
        SUPPORT
    }

    /**
     * Shows the matching toast or dialog for each failed check and returns false, which
     * startRecord turns into error code 3.
     */
    private boolean checkStorageAndBattery() {
        boolean canRecord = false;
        CheckResult checkResult = checkPreconditions();
        if (checkResult == CheckResult.SUPPORT) {
            canRecord = true;
        } else {
            switch (checkResult) {
                case NO_SDCARD:
                case STORAGE_ERROR:
                    showToast(R.string.durec_floatbutton_record_file_null);
                    break;
                case NO_SPACE:
                    showNoSpaceDialog();
                    break;
                case LOW_ELECTRICITY:
                    showLowBatteryDialog(R.string.durec_low_power_record_prompt);
                    break;
            }
        }
        return canRecord;
    }

    /**
     * Space is checked before battery, so a device low on both shows only the no-space dialog.
     */
    private CheckResult checkPreconditions() {
        try {
            // 100 MB of free space required
            long minSpace = 104857600L;
            if (!com.tordefen.screenrecorder.screen.recorder.main.storage.DeviceUtils.hasEnoughSpace(minSpace))
                return CheckResult.NO_SPACE;
        } catch (StoragePaths.StorageDirException e) {
            return CheckResult.STORAGE_ERROR;
        }
        return hasEnoughBattery() ? CheckResult.SUPPORT : CheckResult.LOW_ELECTRICITY;
    }

    private void showToast(int toastMessageId) {
        ToastUtils.showLong(context, toastMessageId);
    }

    private void showNoSpaceDialog() {
        new NoSpaceDialog(context).show();
    }

    private void showLowBatteryDialog(int messageId) {
        new LowBatteryDialog(context, messageId).show();
    }

    /**
     * paused marks the countdown stretch; CountdownView calls onFinished when it ends, which leads
     * to restartRecording. Listeners receive onCountdownEnd right after the countdown view starts,
     * and state then becomes COUNTDOWN.
     */
    private void startCountdown(int countdown) {
        paused = true;
        floatingWindow.start(countdown);
        setState(RecordService.STATE_COUNTDOWN);
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onCountdownEnd();
            }
        }
    }

    /**
     * Runs when the countdown finishes. The 100 ms delay is shorter than the 350 ms used when
     * there is no countdown.
     */
    private void restartRecording() {
        paused = false;
        synchronized (listeners) {
            for (RecordListener listener : listeners) {
                listener.onRestart();
            }
        }
        startDelayed(100);
    }

    /**
     * Starts the encoder on a new thread after delayMs. The screen receiver is registered at once,
     * before the delay, so a screen-off or call during the wait is already heard.
     */
    private void startDelayed(final int delayMs) {
        registerScreenReceiver();

        Thread t = new Thread("Record Service") {
            @Override
            public void run() {
                try {
                    sleep(delayMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // Saves the current system show-touches value before putting the per-recording
                // setting in its place; resetState or suspendRecord writes it back.
                showTouches = PrefsUtils.getInt(context, "show_touches", 0) != 0;
                showTouchesSaved = true;
                PrefsUtils.putInt(context, "show_touches", showTouchesConfig ? 1 : 0);

                // Only for encoder level 1 on three device families: an invisible activity is
                // shown with an 800 ms timeout before capture starts.
                if (recordMode == 1 && (DeviceUtils.isFlyme() || DeviceUtils.isHuawei() || DeviceUtils.isOppo())) {
                    TransparentActivity.launchWithTimeout(context, null, 800);
                }

                storageWatcher = new StorageWatcher();
                storageWatcher.start();

                // If release ran during the delay, the controller is null and the session is reset
                // instead of started.
                if (mediaRecorder != null) {
                    mediaRecorder.startRecord(ProjectionPermissionManager.refreshProjection(context).projection,
                            AudioPermissionHelper.getAudioRecord());
                    // A screen that turned off before the receiver could see it is handled here by
                    // running the same screen-off logic.
                    if (!com.tordefen.screenrecorder.screen.recorder.main.storage.DeviceUtils.isScreenOn(context)) {
                        onScreenOff();
                    }
                } else {
                    resetState();
                }
            }
        };
        t.start();
    }

    /**
     * Both overlay methods use the controller directly, so they must not be called after release.
     */
    public void addOverlay(DecorationItem decorationItem) {
        mediaRecorder.addOverlay(decorationItem);
    }

    public void clearOverlays() {
        mediaRecorder.removeAllOverlays();
    }

    /**
     * Rebuilds every overlay for each recording: first the user's watermark items, then the
     * built-in watermark when that setting is on.
     */
    private void setupOverlays() {
        clearOverlays();

        List<WatermarkItem> items = WatermarkPrefs.getRightItems();
        if (items.size() > 0) {
            for (final WatermarkItem item : items) {
                DecorationItem decorationItem;
                // Image items carry a file path as their source; text items get a source that
                // draws the text into a new ARGB bitmap whenever the renderer asks for one, so the
                // Size argument is not used.
                if (item instanceof ImageItemInfo) {
                    decorationItem = new DecorationItem<>();
                    decorationItem.source = ((ImageItemInfo) item).imagePath;
                } else {
                    decorationItem = new DecorationItem<>();
                    final TextItemInfo textItem = (TextItemInfo) item;
                    decorationItem.source = new DecorationSource() {
                        @Override
                        public Bitmap renderBitmap(Size size) {
                            WatermarkTextRenderer renderer = new WatermarkTextRenderer(context, textItem);
                            Bitmap bitmap = Bitmap.createBitmap(renderer.getWidth(), renderer.getHeight(), Bitmap.Config.ARGB_8888);
                            renderer.draw(new Canvas(bitmap));
                            return bitmap;
                        }
                    };
                }
                decorationItem.enabled = true;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    decorationItem.centerX = item.vCenterX;
                    decorationItem.centerY = item.vCenterY;
                    decorationItem.width = item.width;
                    decorationItem.height = item.height;
                } else {
                    decorationItem.centerX = item.hCenterX;
                    decorationItem.centerY = item.hCenterY;
                    int w = DeviceUtils.getScreenHeight(context);
                    int h = DeviceUtils.getScreenWidth(context);
                    // min and max make the result the same whichever way the screen width and
                    // height are reported.
                    int vh = Math.min(w, h);
                    int vw = Math.max(w, h);
                    decorationItem.width = item.width * vh / vw;
                    decorationItem.height = item.height * vw / vh;
                }
                addOverlay(decorationItem);
            }
        }

        // The built-in watermark gets the video's width-to-height ratio, for example 1280/720 =
        // 1.78; overlayEnabled is then passed to RecordFileManager when the file is saved.
        if (AppSettings.isWatermarkEnabled()) {
            Size size = mediaRecorder.getSize();
            int videoHeight = size.getHeight();
            addOverlay(new WatermarkBitmapItem(size.getWidth() * 1f / videoHeight));
            overlayEnabled = true;
        } else {
            overlayEnabled = false;
        }
    }

    /**
     * Pausing is allowed for encoder level 0 on any API, and for every level on Android 7.0 (API
     * 24) or newer; the screen-off and incoming-call handlers check this before pausing.
     */
    public boolean supportsPause() {
        return recordMode == 0
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns 0 when the start flow began or recording is already running, 3 when the storage or
     * battery check fails, and 5 when no output path can be created. Returning 0 does not mean
     * recording started: permissions, countdown and the delayed thread follow, and the outcome
     * arrives through the listener callbacks.
     */
    public synchronized int startRecord() {
        Logger.info("DuRecordService", "startRecord");
        int errorCode = 0;
        if (!mediaRecorder.isRecording()) {
            if (checkStorageAndBattery()) {
                // Configuration and overlays must come before the output path and the permission
                // flow, because setupOverlays reads the size and orientation set here.
                configureMediaRecorder();
                setupOverlays();

                try {
                    outputPath = RecordFileManager.createVideoFilePath();
                } catch (StoragePaths.StorageDirException e) {
                    // Returns before the permission flow, so state stays as it was and no
                    // receivers are registered.
                    return 5;
                }
                mediaRecorder.setOutputPath(outputPath);

                checkPermissionsThenStart();
            } else {
                errorCode = 3;
            }
        }
        return errorCode;
    }

    public synchronized void stopRecord() {
        Logger.info("DuRecordService", "stopRecord");
        stopRecordWithReason(0);
    }

    /**
     * Only asks the controller to stop; the final result comes later through onSaved, onStop or
     * onError. With nothing recording, only stopReason changes.
     */
    private synchronized void stopRecordWithReason(int reason) {
        Logger.info("DuRecordService", "stopRecord reason:" + reason);
        stopReason = reason;
        if (mediaRecorder != null && mediaRecorder.isRecording()) {
            Logger.info("DuRecordService", "stopRecord in");
            mediaRecorder.requestStop();
            Logger.info("DuRecordService", "stopRecord out");
        }
    }

    /**
     * Both pause and resume only make a request; state changes when the controller calls onPause
     * or onResume.
     */
    public synchronized void pauseRecord() {
        if (mediaRecorder != null && !mediaRecorder.isPaused()) {
            mediaRecorder.requestPause();
        }
    }

    public synchronized void resumeRecord() {
        if (mediaRecorder != null && mediaRecorder.isPaused()) {
            mediaRecorder.requestResume();
        }
    }

    /**
     * Unlike stopRecord, this writes back show-touches, stops the poller and shake listener right
     * away and then asks the controller to finish; showTouchesSaved stays set, so a later
     * resetState writes the same value again. It always returns true.
     */
    public synchronized boolean suspendRecord() {
        PrefsUtils.putInt(context, "show_touches", showTouches ? 1 : 0);
        if (storageWatcher != null) {
            storageWatcher.stopWatching();
        }
        stopShakeDetection();
        if (mediaRecorder != null && mediaRecorder.isRecording()) {
            mediaRecorder.requestFinish();
        }
        return true;
    }

    public synchronized boolean isRecording() {
        return mediaRecorder != null && mediaRecorder.isRecording();
    }

    public synchronized void setAudioEnabled(boolean enabled) {
        if (mediaRecorder != null) {
            mediaRecorder.setAudioEnabled(enabled);
        }
    }

    /**
     * Returns the output file path of current media recorder. If it is not recording, this method
     * returns null.
     */
    public synchronized String getOutputPath() {
        return isRecording() ? outputPath : null;
    }

    /**
     * Runs once per instance from the constructor. The controller is wired to this object for
     * state and elapsed callbacks, and the battery receiver stays registered until release.
     */
    private void initialize() {
        orientation = context.getResources().getConfiguration().orientation;
        mediaRecorder = new RecordController(context);
        mediaRecorder.setStateListener(this);
        mediaRecorder.setElapsedListener(this);
        floatingWindow = new CountdownView(context);
        // When the countdown ends, recording goes on through restartRecording.
        floatingWindow.setListener(new CountdownView.CountdownListener() {
            @Override
            public void onFinished() {
                restartRecording();
            }
        });
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        registerBatteryReceiver();
    }

    /**
     * Parameters are re-read on every start, and orientation is refreshed so setupOverlays picks
     * matching coordinates. recordMode feeds supportsPause and the saved metadata.
     */
    private void configureMediaRecorder() {
        orientation = context.getResources().getConfiguration().orientation;
        int videoOrientationMode = MediaRecordParams.getOrientationMode();
        android.support.v4.util.Pair<Integer, Integer> resolution = MediaRecordParams.getVideoResolution();
        boolean audioEnabled = MediaRecordParams.isAudioRecordEnabled();
        // Audio is set from the saved setting here, so a setAudioEnabled call made before
        // startRecord is replaced.
        mediaRecorder.setAudioEnabled(audioEnabled);
        int videoBitrate = MediaRecordParams.getVideoBitrate();
        int videoFramerate = MediaRecordParams.getVideoFrameRate();

        Logger.info("DuRecordService", "configMediaRecorder w:" + resolution.first + " h:" + resolution.second
                + " br:" + videoBitrate + " vo:" + videoOrientationMode + " fr:" + videoFramerate + " audioON:" + audioEnabled);

        mediaRecorder.setBitRate(videoBitrate);
        mediaRecorder.setSize(resolution.first, resolution.second);
        mediaRecorder.setFrameRate(videoFramerate);

        int sampleRate = MediaRecordParams.getAudioSampleRate();
        mediaRecorder.setAudioSource(sampleRate);
        mediaRecorder.setFilterEnabled(MediaRecordParams.isInvertColorEnabled());

        showTouchesConfig = MediaRecordParams.isShowTouchesEnabled();
        // Stored in a field because supportsPause, startDelayed and writeMetadata read it later.
        recordMode = MediaRecordParams.getEncoderLevel();
        mediaRecorder.setEncoderLevel(recordMode);
        mediaRecorder.setAdvancedCallback(null);

        mediaRecorder.setSpeedPercent(videoOrientationMode);

        mediaRecorder.setStartOffset(orientation);
    }

    /**
     * State becomes INTERRUPTED first. If audio is off the flow goes straight to the projection
     * request; otherwise the audio permission result decides what follows. Each path ends in
     * onCountdown through onPermissionsDone, or in onCountdown(1) on dismiss.
     */
    private void checkPermissionsThenStart() {
        onInterrupted();
        if (mediaRecorder == null || !mediaRecorder.isAudioEnabled()) {
            onPermissionsDone();
        } else {
            AudioPermissionHelper.requestAudioPermission(context, new AudioPermissionHelper.AudioRecordCallback() {
                @Override
                public void onSuccess() {
                    onPermissionsDone();
                }

                @Override
                public void onFailure(int reason) {
                    // Reason 0 shows a dialog and continues only when the user confirms; reason 2
                    // shows a toast first, and any other reason goes on without the dialog.
                    if (reason == 0) {
                        showAudioPermissionDialog(context, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onPermissionsDone();
                            }
                        });
                    } else {
                        if (reason == 2) {
                            ToastUtils.showLong(R.string.durec_cannot_goto_audio_perm_activity);
                        }
                        onPermissionsDone();
                    }
                }

                @Override
                public void onDismiss() {
                    onCountdown(1);
                }
            });

        }
    }

    /**
     * A positive click runs the listener and dismisses the dialog; a negative click cancels it,
     * which fires the cancel listener and ends the flow with onCountdown(1).
     */
    private void showAudioPermissionDialog(Context context, final View.OnClickListener listener) {
        DialogActivity.show(context, PermissionDialogs.createAudioUnavailableDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onClick(null);
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.cancel();
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCountdown(1);
            }
        }), true, true, null, "无法录音提示弹窗");
    }

    /**
     * Asks for screen-capture permission; a null projection releases the audio recorder obtained
     * earlier and ends with result 2, otherwise result 0 goes on to start.
     */
    private void onPermissionsDone() {
        ProjectionPermissionManager.requestProjection(context, new ProjectionPermissionManager.ProjectionCallback() {
            @Override
            public void onProjectionResult(ProjectionPermissionManager.ProjectionHolder holder) {
                boolean granted = holder.projection != null;
                if (!granted) {
                    AudioPermissionHelper.releaseAudioRecord();
                }
                onCountdown(granted ? 0 : 2);
            }
        });
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * A countdown of 0 or less skips the countdown and starts after 350 ms.
     */
    private void startAfterReady() {
        int countdown = MediaRecordParams.getCountdownSeconds();
        if (countdown > 0) {
            startCountdown(countdown);
        } else {
            startDelayed(350);
        }
    }

    /**
     * The state listener is removed first so that the stop requested below sends no callbacks to a
     * service that is going away. The controller is shut down and set to null, and every receiver,
     * the projection and the dialog activity are released.
     */
    public void release() {
        Logger.info("DuRecordService", "release ...");

        if (mediaRecorder != null) {
            mediaRecorder.setStateListener(null);
            synchronized (listeners) {
                if (listeners.size() > 0) {
                    listeners.clear();
                }
            }
            stopRecordWithReason(0);
            mediaRecorder.shutdown();
            mediaRecorder = null;
        }
        unregisterBatteryReceiver();
        unregisterScreenReceiver();
        ProjectionPermissionManager.releaseProjection();
        AffinityActivity.broadcastQuit("dialog_act");
        resetState();
        // Clearing the singleton here means any code still holding this object keeps a released
        // instance whose controller is null.
        instance = null;
        AppSettings.setInRecordingSession(false);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        int currentRotation = display.getRotation();
        int currentOrientation = newConfig.orientation;
        onRotationChanged(currentRotation, currentOrientation);
    }

    /**
     * Acts only when the rotation differs from the last one seen and is not -1. Listeners are told
     * before the stored orientation and rotation change, and the controller then gets the new
     * orientation. The rotation field starts at 0.
     */
    private void onRotationChanged(int currentRotation, int orientation) {
        if (currentRotation != rotation && currentRotation != -1) {
            synchronized (listeners) {
                for (RecordListener listener : listeners) {
                    listener.onRotationChanged(currentRotation);
                }
            }
            this.orientation = orientation;
            this.rotation = currentRotation;
            mediaRecorder.setStartOffset(orientation);
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registration delivers the current level at
     * once, and more updates follow until release.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                onBatteryChanged(level, scale);
            }
        }
    };

    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.getApplicationContext().registerReceiver(batteryReceiver, filter);
    }

    /**
     * Battery must be above 1 percent; -1 means the level is not known yet, and recording is then
     * allowed.
     */
    private static final int MIN_BATTERY_LEVEL = 1;
    private int batteryLevel = -1;

    private boolean hasEnoughBattery() {
        return batteryLevel == -1 || batteryLevel > MIN_BATTERY_LEVEL;
    }

    /**
     * The level is only updated when both extras are valid, giving a percentage such as 15*100/100
     * = 15. A level of 1 or 0 stops recording with reason 7; stopRecordWithReason does nothing
     * more when nothing is recording.
     */
    private void onBatteryChanged(int level, int scale) {
        if (level >= 0 && scale > 0) {
            batteryLevel = (level * 100 / scale);
        }
        if (!hasEnoughBattery()) {
            // The stop runs on a background thread because stopRecordWithReason is synchronized
            // and asks the controller to stop.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    stopRecordWithReason(7);
                }
            });
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * ignored so release can run more than once.
     */
    private void unregisterBatteryReceiver() {
        try {
            context.getApplicationContext().unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Registered only between startDelayed and resetState. It passes screen off, screen on and
     * phone-state broadcasts to the handlers below.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                onScreenOn();
            } else if (TextUtils.equals(action, TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                onPhoneState(state);
            }
        }
    };

    /**
     * pausedByScreen is written by the screen-off handler and read by the screen-on handler;
     * ringing links a RINGING phone state to the later IDLE one.
     */
    private boolean pausedByScreen = false;
    private boolean ringing = false;

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // High priority has an effect only for ordered broadcasts; these are received like any
        // other.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.getApplicationContext().registerReceiver(screenReceiver, filter);
    }

    /**
     * pausedByScreen records whether the user had already paused, so onScreenOn will not resume a
     * user pause. With keep-recording-when-screen-off on, recording is paused, and only when
     * supportsPause is true; otherwise it is stopped with reason 5.
     */
    private void onScreenOff() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (mediaRecorder != null) {
                    pausedByScreen = mediaRecorder.isPaused();
                    if (!pausedByScreen) {
                        if (MediaRecordParams.isKeepRecordingWhenScreenOff()) {
                            if (supportsPause()) {
                                pauseRecord();
                            }
                        } else {
                            stopRecordWithReason(5);
                        }
                    }
                }
            }
        });
    }

    /**
     * Resumes only when the screen-off handler did not find a user pause. resumeRecord does
     * nothing if the controller is not paused, for example after a screen-off stop.
     */
    private void onScreenOn() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (!pausedByScreen) {
                    resumeRecord();
                }
            }
        });
    }

    /**
     * Acts only when isPauseOnIncomingCall and supportsPause are both true. Ringing pauses; the later IDLE
     * starts services with open_menu instead of resuming. The flag stays set through off-hook, so
     * IDLE after an answered call also triggers.
     */
    private void onPhoneState(String state) {
        if (MediaRecordParams.isPauseOnIncomingCall() && supportsPause()) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                ringing = true;
                ThreadUtils.runInBackground(() -> {
                    pauseRecord();
                });
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                if (ringing) {
                    ringing = false;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("open_menu", true);
                    ServiceController.startServices(2, bundle);
                }
            }
        }
    }

    private void unregisterScreenReceiver() {
        try {
            context.getApplicationContext().unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Polls free space next to the output file every 5 seconds on a low-priority thread until
     * stopWatching is called or a check fails. A new watcher is started for each recording.
     */
    class StorageWatcher extends Thread {
        private boolean stopped;

        public void stopWatching() {
            stopped = true;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Same 100 MB limit as checkPreconditions, but checked on the folder of the current
            // output file.
            long leastSpace = 104857600L;

            while (!stopped) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                }
                // A path with no parent folder ends polling without stopping the recording.
                File file = new File(outputPath);
                String parent = file.getParent();
                if (parent == null) {
                    break;
                }
                try {
                    // Low space stops with reason 2 and a storage error with reason 6; both also
                    // end the loop.
                    if (!com.tordefen.screenrecorder.screen.recorder.main.storage.DeviceUtils.hasEnoughSpace(parent, leastSpace)) {
                        stopped = true;
                        stopRecordWithReason(2);
                    }
                } catch (StoragePaths.StorageDirException e) {
                    stopped = true;
                    stopRecordWithReason(6);
                }
            }
        }
    }

    /**
     * A floating window shown and hidden through setFpsVisible. Each change is posted to the main
     * thread, because calls come from controller callbacks and resetState.
     */
    private class FpsFloatWindow extends FloatingWindow {

        @Override
        protected String getReportName() {
            return "FPSFloatWindow";
        }

        void setFpsVisible(boolean visible) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        show();
                    } else {
                        dismiss();
                    }
                }
            });
        }

        protected FpsFloatWindow() {
            super(null);
        }

    }

    private RecordController.AdvancedCallback mediaCallback = new RecordController.AdvancedCallback() {

        int lastWidth = -1;
        int lastHeight = -1;

    };

    /**
     * Runs only when the shake-to-stop setting is on. The listener is registered under a
     * tag and removed by that tag in stopShakeDetection.
     */
    private void startShakeDetection() {
        if (!AppSettings.isShakeToStopEnabled()) {
            return;
        }
        // isEnabled follows isRecording, so a shake while paused still counts but one after the
        // encoder stops does not.
        ShakeDetector.addListener(new ShakeDetector.ShakeListener() {

            @Override
            public boolean isEnabled() {
                return isRecording();
            }

            @Override
            public void onShake() {
                // a shake within the first second is likely an accidental trigger
                boolean mayBeTouch = elapsedTime < 1000L;
                // An early shake (reason 9) also turns off shake-to-stop, broadcasts the change
                // locally and shows a dialog; a later one (reason 8) only stops, vibrates and
                // reports.
                stopRecordWithReason(mayBeTouch ? 9 : 8);
                WindowUtils.vibrate(DuRecorderApplication.getAppContext());
                reportShakeStop();
                if (mayBeTouch) {
                    AppSettings.setShakeToStopEnabled(false);
                    android.support.v4.content.LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).
                            sendBroadcast(new Intent("com.tordefen.screenrecorder.screen.recorder.action.SHAKE_STOP_REC"));
                    new ShakeCloseDialog(context).show();
                    ReportHelper.reportEvent("record_details", "shake_problem_show", null);
                }
            }

            @Override
            public String getTag() {
                return "sensor_key_recording";
            }

            private void reportShakeStop() {
                ReportHelper.reportEvent("record_details", "record_stop", "shake");
            }
        });
    }

    /**
     * Removes by tag, so this works without the listener object and does nothing harmful when no
     * listener was added.
     */
    private void stopShakeDetection() {
        ShakeDetector.removeListener("sensor_key_recording");
    }

}
