/*
 * Shows one floating tool panel during a Facebook live stream, with switches for the camera
 * window, the live info panel, audio and the drawing brush, plus a share row. show builds the
 * panel on first use and adds it to the window; hide removes it from the window. On dismiss the
 * listener unregisters the broadcast receiver and clears the static instance, so the next show
 * builds a new panel. Each switch starts from the state of what it controls, and stateReceiver
 * keeps the camera and brush switches in step when those change elsewhere. Tapping a row forwards
 * the tap to its switch.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog;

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
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.OverlayDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class LiveToolsDialog {
    /**
     * The shared panel; null until the first show and null again after a dismiss.
     */
    private static LiveToolsDialog instance;
    /**
     * Set by show and cleared by the dismiss listener; hide does not change it. The camera
     * switch's delayed re-enable reads it.
     */
    private static boolean visible = false;

    private OverlayDialog dialog;
    private Context appContext;

    private LinearLayout contentView;

    private View cameraItem;
    private View liveInfoItem;
    private View audioItem;
    private View brushItem;
    private View shareItem;

    private DuSwitchButton cameraSwitch;
    private DuSwitchButton liveInfoSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;

    public static void show(Context context) {
        // The null check is repeated inside the class lock before the panel is built.
        if (instance == null) {
            synchronized (LiveToolsDialog.class) {
                if (instance == null) {
                    instance = new LiveToolsDialog(context);
                }
            }
        }
        // Repeated calls re-add the existing panel instead of building a new one.
        if (instance.dialog != null) {
            instance.dialog.addToWindow();

            visible = true;
        }
    }

    private LiveToolsDialog(Context context) {
        // Kept until dismiss so the listeners and the receiver can reach system services; the
        // dismiss listener sets it to null, which is why onShareClick checks it.
        appContext = context;

        dialog = new OverlayDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setTitle(context.getString(R.string.durec_live_tools));
        dialog.setOnDismissListener(new OverlayDialog.OnOverlayDismissListener() {
            @Override
            public void onDismiss(OverlayDialog dialog) {
                // Pairs with the registration at the end of the constructor, so the receiver is
                // dropped before the instance is cleared and a later show registers a new one.
                if (appContext != null) {
                    unregisterReceiver(appContext);
                }

                visible = false;
                instance = null;
                appContext = null;
                Logger.info("fltd", "dialog dismiss");
            }
        });

        initViews(context);
        dialog.setView(contentView);

        // Registered last, after the switches it updates have been looked up.
        registerReceiver(context);
    }

    private void initViews(Context context) {
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_facebook_live_tool_box_dialog, null);
        cameraItem = contentView.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(itemClickListener);
        liveInfoItem = contentView.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(itemClickListener);
        audioItem = contentView.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(itemClickListener);
        brushItem = contentView.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(itemClickListener);
        shareItem = contentView.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(itemClickListener);

        cameraSwitch = contentView.findViewById(R.id.live_tools_item_camera_switchbtn);
        // Each switch starts from the current state of what it controls, not from a saved default.
        cameraSwitch.setChecked(CameraWindowManager.getInstance(context).isShowing());

        liveInfoSwitch = contentView.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(FbLiveSettings.getInstance().isNotifyLive());

        audioSwitch = contentView.findViewById(R.id.live_tools_item_audio_switchbtn);
        // The audio switch reflects the notify-all setting, which the audio listener below writes
        // together with the stream's audio flag.
        audioSwitch.setChecked(FbLiveSettings.getInstance().isNotifyAll());

        brushSwitch = contentView.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isBrushEnabled());

        cameraSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton duSwitchButton, boolean checked) {
                if (checked) {
                    CameraWindowManager.getInstance(appContext).show();
                    LiveEventLogger.logCameraOpen("Facebook");
                } else {
                    CameraWindowManager.getInstance(appContext).hide();
                    LiveEventLogger.logCameraClose("Facebook");
                }

                // Block repeated toggling until the camera window has had time to change state
                cameraSwitch.setEnabled(false);
                // After 1000 ms the switch is enabled again, but only while the panel still has
                // its dialog and has not been dismissed.
                cameraSwitch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && visible) {
                            if (cameraSwitch != null) {
                                cameraSwitch.setEnabled(true);
                            }
                        }
                    }
                }, 1000);
            }
        });

        liveInfoSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton duSwitchButton, boolean checked) {
                if (checked) {
                    // Turning on shows the panel only while RecordingState.liveEnabled, but the
                    // setting below is stored either way.
                    if (RecordingState.liveEnabled) {
                        LivePanelManager.getInstance().show(DuRecorderApplication.getAppContext());
                        LiveEventLogger.logInfoOpen("Facebook");
                    }
                } else {
                    LivePanelManager.getInstance().hide(DuRecorderApplication.getAppContext());
                    LiveEventLogger.logInfoClose("Facebook");
                }
                FbLiveSettings.getInstance().setNotifyLive(checked);
            }
        });

        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton duSwitchButton, boolean checked) {
                // The checked value goes unchanged to setAudioEnabled and to the notify-all
                // setting.
                LiveStreamManager.getInstance(appContext).setAudioEnabled(checked);
                FbLiveSettings.getInstance().setNotifyAll(checked);

                if (checked) {
                    LiveEventLogger.logAudioOpen("Facebook");
                } else {
                    LiveEventLogger.logAudioClose("Facebook");
                }
            }
        });

        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton duSwitchButton, boolean checked) {
                if (checked) {
                    LiveEventLogger.logDrawOpen();
                    BrushManager.showDrawingBrush(appContext);
                    // Turning the brush on also calls hide to take this panel off the screen;
                    // turning it off leaves the panel where it is.
                    hide();
                } else {
                    BrushManager.hideDrawingBrush(appContext);
                }
            }
        });
    }

    /**
     * One listener serves all five rows and dispatches on which view was tapped.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == liveInfoItem) {
                onLiveInfoClick();
            } else if (v == audioItem) {
                onAudioClick();
            } else if (v == brushItem) {
                onBrushClick();
            } else if (v == shareItem) {
                onShareClick();
            } else if (v == cameraItem) {
                onCameraClick();
            }
        }
    };

    /**
     * Row taps reach the switch only while it is enabled, so the camera row also respects the
     * one-second lockout.
     */
    private void onCameraClick() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void onLiveInfoClick() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    private void onAudioClick() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    private void onBrushClick() {
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    /**
     * With no selected live link nothing is shared and only a log line is written. Either way, the
     * panel is hidden and the share is logged afterwards.
     */
    private void onShareClick() {
        if (appContext != null) {
            String message = buildShareText(appContext);

            if (!TextUtils.isEmpty(message)) {
                MediaNavigator.shareText(appContext, message, new ShareDialog.ShareDialogListener() {
                    @Override
                    public void onShared(String platform, String message) {
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            } else {
                Logger.info("Share Live", "Share Live Link is null.");
            }
        }
        hide();

        LiveEventLogger.logShare("Facebook", "tool");
    }

    /**
     * Returns null when no live is selected, which onShareClick treats as nothing to share;
     * otherwise it fills the share string with the app name and the selected link.
     */
    private String buildShareText(Context context) {
        String appName = context.getString(R.string.app_name);
        String selectedUrl = FbLiveSettings.getInstance().getSelectedLive();

        if (!TextUtils.isEmpty(selectedUrl)) {
            return context.getString(R.string.durec_share_live_stream_detail, appName, selectedUrl);
        } else {
            return null;
        }
    }

    private void registerReceiver(Context context) {
        // Listens for two local broadcasts: camera window state changes and brush enable changes.
        IntentFilter stateFilter = new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED");
        stateFilter.addAction("action_brush_enable_change");

        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, stateFilter);
    }

    private void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    // Keeps the camera and brush switches in sync with changes made elsewhere
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String cameraState = intent.getStringExtra("state");

                // For opened or closed, the switch follows CameraWindowManager's actual showing
                // state rather than the state string. An error always unchecks it, and any other
                // state leaves it alone.
                if (TextUtils.equals(cameraState, "state_closed") ||
                        TextUtils.equals(cameraState, "state_opened")) {
                    boolean showing = CameraWindowManager.getInstance(context).isShowing();
                    cameraSwitch.setChecked(showing);
                } else if (TextUtils.equals(cameraState, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A missing extra counts as disabled.
                boolean isBrushEnabled = intent.getBooleanExtra("extra_brush_enable", false);

                if (brushSwitch != null) {
                    brushSwitch.setChecked(isBrushEnabled);
                }
            }
        }
    };

    /**
     * Removes the panel from the window without directly changing instance or visible, so a later
     * show re-adds the same panel.
     */
    public static void hide() {
        if (instance != null) {
            synchronized (LiveToolsDialog.class) {
                if (instance != null) {
                    if (instance.dialog != null) {
                        instance.dialog.removeFromWindow();
                    }
                }
            }
        }
    }

}
