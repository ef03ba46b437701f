/*
 * Shows a single overlay dialog of tools for an ongoing Twitch broadcast: camera window, live-info
 * panel, audio, drawing brush and sharing the stream link. show creates the one instance lazily
 * and adds its window. The dismiss listener clears the instance and context, so the next show
 * builds a fresh dialog with current switch states. Row clicks go through clickListener to a
 * toggle that forwards to the row's switch. Each switch's change listener applies the effect,
 * persists the setting where there is one, and logs an event. A local broadcast receiver,
 * registered at construction, keeps the camera and brush switches in step with changes made
 * elsewhere.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating2.LivePanelManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.OverlayDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class LiveToolsDialog {

    /**
     * volatile so the double-checked creation in show and dismiss sees a fully built instance.
     */
    private static volatile LiveToolsDialog instance;

    private Context context;
    private OverlayDialog dialog;
    private LinearLayout content;
    private View cameraItem;
    private View liveInfoItem;
    private View audioItem;
    private View brushItem;
    private View shareItem;
    private DuSwitchButton cameraSwitch;
    private DuSwitchButton liveInfoSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;

    /**
     * Only the first call's context is used; while an instance exists, later contexts are ignored.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (LiveToolsDialog.class) {
                if (instance == null) {
                    instance = new LiveToolsDialog(context);
                }
            }
        }

        // The window is added on every call, including when the instance already existed.
        if (instance.dialog != null) {
            instance.dialog.addToWindow();
        }
    }

    private LiveToolsDialog(Context context) {
        this.context = context;
        dialog = new OverlayDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setTitle(this.context.getString(R.string.durec_live_tools));
        dialog.setOnDismissListener(new OverlayDialog.OnOverlayDismissListener() {
            @Override
            public void onDismiss(OverlayDialog dialog) {
                // Clearing the singleton here, not in dismiss(), ties reuse to the dialog actually
                // closing.
                instance = null;
                LiveToolsDialog.this.context = null;
                unregisterReceiver();
                Logger.info("fltd", "dialog dismiss");
            }
        });

        // Views are built before setView and before the receiver is registered, because the
        // receiver writes to the switches.
        initViews(context);

        dialog.setView(content);
        registerReceiver();
    }

    private void initViews(Context context) {
        content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_twitch_live_tool_box_dialog, null);

        cameraItem = content.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(clickListener);
        liveInfoItem = content.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(clickListener);
        audioItem = content.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(clickListener);
        brushItem = content.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(clickListener);
        shareItem = content.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(clickListener);

        cameraSwitch = content.findViewById(R.id.live_tools_item_camera_switchbtn);
        // Initial switch states are read from the current camera, settings and brush state, so a
        // freshly built dialog reflects what is active right now.
        cameraSwitch.setChecked(CameraWindowManager.getInstance(this.context).isShowing());
        liveInfoSwitch = content.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(TwitchLiveSettings.getInstance().isLiveNotifySlideEnabled());
        audioSwitch = content.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(TwitchLiveSettings.getInstance().isLiveNotifyAlertEnabled());
        brushSwitch = content.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isBrushEnabled());

        cameraSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // Shows or hides the camera window immediately; the state is not saved in
                // TwitchLiveSettings.
                if (isChecked) {
                    CameraWindowManager.getInstance(LiveToolsDialog.this.context).show();
                    LiveEventLogger.logCameraOpen("Twitch");
                } else {
                    CameraWindowManager.getInstance(LiveToolsDialog.this.context).hide();
                    LiveEventLogger.logCameraClose("Twitch");
                }
            }
        });

        liveInfoSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // Turning it on shows the panel only while live, but the setting is saved as
                // enabled either way.
                if (isChecked) {
                    if (RecordingState.liveEnabled) {
                        LivePanelManager.getInstance().show(DuRecorderApplication.getAppContext());
                        LiveEventLogger.logInfoOpen("Twitch");
                    }
                } else {
                    LivePanelManager.getInstance().hide(DuRecorderApplication.getAppContext());
                    LiveEventLogger.logInfoClose("Twitch");
                }

                // Runs for both states, so the saved value always matches the switch.
                TwitchLiveSettings.getInstance().setLiveNotifySlideEnabled(isChecked);
            }
        });

        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // Audio takes effect on the stream at once and is also saved as the alert setting.
                LiveStreamManager.getInstance(LiveToolsDialog.this.context).setAudioEnabled(isChecked);

                TwitchLiveSettings.getInstance().setLiveNotifyAlertEnabled(isChecked);

                if (isChecked) {
                    LiveEventLogger.logAudioOpen("Twitch");
                } else {
                    LiveEventLogger.logAudioClose("Twitch");
                }
            }
        });

        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // Turning the brush on also removes this dialog's window through the static
                // dismiss().
                if (isChecked) {
                    LiveEventLogger.logDrawOpen();
                    BrushManager.showDrawingBrush(LiveToolsDialog.this.context);
                    dismiss();
                } else {
                    BrushManager.hideDrawingBrush(LiveToolsDialog.this.context);
                }
            }
        });

    }

    /**
     * Row taps are forwarded to the switch with performClick rather than changing state here.
     * Nothing happens while the switch is disabled.
     */
    private void toggleLiveInfo() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    private void toggleCamera() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void toggleAudio() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    /**
     * Unlike the other toggles, this is gated on the row's enabled state, not the switch's.
     */
    private void toggleBrush() {
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    /**
     * The share event is logged and the dialog dismissed whether or not a link was available.
     */
    private void shareLive() {
        final String url = getShareText();
        if (!TextUtils.isEmpty(url)) {
            MediaNavigator.shareText(context, url, new ShareDialog.ShareDialogListener() {
                @Override
                public void onShared(String packageName, String shortName) {

                }

                @Override
                public void onDismissed() {

                }
            });
        } else {
            Logger.info("Share Live", "Share Live Link is null.");
        }
        LiveEventLogger.logShare("Twitch", "tool");
        dismiss();
    }

    /**
     * Returns null when no stream link is stored. Otherwise it returns the share string formatted
     * with the app name and the link.
     */
    private String getShareText() {
        String appName = context.getString(R.string.app_name);
        String streamLink = TwitchLiveSettings.getInstance().getStreamLink();
        return !TextUtils.isEmpty(streamLink)
                ? context.getString(R.string.durec_share_live_stream_detail, appName, streamLink) : null;
    }

    /**
     * Matches the clicked view by identity against the stored rows; any other view is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == liveInfoItem) {
                toggleLiveInfo();
            } else if (v == audioItem) {
                toggleAudio();
            } else if (v == brushItem) {
                toggleBrush();
            } else if (v == shareItem) {
                shareLive();
            } else if (v == cameraItem) {
                toggleCamera();
            }
        }
    };

    private void registerReceiver() {
        // One receiver handles both camera state changes and brush enable changes.
        IntentFilter filter = new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For opened or closed, the switch takes the camera window's actual showing state
            // instead of trusting the extra; an error always turns it off.
            if (TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed")
                        || TextUtils.equals(state, "state_opened")) {
                    boolean isShowing = CameraWindowManager.getInstance(LiveToolsDialog.this.context).isShowing();
                    cameraSwitch.setChecked(isShowing);
                } else if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A missing extra is read as false, which unchecks the switch.
                boolean enabled = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(enabled);
                }
            }
        }
    };

    /**
     * Only removes the window; the instance itself is cleared by the dismiss listener set in the
     * constructor.
     */
    public static void dismiss() {
        if (instance != null) {
            synchronized (LiveToolsDialog.class) {
                if (instance != null && instance.dialog != null) {
                    instance.dialog.removeFromWindow();
                }
            }
        }
    }
}
