/*
 * Shows a floating overlay dialog that lists six recording tools (screenshot, camera, brush, GIF,
 * show touches, watermark) as switch rows in a RecyclerView. One instance is created lazily by
 * show(). Its constructor builds a list of maps describing the rows, hands that list to the inner
 * adapter and registers a local broadcast receiver. The dialog's dismiss listener clears the
 * instance, the static showing flag and the receiver. Flipping a switch runs a per-row listener
 * that toggles the feature, reports an analytics event and sometimes closes the toolbox. Broadcast
 * updates write into the same maps the adapter reads, then rebind only that row with a payload.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.toolbox;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushManager;
import com.tordefen.screenrecorder.screen.recorder.main.settings.SettingsListBuilder;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.ui.OverlayDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance lives for one dialog lifetime, so the first show() after a dismissal builds a
 * fresh dialog and re-reads every feature's current state.
 */
public class ToolboxManager {

    private final Context context;
    private OverlayDialog dialog;
    private RecyclerView recyclerView;
    /**
     * Row descriptors in display order, and the same list object the adapter holds. Keys are
     * whitch (row id), icon, text, switch (a Boolean state) and, for the camera, brush, touch and
     * watermark rows only, listener.
     */
    private List<Map<String, Object>> items;

    /**
     * Set to true in show() after the dialog is added, and set back to false only by the dialog's
     * dismiss listener, not by dismiss() itself.
     */
    private static boolean showing = false;
    /**
     * Cleared in the dismiss listener, so the next show() constructs a new manager.
     */
    private static ToolboxManager instance;

    /**
     * Returns the value just assigned.
     */
    static boolean setShowing(boolean show) {
        return ToolboxManager.showing = show;
    }

    // Keeps the switches in sync when features are toggled from elsewhere
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Opened and closed states both re-read CameraWindowManager.isShowing() instead of
            // trusting the state string, so the switch follows the real window. An error forces
            // the switch off, and any other state is ignored.
            if (TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed") ||
                        TextUtils.equals(state, "state_opened")) {
                    CameraWindowManager cameraWindowManager = CameraWindowManager.getInstance(ToolboxManager.this.context);
                    boolean isShowing = cameraWindowManager.isShowing();
                    updateSwitch(isShowing, CAMERA_INDEX);
                } else if (TextUtils.equals(state, "state_error")) {
                    updateSwitch(false, CAMERA_INDEX);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A missing extra reads as false, which turns the row's switch off.
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                updateSwitch(enable, BRUSH_INDEX);
            } else if (TextUtils.equals(action, "action_gif_enable_change")) {
                boolean enable = intent.getBooleanExtra("extra_gif_enable", false);
                updateSwitch(enable, GIF_INDEX);
            } else if (TextUtils.equals(action, "action_screenshot_enable_change")) {
                boolean enable = intent.getBooleanExtra("extra_screenshot_enable", false);
                updateSwitch(enable, SCREENSHOT_INDEX);
            }
        }
    };

    /**
     * These match the insertion order in createItems: screenshot 0, camera 1, brush 2, gif 3.
     * Touch (4) and watermark (5) have no index because no broadcast updates them.
     */
    private static final int SCREENSHOT_INDEX = 0;
    private static final int CAMERA_INDEX = 1;
    private static final int BRUSH_INDEX = 2;
    private static final int GIF_INDEX = 3;

    /**
     * Creation uses a check, a lock on the class and a second check, so concurrent first calls
     * build one manager. Every call then re-adds the dialog to the window and marks it showing.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (ToolboxManager.class) {
                if (instance == null) {
                    instance = new ToolboxManager(context);
                }
            }
        }
        if (instance.dialog != null) {
            instance.dialog.addToWindow();
            setShowing(true);
        }
    }

    /**
     * Only removes the dialog from the window. The showing flag, instance and receiver are reset
     * in the dismiss listener set up in the constructor.
     */
    public static void dismiss() {
        if (instance != null && instance.dialog != null) {
            instance.dialog.removeFromWindow();
        }
    }

    public static boolean isShowing() {
        return showing;
    }

    /**
     * Order matters here: items are built before the adapter that reads them, and the receiver is
     * registered last, once the list and adapter exist for updateSwitch.
     */
    private ToolboxManager(Context context) {
        this.context = context;
        dialog = new OverlayDialog(context);
        dialog.setTitle(context.getResources().getString(R.string.durec_record_toolbox));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setOnDismissListener(new OverlayDialog.OnOverlayDismissListener() {
            @Override
            public void onDismiss(OverlayDialog dialog) {
                Logger.info("ToolsDialog", "toolbox dismiss");
                // Unregistering here pairs with the registration at the end of the constructor,
                // once per instance.
                setShowing(false);
                instance = null;
                unregisterReceivers();
            }
        });
        recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Switch states are read once, at construction; later changes reach the rows only through
        // the receiver or the user's own taps.
        items = createItems(context.getResources());
        recyclerView.setAdapter(new ToolboxAdapter(items));
        dialog.setView(recyclerView);
        registerReceivers();
    }

    /**
     * Each row is a HashMap with capacity 4. The screenshot and gif rows carry no listener because
     * the adapter gives them animating listeners chosen by their whitch value.
     */
    private List<Map<String, Object>> createItems(Resources resources) {
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> screenshot = new HashMap<>(4);
        screenshot.put("whitch", "screenshot");
        screenshot.put("icon", resources.getDrawable(R.drawable.durec_settings_screenshot_selector));
        screenshot.put("text", resources.getString(R.string.durec_common_screenshot));
        screenshot.put("switch", ScreenshotPrefs.isEnabled());
        data.add(screenshot);
        Map<String, Object> camera = new HashMap<>(4);
        camera.put("whitch", "camera");
        camera.put("icon", resources.getDrawable(R.drawable.durec_settings_camera_selector));
        camera.put("text", resources.getString(R.string.durec_guide_camera));
        // The camera switch starts from whether the camera window is currently shown, not from a
        // stored preference.
        camera.put("switch", CameraWindowManager.getInstance(context).isShowing());
        // The adapter wraps this in CameraSwitchListener, so the call is followed by a one-second
        // lock on the switch.
        camera.put("listener", new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                if (isChecked) {
                    openCamera();
                } else {
                    CameraWindowManager.getInstance(context).hide();
                    trackEvent("camera_close");
                }
            }
        });
        data.add(camera);
        Map<String, Object> brush = new HashMap<>(4);
        brush.put("whitch", "brush");
        brush.put("icon", resources.getDrawable(R.drawable.durec_settings_brush_selector));
        brush.put("text", resources.getString(R.string.durec_settings_brush));
        brush.put("switch", BrushManager.isBrushEnabled());
        // Turning the brush on also closes the toolbox; turning it off leaves the toolbox open.
        brush.put("listener", new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                if (isChecked) {
                    BrushManager.showDrawingBrush(context);
                    trackEvent("draw_open");
                    dismiss();
                } else {
                    BrushManager.hideDrawingBrush(context);
                    trackEvent("draw_close");
                }
            }
        });
        data.add(brush);
        Map<String, Object> gif = new HashMap<>(4);
        gif.put("whitch", "gif");
        gif.put("icon", resources.getDrawable(R.drawable.durec_settings_gifrecord_selector));
        gif.put("text", resources.getString(R.string.durec_gif_recorder));
        gif.put("switch", GifFloatWindowManager.isEnabled());
        data.add(gif);
        Map<String, Object> touch = new HashMap<>(4);
        touch.put("whitch", "touch");
        touch.put("icon", resources.getDrawable(R.drawable.durec_settings_showtouch_selector));
        touch.put("text", resources.getString(R.string.durec_setting_show_touches));
        touch.put("switch", SettingsListBuilder.isShowTouchesEnabled());
        touch.put("listener", new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // The stored setting always follows isChecked. The show_touches preference gets 1
                // only when the switch is checked and isCenterShowing() returns true. For example,
                // checking the switch while it returns false stores true but writes 0.
                SettingsListBuilder.setShowTouchesEnabled(isChecked);
                if (isChecked && FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isCenterShowing()) {
                    PrefsUtils.putInt(context, "show_touches", 1);
                } else {
                    PrefsUtils.putInt(context, "show_touches", 0);
                }
                Intent intent = new Intent("action_show_touch_enable_change");
                intent.putExtra("extra_show_touch_enable", isChecked);
                // The broadcast carries isChecked whatever was written to the preference. This
                // class does not listen for it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                if (isChecked) {
                    trackEvent("touch_open");
                } else {
                    trackEvent("touch_close");
                }
            }
        });
        data.add(touch);
        Map<String, Object> water = new HashMap<>(4);
        water.put("whitch", "watermark");
        water.put("icon", resources.getDrawable(R.drawable.durec_settings_watermark_selector));
        water.put("text", resources.getString(R.string.durec_watermark));
        water.put("switch", AppSettings.isWatermarkEnabled());
        water.put("listener", new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                AppSettings.setWatermarkEnabled(isChecked);
                Intent intent = new Intent("action_watermark_enable_change");
                intent.putExtra("extra_watermark_enable", isChecked);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                if (isChecked) {
                    trackEvent("watermark_open");
                } else {
                    trackEvent("watermark_close");
                }
                // Runs for both on and off, so any change from the toolbox sets the auto-open flag
                // to true.
                AppSettings.setAutoOpenWatermarkEnabled(true);
            }
        });
        data.add(water);
        return data;
    }

    private void openCamera() {
        CameraWindowManager.getInstance(context).show();
        trackEvent("camera_open");
    }

    /**
     * Every toolbox event shares the settings_details category and the toolbox source; only the
     * action name varies.
     */
    private void trackEvent(String extra) {
        ReportHelper.getInstance().reportEvent("settings_details", extra, "toolbox");
    }

    /**
     * index must be one of the *_INDEX constants. The call is a no-op until the list and adapter
     * exist.
     */
    private void updateSwitch(boolean isChecked, int index) {
        // Broadcasts that arrive before the adapter is attached are dropped, not queued.
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        // Compares against GIF_INDEX, the highest index, so once this passes, any *_INDEX constant
        // is a valid position.
        if (items == null || items.size() <= GIF_INDEX) {
            return;
        }
        // The map is written first so that a later full bind, such as a recycled row scrolling
        // back, shows the same state as the payload bind.
        items.get(index).put("switch", isChecked);
        // The Boolean payload makes the adapter only set the toggle. For example, a brush
        // broadcast with true stores true in items[2] and calls notifyItemChanged(2, true), which
        // checks row 2's switch.
        recyclerView.getAdapter().notifyItemChanged(index, isChecked);
    }

    /**
     * Listens only for the four actions the receiver handles. The touch and watermark broadcasts
     * this class sends are not in the filter.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        filter.addAction("action_gif_enable_change");
        filter.addAction("action_screenshot_enable_change");
        // LocalBroadcastManager delivers only intents sent within this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    /**
     * Holds the outer list by reference, so values written by updateSwitch are what full binds
     * read.
     */
    private class ToolboxAdapter extends RecyclerView.Adapter {

        private final List<Map<String, Object>> items;

        public ToolboxAdapter(List<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached, as RecyclerView
            // requires.
            View view = LayoutInflater.from(context).inflate(R.layout.durec_toolbox_dialog_content_layout, parent, false);
            return new ViewHolder(view);
        }

        // A payload carries only the new switch state
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            // An empty payload list means a full bind. Otherwise only the last payload is read,
            // and it must be the Boolean sent by updateSwitch.
            if (payloads == null || payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                ((ViewHolder) holder).toggle.setChecked((boolean) payloads.get(payloads.size() - 1));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A full bind sets icon, text and switch state first, then attaches a new listener for
            // the row.
            final Map<String, Object> item = items.get(position);
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.icon.setImageDrawable((Drawable) item.get("icon"));
            viewHolder.title.setText((String) item.get("text"));
            viewHolder.toggle.setChecked(((boolean) item.get("switch")));
            // Null for the screenshot and gif rows, which get their own listeners below.
            DuSwitchButton.CheckedChangeListener listener = (DuSwitchButton.CheckedChangeListener) item.get("listener");
            if (TextUtils.equals((String) item.get("whitch"), "camera")) {
                // The camera listener is wrapped, so the row's own action runs before the switch
                // is locked.
                viewHolder.toggle.setOnCheckedChangeListener(new CameraSwitchListener(viewHolder.toggle, listener));
            } else if (TextUtils.equals((String) item.get("whitch"), "gif")) {
                // The row icon serves as the anchor; its screen location is where the slide
                // animation starts.
                viewHolder.toggle.setOnCheckedChangeListener(new GifSwitchListener(viewHolder.icon));
            } else if (TextUtils.equals((String) item.get("whitch"), "screenshot")) {
                viewHolder.toggle.setOnCheckedChangeListener(new ScreenshotSwitchListener(viewHolder.icon));
            } else {
                viewHolder.toggle.setOnCheckedChangeListener(listener);
            }
            // A tap on the row counts as a tap on the switch only while the switch is enabled, so
            // the camera's one-second lock also blocks row taps.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.toggle.isEnabled()) {
                        viewHolder.toggle.performClick();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the icon, text and switch views by id in the row layout once per holder.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            private final View root;
            public final ImageView icon;
            public final TextView title;
            public final DuSwitchButton toggle;

            public ViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.text);
                toggle = itemView.findViewById(R.id.switchbtn);
            }
        }

        // Disables the switch for a second after each toggle
        class CameraSwitchListener implements DuSwitchButton.CheckedChangeListener {
            private final View view;
            private final DuSwitchButton.CheckedChangeListener listener;

            CameraSwitchListener(View view, DuSwitchButton.CheckedChangeListener listener) {
                this.view = view;
                this.listener = listener;
            }

            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // The item's listener runs first; the switch passed in as view is then disabled,
                // and re-enabling is posted to that view's message queue after 1000 ms.
                listener.onCheckedChanged(button, isChecked);
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 1000);
            }
        }

        /**
         * A new instance, with its own FloatingWindow, is created on every full bind of the gif
         * row.
         */
        class GifSwitchListener implements DuSwitchButton.CheckedChangeListener {
            private View anchor;
            private ImageView animIcon;
            private FloatingWindow floatWindow;

            GifSwitchListener(View anchor) {
                Context context = anchor.getContext();
                this.anchor = anchor;
                // Anonymous subclass whose report name is null.
                floatWindow = new FloatingWindow(context) {
                    @Override
                    protected String getReportName() {
                        return null;
                    }
                };
                // The window is sized to the whole screen so the icon can be placed at the
                // anchor's screen coordinates.
                floatWindow.setHeight(WindowUtils.getScreenHeight(context));
                floatWindow.setWidth(WindowUtils.getScreenWidth(context));
                View view = LayoutInflater.from(context).inflate(R.layout.durec_layout_gif_float_anim, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                animIcon = view.findViewById(R.id.durec_gif_icon);
                floatWindow.setContentView(view);
            }

            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                if (isChecked) {
                    // The sequence is: show the window, place the icon at the anchor, save (0,
                    // anchor y) as the GIF window position, then slide for 500 ms.
                    Point initPosition = WindowUtils.getViewLocation(anchor);
                    floatWindow.show();
                    Logger.info("ToolsDialog", "x:" + initPosition.x + " y:" + initPosition.y);
                    animIcon.setX(initPosition.x);
                    animIcon.setY(initPosition.y);
                    animIcon.setVisibility(View.VISIBLE);
                    // The saved x is always 0, and only y comes from the anchor.
                    GifFloatWindowManager.setSavedPosition(0, initPosition.y);
                    ViewPropertyAnimator animation = animIcon.animate();
                    // setX stored the anchor position as a translation, so this slides the icon
                    // toward an offset of 20 px from its layout position.
                    animation.translationX(20f);
                    animation.setDuration(500);
                    animation.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                    animation.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Enabling GIF recording, reporting and closing the toolbox all wait
                            // until the slide finishes.
                            floatWindow.dismiss();
                            GifFloatWindowManager.enable(context);
                            trackEvent("gif_open");
                            dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animation.start();
                } else {
                    // Turning the row off is immediate: no animation, and the toolbox stays open.
                    GifFloatWindowManager.disable(context);
                    trackEvent("gif_close");
                }
            }
        }

        /**
         * Works like GifSwitchListener, but drives the screenshot feature and builds its animation
         * view in code.
         */
        class ScreenshotSwitchListener implements DuSwitchButton.CheckedChangeListener {
            private View anchor;
            private ImageView animIcon;
            private FloatingWindow floatWindow;

            ScreenshotSwitchListener(View anchor) {
                Context context = anchor.getContext();
                this.anchor = anchor;
                floatWindow = new FloatingWindow(context) {
                    @Override
                    protected String getReportName() {
                        return null;
                    }
                };
                floatWindow.setHeight(WindowUtils.getScreenHeight(context));
                floatWindow.setWidth(WindowUtils.getScreenWidth(context));
                // A FrameLayout holding a wrap-content ImageView puts the icon at the top-left, so
                // its layout position is 0 and the slide ends 20 px from the left edge. An anchor
                // at x 900 therefore slides to x 20.
                FrameLayout contentView = new FrameLayout(context);
                contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                animIcon = new ImageView(context);
                animIcon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                animIcon.setImageResource(R.drawable.durec_screenshot_float_anim_icon);
                contentView.addView(animIcon);
                floatWindow.setContentView(contentView);
            }

            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                if (isChecked) {
                    Point initPosition = WindowUtils.getViewLocation(anchor);
                    floatWindow.show();
                    Logger.info("ToolsDialog", "x:" + initPosition.x + " y:" + initPosition.y);
                    animIcon.setX(initPosition.x);
                    animIcon.setY(initPosition.y);
                    animIcon.setVisibility(View.VISIBLE);
                    // Like the GIF row, the saved screenshot window position takes y from the
                    // anchor and fixes x at 0.
                    ScreenshotWindowManager.setSavedPosition(0, initPosition.y);
                    ViewPropertyAnimator animation = animIcon.animate();
                    animation.translationX(20f);
                    animation.setDuration(500);
                    animation.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                    animation.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            floatWindow.dismiss();
                            // Uses the outer manager's context, not the anchor's, to enable the
                            // screenshot feature.
                            ScreenshotWindowManager.enable(context);
                            trackEvent("screenshot_open");
                            dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animation.start();
                } else {
                    // Turning the row off disables the feature at once and keeps the toolbox open.
                    ScreenshotWindowManager.disable(context);
                    trackEvent("screenshot_close");
                }
            }
        }
    }
}
