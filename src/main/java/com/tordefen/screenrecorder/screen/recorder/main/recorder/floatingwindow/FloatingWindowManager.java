package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.appadxads.android.RenreTraSplashActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.guide.GuideWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService.DurationListener;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService.RecordListener;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.center.CenterFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt.LowBatteryDialog;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt.NoSpaceDialog;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.FloatingActionMenu;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.FloatingActionMenu.SubActionItem;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.MenuStateListener;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.ViewBounds;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.button.FloatButton;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.SystemUICrashChecker;
import com.tordefen.screenrecorder.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.tordefen.screenrecorder.screen.recorder.main.scene.share.SceneShareManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.report.timing.IplReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUpdateChecker;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PathHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.UsageAccessUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.concurrent.Worker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * FloatingWindowManager is designed for managing items in overlay window:
 * a. Record center view
 * b. Radial ImageButtons
 */
public class FloatingWindowManager {
    private volatile RecordService recordService = null;

    private final Context context;

    private DelayedMenuLayout delayedMenu;

    private String fromSource;


    private FloatingActionMenu actionMenu;

    private CenterFloatingWindow centerWindow;


    private IdleMenuTimer idleTimer;

    private Point position;

    private FloatButton recordButton, videoButton, toolsButton, liveButton;


    private SubActionItem recordItem, liveItem;

    private ImageView recordImage, toolsImage, liveImage;

    private RecordAnimImageView recordAnimImage;

    private final FloatingWindowReporter reporter;

    private volatile ScreenshotManager screenshotManager;

    private RecordGuidanceWindow guidanceWindow;

    private static FloatingWindowManager sInstance;

    private FloatingWindowManager(Context context) {
        this.context = context;
        reporter = new FloatingWindowReporter(context);
        init();
    }

    /**
     * A lazy singleton built on the application context. release() clears it, so the next call
     * builds a fresh instance.
     */
    public static FloatingWindowManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FloatingWindowManager.class) {
                if (sInstance == null) {
                    sInstance = new FloatingWindowManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * A null bundle gives the defaults: openMenu false, shape true, from "".
     */
    public void handleArgs(Bundle bundle) {
        boolean openMenu = false;
        boolean shape = true;
        String from = "";
        if (bundle != null) {
            openMenu = bundle.getBoolean("open_menu", false);
            from = bundle.getString("from", "");
            shape = bundle.getBoolean("shape", true);
        }
        initWithArgs(openMenu, shape, from);
    }

    private void initWithArgs(final boolean openMenu, final boolean shape, final String from) {
        fromSource = from;
        applyState(openMenu, shape);
        ReportHelper.init(context);
        ReportHelper.reportDailyActive();
    }

    public boolean isCenterShowing() {
        return centerWindow.isShowing();
    }

    public boolean isCenterVisible() {
        return isCenterShowing() && centerWindow.isContentVisible();
    }

    public boolean isMenuOpened() {
        return actionMenu.isOpened();
    }

    public boolean isRecording() {
        return recordService != null && recordService.isRecording();
    }

    public boolean isRecordingOrPaused() {
        return recordService != null &&
                (recordService.isRecording() || recordService.isPaused());
    }

    private void hideAndResetPosition() {
        RecordingState.recording = true;
        // Storing -1, -1 clears the saved spot, so resolvePosition falls back to the default
        // position.
        storeFloatPosition(-1, -1);
        Point point = resolvePosition();
        if (actionMenu != null && centerWindow != null) {
            if (!centerWindow.isShowing()) {
                actionMenu.show(point.x, point.y);
            }
            centerWindow.setPosition(point.x, point.y);
        }
        hideAll();
        AppSettings.setUpdateVersionQueryEnabled(true);
    }


    private void init() {
        initCenterWindow();
        initMenu();
    }

    /**
     * The window starts in display mode 4. applyState switches it to 0 unless the menu is being
     * opened.
     */
    private void initCenterWindow() {
        centerWindow = new CenterFloatingWindow(context);
        centerWindow.setClickListener(centerClickListener);
        FloatingWindowDragHandler dragHandler = new FloatingWindowDragHandler();
        dragHandler.init(context, centerWindow);
        dragHandler.setWindow(centerWindow);
        centerWindow.setDragListener(dragHandler);
        centerWindow.setContentVisibility(View.INVISIBLE);
    }

    private void initMenu() {
        final Resources resources = context.getResources();

        int size = resources.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        FrameLayout.LayoutParams subButtonParams = new FrameLayout.LayoutParams(size, size);

        // Loads record view
        final FloatButton.FloatButtonBuilder buttonBuilder = new FloatButton.FloatButtonBuilder(context);
        buttonBuilder.setBackground(resources.getDrawable(R.drawable.durec_float_sub_button_bg_selector))
                .setLayoutParams(subButtonParams);

        FrameLayout.LayoutParams subImageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        int margin = resources.getDimensionPixelSize(R.dimen.durec_sub_action_button_content_margin);
        subImageParams.setMargins(margin, margin, margin, margin);

        recordImage = new ImageView(context);
        recordAnimImage = new RecordAnimImageView(context);
        toolsImage = new ImageView(context);
        liveImage = new ImageView(context);


        recordImage.setImageResource(R.drawable.durec_float_rec_start_selector);
        toolsImage.setImageResource(R.drawable.durec_float_tools_selector);
        liveImage.setImageResource(R.drawable.durec_float_live_selector);



        recordButton = buttonBuilder.setContent(recordImage, subImageParams).build();
        videoButton = buttonBuilder.setContent(recordAnimImage, subImageParams).build();
        liveButton = buttonBuilder.setContent(liveImage, subImageParams).build();

        FrameLayout.LayoutParams toolsImageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        margin = resources.getDimensionPixelSize(R.dimen.durec_sub_action_button_content_toolbox_margin);
        toolsImageParams.setMargins(margin, margin, margin, margin);

        toolsButton = buttonBuilder.setContent(toolsImage, toolsImageParams).build();

        recordButton.setOnClickListener(menuClickListener);
        recordButton.setId(R.id.float_window_record_button_id);
        videoButton.setOnClickListener(menuClickListener);
        videoButton.setId(R.id.float_window_video_button_id);
        toolsButton.setOnClickListener(menuClickListener);
        toolsButton.setId(R.id.float_window_tools_button_id);
        liveButton.setOnClickListener(menuClickListener);
        liveButton.setId(R.id.float_window_live_button_id);

        // These are only the starting angles. updateMenuAngles recomputes them from the edge and
        // item count before each open.
        int[] angles = WindowUtils.getSubButtonAngles(1);

        recordItem = new SubActionItem(recordButton,
                recordButton.getLayoutParams().width, recordButton.getLayoutParams().height);
        liveItem = new SubActionItem(liveButton,
                liveButton.getLayoutParams().width, liveButton.getLayoutParams().height);

        actionMenu = new FloatingActionMenu.Builder(context)
                .addItem(recordItem)
                .addItem(videoButton, videoButton.getLayoutParams().width, videoButton.getLayoutParams().height)
                .addItem(toolsButton, toolsButton.getLayoutParams().width, toolsButton.getLayoutParams().height)
                .addItem(liveItem)
                .setStartAngle(angles[0])
                .setEndAngle(angles[1])
                .setListener(new MenuStateListener() {
                    // Guides are added after 200 ms and only if guidanceWindow is still set.
                    // onClosed nulls it, so closing the menu within that delay drops the guides.
                    // The toolbox and live guides also require a package update. Each guide's
                    // setting is cleared only when that guide is added.
                    @Override
                    public void onOpened() {
                        Logger.info("FloatingWindowManager", "menu opened");
                        centerWindow.setTouchEnabled(true);
                        recordAnimImage.resumeAnimation();

                        final boolean isUpdated = PackageUpdateChecker.isPackageUpdated(
                                PackageUtils.getPackageInfo(context));
                        final boolean recordGuide = AppSettings.isShowCameraGuide();
                        final boolean toolboxGuide = AppSettings.isNewStageGuideEnabled();
                        final boolean liveGuide = AppSettings.isNotifySwitchLogoGuided();
                        if (recordGuide || (toolboxGuide && isUpdated) || (liveGuide && isUpdated)) {
                            guidanceWindow = new RecordGuidanceWindow(context);
                            centerWindow.runDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RecordGuidanceWindow window = guidanceWindow;
                                    if (window != null) {
                                        if (recordGuide) {
                                            window.addAnchor(WindowUtils.getViewCenter(recordImage),
                                                    R.layout.durec_floating_window_record_guidance_layout);
                                            AppSettings.dismissCameraGuide();
                                        }
                                        if (toolboxGuide && isUpdated) {
                                            window.addAnchor(WindowUtils.getViewLeftMiddle(toolsButton),
                                                    R.layout.durec_floating_window_toolbox_guidance_layout);
                                            AppSettings.disableNewStageGuide();
                                        }
                                        if (liveGuide && isUpdated) {
                                            window.addAnchor(WindowUtils.getViewBottomCenter(liveButton),
                                                    R.layout.durec_floating_window_live_guidance_layout);
                                            AppSettings.clearNotifySwitchLogoGuided();
                                        }
                                        window.show();
                                    }
                                }
                            }, 200);
                        }
                        showLiveGuideBubble();
                    }

                    @Override
                    public void onOpening() {
                        Logger.info("FloatingWindowManager", "menu opening");
                        centerWindow.setTouchEnabled(false);
                    }

                    @Override
                    public void onClosed() {
                        Logger.info("FloatingWindowManager", "menu closed");
                        centerWindow.setTouchEnabled(true);
                        recordAnimImage.pauseAnimation();
                        if (guidanceWindow != null) {
                            guidanceWindow.dismiss();
                            guidanceWindow = null;
                        }
                    }

                    @Override
                    public void onClosing() {
                        Logger.info("FloatingWindowManager", "menu closing");
                        centerWindow.setTouchEnabled(false);
                    }
                })
                .setAnchor(new ViewBounds(centerWindow.getView()))
                .build();

    }

    /**
     * Posted to liveButton so its screen location is read after layout. The bubble is skipped when
     * the screen is landscape (width >= height) or when the button bottom is at or below three
     * quarters of the height. For a height of 1920 that line is 1920 / 4 * 3 = 1440. The "shown"
     * setting is marked only when the bubble is actually shown.
     */
    private void showLiveGuideBubble() {
        if (AppSettings.isOnlyCloseFloatWindow() &&
                !AppSettings.isDismissLogGuideFloatSwitchShown()) {
            liveButton.post(new Runnable() {
                @Override
                public void run() {
                    int screenHeight = DeviceUtils.getScreenHeight(context);
                    int screenWidth = DeviceUtils.getScreenWidth(context);
                    if (screenWidth >= screenHeight) {
                        // 横屏下不显示
                        Logger.info("FloatingWindowManager", "横屏下不显示");
                        return;
                    }

                    int[] location = new int[2];
                    liveButton.getLocationOnScreen(location);

                    int y = location[1] + liveButton.getHeight();
                    if (y >= screenHeight / 4 * 3) {
                        // 位置不正确，不满足老用户直播引导弹出位置
                        Logger.info("FloatingWindowManager", "直播按钮位置不正确，不满足老用户直播引导弹出位置");
                        return;
                    }

                    GuideWindow guideWindow = new GuideWindow(context);
                    View bubbleView = LayoutInflater.from(context).inflate(R.layout.durec_live_guide_old_user_layout, null);
                    guideWindow.addView(bubbleView);
                    View text = bubbleView.findViewById(R.id.text);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bubbleView.getLayoutParams();
                    layoutParams.topMargin = context.getResources().getDimensionPixelSize(
                            R.dimen.durec_guide_window_bubble_margin_top) + y;
                    // Direction 1 aligns the bubble's left margin with the button. Direction 2
                    // right-aligns it to the button centre, inset by the bubble margin.
                    int direction = centerWindow.getEdgeDirection();
                    if (direction == 1) {
                        text.setBackgroundResource(R.drawable.durec_live_guide_bubble_left);
                        layoutParams.leftMargin = location[0];
                    } else if (direction == 2) {
                        text.setBackgroundResource(R.drawable.durec_live_guide_bubble_right);
                        FrameLayout.LayoutParams textParams =
                                (FrameLayout.LayoutParams) text.getLayoutParams();
                        textParams.gravity = Gravity.RIGHT;
                        layoutParams.rightMargin = screenWidth - location[0] - liveButton.getWidth() / 2 -
                                context.getResources().getDimensionPixelSize(R.dimen.durec_repair_guidance_bubble_margin);
                    }
                    bubbleView.setLayoutParams(layoutParams);
                    guideWindow.show();
                    AppSettings.markDismissLogGuideFloatSwitchShown();
                }
            });
        }
    }

    /**
     * Passing true removes the live item, and also the record item when the service has no audio.
     * Passing false puts the record item back at index 0 and the live item at the end, under the
     * same audio rule.
     */
    public void updateMenuItems(boolean directory) {
        if (recordService != null) {
            boolean canPause = recordService.supportsPause();
            if (directory) {
                if (!canPause) {
                    actionMenu.removeItem(recordItem);
                }
                actionMenu.removeItem(liveItem);
            } else {
                if (!canPause) {
                    actionMenu.addItem(0, recordItem);
                }
                actionMenu.addItem(actionMenu.getItemCount(), liveItem);
            }
        }
    }


    /**
     * The first call (recordService still null) attaches the record, duration and screenshot
     * listeners and builds the idle timer. It then shows the center window at the saved or default
     * position. Later calls only re-show the menu at the current window position and refresh the
     * elapsed time. The "shape" argument chooses collapse() or restore().
     */
    private void applyState(boolean openMenu, boolean shape) {
        if (recordService == null) {
            recordService = RecordService.getInstance(context);
            recordService.addListener(recordListener);
            recordService.addTimeListener(durationListener);

            // The timer must exist before showCenterAt, which restarts it. Its constructor also
            // starts it.
            idleTimer = new IdleMenuTimer();
            Point point = resolvePosition();
            showCenterAt(point.x, point.y);

            if (openMenu) {
                openMenuDefault();
            } else {
                centerWindow.setContentVisibility(View.VISIBLE);
                centerWindow.setTouchEnabled(true);
            }

            screenshotManager = ScreenshotManager.getInstance(context);
            screenshotManager.addListener(screenshotListener);

            // Flag 6 is 2 | 4, so both the record image and the animated video image are
            // refreshed.
            refreshUi(6);
        } else {
            actionMenu.show(centerWindow.getX(), centerWindow.getY());
            centerWindow.setElapsed(recordService.getElapsedTime(), true);
            if (shape) {
                centerWindow.collapse();
            } else {
                centerWindow.restore();
            }

            if (isCenterShowing()) {
                setIdleState(false);
                if (openMenu && !actionMenu.isAnimating()) {
                    openMenuDefault();
                }
            }
        }
    }

    /**
     * Returns the same Point object on every call. Negative saved coordinates, as stored by
     * hideAndResetPosition, select the default: right edge at half the screen height.
     */
    private Point resolvePosition() {
        if (position == null) {
            position = new Point();
        }
        Pair<Integer, Integer> pair = loadSavedPosition();
        if (pair.first >= 0 && pair.second >= 0) {
            position.x = pair.first;
            position.y = pair.second;
        } else {
            position.x = centerWindow.getMaxX() - centerWindow.getWidth();
            position.y = WindowUtils.getScreenHeight(context) / 2;
        }
        return position;
    }

    /**
     * Stopping the timer keeps ticks from dimming or closing a hidden window.
     */
    public void hideAll() {
        closeViews();
        if (idleTimer != null) {
            idleTimer.stop();
        }
    }

    /**
     * Listeners are removed before the fields are nulled, and views are closed before the
     * singleton is cleared.
     */
    public void release() {
        if (idleTimer != null) {
            idleTimer.stop();
        }
        if (recordService != null) {
            recordService.removeTimeListener(durationListener);
            recordService.removeListener(recordListener);
            recordService = null;
        }

        if (screenshotManager != null) {
            screenshotManager.removeListener(screenshotListener);
            screenshotManager = null;
        }

        closeViews();

        synchronized (FloatingWindowManager.class) {
            if (sInstance != null) {
                sInstance = null;
            }
        }
        AppSettings.setLogGuideFloatSwitchShown(true);
    }

    private void closeViews() {
        if (centerWindow != null) {
            centerWindow.dismiss();
        }
        if (actionMenu != null) {
            actionMenu.close(false);
            actionMenu.removeFromWindow();
        }
    }

    /**
     * An x of -1 keeps the window's current position. Touch is turned off during the 400 ms
     * fade-in and turned back on only if it was on before.
     */
    private void showCenterAt(int x, int y) {
        if (centerWindow != null) {
            if (!centerWindow.isShowing()) {
                actionMenu.show(x, y);
            }
            if (x != -1) {
                centerWindow.setPosition(x, y);
            }
            centerWindow.show();
            int size = context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
            centerWindow.setWidth(size);
            centerWindow.setHeight(size);
            centerWindow.relayout();

            final boolean wasInteractive = centerWindow.isInteractive();
            if (wasInteractive) {
                centerWindow.setTouchEnabled(false);
            }
            centerWindow.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (wasInteractive) {
                                centerWindow.setTouchEnabled(true);
                            }
                        }
                    }).start();

        }
        if (idleTimer != null) {
            idleTimer.start();
        }
    }

    private void startServiceWithShape() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("shape", true);
        ServiceController.startServices(2, bundle);
    }

    private void startServiceWithoutShape() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("shape", false);
        ServiceController.startServices(2, bundle);
    }


    /**
     * State 1 starts recording, 4 pauses and 5 resumes. Other states do nothing. If startRecord
     * returns 5, only a toast is shown: nothing is reported and the menu stays open.
     */
    private void toggleRecord() {
        if (isRecordServiceMissing()) return;
        int state = getRecordState();
        if (state == RecordService.STATE_IDLE) {
            recordService.setAudioEnabled(MediaRecordParams.isAudioRecordEnabled());
            final int retCode = recordService.startRecord();
            if (retCode == 5) {
                ToastUtils.showLong(context, R.string.durec_floatbutton_record_file_null);
            } else {
                AppSettings.setRecordCountdown(true);
                reporter.reportRecordStart();
                Worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        String lastApp = null;
                        // The window is 120 * 1000 ms, the last two minutes. The last entry of the
                        // list is the one reported.
                        List<String> recent = queryRecentNames(120 * 1000, true);
                        if (recent.size() > 0) {
                            lastApp = recent.get(recent.size() - 1);
                        }
                        if (!TextUtils.isEmpty(lastApp)) {
                            reporter.reportAppStart(lastApp);
                        }
                    }
                });
                SceneGuideChecker.startCheck(context);
                closeMenu(true);
                IplReporter.reportStartRecClick();
            }
        } else if (state == RecordService.STATE_RECORDING) {
            recordService.pauseRecord();
            closeMenu(true);
            reporter.reportPsc();
            reporter.reportRecordPause();
        } else if (state == RecordService.STATE_PAUSED) {
            recordService.resumeRecord();
            closeMenu(true);
            reporter.reportRuc();
            reporter.reportRecordContinue();
        }
    }

    /**
     * Tracks the Recording process.
     */
    RecordListener recordListener = new RecordListener() {
        @Override
        public void onStart() {
            Worker.post(new Runnable() {
                @Override
                public void run() {
                    refreshUi(6);
                }
            });
        }

        @Override
        public void onPause() {
            Worker.post(new Runnable() {
                @Override
                public void run() {
                    if (actionMenu.isOpened()) {
                        actionMenu.close(false);
                    }
                    refreshUi(6);
                }
            });
        }

        @Override
        public void onResume() {
            Worker.post(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems(false);
                    startServiceWithShape();
                    refreshUi(6);
                }
            });
        }

        // The recording flag is cleared at once on the callback thread. The window changes are
        // posted and skipped if the service was released meanwhile.
        @Override
        public void onStop() {
            RecordingState.recording = false;
            Worker.post(new Runnable() {
                @Override
                public void run() {
                    if (!isRecordServiceMissing()) {
                        updateMenuItems(true);
                        centerWindow.reset();
                        if (AppSettings.isShowFloatWindowWhileRecording()) {
                            startServiceWithShape();
                        } else {
                            hideAll();
                        }
                        refreshUi(6);

                    }
                }
            });
            reporter.reportQuality();
            SystemUICrashChecker.resolveCrashReport();

        }

        // A permission IOException or an "error_file_not_exist" message shows the
        // camera-permission toast and returns early. Every other case, including a null exception
        // or an empty message, falls through to the generic stop-error toast. The message is
        // lower-cased before matching.
        @Override
        public void onError(final Exception ex) {
            Worker.post(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems(false);
                    startServiceWithShape();
                    refreshUi(6);

                    if (ex != null) {
                        String errorMsg = ex.getMessage();
                        if (!TextUtils.isEmpty(errorMsg)) {
                            errorMsg = errorMsg.toLowerCase();
                            String appName = context.getString(R.string.app_name);
                            if (ex instanceof IOException && errorMsg.contains("permission")) {
                                showToast(context.getString(R.string.durec_need_camera_permission, appName));
                                return;
                            } else if (errorMsg.contains("error_file_not_exist")) {
                                showToast(context.getString(R.string.durec_need_camera_permission, appName));
                                return;
                            }
                        }
                    }
                    showToastRes(R.string.durec_stop_record_error);
                }
            });
        }

        @Override
        public void onInterrupted() {
            hideAll();
        }

        // The reason codes handled are 0 (empty-path toast), 1 (timeout toast), 2 (no-space dialog),
        // 5 (toast on the next unlock) and 7 (low-battery dialog). Any other reason only refreshes
        // the UI and reports.
        @Override
        public void onSaved(final int reason, final String path, final long duration) {
            attachRecordInfo(duration, path);
            SceneShareManager.showShareGuide(context);
            Worker.post(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems(false);
                    SceneGuideChecker.stopCheck(context);
                    startServiceWithShape();
                    refreshUi(6);
                    switch (reason) {
                        case 0:
                            if (TextUtils.isEmpty(path)) {
                                ToastUtils.showLong(context, context.getString(R.string.durec_floatbutton_record_file_null));
                            }
                            break;
                        case 1:
                            showToastRes(R.string.durec_stop_timeout);
                            break;
                        case 2:
                            showNoSpaceDialog();
                            break;
                        case 5:
                            registerUserPresentStop();
                            break;
                        case 7:
                            showLowBatteryDialog(R.string.durec_low_power_to_stop_record);
                            break;
                    }

                    if (TextUtils.isEmpty(path)) {
                        reporter.reportRecordFileNull(reason);
                    }
                    reporter.reportRecordTime(duration);
                    File file = new File(path);
                    long size = 0;
                    if (file.exists()) {
                        size = file.length();
                    }
                    reporter.reportRecordFinish(reason, duration, size);
                }
            });
        }

        // Runs on a worker thread. Earlier attach info is cleared before the new entries are
        // written, and flush() comes last. Class names use the recording duration as the window.
        // Package names use the duration plus 10 s, for example 60000 ms of recording gives 70000.
        // The (int) cast wraps for durations above Integer.MAX_VALUE ms.
        private void attachRecordInfo(final long duration, final String path) {
            Worker.execute(new Runnable() {
                @Override
                public void run() {
                    FileAttachInfoManager.clearAll();

                    List<String> recent = queryRecentNames((int) duration, false);
                    if (recent.size() > 0) {
                        StringBuilder activities = new StringBuilder();
                        for (String name : recent) {
                            activities.append(name + "->");
                        }
                        reporter.reportAppsInRecording(activities.toString());
                        FileAttachInfoManager.putInfo(path, "attach_classname_",
                                recent.get(recent.size() - 1));
                    }

                    List<String> packages = queryRecentNames((int) duration + 10 * 1000, true);
                    if (packages.size() > 0) {
                        String lastApp = packages.get(packages.size() - 1);
                        reporter.reportApp(lastApp);
                        FileAttachInfoManager.putInfo(path, "attach_pkgname_", lastApp);
                        String appNick = PackageUtils.getAppLabel(context, lastApp);
                        if (appNick != null) {
                            FileAttachInfoManager.putInfo(path, "attach_appname_", appNick);
                        }
                    }

                    FileAttachInfoManager.flush();
                }
            });
        }

        // The receiver unregisters itself on the first ACTION_USER_PRESENT, so the toast shows
        // once per registration. The outer context is used for unregistering because the onReceive
        // parameter shadows it.
        private void registerUserPresentStop() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                        showToastRes(R.string.durec_drec_stop_record_for_screen_off);
                        FloatingWindowManager.this.context.unregisterReceiver(this);
                    }
                }
            }, filter);
        }

        private void showToastRes(int resId) {
            String msg = context.getString(resId);
            showToast(msg);
        }

        private void showToast(String msg) {
            ToastUtils.show(context, msg);
        }

        private void showNoSpaceDialog() {
            NoSpaceDialog dialog = new NoSpaceDialog(context);
            dialog.show();
        }

        private void showLowBatteryDialog(int stringResId) {
            LowBatteryDialog dialog = new LowBatteryDialog(context, stringResId);
            dialog.show();
        }


        @Override
        public void onCountdownEnd() {

        }

        @Override
        public void onCountdown(int result) {
            if (result == 0) {
                IplReporter.reportRecStarted();
            }
            startServiceWithShape();
        }

        public void onReleased() {
            hideAll();
        }

        @Override
        public void onRestart() {
        }

        @Override
        public void onRotationChanged(int rotation) {
            Logger.info("FloatingWindowManager", "orientation changed");
            if (centerWindow != null) {
                updatePositionForRotation();
                actionMenu.close(false);
                CameraWindowManager cameraWindowManager = CameraWindowManager.getInstance(context);
                if (cameraWindowManager.isShowing()) {
                    cameraWindowManager.setOrientation(rotation);
                }
            }
        }

        // The target is the right edge at half the screen height. For example, a 1080 by 1920
        // screen with a 150 px window gives x 930 and y 960. A pending layout is cancelled, so
        // only the latest rotation is applied after 500 ms.
        private void updatePositionForRotation() {
            int x = WindowUtils.getScreenWidth(context) - centerWindow.getWidth();
            int y = WindowUtils.getScreenHeight(context) * 1 / 2;
            if (centerWindow.isShowing() &&
                    centerWindow.isContentVisible()) {
                centerWindow.setContentVisibility(View.INVISIBLE);
                if (delayedMenu != null) {
                    delayedMenu.cancel();
                }
                delayedMenu = new DelayedMenuLayout(x, y);
                Worker.postDelayed(delayedMenu, 500);
            }
        }
    };

    /**
     * Handlers for each internal button in the floating buttons.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OverlayPermissionTracker.reportClick();
            if (isRecordServiceMissing()) return;
            if (actionMenu.isAnimating()) {
                return;
            }
            if (v == recordButton) {
                toggleRecord();
            } else if (v == videoButton) {
                onToolsClick();
            } else if (v == toolsButton) {
                showCamera();
            } else if (v == liveButton) {
                takeScreenshot();
            }
            setIdleState(false);
        }
    };

    private void takeScreenshot() {
        closeMenu(true);
        ScreenshotManager.getInstance(context).takeScreenshot();
    }

    /**
     * Tracks the Screenshot process.
     */
    private static ScreenshotManager.ScreenshotListener screenshotListener = new ScreenshotManager.ScreenshotListener() {
        @Override
        public void onStart() {
            ServiceController.stopServices(2);

        }

        @Override
        public void onEnd() {
            ServiceController.startServices(2, null);
        }
    };

    /**
     * Blocked while live. Ignored when the window is not interactive or the menu is animating.
     * When opening, touch stays off until the open callback turns it back on.
     */
    private View.OnClickListener centerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OverlayPermissionTracker.reportClick();
            if (RecordingState.liveEnabled) {
                ToastUtils.showLong(R.string.durec_can_not_record_while_live);
                return;
            }
            if (!centerWindow.isInteractive() || actionMenu.isAnimating()) {
                return;
            }

            if (isMenuOpened()) {
                actionMenu.close(true);
                reporter.reportHide();

            } else {
                if (centerWindow.isExpanded()) {
                    centerWindow.collapse();
                }
                centerWindow.setTouchEnabled(false);

                openMenu(true, new Runnable() {
                    @Override
                    public void run() {
                        centerWindow.setTouchEnabled(true);
                        reporter.reportOpen();
                    }
                });
            }
            reporter.reportMainCreated();
            setIdleState(false);
            centerWindow.collapse();
        }
    };


    DurationListener durationListener = new DurationListener() {
        @Override
        public void onElapsed(long elapsed) {
            centerWindow.setElapsed(elapsed, false);
        }
    };

    class FloatingWindowDragHandler extends DragFloatingWindow.DefaultDragListener {
        @Override
        public void onStart(WindowManager.LayoutParams params) {
            setIdleState(true);
            if (actionMenu.isOpened() || actionMenu.isOpening()) {
                actionMenu.close(false);
            }
            centerWindow.collapse();
            reporter.reportRecordMove();
            OverlayPermissionTracker.reportMove();
        }

        /**
         * The menu follows every move. The window itself moves only in state 1 and when not live,
         * so it cannot be dragged during a recording. onPress and onRelease use the same gate.
         */
        @Override
        public void onMove(final WindowManager.LayoutParams params) {
            actionMenu.post(new Runnable() {
                @Override
                public void run() {
                    final int state = getRecordState();
                    actionMenu.updatePosition();
                    if (state != RecordService.STATE_IDLE || RecordingState.liveEnabled) {
                        return;
                    }
                    FloatingWindowDragHandler.super.onMove(params);
                }
            });
        }

        @Override
        public void onFling(float x, float y) {
            if (RecordingState.liveEnabled) return;
            super.onFling(x, y);
        }

        @Override
        public void onPress() {
            boolean validState = getRecordState() == RecordService.STATE_IDLE
                    && !RecordingState.liveEnabled;
            if (validState) {
                super.onPress();
            }
        }

        @Override
        public void onRelease() {
            boolean validState = getRecordState() == RecordService.STATE_IDLE
                    && !RecordingState.liveEnabled;
            if (validState) {
                super.onRelease();
            }
        }

        /**
         * The final position is saved so resolvePosition restores it next time.
         */
        @Override
        public void onFlingEnd() {
            if (centerWindow != null) {
                saveFloatPosition(centerWindow.getX(), centerWindow.getY());
            }
            setIdleState(false);
        }

        /**
         * The branch depends on a setting that release() sets to true. When it is false, the whole
         * float window is closed.
         */
        @Override
        public void onAdsorbSuccess() {
            boolean enabled = AppSettings.isLogGuideFloatSwitchShown();
            if (enabled) {
                hideAndResetPosition();
            } else {
                DuRecorderApplication application = (DuRecorderApplication) DuRecorderApplication.getAppContext();
                application.closeFloatWindow();
            }
            reporter.reportExit();
        }

        @Override
        public void onAdsorbFail() {
            setIdleState(false);
        }
    }

    static void saveFloatPosition(int x, int y) {
        storeFloatPosition(x, y);
    }

    private void showCamera() {
        CameraWindowManager.getInstance(context).show();
        closeMenu(true);
    }



    /**
     * With usage access this returns package or class names seen within timeLimit ms. Without it,
     * the list holds at most the storage path, so callers may receive that path in place of a
     * name. The result is never null.
     */
    private List<String> queryRecentNames(int timeLimit, boolean pkg) {
        List<String> recentPrefixes;
        if (UsageAccessUtils.hasUsageAccess(context)) {
            if (pkg) {
                recentPrefixes = UsageAccessUtils.getPackagesWithin(context, timeLimit);
            } else {
                recentPrefixes = UsageAccessUtils.getClassesWithin(context, timeLimit);
            }
        } else {
            String prefix = PathHelper.getStoragePath(DuRecorderApplication.getAppContext());
            recentPrefixes = new ArrayList<>(1);
            if (prefix != null) {
                recentPrefixes.add(prefix);
            }
        }
        return recentPrefixes;
    }


    /**
     * State 1 opens the splash activity. Any other state stops recording.
     */
    private void onToolsClick() {
        if (isRecordServiceMissing()) return;
        int state = getRecordState();
        if (state == RecordService.STATE_IDLE) {
            RenreTraSplashActivity.a(context, 0);
            closeMenu(true);
            reporter.reportLocalVideos();
            IplReporter.reportHomeClick();
        } else {
            recordService.stopRecord();
            closeMenu(true);
            reporter.reportRecordStop();
            RecordStopTimeReporter.scheduleStopReport("window");
            IplReporter.reportStopRecClick();
        }
    }

    /**
     * Flag bit 2 updates the record button and the center state. Bit 4 updates the animated video
     * image. States follow getRecordState: 1 can start, 4 can pause, 5 can resume. The idle
     * countdown always restarts at the end.
     */
    private void refreshUi(int flag) {
        int state = getRecordState();
        if (recordService != null) {
            long elapsed = recordService.getElapsedTime();
            centerWindow.setElapsed(elapsed, true);
        }
        if ((flag & 2) == 2) {
            if (state == RecordService.STATE_RECORDING) {
                recordImage.setImageResource(R.drawable.durec_float_rec_pause_selector);
                centerWindow.setPausedState();
                centerWindow.setAnimating(false);
            } else if (state == RecordService.STATE_IDLE) {
                recordImage.setImageResource(R.drawable.durec_float_rec_start_selector);
                centerWindow.setRecordingState();
                centerWindow.setAnimating(false);
            } else if (state == RecordService.STATE_PAUSED) {
                recordImage.setImageResource(R.drawable.durec_float_rec_continue_selector);
                centerWindow.setPausedState();
                centerWindow.setAnimating(true);
            }
        }
        if ((flag & 4) == 4) {
            if (state == RecordService.STATE_IDLE) {
                recordAnimImage.showRecording();
            } else {
                recordAnimImage.showStop();
            }
        }

        if (idleTimer != null) {
            idleTimer.start();
        }
    }


    private void openMenuDefault() {
        openMenuAt(false, true, null);
    }

    private void openMenu(boolean animate, Runnable run) {
        openMenuAt(animate, true, run);
    }

    /**
     * Does nothing if the menu is already open. Radius and angles are recomputed first, because
     * both depend on the current item count and edge.
     */
    private void openMenuAt(final boolean animate, final boolean fanIn, final Runnable afterDone) {
        if (isMenuOpened()) {
            return;
        }
        updateMenuRadius();
        updateMenuAngles();
        boolean anim = animateToEdgeIfNeeded(new DragFloatingWindow.MoveEndListener() {
            @Override
            public void onMoveEnd() {
                centerWindow.setTouchEnabled(true);
                centerWindow.setContentVisibility(View.VISIBLE);
                actionMenu.open(animate, fanIn);
                if (afterDone != null) {
                    afterDone.run();
                }
            }
        });
        // No move was needed, so the menu opens after a 50 ms delay. Here afterDone runs at once,
        // before the menu has actually opened. On the animated path it runs only after the move
        // ends.
        if (!anim) {
            centerWindow.setTouchEnabled(true);
            centerWindow.runDelayed(new Runnable() {
                @Override
                public void run() {
                    centerWindow.setContentVisibility(View.VISIBLE);
                    actionMenu.open(animate, fanIn);
                }
            }, 50);
            if (afterDone != null) {
                afterDone.run();
            }
        }
    }


    /**
     * Moves the center window so the whole fan of sub-buttons fits on screen before the menu
     * opens. The reach r is the menu radius plus half the window width. For example, radius 200
     * and width 120 give halfSize 60 and r 260. A centerX of 100 is less than 260, so the window
     * animates to x 200 and its center lands at 260. Edge 0 or 3 checks the horizontal bounds;
     * every other edge checks the vertical bounds. It returns true only when an animation was
     * started; the listener then opens the menu.
     */
    private boolean animateToEdgeIfNeeded(DragFloatingWindow.MoveEndListener listener) {
        Context context = this.context;
        int r = actionMenu.getRadius();
        int halfSize = centerWindow.getWidth() / 2;
        r += halfSize;

        int centerX = centerWindow.getX() + halfSize;
        int centerY = centerWindow.getY() + halfSize;

        int edge = centerWindow.getEdgeDirection();
        boolean center = edge == 0
                || edge == 3;
        if (center) {
            if (centerX < r) {
                centerWindow.animateToX(r - halfSize, listener);
                return true;
            }
            if (centerX > WindowUtils.getScreenWidth(context) - r) {
                centerWindow.animateToX(WindowUtils.getScreenWidth(context) - r - halfSize, listener);
                return true;
            }
        } else {
            if (centerY < r) {
                centerWindow.animateToY(r - halfSize, listener);
                return true;
            }
            if (centerY > WindowUtils.getScreenHeight(context) - r) {
                centerWindow.animateToY(WindowUtils.getScreenHeight(context) - r - halfSize, listener);
                return true;
            }
        }
        return false;
    }

    private void closeMenu(boolean animate) {
        actionMenu.close(animate);
    }


    private void updateMenuAngles() {
        int count = actionMenu.getItemCount();
        int edge = centerWindow.getEdgeDirection();
        int[] angle = WindowUtils.calculateSubButtonAngles(edge, count);
        if (actionMenu != null) {
            actionMenu.setStartAngle(angle[0]);
            actionMenu.setEndAngle(angle[1]);
        }
    }


    private void updateMenuRadius() {
        Resources res = context.getResources();
        int count = actionMenu.getItemCount();
        actionMenu.setRadius(WindowUtils.getSubButtonSpacing(res, count));
    }


    private static void storeFloatPosition(int x, int y) {
        AppSettings.setFloatWindowPosX(x);
        AppSettings.setFloatWindowPosY(y);
    }

    private static Pair<Integer, Integer> loadSavedPosition() {
        return new Pair<>(AppSettings.getFloatWindowPosX(), AppSettings.getFloatWindowPosY());
    }


    /**
     * Runs after a rotation. It skips itself if cancelled or if the window is hidden. Alpha is set
     * to 0 before animating to 1, so the window fades in at its new spot. The menu is closed
     * without animation after the angles are recomputed.
     */
    private class DelayedMenuLayout implements Runnable {
        private final int targetX;
        private final int targetY;

        public DelayedMenuLayout(int x, int y) {
            targetX = x;
            targetY = y;
        }

        boolean cancelled = false;

        @Override
        public void run() {
            if (cancelled || !centerWindow.isShowing()) {
                return;
            }
            centerWindow.setPosition(targetX, targetY);
            centerWindow.relayout();
            centerWindow.setAlpha(0f);

            centerWindow.setContentVisibility(View.VISIBLE);
            centerWindow.animate().alpha(1f).start();
            updateMenuAngles();
            closeMenu(false);

            if (centerWindow.isExpanded()) {
                int edge = centerWindow.getEdgeDirection();
                if (edge == 0) {
                    startServiceWithShape();
                } else {
                    startServiceWithoutShape();
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }



    /**
     * Restarts the floating window when the record service is missing.
     */
    public boolean isRecordServiceMissing() {
        if (recordService == null) {
            Logger.error("FloatingWindowManager", "float window mDuRecordService is null");
            ReportHelper.init(context);
            ReportHelper.reportEvent("record_details", "floatwindow_state_exception", null, true);
            DuRecorderApplication application = (DuRecorderApplication) DuRecorderApplication.getAppContext();
            application.closeFloatWindow();
            application.showFloatWindow(true, "restart");
            return true;
        }
        return false;
    }

    /**
     * A missing service reads as state 1, the same as not recording. This lets the drag and
     * refresh paths run before the service is attached.
     */
    private int getRecordState() {
        RecordService service = recordService;
        if (service == null) {
            return RecordService.STATE_IDLE;
        } else {
            return service.getState();
        }
    }


    /**
     * Passing true stops the countdown and restores full alpha, for example while dragging.
     * Passing false restarts the countdown.
     */
    private void setIdleState(boolean idle) {
        if (idleTimer != null && centerWindow != null && actionMenu != null) {
            if (idle) {
                idleTimer.stop();
                idleTimer.setMenuAlpha(false);
            } else {
                idleTimer.start();
            }
        }
    }


    /**
     * Idle timer for the floating window. It dims the center button, closes an open menu and
     * restarts the overlay service after set periods with no user action. Every start() call
     * restarts the countdown from the current time.
     */
    private class IdleMenuTimer {

        private long lastActionTime = -1;

        IdleMenuTimer() {
            start();
        }

        /**
         * The handler is bound to the looper of the thread that builds this manager. Once a
         * message arrives, it sends itself another message one second later whatever its what
         * value is, so only stop() ends the loop. Only what == 1 runs a tick.
         */
        private Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    tick();
                }
                sendEmptyMessageDelayed(1, 1000);
            }
        };

        void start() {
            lastActionTime = System.currentTimeMillis();
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);
            lastActionTime = System.currentTimeMillis();
            setMenuAlpha(false);
        }

        void stop() {
            handler.removeMessages(1);
        }

        /**
         * Each tick needs a live recordService and an enabled center window. Menu open and idle
         * for more than 5 s: close the menu and dim. Menu closed, window fully opaque and idle for
         * more than 2 s: dim only. Window already dimmed while recording and not on edge 0 for
         * more than 3 s: restart the overlay service. Each action resets lastActionTime, so it
         * fires again only after another full period.
         */
        private void tick() {
            if (recordService != null) {
                if (centerWindow.isContentVisible()) {
                    if (idleState() == 0) {
                        if (isIdleFor(5 * 1000)) {
                            actionMenu.close(true);
                            setMenuAlpha(true);
                            if (centerWindow.getEdgeDirection() != 0) {
                                centerWindow.pulse();
                            }
                            lastActionTime = System.currentTimeMillis();
                        }
                    } else if (idleState() == 1) {
                        if (isIdleFor(2 * 1000)) {
                            setMenuAlpha(true);
                            if (centerWindow.getEdgeDirection() != 0) {
                                centerWindow.pulse();
                            }
                            lastActionTime = System.currentTimeMillis();
                        }
                    } else if (recordService.isRecording()) {
                        if (idleState() == 2 && centerWindow.getEdgeDirection() != 0 && isIdleFor(3000)) {
                            int edge = centerWindow.getEdgeDirection();
                            if (edge == 0) {
                                startServiceWithShape();
                            } else {
                                startServiceWithoutShape();
                            }
                            lastActionTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }

        /**
         * Codes are 0 for menu open, 4 for window disabled, 3 for expanded, 2 for dimmed and 1
         * otherwise. The alpha checks use exact float equality. While the 300 ms dim animation is
         * running, alpha is between 1.0 and 0.5, so the state reads as 1.
         */
        private int idleState() {
            int state;
            if (actionMenu.isOpened()) {
                state = 0;
            } else if (!centerWindow.isContentVisible()) {
                state = 4;
            } else if (isCenterExpanded()) {
                state = 3;
            } else if (centerWindow.getAlpha() == 1.0f) {
                state = 1;
            } else if (centerWindow.getAlpha() == 0.5f) {
                state = 2;
            } else {
                state = 1;
            }
            return state;
        }

        private boolean isCenterExpanded() {
            return centerWindow.isExpanded();
        }

        void setMenuAlpha(boolean dim) {
            if (dim) {
                centerWindow.animate().alpha(0.5f)
                        .setDuration(300).start();
            } else {
                centerWindow.setAlpha(1.0f);
            }
        }

        /**
         * The comparison is strict. With time 5000 the tick fires only once more than 5000 ms have
         * passed since the last action.
         */
        private boolean isIdleFor(long time) {
            return System.currentTimeMillis() - lastActionTime > time;
        }
    }

}
