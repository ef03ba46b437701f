/*
 * Runs the settings screen. SettingsListBuilder fills the rows once into the ordered items list
 * and the itemsById map, both of which the RecyclerView adapter reads. Row taps and switch toggles
 * arrive through SettingItemListener; each one writes the choice through AppSettings,
 * MediaRecordParams or a manager, redraws the row and reports an event. Radio dialogs built from
 * option labels persist the picked position. On resume, access cards and a YouTube logout row are
 * inserted or removed. A local broadcast receiver, live from onCreateView to onDestroyView, keeps
 * switches and subtitles in step with changes made elsewhere.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.DuNotificationListenerService;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushManager;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.PermissionUsageGuidanceWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.SystemUICrashChecker;
import com.tordefen.screenrecorder.screen.recorder.main.scene.share.SceneShareActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.feedback.FeedbackDialog;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingCardItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingTextItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.shake.ShakeStopDialog;
import com.tordefen.screenrecorder.screen.recorder.main.settings.debug.DebugActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionListDialog;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.RadioOptionDialog;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettingActivity;
import com.tordefen.screenrecorder.screen.recorder.main.shortcut.VideoEditShortcutActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.main.storage.LanguageManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StorageUtils;
import com.tordefen.screenrecorder.screen.recorder.main.update.AppUpdateManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.VideoFeedActivity;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DisplayUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.GooglePlayLauncher;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PrefsUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.UrlUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.UsageAccessUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SettingsListBuilder calls back into onItemClicked, onItemToggled and onItemToggleRequested with
 * the row's resource id.
 */
public class SettingsFragment extends BaseFragment implements SettingsListBuilder.SettingItemListener {

    private static final String TAG = "SettingsFragment";
    private static final String KEY_TAB = "key_tab";
    /**
     * This is the delay both access-card listeners hand to ThreadUtils.postDelayed before they
     * show their guide window.
     */
    static final int DELAY_SHOW_GUIDE_WINDOW = 200;

    private View mRootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter settingsAdapter;
    /**
     * itemsById and items must hold the same SettingItem objects. The map finds a row by id, and
     * the list gives its display order and adapter position, so every insert or removal has to
     * update both.
     */
    private SparseArray<SettingItem> itemsById = new SparseArray<>();
    private List<SettingItem> items = new ArrayList<>();

    /**
     * This is the time of the last click isRapidClick accepted. It starts at 0, so the very first
     * call is never treated as rapid.
     */
    private long lastClickTime = 0;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view and the item lists are built only once, on the first call, and are reused
        // when the view is created again. That is why the row state survives view recreation.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.durec_settings_activity_layout, null);
            SettingsListBuilder.addAllSettingItems(getContext(), items, itemsById, this);
            initRecyclerView(mRootView);
        }
        // A reused root may still be attached to its previous parent. Android throws when a view
        // that already has a parent is added again, so it is detached first.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        updateVideoLocation();
        // Registration happens on every onCreateView and is paired with the unregister in
        // onDestroyView, so the receiver is registered once per view lifetime.
        registerStateReceiver();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Access rights and the YouTube login can change while the screen is paused, for example
        // in system settings, so the access cards and the logout row are rechecked on each resume.
        refreshDisplayState();
        refreshPermissionState();
        refreshYoutubeItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This drops any notification-access callback and stops app-ops watching while the screen
        // is not in front.
        DuNotificationListenerService.setListener(null);
        stopUsageWatch();
    }

    @Override
    public void onItemClicked(int id) {
        switch (id) {
            case R.id.setting_item_countdown:
                // Countdown options come from a string array resource, and the current summary
                // string marks the selected entry by matching its label.
                showChoiceDialogByResId(
                        R.array.durec_countdown,
                        R.string.durec_setting_countdown,
                        SettingsListBuilder.getCountdownSummary(getContext()),
                        null, countdownListener, null
                );
                break;
            case R.id.setting_item_resolution:
                showChoiceDialog(
                        SettingsListBuilder.getResolutionLabels(),
                        R.string.durec_setting_resolution,
                        SettingsListBuilder.getCurrentResolution(),
                        null, resolutionListener, null
                );
                break;
            case R.id.setting_item_bitrate:
                showChoiceDialog(
                        SettingsListBuilder.getBitrateLabels(getContext()),
                        R.string.durec_setting_bitrate,
                        SettingsListBuilder.getBitrateSummary(getContext()),
                        null, bitrateListener, null
                );
                break;
            case R.id.setting_item_framerate:
                showChoiceDialog(
                        SettingsListBuilder.getFramerateLabels(getContext()),
                        R.string.durec_setting_framerate,
                        SettingsListBuilder.getFramerateSummary(getContext()),
                        null, framerateListener, null
                );
                break;
            case R.id.setting_item_update: {

                reportSettingClick("version", null);

                AppUpdateManager manager = AppUpdateManager.getInstance();
                manager.checkUpdate();
                // The check is started first, and showUpdateIfNeeded then decides from its state.
                // When it returns false, the toast tells the user the app is already the latest
                // version.
                boolean updated = manager.showUpdateIfNeeded(this.getContext().getApplicationContext(), 2, false);
                if (!updated) {
                    ToastUtils.show(R.string.durec_update_latest);
                }
                break;
            }
            case R.id.setting_item_about:
                openAboutPage();
                break;
            case R.id.setting_item_feedback:
                reportSettingClick("feedback", null);
                showFeedbackDialog();
                break;
            case R.id.setting_item_rateus:
                reportSettingClick("rate", "common");
                // If no market app can be launched, the exception is turned into a toast instead
                // of reaching the click handler.
                try {
                    GooglePlayLauncher.openMarket(getContext(), getContext().getPackageName());
                } catch (GooglePlayLauncher.MarketLaunchException e) {
                    ToastUtils.show(getString(R.string.durec_no_browser_app, "Google Play"));
                }
                break;
            case R.id.setting_item_watermark:
                showWatermarkDialog();
                reportSettingClick("watermark", null);
                break;
            case R.id.setting_item_editshortcut:
                VideoEditShortcutActivity.createShortcut(getContext());
                reportSettingClick("editshortcut_create", null);
                break;
            case R.id.setting_item_feedshortcut:
                VideoFeedActivity.start(getContext(), "settings");
                break;
            case R.id.setting_item_recordmode:
                showRecordModeDialog();
                break;
            case R.id.setting_item_shakestop:
                new ShakeStopDialog(getContext()).setCallback(this).show();
                break;
            case R.id.setting_item_praisefacebook:
                reportSettingClick("facebook", null);
                try {
                    UrlUtils.openUrl(getContext(), "https://www.facebook.com/example.page");
                } catch (UrlUtils.BrowserNotFoundException e) {
                    ToastUtils.show(getString(R.string.durec_no_browser_app, "Facebook"));
                }
                break;
            case R.id.setting_item_youtubetunnel:
                reportSettingClick("subscribe_youtube", null);
                PackageUtils.openUrlWithPackage(getContext(),
                        "com.google.android.youtube", SettingsListBuilder.getYoutubeChannelUrl());
                break;
            case R.id.setting_item_ytb_logout: {
                showLogoutConfirm();
                break;
            }
            case R.id.setting_item_sysuicrash:
                reportSettingClick("systemui_repair", null);
                SystemUICrashChecker.openPermissionSettings(getContext(), false, true);
                break;
            case R.id.setting_item_videolocation: {
                // The storage subtitle is recomputed before the dialog is built, so the row and
                // the dialog's subheads use current free space.
                refreshVideoLocationItem();
                showSubheadChoiceDialog(
                        getLocationOptions(),
                        buildStorageInfo(),
                        R.string.durec_choose_sdcard_title,
                        getLocationName(AppSettings.getVideoSaveLocation()),
                        getInternalOnlyLocations(),
                        sdcardListener, null);
                reportSettingClick("video_location", null);
                break;
            }
            case R.id.setting_item_language:
                // Taps within 500 ms of the last accepted click are ignored, so one dialog opens
                // per burst of taps. The dialog height is 3/5 of the screen height; for example, a
                // 1920 px screen gives 1920 * 3 / 5 = 1152.
                if (!isRapidClick(500)) {
                    int height = DisplayUtils.getScreenHeight(getContext());
                    showChoiceDialogWithSpacing(
                            SettingsListBuilder.getLanguageNames(),
                            R.string.durec_languages_dialog_title,
                            LanguageManager.getCurrentLanguageName(),
                            null,
                            languageListener, null, height * 3 / 5);
                }
                break;
            case R.id.setting_item_record_orientation: {
                showOrientationDialog();
                break;
            }
            case R.id.setting_item_faq: {
                Intent faqIntent = new Intent(getContext(), DUFAQActivity.class);
                // NEW_TASK is set because the start goes through getContext() rather than the
                // fragment's startActivity. CLEAR_TOP brings an existing FAQ activity to the front
                // instead of stacking another one.
                faqIntent.setFlags(Intent
                        .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(faqIntent);
                reportSettingClick("FAQ_click", null);
                break;
            }
            case R.id.setting_item_debug_entrance:
                getActivity().startActivity(new Intent(getContext(), DebugActivity.class));
                break;
            case R.id.setting_item_athena_personal:
                AthenaUtils.openPersonalPage(getContext());
                reportAthenaEntrance();
                break;
            case R.id.setting_item_watermark_record: {
                WatermarkSettingActivity.startRecordMode(getContext());
                break;
            }
            case R.id.setting_item_watermark_live: {
                WatermarkSettingActivity.startLiveMode(getContext());
                break;
            }
            case R.id.setting_item_share: {
                Intent intent = new Intent(getContext(), SceneShareActivity.class);
                intent.putExtra("form", "setting");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                break;
            }
        }
    }

    /**
     * These package-private fields are written by the two access-card listeners when their delayed
     * guide is shown. onActivityResult dismisses and clears usageGuideWindow.
     */
    PermissionUsageGuidanceWindow usageGuideWindow;
    PermissionUsageGuidanceWindow notiGuideWindow;

    @Override
    public void onItemToggled(int id, boolean checked) {
        switch (id) {
            case R.id.setting_item_showtouch:
                SettingsListBuilder.setShowTouchesEnabled(checked);
                // Touches are turned on by writing show_touches = 1 only while the center floating
                // window is showing. Turning the setting off always writes 0.
                if (checked && FloatingWindowManager.getInstance(getContext()).isCenterShowing()) {
                    PrefsUtils.putInt(getContext(), "show_touches", 1);
                }
                if (!checked) {
                    PrefsUtils.putInt(getContext(), "show_touches", 0);
                }
                reportSettingClick(checked ? "touch_open" : "touch_close", "settings");
                break;
            case R.id.setting_item_audioon:
                // Recordable time in the storage subtitle depends on whether the mic is on (see
                // computeRecordableSeconds), so the subtitle is refreshed.
                SettingsListBuilder.setAudioRecordEnabled(checked);
                refreshVideoLocationItem();
                reportSettingClick(checked ? "audio_open" : "audio_close", null);
                break;
            case R.id.setting_item_invertcolor:
                MediaRecordParams.setInvertColorEnabled(checked);
                break;
            case R.id.setting_item_brush:
                if (checked) {
                    BrushManager.showDrawingBrush(getContext());
                    reportSettingClick("draw_open", "settings");
                } else {
                    BrushManager.hideDrawingBrush(getContext());
                    reportSettingClick("draw_close", "settings");
                }
                break;
            case R.id.setting_item_gifrec:
                if (checked) {
                    GifFloatWindowManager.enable(DuRecorderApplication.getAppContext());
                    reportSettingClick("gif_open", "settings");
                } else {
                    GifFloatWindowManager.disable(DuRecorderApplication.getAppContext());
                    reportSettingClick("gif_close", "settings");
                }
                break;
            case R.id.setting_item_camera:
                if (checked) {
                    CameraWindowManager.getInstance(DuRecorderApplication.getAppContext()).show();
                    reportSettingClick("camera_open", "settings");
                } else {
                    CameraWindowManager.getInstance(DuRecorderApplication.getAppContext()).hide();
                    reportSettingClick("camera_close", "settings");
                }
                break;
            case R.id.setting_item_onlyclosefloat:
                AppSettings.setOnlyCloseFloatWindow(checked);
                AppSettings.markUserClosedCameraFloatWindowShown();
                break;
            case R.id.setting_item_screenshot:
                if (checked) {
                    ScreenshotWindowManager.enable(getContext());
                    reportSettingClick("screenshot_open", "settings");
                } else {
                    ScreenshotWindowManager.disable(getContext());
                    reportSettingClick("screenshot_close", "settings");
                }
                break;
            case R.id.setting_item_homerec:
                // The switch is inverted against the stored flag: checked means the home record
                // button is hidden. The same inversion applies to the float-window and screenshot
                // heads-up rows below.
                AppSettings.setHomeRecordButtonShown(!checked);
                if (!checked) {
                    reportSettingClick("hide_record_open", null);
                } else {
                    reportSettingClick("hide_record_close", null);
                }
                break;
            case R.id.setting_item_hidefloatwhenrec:
                AppSettings.setShowFloatWindowWhileRecording(!checked);
                reportSettingClick(checked ? "hide_window_open" : "hide_window_close", null);
                break;
            case R.id.setting_item_srceenoffcontinue:
                MediaRecordParams.setKeepRecordingWhenScreenOff(checked);
                if (checked) {
                    reportSettingClick("screenoff_open", null);
                } else {
                    reportSettingClick("screenoff_close", null);
                }
                break;
            case R.id.setting_item_screenshotnotnoti:
                AppSettings.setScreenshotHeadsUpEnabled(!checked);
                break;
            case R.id.setting_item_callerPauseRecording:
                MediaRecordParams.setPauseOnIncomingCall(checked);
                if (checked) {
                    reportEvent("call_pause_on", new Bundle());
                } else {
                    reportSettingClick("call_pause_off", null);
                }
                break;
            case R.id.setting_item_shakestop:
                // This toggle only redraws the shake-stop subtitle from the current status; the
                // value itself is set in ShakeStopDialog.
                setItemSubtitle(R.id.setting_item_shakestop, SettingsListBuilder.getShakeStopStatus(getContext()));
                break;
            default:
                break;
        }
    }

    /**
     *
     * @param time    ms
     * @return true if called again within {@code time} ms of the last accepted call
     */
    private boolean isRapidClick(int time) {
        // The click counts as rapid only when 0 < now - lastClickTime < time. A rapid call does
        // not move lastClickTime, so the window always runs from the last accepted click. Example
        // with time 500: accepted at t = 1000, a call at t = 1300 is rapid, and a call at t = 1600
        // is accepted again and recorded. A gap of exactly 0 ms is treated as not rapid.
        final boolean isRapidClick;
        if (System.currentTimeMillis() - lastClickTime < time
                && System.currentTimeMillis() - lastClickTime > 0) {
            isRapidClick = true;
        } else {
            isRapidClick = false;
            lastClickTime = System.currentTimeMillis();
        }

        return isRapidClick;
    }

    @Override
    public boolean onItemToggleRequested(int id, boolean checked) {
        // Only the brush, GIF, screenshot and camera rows reach the overlay-permission check.
        // Every other id returns false at once. The camera row returns true when tapped again
        // within 1000 ms of the last accepted click.
        switch (id) {
            case R.id.setting_item_brush:
            case R.id.setting_item_gifrec:
            case R.id.setting_item_screenshot:
                break;
            case R.id.setting_item_camera:
                if (isRapidClick(1000)) {
                    return true;
                }
                break;
            default:
                return false;
        }
        // When checked is false and the floating-window permission is missing, the permission
        // request is started, a long toast is shown, and true is returned.
        if (!checked) {
            if (!PermissionHelperProvider.getInstance().isFloatPermissionGranted(getContext())) {

                PermissionHelperProvider.getInstance().requestOverlayPermission(getContext(), "settings");

                ToastUtils.showLong(R.string.durec_no_pop_window_permission_prompt);
                return true;
            }
        }
        return false;
    }

    /**
     * The list is built in the same order as getLocationOptions: entry 0 for internal storage, and
     * entry 1 only when isInternalStorageReady is true. This keeps each subhead aligned with its
     * option index.
     */
    private List<String[]> buildStorageInfo() {
        List<String[]> list = new ArrayList<>();

        String[] item = new String[2];
        fillStorageSpace(getInternalAvailableSpace(), item);
        list.add(item);

        if (StoragePaths.isInternalStorageReady()) {
            item = new String[2];
            fillStorageSpace(getSdcardAvailableSpace(), item);
            list.add(item);
        }

        return list;
    }

    private void fillStorageSpace(long bytes, String[] item) {
        // Bytes are turned into GiB with two decimals; for example, 5368709120 bytes becomes
        // 5368709120 / 1024 / 1024 / 1024 = 5.00.
        double space = (double) bytes / 1024 / 1024 / 1024;
        DecimalFormat df = new DecimalFormat("0.00");
        item[0] = getString(R.string.durec_available_store_space, df.format(space));
        // The recordable time is turned back into milliseconds for formatDuration, so any fraction
        // of a second dropped by computeRecordableSeconds stays dropped.
        item[1] = getString(R.string.durec_time_can_be_recorded,
                TimeUtil.formatDuration(computeRecordableSeconds(bytes) * 1000, true));
    }

    private long computeRecordableSeconds(long available) {
        // The rate passed to bytesToDurationMs is the video bitrate, plus 128000 when the mic is
        // on. The result in ms is divided by 1000 with integer division; for example, 12345 ms
        // gives 12 s.
        int bitrate = MediaRecordParams.getVideoBitrate();
        if (SettingsListBuilder.isMicEnabled()) {
            bitrate += 128000;
        }

        return MediaUtil.bytesToDurationMs(available, bitrate) / 1000;
    }

    private long getInternalAvailableSpace() {
        try {
            // If the storage directory cannot be resolved, 0 bytes is reported, so the row shows
            // zero recordable time instead of failing.
            return DeviceUtils.getUsableSpace(StoragePaths.getInternalStorageDir());
        } catch (StoragePaths.StorageDirException e) {
            return 0;
        }
    }

    private long getSdcardAvailableSpace() {
        return DeviceUtils.getUsableSpace(StoragePaths.getStorageRoot(true));
    }

    /**
     * The names are rebuilt from string resources on every call, so they follow the current
     * language. An index outside 0..1 is logged and falls back to 0; for example, location 5
     * yields the internal-storage name.
     */
    private String getLocationName(int location) {
        initLocationNames();
        if (!(location >= 0 && location < locationNames.length)) {
            Logger.error(TAG, "invalidate location index");
            location = 0;
        }

        return locationNames[location];
    }

    private String[] getLocationOptions() {
        List<String> options = new ArrayList<>(2);
        options.add(getLocationName(0));
        if (StoragePaths.isInternalStorageReady()) {
            options.add(getLocationName(1));
        }
        return options.toArray(new String[options.size()]);
    }

    private String[] getInternalOnlyLocations() {
        // When isStorageAvailable is true there is nothing to disable. Otherwise the SD-card label
        // is returned so the dialog can mark that option disabled.
        if (StoragePaths.isStorageAvailable()) {
            return null;
        } else {
            return new String[]{getLocationName(1)};
        }
    }

    private String formatStorageLabel(long available, boolean sdcard) {
        String duration = TimeUtil.formatDuration(computeRecordableSeconds(available) * 1000,
                true);
        if (sdcard) {
            return getString(R.string.durec_new_sd_card, duration);
        } else {
            return getString(R.string.durec_new_internal_storage, duration);
        }
    }

    private OptionListDialog.OnItemClickListener<OptionItem> resolutionListener
            = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, int position, OptionItem item) {
            // The dialog position is passed straight to the builder, so the order of the labels
            // must match the order the builder indexes. The storage subtitle is refreshed because
            // its recordable time is computed from the current video bitrate.
            SettingsListBuilder.setResolutionAt(position);
            refreshVideoLocationItem();
            setItemSubtitle(R.id.setting_item_resolution, item.title);
            reportSettingClick("video_resolution", item.title);
        }
    };

    private OptionListDialog.OnItemClickListener<OptionItem> bitrateListener
            = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, int position, OptionItem item) {
            SettingsListBuilder.setBitrateAt(position);
            refreshVideoLocationItem();
            setItemSubtitle(R.id.setting_item_bitrate, item.title);
            reportSettingClick("video_quality", item.title);
        }
    };

    private OptionListDialog.OnItemClickListener<OptionItem> framerateListener
            = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, int position, OptionItem item) {
            SettingsListBuilder.setFramerateAt(position);
            setItemSubtitle(R.id.setting_item_framerate, item.title);
            reportSettingClick("video_fps", item.title);
        }
    };

    private OptionListDialog.OnItemClickListener<OptionItem> countdownListener
            = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, int position, OptionItem item) {
            SettingsListBuilder.setCountdownFromString(getContext(), item.title);
            setItemSubtitle(R.id.setting_item_countdown, item.title);
            reportSettingClick("countdown", item.title + "");
        }
    };

    private OptionListDialog.OnItemClickListener<OptionItem> sdcardListener
            = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, final int position, final OptionItem item) {
            // Position 0 is internal storage, so it is applied without a warning. This clears the
            // flag that a previous SD-card warning was accepted. Any other position is applied
            // directly only when StorageUtils reports the storage available; otherwise the
            // attention dialog comes first.
            if (position == 0
                    || StorageUtils.isStorageAvailable()) {
                AppSettings.setSdcardWarningAccepted(false);
                applyLocation(position, item.title);
                reportSettingClick("internal", null);
            } else {
                showAttentionDialog(position, item.title);
                reportSettingClick("sdcard", null);
            }
        }

        private void showAttentionDialog(final int position, final String title) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View contentView = inflater.inflate(R.layout.durec_sdcard_choose_attention_layout, null);

            TextView tv = contentView.findViewById(R.id.attention);
            String attention = getContext()
                    .getString(R.string.durec_choose_sdcard_dialog_attention, getString(R.string.app_name));
            tv.setText(attention);
            CustomDialog.Builder builder = new CustomDialog.Builder(getContext())
                    .setCustomView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.durec_choose_sdcard_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The acceptance flag is stored before the location is applied. Refuse
                            // only dismisses the dialog and leaves the saved location unchanged.
                            AppSettings.setSdcardWarningAccepted(true);
                            applyLocation(position, title);
                            dialog.dismiss();
                            reportSettingClick("sdcard_ok", null);
                        }
                    }).setNegativeButton(R.string.durec_choose_sdcard_dialog_refuse, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            reportSettingClick("sdcard_no", null);
                        }
                    });
            builder.show();
        }

        private void applyLocation(int location, String title) {
            // The choice is saved first, so updateVideoLocation reads the new directory. The local
            // broadcast then lets other screens pick up the change.
            AppSettings.setVideoSaveLocation(location);
            updateVideoLocation();
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    new Intent("com.tordefen.screenrecorder.screen.recorder.action.SAVE_LOCATION_CHANGED"));
        }
    };

    private OptionListDialog.OnItemClickListener<OptionItem> languageListener
            = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, int position, OptionItem item) {
            // Picking the language already in use does nothing. Otherwise the language is saved
            // and applied, and HomeActivity is started with CLEAR_TOP and the tab extra set to
            // settings, so the screens are rebuilt in the new language and the user returns to
            // this tab.
            if (!TextUtils.equals(LanguageManager.getCurrentLanguageName(),
                    item.title)) {
                AppSettings.setAppLanguage(item.title);
                LanguageManager.setLanguage(item.title);
                Intent intent = new Intent();
                intent.setClass(view.getContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(KEY_TAB, "settings");
                startActivity(intent);

                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent("com.tordefen.screenrecorder.screen.recorder.LANGUAGE_CHANGED"));
            }
        }
    };

    private String[] locationNames = null;

    private void initLocationNames() {
        locationNames = new String[2];
        locationNames[0] = getString(R.string.durec_choose_sdcard_internal_storage);
        locationNames[1] = getString(R.string.durec_choose_sdcard_sd_card);
    }

    /**
     * The listener is static and uses the application context, so it keeps no reference to a
     * fragment instance. When app-ops reports a change and usage access is now granted, it opens
     * HomeActivity on the local-videos tab.
     */
    private static AppOpsManager.OnOpChangedListener usageStatsListener =
            new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    Context context = DuRecorderApplication.getAppContext();
                    if (context == null) {
                        return;
                    }
                    if (UsageAccessUtils.hasUsageAccess(context)) {
                        HomeActivity.start(context, "localVideos");
                    }
                }
            };

    private void startUsageWatch() {
        Context context = getContext().getApplicationContext();
        AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // This watches the usage-stats op for this app's own package. The same listener instance
        // must be passed to stopWatchingMode to unregister it.
        aom.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                getContext().getPackageName(), usageStatsListener);
    }

    private void stopUsageWatch() {
        Context context = getContext().getApplicationContext();
        AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        aom.stopWatchingMode(usageStatsListener);
    }

    private void refreshDisplayState() {
    }

    /**
     * A card asks for each access the app lacks (usage access, notification access); it goes away
     * once the access is granted. The notification card sits right after the usage card.
     */
    private void refreshPermissionState() {
        // Id 0 matches no row, since generated resource ids are nonzero. The usage card is
        // therefore anchored at position -1 and goes to index 0. When the usage card is absent,
        // the notification card's anchor is also missing and it goes to index 0 too.
        updateItemVisibility(buildPermissionCard(R.id.setting_item_usage,
                R.string.durec_setting_usage_access_card, new UsagePermissionClickListener(this)),
                R.id.setting_item_usage, 0, !UsageAccessUtils.hasUsageAccess(getContext()));
        updateItemVisibility(buildPermissionCard(R.id.setting_item_noti_permission,
                R.string.durec_setting_noti_access_card, new NotiPermissionClickListener(this)),
                R.id.setting_item_noti_permission, R.id.setting_item_usage,
                !DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(getContext()));
    }

    /**
     * A new card is built on every refresh, but updateItemVisibility only keeps it if no row with
     * that id exists yet.
     */
    private SettingCardItem buildPermissionCard(int id, int titleRes, View.OnClickListener listener) {
        SettingCardItem card = new SettingCardItem(id);
        card.title = getString(titleRes);
        card.showDot = true;
        card.expanded = true;
        card.clickListener = listener;
        return card;
    }

    final void resetItemState(int id) {
        // The id must map to a SettingCardItem or be absent, because a row of another type would
        // fail this cast. An absent id does nothing.
        SettingCardItem item = (SettingCardItem) itemsById.get(id);
        if (item != null) {
            item.expanded = false;
            int position = items.indexOf(item);
            if (position != -1) {
                settingsAdapter.notifyItemChanged(position);
            }
        }
    }

    private void refreshYoutubeItem() {
        // The logout row sits right after the share row and is shown only while the YouTube login
        // manager reports a logged-in account.
        updateItemVisibility(buildYoutubeItem(), R.id.setting_item_ytb_logout, R.id.setting_item_share,
                YouTubeLoginManager.getInstance(getContext()).isLoggedIn());
    }

    View createGuideView(Context context, boolean showSwitch) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_noti_access_guidance, null);
        // A true argument hides the switch icon and shows the state text; false does the reverse.
        // The usage-access listener passes true, and the notification-access listener passes
        // false.
        if (showSwitch) {
            contentView.findViewById(R.id.icon_state_switch).setVisibility(View.GONE);
            contentView.findViewById(R.id.text_state).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.text_state).setVisibility(View.GONE);
        }
        return contentView;
    }

    /**
     * When the notification listener service reports ready, this callback opens HomeActivity on
     * the local-videos tab and reports that access was opened.
     */
    private DuNotificationListenerService.ListenerCallback notiAccessListener
            = new DuNotificationListenerService.ListenerCallback() {
        @Override
        public void onReady() {
            HomeActivity.start(getContext(), "localVideos");
            ReportHelper.getInstance().reportEvent("settings_details",
                    "noti_access_opened",
                    "settings"
            );
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code used when opening the usage access settings
        if (requestCode == 9834) {
            if (usageGuideWindow != null) {
                usageGuideWindow.dismiss();
                usageGuideWindow = null;
            }
            if (UsageAccessUtils.hasUsageAccess(getContext())) {
                ReportHelper.getInstance()
                        .reportEvent("settings_details", "usage_access_enable", "");
            }
        }
    }

    private void initRecyclerView(View root) {
        recyclerView = root.findViewById(R.id.recycleview);
        settingsAdapter = new SettingsAdapter();
        recyclerView.setAdapter(settingsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // This clears any view animation on the list itself. Row change animations belong to the
        // item animator and are not affected.
        recyclerView.setAnimation(null);
    }

    /**
     * The adapter reads the fragment's items list directly. Every change to that list must be
     * followed by the matching notify call, as the helpers below do.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private LayoutInflater inflater;

        SettingsAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;
            View view;

            // Each SettingItem.viewType maps to one layout and one holder class. A type not listed
            // here throws IllegalArgumentException when its row is first created.
            if (viewType == SettingItem.TYPE_TEXT) {
                view = inflater.inflate(R.layout.durec_setting_item_layout, parent, false);
                holder = new SettingItemViewHolder2(view);
            } else if (viewType == SettingItem.TYPE_VERSION) {
                view = inflater.inflate(R.layout.durec_setting_item_version_layout, parent, false);
                holder = new VersionViewHolder(view);
            } else if (viewType == SettingItem.TYPE_CARD) {
                view = inflater.inflate(R.layout.durec_setting_card_layout, parent, false);
                holder = new SettingItemViewHolder(view);
            } else if (viewType == SettingItem.TYPE_HEADER) {
                view = inflater.inflate(R.layout.durec_setting_title_layout, parent, false);
                holder = new BaseViewHolder(view);
            } else {
                throw new IllegalArgumentException("Unknown type: " + viewType);
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private void setItemSubtitle(int id, String subtitle) {
        // The id must map to a SettingTextItem present in itemsById. A missing id gives null, and
        // another item type fails the cast. The row is redrawn at its list position.
        SettingItem item = itemsById.get(id);
        ((SettingTextItem) item).subtitle = subtitle;

        int position = items.indexOf(item);
        settingsAdapter.notifyItemChanged(position);
    }

    private void setItemValueText(int id, String value) {
        SettingItem item = itemsById.get(id);
        ((SettingTextItem) item).valueText = value;

        int position = items.indexOf(item);
        settingsAdapter.notifyItemChanged(position);
    }

    private void updateSwitchState(int id, boolean on) {
        // Because instanceof is false for null, a missing or non-text row is skipped quietly. This
        // suits broadcasts that can arrive for rows not shown.
        SettingItem item = itemsById.get(id);
        // Rows that are not shown (or not switches) have nothing to redraw.
        if (item instanceof SettingTextItem) {
            ((SettingTextItem) item).checked = on;
            int position = items.indexOf(item);
            if (position != -1) {
                settingsAdapter.notifyItemChanged(position);
            }
        }
    }

    private void updateItemVisibility(
            SettingItem item, int id, int insertAfter, boolean show) {
        // The new row goes right after the anchor row insertAfter. An anchor not in the list gives
        // position -1, so the row goes to index 0. An existing row is never replaced, so the
        // freshly built item is dropped. Removal takes the row directly after the anchor, which
        // relies on the row still sitting in that slot.
        SettingItem after = itemsById.get(insertAfter);
        int position = items.indexOf(after);

        SettingItem existed = itemsById.get(id);
        if (show) {
            if (existed == null) {
                itemsById.put(id, item);
                items.add(position + 1, item);
                settingsAdapter.notifyItemInserted(position + 1);
            }
        } else {
            if (existed != null) {
                itemsById.remove(id);
                items.remove(position + 1);
                settingsAdapter.notifyItemRemoved(position + 1);
            }
        }
    }

    private SettingItem buildYoutubeItem() {
        return SettingItem.create(R.id.setting_item_ytb_logout)
                .setIconRes(R.drawable.durec_setting_item_ytb_logout_selector)
                .setTitle(getContext().getString(R.string.durec_log_out_youtube_account))
                .setValue(AppSettings.getYoutubeAccountName())
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logging out is refused with a toast while a live stream is running.
                        // Otherwise the confirm dialog is shown.
                        if (LiveStreamManager.getInstance(getContext()).isLive()) {
                            ToastUtils.show(R.string.durec_can_not_logout_warn);
                        } else {
                            showLogoutConfirm();
                        }
                    }
                });
    }

    private void showChoiceDialog(String[] options,
                                  int titleId,
                                  String selected,
                                  String[] disableds,
                                  OptionListDialog.OnItemClickListener<OptionItem> listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        showChoiceDialogWithSpacing(options, titleId, selected, disableds, listener, cancelListener, 0);
    }

    private void showChoiceDialogWithSpacing(String[] options,
                                             int titleId,
                                             String selected,
                                             String[] disableds,
                                             OptionListDialog.OnItemClickListener<OptionItem> listener,
                                             DialogInterface.OnCancelListener cancelListener,
                                             int spacing) {
        RadioOptionDialog dialog = new RadioOptionDialog(getContext());
        dialog.setListener(listener);
        dialog.setOnCancelListener(cancelListener);

        List<OptionItem> items = new ArrayList<>();
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                OptionItem item = new OptionItem();
                item.title = options[i];
                // Options are matched to the selection by label text. A label equal to selected is
                // marked selected. With no disableds every other option is unselected, and with
                // disableds only the labels listed there are marked disabled.
                if (TextUtils.equals(options[i], selected)) {
                    item.state = OptionItem.OptionState.STATE_SELECTED;
                } else {
                    if (disableds != null) {
                        List<String> disabled = Arrays.asList(disableds);
                        if (disabled.contains(options[i])) {
                            item.state = OptionItem.OptionState.STATE_DISABLED;
                        }
                    } else {
                        item.state = OptionItem.OptionState.STATE_UNSELECTED;
                    }
                }
                items.add(item);
            }
        }
        dialog.populate(R.layout.durec_settings_radiobtn, items);
        // A spacing of 0 or less leaves the dialog at its default height. Only the language dialog
        // passes a height.
        if (spacing > 0) {
            dialog.setHeight(spacing);
        }
        dialog.setTitleText(getString(titleId));
        dialog.show();
    }

    private void showChoiceDialogByResId(int optionsId,
                                         int titleId,
                                         String selected,
                                         String[] disableds,
                                         OptionListDialog.OnItemClickListener<OptionItem> listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        showChoiceDialog(getResources().getStringArray(optionsId),
                titleId, selected, disableds, listener, cancelListener);
    }

    private void showSubheadChoiceDialog(String[] options,
                                         List<String[]> subheads,
                                         int titleId,
                                         String selected,
                                         String[] disableds,
                                         OptionListDialog.OnItemClickListener<OptionItem> listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        RadioOptionDialog dialog = new RadioOptionDialog(getContext());
        dialog.setListener(listener);
        dialog.setOnCancelListener(cancelListener);

        List<OptionItem> items = new ArrayList<>();
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                OptionItem item = new OptionItem();
                item.title = options[i];
                if (TextUtils.equals(options[i], selected)) {
                    item.state = OptionItem.OptionState.STATE_SELECTED;
                } else {
                    if (disableds != null) {
                        List<String> disabled = Arrays.asList(disableds);
                        if (disabled.contains(options[i])) {
                            item.state = OptionItem.OptionState.STATE_DISABLED;
                        }
                    } else {
                        item.state = OptionItem.OptionState.STATE_UNSELECTED;
                    }
                }
                // Subheads are matched to options by index, and options without an entry get none.
                // An array of length 1 sets only the subhead, length 2 sets the subhead and
                // detail, and any other length is ignored. subheads must be non-null when options
                // is non-null, because size() is called on it.
                if (i < subheads.size()) {
                    String[] subhead = subheads.get(i);
                    if (subhead != null) {
                        if (subhead.length == 1) {
                            item.subhead = subhead[0];
                        } else if (subhead.length == 2) {
                            item.subhead = subhead[0];
                            item.detail = subhead[1];
                        }
                    }
                }
                items.add(item);
            }
        }
        dialog.populate(R.layout.durec_settings_subhead_radiobtn, items);
        dialog.setTitleText(getString(titleId));
        dialog.show();
    }

    private void showFeedbackDialog() {
        FeedbackDialog dialog = new FeedbackDialog(getContext());
        dialog.setSource("settings");
        dialog.show();
    }

    private void openAboutPage() {
        Intent intent = new Intent();
        intent.setClass(getContext(), DuAboutActivity.class);
        startActivity(intent);
    }

    private ImageView watermarkImage;
    private DuSwitchButton watermarkSwitch;

    private void showWatermarkDialog() {
        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.durec_water_mark_dialog, null);
        // The switch and image are kept in fields so the state receiver can update them when the
        // watermark is changed elsewhere while the dialog is open.
        watermarkSwitch = contentView.findViewById(R.id.watermark_switch);
        watermarkImage = contentView.findViewById(R.id.water_mark_gb);

        // Tapping anywhere on the row forwards to the switch, so the row and the switch share one
        // change path.
        contentView.findViewById(R.id.item_water_mark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watermarkSwitch != null) {
                    watermarkSwitch.performClick();
                }
            }
        });

        boolean opened = AppSettings.isWatermarkEnabled();
        watermarkSwitch.setChecked(opened);
        watermarkImage.setVisibility(opened ? View.VISIBLE : View.GONE);

        watermarkSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean ischecked) {
                if (ischecked) {
                    AppSettings.setWatermarkEnabled(true);
                } else {
                    AppSettings.setWatermarkEnabled(false);
                }
                updateWatermarkState(ischecked);
                if (ischecked) {
                    reportSettingClick("watermark_open", "settings");
                } else {
                    reportSettingClick("watermark_close", "settings");
                }
                // After any change made here, the auto-open watermark flag is set to true,
                // whichever way the switch went.
                AppSettings.setAutoOpenWatermarkEnabled(true);
            }
        });
        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(getActivity())
                .setTitle(R.string.durec_watermark)
                .setCustomView(contentView)
                .setCloseButtonVisible(true)
                .setCancelable(true);
        CustomDialog dialog = dialogBuilder.build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field stops the state receiver from setting a switch that belongs
                // to a closed dialog.
                watermarkSwitch = null;
            }
        });
        dialog.show();
    }

    private void updateWatermarkState(boolean state) {
        if (watermarkImage != null) {
            watermarkImage.setVisibility(state ? View.VISIBLE : View.GONE);
        }
        setItemSubtitle(R.id.setting_item_watermark,
                SettingsListBuilder.getWatermarkStatus(getContext()));
    }

    private String getRecordModeName() {
        String standard = getString(R.string.durec_setting_record_mode_standard);
        String basic = getString(R.string.durec_setting_record_mode_basic);

        // Encoder level 2 maps to basic. Level 0 and every other value map to standard, so an
        // unknown level shows as standard.
        int level = MediaRecordParams.getEncoderLevel();
        switch (level) {
            case 0:
                return standard;
            case 2:
                return basic;
            default:
                return standard;
        }
    }

    private void showRecordModeDialog() {
        String[] options = new String[2];
        options[0] = getString(R.string.durec_setting_record_mode_standard);
        options[1] = getString(R.string.durec_setting_record_mode_basic);
        String standardSubhead = getString(R.string.durec_setting_record_mode_standard_subtitle);
        String basicSubhead = getString(R.string.durec_setting_record_mode_basic_subtitle);
        List<String[]> subheads = new ArrayList<>(2);
        subheads.add(new String[]{standardSubhead});
        subheads.add(new String[]{basicSubhead});

        String selected = getRecordModeName();
        showSubheadChoiceDialog(options, subheads,
                R.string.durec_setting_record_mode, selected, null,
                new OptionListDialog.OnItemClickListener<OptionItem>() {
                    @Override
                    public void onItemClick(View view, int position, OptionItem item) {
                        // Position 0 sets encoder level 0 and marks the camera-background guide
                        // shown; position 1 sets level 2. The subtitle is then read back through
                        // getRecordModeName, so the row matches what was stored.
                        if (position == 0) {
                            MediaRecordParams.setEncoderLevel(0);
                            AppSettings.markRecordCameraBackgroundGuideShown();
                            reportSettingClick("record_mode_change", "stardard");
                        } else if (position == 1) {
                            MediaRecordParams.setEncoderLevel(2);
                            reportSettingClick("record_mode_change", "basic");
                        }
                        setItemSubtitle(R.id.setting_item_recordmode, getRecordModeName());
                    }
                }, null);
    }

    private void showOrientationDialog() {
        String[] options = new String[3];
        options[0] = getString(R.string.durec_auto);
        options[1] = getString(R.string.landscape);
        options[2] = getString(R.string.portrait);
        showChoiceDialog(options, R.string.durec_video_orientation,
                SettingsListBuilder.getOrientationSummary(getContext()), null,
                new OptionListDialog.OnItemClickListener<OptionItem>() {
                    @Override
                    public void onItemClick(View v, int position, OptionItem item) {
                        // Dialog positions 0, 1 and 2 map to the orientation modes passed to
                        // MediaRecordParams. The subtitle is reread from the builder after saving,
                        // so it shows the stored value.
                        if (position == 0) {
                            MediaRecordParams.setOrientationMode(100);
                        } else if (position == 1) {
                            MediaRecordParams.setOrientationMode(102);
                            reportEvent("video_orientation_landscape", new Bundle());
                        } else if (position == 2) {
                            MediaRecordParams.setOrientationMode(103);
                            reportEvent("video_orientation_portrait", new Bundle());
                        }
                        setItemSubtitle(R.id.setting_item_record_orientation,
                                SettingsListBuilder.getOrientationSummary(getContext()));
                    }
                }, null);
    }

    /**
     * Every settings event goes under the settings_details category with the given action and an
     * optional label.
     */
    private static void reportSettingClick(final String action, final String label) {
        ReportHelper.getInstance().reportEvent("settings_details", action, label);
    }

    private static void reportEvent(final String eventId, final Bundle bundle) {
        ReportHelper.reportEventData(eventId, bundle);
    }

    @Override
    public String getPageName() {
        return TAG;
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive while the fragment is not added. Without this check,
            // getContext and getString in the handlers below could run with no host.
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            // A mount change updates the save path and free space, then re-broadcasts
            // SAVE_LOCATION_CHANGED so other listeners see the new location.
            if (TextUtils.equals("com.tordefen.screenrecorder.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED", action)) {
                updateVideoLocation();

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                        new Intent("com.tordefen.screenrecorder.screen.recorder.action.SAVE_LOCATION_CHANGED"));
            } else if ("action_brush_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                updateSwitchState(R.id.setting_item_brush, enable);
            } else if ("action_gif_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_gif_enable", false);
                updateSwitchState(R.id.setting_item_gifrec, enable);
            } else if ("action_show_touch_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_show_touch_enable", false);
                updateSwitchState(R.id.setting_item_showtouch, enable);
            } else if (TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                // Closed and error both turn the camera switch off, opened turns it on, and any
                // other state string leaves it unchanged.
                if (TextUtils.equals(state, "state_closed")) {
                    updateSwitchState(R.id.setting_item_camera, false);
                } else if (TextUtils.equals(state, "state_opened")) {
                    updateSwitchState(R.id.setting_item_camera, true);
                } else if (TextUtils.equals(state, "state_error")) {
                    updateSwitchState(R.id.setting_item_camera, false);
                }
            } else if ("action_watermark_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_watermark_enable", false);
                // The dialog's switch is updated only while the watermark dialog is open. The row
                // subtitle is updated in either case.
                if (watermarkSwitch != null) {
                    watermarkSwitch.setChecked(enable);
                }
                updateWatermarkState(enable);
            } else if ("action_screenshot_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_screenshot_enable", false);
                updateSwitchState(R.id.setting_item_screenshot, enable);
            } else if ("com.tordefen.screenrecorder.screen.recorder.action.SHAKE_STOP_REC".equals(action)) {
                String status = SettingsListBuilder.getShakeStopStatus(getContext());
                setItemSubtitle(R.id.setting_item_shakestop, status);
            } else if ("action_youtube_login".equals(action)) {
                boolean on = intent.getBooleanExtra("extra_youtube_login", false);
                Logger.info(TAG, "YouTube Login:" + on);
                // The logout row is inserted or removed after the share row. When logged in, its
                // subtitle is then set to the stored account name.
                updateItemVisibility(buildYoutubeItem(),
                        R.id.setting_item_ytb_logout, R.id.setting_item_share, on);
                if (on) {
                    setItemSubtitle(R.id.setting_item_ytb_logout, AppSettings.getYoutubeAccountName());
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This unregisters the receiver registered in onCreateView, so it is never left registered
        // after the view is gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stateReceiver);
    }

    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tordefen.screenrecorder.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        filter.addAction("action_gif_enable_change");
        filter.addAction("action_show_touch_enable_change");
        filter.addAction("action_watermark_enable_change");
        filter.addAction("com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("com.tordefen.screenrecorder.screen.recorder.action.SHAKE_STOP_REC");
        filter.addAction("action_screenshot_enable_change");
        filter.addAction("action_youtube_login");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver, filter);
    }

    private void refreshVideoLocationItem() {
        // Any save location other than 0 counts as the SD card. For example, location 1 reads the
        // free space of the SD-card storage root and uses the SD-card label text.
        boolean inSdCard = AppSettings.getVideoSaveLocation() != 0;
        long freeSpace = inSdCard ? getSdcardAvailableSpace() : getInternalAvailableSpace();
        String item = formatStorageLabel(freeSpace, inSdCard);
        setItemSubtitle(R.id.setting_item_videolocation, item);
    }

    private void updateVideoLocation() {
        try {
            // The value text shows the current record directory. If that directory cannot be
            // resolved, a toast is shown and the subtitle refresh is skipped.
            setItemValueText(R.id.setting_item_videolocation, StoragePaths.getRecordMasterDir());
        } catch (StoragePaths.StorageDirException e) {
            ToastUtils.showLong(R.string.durec_cut_video_no_space);
            return;
        }
        refreshVideoLocationItem();
    }

    private void reportAthenaEntrance() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_page");
        bundle.putString("btn", "athena_entrance");
        ReportHelper.reportEventData("click", bundle);
    }

    private void showLogoutConfirm() {
        // The confirm dialog opens only while an account is logged in; otherwise nothing happens.
        if (YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
            LiveEventLogger.logYoutubeLogout();
            CustomDialog dialog = new CustomDialog(getContext());
            dialog.setTitleText(null);
            dialog.setCanceledOnTouchOutside(true);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.durec_dialog_emoji, null);
            view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.emoji_icon))
                    .setImageResource(R.drawable.durec_emoji_dialog_warn);
            view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            TextView msg = view.findViewById(R.id.emoji_message);
            msg.setText(R.string.durec_log_out_prompt);
            dialog.setCustomView(view);
            dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LiveEventLogger.logYoutubeLogoutConfirm();
                    logoutYoutubeLive();
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.durec_common_cancel, null);
            dialog.show();
        }
    }

    private void logoutYoutubeLive() {
        // The login manager is marked logged out and the platform choice is reset. A local
        // LIVE_LOGOUT broadcast then tells live-stream screens to update.
        YouTubeLoginManager.getInstance(getContext()).setLoggedOut(true);
        PlatformSelector.reset(getContext());
        Intent intent = new Intent("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

}
