/*
 * Shows the live-platform selection dialog and acts on the user's tap. Each platform button checks
 * whether that platform is enabled and whether a network is up, stores the choice in
 * PlatformSelector, and hands off to YouTube login or LiveManager. Picking a platform other than
 * the stored one first clears the old selection. DialogActivity delivers the dialog object through
 * a creation callback, so onClick can only close it after that callback has run. The listener is
 * told whenever the dialog goes away.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector.PlatformType;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.session.LiveSessionApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog.Builder;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

class PlatformChooser implements View.OnClickListener {

    /**
     * Lets the owner learn that the dialog has been dismissed, whatever the cause.
     */
    interface ChooserListener {

        void onDismissed();
    }

    private Context context;

    /**
     * Set only in onDialogCreated and null before then.
     */
    private CustomDialog dialog;

    private ChooserListener listener;

    private View youtubeButton;
    /**
     * Read from AppSettings once in show. onClick uses this cached value, so a settings change
     * while the dialog is open is not picked up.
     */
    private boolean youtubeEnabled;

    private View facebookButton;

    private View twitchButton;
    /**
     * Cached once in show, the same way as youtubeEnabled.
     */
    private boolean twitchEnabled;

    private View multiButton;

    PlatformChooser(Context context) {
        this.context = context;
    }

    void setListener(ChooserListener listener) {
        this.listener = listener;
    }

    /**
     * The dismiss callback reads the listener field only when the dialog closes, so setListener
     * may be called before or after this method.
     */
    protected void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_select_dialog_layout, null);

        // youtube
        youtubeButton = view.findViewById(R.id.durec_live_platform_youtube);
        youtubeButton.setOnClickListener(this);
        youtubeEnabled = updateYoutubeIcon((ImageView) youtubeButton);

        // facebook
        facebookButton = view.findViewById(R.id.durec_live_platform_facebook);
        facebookButton.setOnClickListener(this);

        // twitch
        twitchButton = view.findViewById(R.id.durec_live_platform_twitch);
        twitchButton.setOnClickListener(this);
        multiButton = view.findViewById(R.id.durec_live_platform_multi);
        // Hides the container that holds the multi-platform entry.
        view.findViewById(R.id.durec_live_platform_multi_container).setVisibility(View.GONE);
        twitchEnabled = updateTwitchIcon((ImageView) twitchButton);

        Builder builder = new Builder(context)
                .setTitle(context.getString(R.string.durec_choose_platform))
                .setCloseButtonVisible(true)
                .setCancelable(true)
                .setCustomView(view)
                .setOnDismissListener2(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onDismissed();
                        }
                    }
                });
        // The created dialog is stored from this callback so that onClick can later dismiss it.
        DialogActivity.show(context, builder, true, true, new DialogActivity.DialogCreatedCallback() {
            @Override
            public void onDialogCreated(CustomDialog dialog) {
                PlatformChooser.this.dialog = dialog;
            }
        }, "直播平台选择页");

        reportDialogShown();

        // recoverLive is triggered each time the chooser is opened.
        LiveSessionApi.recoverLive();
    }

    /**
     * Picks the normal or greyed-out YouTube icon from the login setting and returns that flag for
     * show to cache.
     */
    private boolean updateYoutubeIcon(ImageView view) {
        boolean enabled = AppSettings.isYoutubeLoginEnabled();
        if (enabled) {
            view.setImageResource(R.drawable.durec_icon_youtube_selector);
        } else {
            view.setImageResource(R.drawable.durec_icon_youtube_disabled);
        }
        return enabled;
    }

    /**
     * Picks the Twitch icon from the live setting the same way and returns the flag for caching.
     */
    private boolean updateTwitchIcon(ImageView view) {
        boolean enabled = AppSettings.isTwitchLiveEnabled();
        if (enabled) {
            view.setImageResource(R.drawable.durec_icon_twitch_selector);
        } else {
            view.setImageResource(R.drawable.durec_icon_twitch_disabled);
        }
        return enabled;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.durec_live_platform_youtube) {
            // youtube
            if (PlatformType.YOUTUBE != PlatformSelector.getSelected()) {
                clearPlatform();
            }
            // For a disabled platform, a toast names it, the click is reported with the _no
            // suffix, and the early return keeps the dialog open.
            if (!youtubeEnabled) {
                ToastUtils.show(context.getString(R.string.durec_live_disabled, context.getString(R.string.durec_common_youtube)));
                reportChoice("YouTube_no");
                return;
            }
            reportChoice("YouTube_ok");
            // The click is reported before the network check, so an _ok click is counted even when
            // no network stops it. The dialog also stays open in that case.
            if (!hasNetwork()) {
                ToastUtils.showLong(R.string.durec_failed_to_stream_live_with_no_network);
                return;
            }
            // Runs before setSelected, so it sees the selection as clearPlatform above left it,
            // not the new choice.
            stopLiveIfNeeded();
            PlatformSelector.setSelected(PlatformType.YOUTUBE);
            YouTubeLoginManager manager = YouTubeLoginManager.getInstance(context);
            // The login manager reports back here. onReset opens the create-live screen with the
            // application context, and onCount sets the selection back to UNSELECTED.
            manager.setCallback(new CountCallback() {
                @Override
                public void onReset() {
                    LiveManager.openCreateLive(DuRecorderApplication.getAppContext());
                }

                @Override
                public void onCount(int count) {
                    PlatformSelector.setSelected(PlatformType.UNSELECTED);
                }
            });
            manager.start();
        } else if (id == R.id.durec_live_platform_facebook) {
            // facebook
            if (PlatformType.FACEBOOK != PlatformSelector.getSelected()) {
                clearPlatform();
            }
            // Facebook has no enabled flag, so only the network check can stop this branch.
            reportChoice("Facebook");
            if (!hasNetwork()) {
                ToastUtils.showLong(R.string.durec_failed_to_stream_live_with_no_network);
                return;
            }
            stopLiveIfNeeded();
            PlatformSelector.setSelected(PlatformType.FACEBOOK);
            // After Facebook is selected, LiveManager.onPause runs with the dialog's context, the
            // same as in the Twitch branch.
            LiveManager.onPause(context);
        } else if (id == R.id.durec_live_platform_twitch) {
            // twitch
            if (PlatformType.TWITCH != PlatformSelector.getSelected()) {
                clearPlatform();
            }
            if (!twitchEnabled) {
                ToastUtils.show(context.getString(R.string.durec_live_disabled, context.getString(R.string.durec_common_twitch)));
                reportChoice("Twitch_no");
                return;
            }
            reportChoice("Twitch_ok");
            if (!hasNetwork()) {
                ToastUtils.showLong(R.string.durec_failed_to_stream_live_with_no_network);
                return;
            }
            stopLiveIfNeeded();
            PlatformSelector.setSelected(PlatformType.TWITCH);
            LiveManager.onPause(context);
        } else if (id == R.id.durec_live_platform_multi) {
            // multi
            ToastUtils.showLong(R.string.common_internal_func_disable);
            // Returns before the dismiss below, so the dialog stays open.
            return;
        }
        // If DialogActivity has not yet delivered the dialog, dialog is still null and the chooser
        // is left open.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Hides the live tools and resets only when some platform is selected, so it is a no-op when nothing is.
     */
    private void clearPlatform() {
        if (PlatformType.UNSELECTED != PlatformSelector.getSelected()) {
            LiveManager.hideLiveTools();
            PlatformSelector.reset(context);
        }
    }

    /**
     * Calls LiveManager.onResume only when PlatformSelector still holds a platform. With
     * UNSELECTED it does nothing.
     */
    private void stopLiveIfNeeded() {
        if (PlatformType.UNSELECTED != PlatformSelector.getSelected()) {
            LiveManager.onResume(context);
        }
    }

    /**
     * Always checks with the application context, not the dialog's context.
     */
    private boolean hasNetwork() {
        return NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false);
    }

    private void reportDialogShown() {
        ReportHelper.getInstance().reportEvent("live_details", "live_choose_dialog", null);
    }

    /**
     * Uses the same live_details category as reportDialogShown, with the button label as the
     * value, for example YouTube_ok or Twitch_no.
     */
    private void reportChoice(String choice) {
        ReportHelper.getInstance().reportEvent("live_details", "live_choose_click", choice);
    }
}
