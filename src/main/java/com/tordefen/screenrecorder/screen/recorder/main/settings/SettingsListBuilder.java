/*
 * Builds the settings screen as one flat list of SettingItem rows in four sections (video,
 * control, record tools, others). Each section is preceded by a header row only when it is
 * non-empty, and every row is then indexed by id. Row values and checked states are read from
 * MediaRecordParams, AppSettings and the feature settings classes once, while the rows are built.
 * Clicks, toggle requests and toggles are forwarded to a single SettingItemListener together with
 * the row's id, which is how the caller tells rows apart. The remaining static helpers format
 * labels and summaries for option lists and write a chosen option index or label back into
 * MediaRecordParams.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushSettings;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.SystemUICrashChecker;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;
import com.tordefen.screenrecorder.screen.recorder.main.storage.LanguageManager;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsListBuilder {
    /**
     * Single sink for all row events; each callback receives the id of the row that raised it,
     * such as R.id.setting_item_camera.
     */
    public interface SettingItemListener {
        /**
         * Called by plain row clicks, both from the anonymous listeners in this class and from the
         * named *ItemClickListener classes.
         */
        void onItemClicked(int id);

        /**
         * Called by DuSwitchButton click interceptors with the state the switch would move to; the
         * returned boolean is passed straight back to the switch.
         */
        boolean onItemToggleRequested(int id, boolean toState);

        /**
         * Called when a switch's checked state changes; for the inverted rows (hide float window,
         * no screenshot notification, hide home button) toState is the row's checked state, not
         * the value of the underlying setting.
         */
        void onItemToggled(int id, boolean toState);
    }

    /**
     * Thin pass-throughs to MediaRecordParams; isShowTouchesEnabled supplies the show-touches
     * row's initial checked state.
     */
    public static void setShowTouchesEnabled(boolean enabled) {
        MediaRecordParams.setShowTouchesEnabled(enabled);
    }

    public static boolean isShowTouchesEnabled() {
        return MediaRecordParams.isShowTouchesEnabled();
    }

    /**
     * Appends to list rather than replacing it, so anything already in list is kept and is indexed
     * into itemMap at the end along with the new rows. Both list and itemMap are owned by the
     * caller and filled in place.
     */
    static void addAllSettingItems(Context context, List<SettingItem> list,
                                   SparseArray<SettingItem> itemMap, final SettingItemListener listener) {
        // All four sections read their strings through the application context rather than the
        // passed one.
        final Context appCtx = context.getApplicationContext();

        // 首先添加视频相关设置
        List<SettingItem> videoItems = buildVideoItems(appCtx, listener);
        // A section gets its header row only when it has at least one item; an empty section adds
        // nothing to list, header included.
        if (videoItems.size() > 0) {
            // header
            list.add(SettingItem.createHeader(R.id.setting_item_videosettings).
                    setHeaderTitle(appCtx.getString(R.string.durec_video_settings)));
            list.addAll(videoItems);
        }

        // 然后添加控制设置
        List<SettingItem> controlItems = buildControlItems(appCtx, listener);
        // Same pattern for every section: the header is added first, then its rows, so each header
        // directly precedes its section.
        if (controlItems.size() > 0) {
            // header
            list.add(SettingItem.createHeader(R.id.setting_item_controlsettings).
                    setHeaderTitle(appCtx.getString(R.string.durec_control_settings)));
            list.addAll(controlItems);
        }

        // 添加录制工具
        List<SettingItem> toolItems = buildRecordToolItems(appCtx, listener);
        if (toolItems.size() > 0) {
            // header
            list.add(SettingItem.createHeader(R.id.setting_item_recordtools).
                    setHeaderTitle(appCtx.getString(R.string.durec_record_tools)));
            list.addAll(toolItems);
        }

        // 最后添加一些应用相关的设置
        List<SettingItem> otherItems = buildOtherItems(appCtx, listener);
        if (otherItems.size() > 0) {
            // header
            list.add(SettingItem.createHeader(R.id.setting_item_others).
                    setHeaderTitle(appCtx.getString(R.string.durec_common_others)));
            list.addAll(otherItems);
        }

        // 将所有的item都缓存在map中以便统一查找
        for (SettingItem item : list) {
            // Header rows are keyed by their section ids as well. SparseArray.put overwrites an
            // existing key, so if two rows shared an id, only the later one could be found.
            itemMap.put(item.id, item);
        }
    }

    /**
     * Builds the video section in display order; the system UI crash row is the only conditional
     * one.
     */
    static List<SettingItem> buildVideoItems(final Context appCtx, final SettingItemListener listener) {
        List<SettingItem> items = new ArrayList<>();

        // 分辨率
        items.add(SettingItem.create(R.id.setting_item_resolution)
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_resolution))
                .setValue(getCurrentResolution())
                .setOnClickListener(new View.OnClickListener() {
                    // Each row's listener hard-codes its own id; a copied row that keeps the old
                    // id would report its clicks as the original row.
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_resolution);
                    }
                }));

        // 视频码率
        items.add(SettingItem.create(R.id.setting_item_bitrate)
                .setIconRes(R.drawable.durec_settings_bitrate_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_bitrate))
                .setSubtitle(appCtx.getString(R.string.durec_setting_item_bitrate_subtitle))
                .setValue(getBitrateSummary(appCtx))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Bitrate and frame rate rows show a summary value and forward the click;
                        // the row itself does not change any setting.
                        listener.onItemClicked(R.id.setting_item_bitrate);
                    }
                }));

        // 视频帧率
        items.add(SettingItem.create(R.id.setting_item_framerate)
                .setIconRes(R.drawable.durec_settings_framerate_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_framerate))
                .setSubtitle(appCtx.getString(R.string.durec_setting_item_framerate_subtitle))
                .setValue(getFramerateSummary(appCtx))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_framerate);
                    }
                }));

        // 录制方向
        items.add(SettingItem.create(R.id.setting_item_record_orientation)
                .setIconRes(R.drawable.durec_settings_record_video_orientation_selector)
                .setTitle(appCtx.getString(R.string.durec_video_orientation))
                .setValue(getOrientationSummary(appCtx))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_record_orientation);
                    }
                }));

        // 录制音频
        items.add(SettingItem.create(R.id.setting_item_audioon)
                .setIconRes(R.drawable.durec_settings_mic_selector)
                .setSwitchable(true)
                .setChecked(isMicEnabled())
                .setTitle(appCtx.getString(R.string.durec_setting_record_audio))
                .setSubtitle(appCtx.getString(R.string.durec_internal_audio_recording_not_allow))
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // The audio switch has no click interceptor, so its changes go straight to
                    // onItemToggled without onItemToggleRequested being asked first.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_audioon, isChecked);
                    }
                }));

        // 设置视频文件保存位置
        items.add(SettingItem.create(R.id.setting_item_videolocation)
                .setIconRes(R.drawable.durec_settings_location_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_video_location))
                .setSubtitle(appCtx.getString(R.string.settings_video_path))
                .setValue(appCtx.getString(R.string.durec_video_resolution_standard))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The value text of the video location row is a fixed R.string value and
                        // is not read from any setting.
                        listener.onItemClicked(R.id.setting_item_videolocation);
                    }
                }));

        // 反色
        boolean isSystemUiInstalled = SystemUICrashChecker.isSystemUiPackageInstalled(appCtx);
        // isSystemUiInstalled drives two rows: the invert-colour row shows an arrow only when the
        // package is absent, and the repair row below is added only when it is present.
        items.add(SettingItem.create(R.id.setting_item_invertcolor)
                .setIconRes(R.drawable.durec_settings_invert_color_selector)
                .setSwitchable(true)
                .setChecked(MediaRecordParams.isInvertColorEnabled())
                .setTitle(appCtx.getString(R.string.durec_settings_invert_color))
                .setSubtitle(appCtx.getString(R.string.durec_settings_invert_color_subtitle))
                .setShowArrow(!isSystemUiInstalled)
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_invertcolor, isChecked);
                    }
                }));

        // With the repair row the section has eight rows; without it, seven.
        if (isSystemUiInstalled) {
            // 修复系统UI崩溃
            items.add(SettingItem.create(R.id.setting_item_sysuicrash)
                    .setIconRes(R.drawable.durec_settings_repair_system_ui_crash_selector)
                    .setTitle(appCtx.getString(R.string.durec_repair_system_ui_crash))
                    .setSubtitle(appCtx.getString(R.string.durec_allow_repair_system_ui_crash_prompt))
                    .setShowArrow(true)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClicked(R.id.setting_item_sysuicrash);
                        }
                    }));
        }

        return items;
    }

    /**
     * Builds the control section: nine rows, all added unconditionally.
     */
    static List<SettingItem> buildControlItems(final Context appCtx, final SettingItemListener listener) {
        List<SettingItem> items = new ArrayList<>();

        // 录制模式
        items.add(SettingItem.create(R.id.setting_item_recordmode)
                .setIconRes(R.drawable.durec_settings_record_mode_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_record_mode))
                .setValue(getRecordModeSummary(appCtx))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_recordmode);
                    }
                }));

        // 录制时隐藏悬浮窗
        items.add(SettingItem.create(R.id.setting_item_hidefloatwhenrec)
                .setIconRes(R.drawable.durec_settings_record_selector)
                .setSwitchable(true)
                .setChecked(!AppSettings.isShowFloatWindowWhileRecording())
                .setTitle(appCtx.getString(R.string.durec_setting_record_float_switch))
                .setSubtitle(appCtx.getString(R.string.durec_setting_item_record_float_subtitle))
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // Checked means the float window is hidden, so isChecked is the inverse of the
                    // AppSettings.isShowFloatWindowWhileRecording() value this row was built from.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_hidefloatwhenrec, isChecked);
                    }
                })
                .setOnClickListener(new View.OnClickListener() {
                    // Row clicks are consumed here without reaching the listener; for this row,
                    // only the switch reports changes.
                    @Override
                    public void onClick(View view) {
                        // 点击时不做处理
                    }
                }));

        // 摇一摇停止
        items.add(SettingItem.create(R.id.setting_item_shakestop)
                .setIconRes(R.drawable.durec_settings_shake_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_shake_to_stop))
                .setValue(getShakeStopStatus(appCtx))
                .setOnClickListener(new View.OnClickListener() {
                    // Shake-to-stop is a value row, not a switch: its on/off text comes from
                    // getShakeStopStatus, and a click is only forwarded as an id.
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_shakestop);
                    }
                }));

        // 只关闭悬浮窗
        items.add(SettingItem.create(R.id.setting_item_onlyclosefloat)
                .setIconRes(R.drawable.durec_settings_only_close_floating_window_selector)
                .setSwitchable(true)
                .setChecked(AppSettings.isOnlyCloseFloatWindow())
                .setTitle(appCtx.getString(R.string.durec_setting_item_no_close_app_title))
                .setSubtitle(appCtx.getString(R.string.durec_setting_item_no_close_app_subtitle))
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // Not inverted: the checked state mirrors AppSettings.isOnlyCloseFloatWindow()
                    // directly.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_onlyclosefloat, isChecked);
                    }
                }));

        // 截屏后不提示
        items.add(SettingItem.create(R.id.setting_item_screenshotnotnoti)
                .setIconRes(R.drawable.durec_settings_screenshot_notify_selector)
                .setSwitchable(true)
                .setChecked(!AppSettings.isScreenshotHeadsUpEnabled())
                .setTitle(appCtx.getString(R.string.durec_disable_notification_after_screen_shot))
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // The row is checked when isScreenshotHeadsUpEnabled is false, so isChecked
                    // carries the inverted meaning.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_screenshotnotnoti, isChecked);
                    }
                }));

        // 录制倒计时
        items.add(SettingItem.create(R.id.setting_item_countdown)
                .setIconRes(R.drawable.durec_settings_countdown_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_countdown))
                .setSubtitle(appCtx.getString(R.string.durec_setting_item_countdown_subtitle))
                .setValue(getCountdownSummary(appCtx))
                .setOnClickListener(new View.OnClickListener() {
                    // The value shows the stored countdown through getCountdownSummary, for
                    // example "3s", or the first durec_countdown entry when the countdown is 0.
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_countdown);
                    }
                }));

        // 隐藏首页录制按钮
        items.add(SettingItem.create(R.id.setting_item_homerec)
                .setIconRes(R.drawable.durec_settings_hide_homerec_selector)
                .setSwitchable(true)
                .setChecked(!AppSettings.isHomeRecordButtonShown())
                .setTitle(appCtx.getString(R.string.durec_setting_hide_homepage_recording_button))
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // The row is checked when isHomeRecordButtonShown is false, so
                    // isChecked carries the inverted meaning.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_homerec, isChecked);
                    }
                }));

        // 屏幕关闭后继续录制
        items.add(SettingItem.create(R.id.setting_item_srceenoffcontinue)
                .setIconRes(R.drawable.durec_settings_screenoff_continue_selector)
                .setSwitchable(true)
                .setChecked(MediaRecordParams.isKeepRecordingWhenScreenOff())
                .setTitle(appCtx.getString(R.string.durec_not_stop_record_when_screen_off))
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // Not inverted: the checked state mirrors
                    // MediaRecordParams.isKeepRecordingWhenScreenOff() directly.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_srceenoffcontinue, isChecked);
                    }
                }));

        // 来电后暂停录制
        items.add(SettingItem.create(R.id.setting_item_callerPauseRecording)
                .setIconRes(R.drawable.durec_settings_caller_pause_selector)
                .setSwitchable(true)
                .setChecked(MediaRecordParams.isPauseOnIncomingCall())
                .setTitle(appCtx.getString(R.string.durec_pause_record_when_incoming_call))
                .setShowArrow(true)
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // This row sets an arrow and a checked-change listener, but it has no
                    // OnClickListener and no click interceptor.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_callerPauseRecording, isChecked);
                    }
                }));

        return items;
    }

    /**
     * Record tools section: screenshot, camera, brush, GIF and show-touches switches, then the
     * watermark rows. The screenshot, camera, brush and GIF switches are guarded by
     * onItemToggleRequested.
     */
    static List<SettingItem> buildRecordToolItems(final Context appCtx, final SettingItemListener listener) {
        // The section always has eight rows: five switches followed by three watermark entries.
        List<SettingItem> items = new ArrayList<>();

        // 截屏
        items.add(SettingItem.create(R.id.setting_item_screenshot)
                .setIconRes(R.drawable.durec_settings_screenshot_selector)
                .setSwitchable(true)
                .setChecked(ScreenshotPrefs.isEnabled())
                .setTitle(appCtx.getString(R.string.durec_common_screenshot))
                .setCheckedChangeListener(new ScreenshotItemToggleListener(listener))
                .setClickInterceptor(new ScreenshotItemToggleInterceptor(listener)));

        // 摄像头
        items.add(SettingItem.create(R.id.setting_item_camera)
                .setIconRes(R.drawable.durec_settings_camera_selector)
                .setSwitchable(true)
                .setChecked(CameraSettings.isEnabled())
                .setTitle(appCtx.getString(R.string.durec_setting_camera))
                .setCheckedChangeListener(new CameraItemToggleListener(listener))
                .setClickInterceptor(new CameraItemToggleInterceptor(listener)));

        // 画笔
        items.add(SettingItem.create(R.id.setting_item_brush)
                .setIconRes(R.drawable.durec_settings_brush_selector)
                .setSwitchable(true)
                .setChecked(BrushSettings.isEnabled())
                .setTitle(appCtx.getString(R.string.durec_settings_brush))
                .setSubtitle(appCtx.getString(R.string.durec_settings_brush_subtitle))
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // The brush row uses anonymous classes that do what the named
                    // *ItemToggleListener and *ItemToggleInterceptor classes do for the other
                    // rows, with R.id.setting_item_brush as the id.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_brush, isChecked);
                    }
                })
                .setClickInterceptor(new DuSwitchButton.ClickInterceptor() {
                    @Override
                    public boolean onClickIntercept(boolean willBeChecked) {
                        // The listener's answer is returned to DuSwitchButton unchanged.
                        return listener.onItemToggleRequested(R.id.setting_item_brush, willBeChecked);
                    }
                }));

        // GIF录制
        items.add(SettingItem.create(R.id.setting_item_gifrec)
                .setIconRes(R.drawable.durec_settings_gifrecord_selector)
                .setSwitchable(true)
                .setChecked(GifFloatWindowManager.isEnabled())
                .setTitle(appCtx.getString(R.string.durec_gif_recorder))
                .setCheckedChangeListener(new GifRecItemToggleListener(listener))
                .setClickInterceptor(new GifRecItemToggleInterceptor(listener)));

        // 显示触摸
        items.add(SettingItem.create(R.id.setting_item_showtouch)
                .setIconRes(R.drawable.durec_settings_showtouch_selector)
                .setSwitchable(true)
                .setChecked(isShowTouchesEnabled())
                .setTitle(appCtx.getString(R.string.durec_setting_show_touches))
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    // Show touches has no interceptor; its initial state comes from
                    // isShowTouchesEnabled above.
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_showtouch, isChecked);
                    }
                }));

        // 水印
        items.add(SettingItem.create(R.id.setting_item_watermark)
                .setIconRes(R.drawable.durec_settings_watermark_selector)
                .setTitle(appCtx.getString(R.string.durec_watermark))
                .setValue(getWatermarkStatus(appCtx))
                .setOnClickListener(new WatermarkItemClickListener(listener)));

        // 个性化水印：录制与直播
        items.add(SettingItem.create(R.id.setting_item_watermark_record)
                .setIconRes(R.drawable.durec_settings_watermark_selector)
                .setTitle(appCtx.getString(R.string.durec_personalized_record_watermark))
                .setShowArrow(true)
                .setOnClickListener(new WatermarkRecordItemClickListener(listener)));
        // The record and live watermark rows share one icon and differ only in id, title and
        // listener class.
        items.add(SettingItem.create(R.id.setting_item_watermark_live)
                .setIconRes(R.drawable.durec_settings_watermark_selector)
                .setTitle(appCtx.getString(R.string.durec_personalized_live_watermark))
                .setShowArrow(true)
                .setOnClickListener(new WatermarkLiveItemClickListener(listener)));

        return items;
    }

    /**
     * Other section: live quiz, language, edit shortcut, update, FAQ, feedback, rate us, YouTube
     * channel, Facebook page, share, about. The rate-us subtitle is passed as null unless
     * AppSettings.isRatingEnabled().
     */
    static List<SettingItem> buildOtherItems(final Context appCtx, final SettingItemListener listener) {
        // Ten rows, or eleven when the feedback entry is shown.
        List<SettingItem> items = new ArrayList<>();

        // 直播答题
        items.add(SettingItem.create(R.id.setting_item_athena_personal)
                .setIconRes(R.drawable.durec_settings_athena_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_athena_personal))
                .setShowArrow(true)
                .setOnClickListener(v -> onAthenaPersonalClick(listener, v)));

        // 语言
        items.add(SettingItem.create(R.id.setting_item_language)
                .setIconRes(R.drawable.durec_setting_item_language_selector)
                .setTitle(appCtx.getString(R.string.durec_languages))
                .setValue(LanguageManager.getCurrentLanguageName())
                .setOnClickListener(new View.OnClickListener() {
                    // The language value is the current language name from LanguageManager, read
                    // once at build time.
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_language);
                    }
                }));

        // 编辑快捷方式
        items.add(SettingItem.create(R.id.setting_item_editshortcut)
                .setIconRes(R.drawable.durec_settings_edit_shortcut_selector)
                .setTitle(appCtx.getString(R.string.durec_video_edit_shortcut))
                .setOnClickListener(new EditShortcutItemClickListener(listener)));

        // 检查更新
        items.add(SettingItem.create(R.id.setting_item_update)
                .setIconRes(R.drawable.durec_settings_update_selector)
                .setTitle(appCtx.getString(R.string.durec_update))
                .setOnClickListener(new UpdateItemClickListener(listener)));

        // 常见问题
        items.add(SettingItem.create(R.id.setting_item_faq)
                .setIconRes(R.drawable.durec_settings_faq_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_faq))
                .setShowArrow(true)
                .setOnClickListener(new FaqItemClickListener(listener)));

        // 反馈：the data pipe can hide this entry
        if (AppSettings.isFeedbackEntryShown()) {
            // When AppSettings.isFeedbackEntryShown() is false, this row is absent from both list
            // and itemMap, so a lookup of R.id.setting_item_feedback in itemMap returns null.
            items.add(SettingItem.create(R.id.setting_item_feedback)
                    .setIconRes(R.drawable.durec_settings_feedback_selector)
                    .setTitle(appCtx.getString(R.string.durec_feedback))
                    .setOnClickListener(new FeedbackItemClickListener(listener)));
        }

        // 评价我们
        items.add(SettingItem.create(R.id.setting_item_rateus)
                .setIconRes(R.drawable.durec_settings_rate_us_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_item_rate_us))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_rateus);
                    }
                })
                .setSubtitle(AppSettings.isRatingEnabled() ?
                        appCtx.getString(R.string.durec_setting_item_rate_us_subtitle) : null));

        // YouTube频道
        items.add(SettingItem.create(R.id.setting_item_youtubetunnel)
                .setIconRes(R.drawable.durec_icon_youtube_selector)
                .setTitle(appCtx.getString(R.string.durec_common_youtube))
                .setOnClickListener(new YoutubeTunnelItemClickListener(listener)));

        // Facebook主页
        items.add(SettingItem.create(R.id.setting_item_praisefacebook)
                .setIconRes(R.drawable.durec_settings_facebook_selector)
                .setTitle(appCtx.getString(R.string.durec_common_facebook))
                .setOnClickListener(new PraisefacebookItemClickListener(listener)));

        // 分享应用
        items.add(SettingItem.create(R.id.setting_item_share)
                .setIconRes(R.drawable.durec_settings_share_app_selector)
                .setTitle(appCtx.getString(R.string.durec_setting_item_share_app_subtitle, appCtx.getString(R.string.app_name)))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_share);
                    }
                }));

        // 关于
        items.add(SettingItem.create(R.id.setting_item_about)
                .setIconRes(R.drawable.durec_settings_about_selector)
                .setTitle(appCtx.getString(R.string.durec_menu_about))
                .setShowArrow(true)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClicked(R.id.setting_item_about);
                    }
                }));

        return items;
    }

    /**
     * Target of the lambda on the athena row; the View is unused, and only the fixed id is
     * reported.
     */
    static final void onAthenaPersonalClick(SettingItemListener listener, View view) {
        listener.onItemClicked(R.id.setting_item_athena_personal);
    }

    /**
     * Builds one label per resolution option from the pair's second value, so a pair (1280, 720)
     * gives "720p". Labels keep the order of getResolutionOptions(), so label i matches
     * setResolutionAt(i).
     */
    static String[] getResolutionLabels() {
        List<Pair<Integer, Integer>> options = MediaRecordParams.getResolutionOptions();
        // The options are copied into a raw Pair array before the loop; an empty option list gives
        // an empty label array.
        Pair[] optionArray = new Pair[options.size()];
        options.toArray(optionArray);
        String[] labels = new String[optionArray.length];
        for (int i = 0; i < optionArray.length; i++) {
            labels[i] = optionArray[i].second + "p";
        }
        return labels;
    }

    /**
     * Prefers the stored resolution, falls back to the current one, and returns "" if both are
     * null. It uses the smaller side, so (1920, 1080) and (1080, 1920) both read "1080p".
     */
    static String getCurrentResolution() {
        Pair<Integer, Integer> resolution = MediaRecordParams.getStoredVideoResolution();
        if (resolution == null) {
            resolution = MediaRecordParams.getVideoResolution();
        }
        return resolution != null ? Math.min(resolution.first, resolution.second) + "p" : "";
    }

    /**
     * index must be valid for getResolutionOptions(), otherwise get throws. The options are
     * fetched once, so setVideoResolution and then applyAutoPreset both receive the same pair, in
     * that order.
     */
    static void setResolutionAt(int index) {
        List<Pair<Integer, Integer>> options = MediaRecordParams.getResolutionOptions();
        MediaRecordParams.setVideoResolution(options.get(index));
        MediaRecordParams.applyAutoPreset(options.get(index));
    }

    /**
     * Labels follow the order of getBitrateOptions(), so index i here is the index setBitrateAt
     * expects; each value goes through formatBitrate.
     */
    static String[] getBitrateLabels(Context context) {
        List<Integer> options = MediaRecordParams.getBitrateOptions();
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = formatBitrate(context, options.get(i));
        }
        return labels;
    }

    /**
     * The options list is re-read on every call, and an out-of-range index makes get throw.
     */
    static void setBitrateAt(int index) {
        MediaRecordParams.setVideoBitrate(MediaRecordParams.getBitrateOptions().get(index));
    }

    /**
     * Summary for the stored bitrate; a stored 0 shows the auto-recommend text.
     */
    static String getBitrateSummary(Context context) {
        int currentVideoBitrate = MediaRecordParams.getStoredVideoBitrate();
        return formatBitrate(context, currentVideoBitrate);
    }

    /**
     * 0 means auto and shows durec_auto_recommend. Whole megabits print as an integer, so 8000000
     * gives "8 Mbps"; any other value uses float division, so 2500000 gives "2.5 Mbps".
     */
    static String formatBitrate(Context context, int bitrate) {
        return bitrate == 0 ? context.getString(R.string.durec_auto_recommend) :
                bitrate % 1000000 == 0 ?
                        bitrate / 1000000 + " Mbps" : bitrate / 1000000f + " Mbps";
    }

    /**
     * Same index contract as getBitrateLabels, applied to getFrameRateOptions().
     */
    static String[] getFramerateLabels(Context context) {
        List<Integer> options = MediaRecordParams.getFrameRateOptions();
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = formatFramerate(context, options.get(i));
        }
        return labels;
    }

    /**
     * The stored frame rate, formatted by formatFramerate, with 0 showing the auto text.
     */
    static String getFramerateSummary(Context context) {
        int currentFramerate = MediaRecordParams.getStoredVideoFrameRate();
        return formatFramerate(context, currentFramerate);
    }

    /**
     * index comes from getFramerateLabels; an out-of-range value makes get throw.
     */
    static void setFramerateAt(int index) {
        MediaRecordParams.setVideoFrameRate(MediaRecordParams.getFrameRateOptions().get(index));
    }

    /**
     * 0 maps to the auto-recommend text; any other value is printed as is, so 30 gives "30 FPS".
     */
    static String formatFramerate(Context context, int framerate) {
        return framerate == 0 ? context.getString(R.string.durec_auto_recommend) : framerate + " FPS";
    }

    /**
     * Takes column 0 of each LanguageManager.LANGUAGES row, keeping the row order.
     */
    static String[] getLanguageNames() {
        String[] labels = new String[LanguageManager.LANGUAGES.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = LanguageManager.LANGUAGES[i][0];
        }
        return labels;
    }

    /**
     * Inverse of formatCountdown. Null input yields 0, and so does text containing the first
     * durec_countdown entry, which is the label formatCountdown uses for 0.
     */
    static int parseCountdown(Context context, final String selectionText) {
        int countdown = 0;
        if (selectionText != null) {
            if (!selectionText.contains(context.getResources().getStringArray(R.array.durec_countdown)[0])) {
                try {
                    // replace removes every "s", not only a trailing one: "3s" becomes 3, and text
                    // that is still not a number falls into the catch and yields 0.
                    countdown = Integer.parseInt(selectionText.replace("s", ""));
                } catch (NumberFormatException e) {
                    countdown = 0;
                }
            }
        }
        Logger.info("settingdh", " countdown:" + countdown);
        return countdown;
    }

    static String getCountdownSummary(Context context) {
        int currentCountdownSeconds = MediaRecordParams.getCountdownSeconds();
        return formatCountdown(context, currentCountdownSeconds);
    }

    /**
     * The argument is label text, not an index, so it has to match formatCountdown's output to
     * round-trip; for example, "5s" stores 5.
     */
    static void setCountdownFromString(Context context, String countdownLabel) {
        int countdown = parseCountdown(context, countdownLabel);
        MediaRecordParams.setCountdownSeconds(countdown);
    }

    /**
     * 0 maps to the first durec_countdown entry, and any other value to seconds with an "s"
     * suffix, so 10 gives "10s". Negative values get no special case: -1 gives "-1s".
     */
    static String formatCountdown(Context context, int countdown) {
        String text = "";
        if (countdown == 0) {
            text = context.getResources().getStringArray(R.array.durec_countdown)[0];
        } else {
            text = countdown + "s";
        }
        return text;
    }

    /**
     * Pass-throughs to the MediaRecordParams audio flag; isMicEnabled supplies the audio row's
     * initial checked state.
     */
    static void setAudioRecordEnabled(boolean enabled) {
        MediaRecordParams.setAudioRecordEnabled(enabled);
    }

    static boolean isMicEnabled() {
        return MediaRecordParams.isAudioRecordEnabled();
    }

    /**
     * Picks between the enabled and disabled strings according to
     * AppSettings.isWatermarkEnabled().
     */
    static String getWatermarkStatus(Context context) {
        return AppSettings.isWatermarkEnabled() ? context.getString(R.string.durec_watermark_enabled) :
                context.getString(R.string.durec_watermark_disabled);
    }

    /**
     * Reuses the watermark enabled and disabled strings as on/off text for shake-to-stop.
     */
    static String getShakeStopStatus(Context context) {
        return AppSettings.isShakeToStopEnabled() ? context.getString(R.string.durec_watermark_enabled) :
                context.getString(R.string.durec_watermark_disabled);
    }

    /**
     * Returns the built-in channel URL unless data pipe entry 9 holds JSON with a "channel" value.
     */
    static String getYoutubeChannelUrl() {
        String url = "https://www.youtube.com/channel/UCexamplechannel0000000000";
        String youtubeInfo = DataPipeManager.getInstance().getPipeData(9);
        // Empty or null pipe data keeps the default without any parsing.
        if (!TextUtils.isEmpty(youtubeInfo)) {
            // parse url
            try {
                JSONObject json = new JSONObject(youtubeInfo);
                // A malformed payload or a missing "channel" key throws JSONException, which
                // leaves url at the default.
                url = json.getString("channel");
            } catch (JSONException e) {
                // ignore
            }
        }
        return url;
    }

    /**
     * Only encoder level 2 shows the basic label; 0, 1 and any other value show the standard
     * label.
     */
    static String getRecordModeSummary(Context context) {
        String normModel = context.getString(R.string.durec_setting_record_mode_standard);
        String basicModel = context.getString(R.string.durec_setting_record_mode_basic);
        String model = normModel;
        int level = MediaRecordParams.getEncoderLevel();
        if (level != 0) {
            if (2 == level) {
                model = basicModel;
            }
        }
        return model;
    }

    /**
     * Mode 102 shows landscape, 103 shows portrait, and every other value shows the auto text.
     */
    static String getOrientationSummary(Context context) {
        int mode = MediaRecordParams.getOrientationMode();
        return 102 == mode ?
                context.getString(R.string.landscape) :
                103 == mode ?
                        context.getString(R.string.portrait) : context.getString(R.string.durec_auto);
    }
}
