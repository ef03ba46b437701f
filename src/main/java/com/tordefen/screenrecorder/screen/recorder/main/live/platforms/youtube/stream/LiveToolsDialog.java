/*
 * A floating overlay panel of YouTube live tools with camera, audio and brush switches and share
 * and component-layout rows. The static show builds a single shared dialog on demand and adds it
 * to the window; its dismiss listener clears that instance and unregisters the local receiver, so
 * the next show builds a fresh dialog. Row taps go through one click listener that either clicks
 * the matching switch or runs an action that closes the dialog. The switches start from the
 * current camera, audio and brush state, and a local broadcast receiver keeps the camera and brush
 * switches in step while the dialog is open.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.stream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.OverlayDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;

/**
 * Floating dialog with the YouTube live tools: camera, audio, brush, share and component layout.
 */
public class LiveToolsDialog {

    /**
     * Set only by show when null and reset to null by the dismiss listener; dismiss() alone does
     * not clear it.
     */
    private static LiveToolsDialog instance;

    private Context context;

    private OverlayDialog dialog;

    private DuSwitchButton cameraSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;

    private View cameraItem;
    private View audioItem;
    private View brushItem;
    private View shareItem;
    private View componentsItem;

    private LinearLayout contentView;

    /**
     * The null check is repeated inside the class lock so two callers racing past the first check
     * create one dialog; addToWindow runs on every call, including when the dialog already exists.
     */
    public static void show(Context context) {

        if (instance == null) {
            synchronized (LiveToolsDialog.class) {
                if (instance == null) {
                    instance = new LiveToolsDialog(context);
                }
            }
        }

        if (instance.dialog != null) {
            instance.dialog.addToWindow();
        }
    }

    /**
     * The dialog is configured first, then the views are inflated so contentView exists before
     * setView, and the receiver is registered last.
     */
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
                // Unregistering here pairs with the registration in the constructor, so each built
                // dialog registers once and unregisters once when it is dismissed.
                instance = null;
                unregisterReceiver();
                Logger.info("yltd", "dialog dismiss");
            }
        });

        initViews(context);
        dialog.setView(contentView);

        registerReceiver();
    }

    /**
     * Field initializers run before the constructor body, so itemClickListener is already set when
     * the rows are wired here.
     */
    private void initViews(Context context) {
        contentView = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.durec_youtube_live_tool_box_dialog, null);
        componentsItem = contentView.findViewById(R.id.live_tools_item_components);
        componentsItem.setOnClickListener(itemClickListener);
        cameraItem = contentView.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(itemClickListener);
        audioItem = contentView.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(itemClickListener);
        brushItem = contentView.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(itemClickListener);
        shareItem = contentView.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(itemClickListener);

        cameraSwitch = contentView.findViewById(R.id.live_tools_item_camera_switchbtn);
        // Initial checked values are applied before the listeners below are attached, so seeding
        // them shows, hides or logs nothing.
        cameraSwitch.setChecked(CameraWindowManager.getInstance(this.context).isShowing());
        audioSwitch = contentView.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(YoutubeSettings.getInstance().isLiveAudioEnabled());
        brushSwitch = contentView.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isBrushEnabled());

        cameraSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, final boolean isChecked) {

                // Checked shows the camera window and unchecked hides it; the receiver later
                // corrects the switch if the camera reports a different state.
                if (isChecked) {
                    CameraWindowManager.getInstance(LiveToolsDialog.this.context).show();
                    LiveEventLogger.logCameraOpen("YouTube");
                } else {
                    CameraWindowManager.getInstance(LiveToolsDialog.this.context).hide();
                    LiveEventLogger.logCameraClose("YouTube");
                }
            }
        });
        // One checked value drives both the recorder audio and the audio setting; the
        // initial state is read from the setting.
        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, final boolean isChecked) {

                LiveStreamManager.getInstance(LiveToolsDialog.this.context)
                        .setAudioEnabled(isChecked);
                YoutubeSettings.getInstance().setLiveAudioEnabled(isChecked);

                if (isChecked) {
                    LiveEventLogger.logAudioOpen("YouTube");
                } else {
                    LiveEventLogger.logAudioClose("YouTube");
                }
            }
        });

        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                // Turning the brush on also closes this dialog; turning it off leaves the dialog
                // open.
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
     * Row taps go through performClick, so a tap on the row and a tap on the switch reach the same
     * listener; a disabled switch ignores the row.
     */
    private void clickCamera() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void clickAudio() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    /**
     * Gated on the brush row's enabled state rather than the switch's, then clicks the switch.
     */
    private void clickBrush() {
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    /**
     * Shares only when a text could be built, logging instead when it is empty; either way the
     * dialog is dismissed afterwards.
     */
    private void share() {
        String shareString = buildShareText();
        if (!TextUtils.isEmpty(shareString)) {
            MediaNavigator.shareText(context, shareString, new ShareDialog.ShareDialogListener() {
                @Override
                public void onShared(String mimetype, String pkg) {
                }

                @Override
                public void onDismissed() {
                }
            });
        } else {
            Logger.info("Share Live", "Share Live Link is null.");
        }
        dismiss();
    }

    /**
     * Dismisses first, announces the start of adjustment by local broadcast, then launches the
     * location activity with these five component ids in this order.
     */
    private void openComponentLocation() {
        dismiss();
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("action_start_adjust_live_component_location"));
        ArrayList<Integer> componentList = new ArrayList<>();
        componentList.add(8);
        componentList.add(4);
        componentList.add(2);
        componentList.add(1);
        componentList.add(16);
        // Orientation is read from the current configuration; the report receives the inverse, so
        // it gets true in portrait.
        boolean isLandy = context.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
        new LiveComponentLocationActivity.Builder().withViewIds(componentList).withScreenRotate(true)
                .withLandscape(isLandy).withShowToUser(false).withTransparentBg(true).start(context);

        LiveToolsReporter.reportWindowToolOrientation(!isLandy);
    }

    /**
     * Returns null when no stream URL is stored; otherwise the app name and the URL are formatted
     * into the share string.
     */
    private String buildShareText() {
        String simpleName = context.getString(R.string.app_name);
        String streamUrl = YoutubeSettings.getInstance().getLiveStreamUrl();
        String pageLink = null;
        if (!TextUtils.isEmpty(streamUrl)) {
            pageLink = context.getString(R.string.durec_share_live_stream_detail, simpleName, streamUrl);
        }

        return pageLink;
    }

    /**
     * Views are matched by identity against the fields filled in initViews; a view not listed
     * there does nothing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == audioItem) {
                clickAudio();
            } else if (v == brushItem) {
                clickBrush();
            } else if (v == shareItem) {
                share();
                LiveEventLogger.logShare("YouTube", "tool");
            } else if (v == cameraItem) {
                clickCamera();
            } else if (v == componentsItem) {
                openComponentLocation();
            }
        }
    };

    /**
     * One filter carries both the camera state action and the brush change action, so one receiver
     * handles both.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(cameraStateReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cameraStateReceiver);
    }

    /**
     * The camera opened and closed states re-read the real window state instead of trusting the
     * broadcast, an error state forces the switch off, and any other state is ignored. A brush
     * broadcast without the extra turns the switch off.
     */
    private BroadcastReceiver cameraStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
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
                boolean brushOn = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(brushOn);
                }
            }
        }
    };

    /**
     * Does nothing when no dialog exists; it removes the dialog from the window but leaves
     * clearing instance to the dismiss listener.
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
