/*
 * Runs the settings screen for a Facebook live broadcast: choosing the stream resolution, showing
 * the account name, sharing the live link and logging out. Settings are read and written through a
 * FacebookLiveSettings helper. The live session comes from LiveStreamManager in onCreate. Sharing
 * with no stored link runs a two-step chain: newLiveRequest creates a live and hands the result to
 * liveCallback, which stores the ids and calls requestLiveInfo; newUrlRequest then fetches the
 * playback URL, saves it and opens the share sheet. The two pending requests are held in fields
 * and passed to FacebookApi.release on back press and on destroy.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.RadioDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.SettingItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager.FacebookManager;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionListDialog;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookLiveSettingActivity extends AffinityActivity implements View.OnClickListener {
    /**
     * Handle of the playback-URL request made in requestLiveInfo; it is released before a new one
     * replaces it, and again in cancelRequests.
     */
    private FacebookLiveCallback urlRequest;
    /**
     * Handle of the create-live request started from the share row, handled the same way as
     * urlRequest.
     */
    private FacebookLiveCallback createLiveRequest;
    private TextView resolutionSummary;
    private TextView userInfoSummary;
    private ProgressBar shareProgress;
    private RelativeLayout shareContainer;
    private TextView shareSubtitle;
    private TextView logoutSubtitle;
    /**
     * Source of the resolution, its option list, the live title and the stored shared live URL.
     */
    private FacebookLiveSettings liveHelper;
    /**
     * Null when the current live account is not a FacebookLiveSession; the share row then skips
     * creating a live and shares directly.
     */
    private FacebookLiveSession liveSession;
    /**
     * Share text cached by getShareContent once a live URL exists.
     */
    private String shareContent;

    /**
     * The chosen option's name becomes the summary, and its list position is stored as the
     * resolution.
     */
    private OptionListDialog.OnItemClickListener resolutionClickListener = new OptionListDialog.OnItemClickListener<SettingItem>() {
        @Override
        public void onItemClick(View view, int position, SettingItem item) {
            resolutionSummary.setText(item.name);
            liveHelper.setResolution(position);
        }
    };

    @Override
    protected String validateAlias() {
        return "facebook";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveHelper = new FacebookLiveSettings(this);
        AccountListener account = LiveStreamManager.getInstance(this).getLiveInfo();
        // instanceof is also false for null, so a missing account leaves the session null as well.
        liveSession = account instanceof FacebookLiveSession ? (FacebookLiveSession) account : null;

        // The layout must be set before initViews and bindClickListeners, because both look up
        // views by id.
        setContentView(R.layout.durec_live_settings_activity_layout);
        initToolbar();
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        resolutionSummary = findViewById(R.id.live_setting_item_video_resolution_summary);
        userInfoSummary = findViewById(R.id.live_setting_item_user_info_summary);

        shareProgress = findViewById(R.id.live_setting_item_share_video_pb);
        shareContainer = findViewById(R.id.live_setting_item_share_video);
        shareSubtitle = findViewById(R.id.live_setting_item_share_video_subtitle);
        logoutSubtitle = findViewById(R.id.live_setting_item_logout_subtitle);
        shareSubtitle.setVisibility(View.VISIBLE);

        logoutSubtitle.setVisibility(View.VISIBLE);
        String platform = getString(R.string.durec_common_facebook);
        logoutSubtitle.setText(getString(R.string.durec_fb_live_change_account_prompt, platform));

        resolutionSummary.setText(liveHelper.getResolution());
        // A stored live title is shown on the account row when there is one. Otherwise the account
        // name is fetched from Facebook.
        if (!TextUtils.isEmpty(liveHelper.getLiveTitle())) {
            userInfoSummary.setText(liveHelper.getLiveTitle());
        } else {
            loadUserInfo();
        }
    }

    private void initToolbar() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_common_setting);
        View backBtn = findViewById(R.id.durec_back);
        backBtn.setOnClickListener(view -> {
            finish();
        });
    }

    private void loadUserInfo() {
        // The network lookup runs off the main thread. Saving the name and updating the TextView
        // are posted back to the main thread.
        ThreadUtils.runInBackground(() -> {
            final String name = FacebookApi.getUserName();
            ThreadUtils.runOnMainThread(() -> {
                AppSettings.setFacebookUserName(name);
                userInfoSummary.setText(name);
            });
        });
    }

    private void bindClickListeners() {
        // Ids of the rows that react to taps; a row that the layout lacks is skipped by the null
        // check below.
        final int[] views = new int[]{
                R.id.live_setting_item_video_resolution,
                R.id.live_setting_item_user_info,
                R.id.live_setting_item_logout,
                R.id.live_setting_item_share_video,
        };

        for (final int i : views) {
            final View view = findViewById(i);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_setting_item_video_resolution:
                // The current resolution is marked as selected; there are no disabled entries and
                // no cancel listener. Height 0 keeps the dialog's own height.
                showChoiceDialog(liveHelper.getResolutionOptions(), R.string.durec_live_resolution,
                        liveHelper.getResolution(), null, resolutionClickListener, null, 0);
                break;
            case R.id.live_setting_item_share_video:
                LiveEventLogger.logShare("Facebook", "settings");
                // With no live link stored yet, a live is created first and liveCallback shares
                // its link.
                if (TextUtils.isEmpty(getShareContent()) && liveSession != null) {
                    // The progress bar appears and the row stops taking clicks until
                    // hideShareProgress runs, so repeated taps do not pile up requests.
                    shareProgress.setVisibility(View.VISIBLE);
                    shareContainer.setClickable(false);
                    // Any earlier create-live request is released before the field is overwritten.
                    FacebookApi.release(createLiveRequest);
                    createLiveRequest = FacebookApi.newLiveRequest(liveSession, liveSession.getTitle(), liveCallback,
                            new LiveRequestErrorToaster(new LiveRequestOwner(this)));
                } else {
                    shareLiveStream();
                }
                break;
            case R.id.live_setting_item_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, FacebookLiveSettingActivity.class));
    }

    /**
     * onMuted(true) clears the Facebook token and profile. The platform choice is then reset, and
     * a local LIVE_LOGOUT broadcast goes to any registered receivers before the screen closes.
     */
    private void logout() {
        FacebookManager.getInstance().onMuted(true);
        PlatformSelector.reset(FacebookLiveSettingActivity.this);
        Intent accessIntent = new Intent("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(accessIntent);
        finish();
    }

    private void showLogoutDialog() {
        // Logged when the dialog opens; logLogoutConfirm below is logged only when the user
        // confirms.
        LiveEventLogger.logLogout("Facebook");
        CustomDialog logoutDialog = new CustomDialog(this);
        logoutDialog.setTitleText(null);
        logoutDialog.setCanceledOnTouchOutside(true);
        View headerView = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
        ImageView icon = headerView.findViewById(R.id.emoji_icon);
        icon.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        TextView emojiTitle = headerView.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        TextView emojiMessage = headerView.findViewById(R.id.emoji_message);
        emojiMessage.setText(R.string.durec_log_out_prompt);
        logoutDialog.setCustomView(headerView);
        // Only the confirm button logs out. Cancel, an outside touch or back just close the
        // dialog.
        logoutDialog.setPositiveButton(R.string.durec_common_confirm, (dialogInterface, i) -> {
            LiveEventLogger.logLogoutConfirm("Facebook");
            logout();
        });

        logoutDialog.setNegativeButton(R.string.durec_common_cancel, null);
        logoutDialog.show();
    }

    private void cancelRequests() {
        // Runs both on back press and again on destroy. Either field is still null when no share
        // was started, and it is passed as it is.
        FacebookApi.release(createLiveRequest);
        FacebookApi.release(urlRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("fblsactivity", "onDestroy");
        cancelRequests();
    }

    /**
     * Built once and cached. While the shared live URL is empty it stays null, so later calls try to
     * build it again.
     */
    private String getShareContent() {
        if (TextUtils.isEmpty(shareContent)) {
            String appName = getString(R.string.app_name);
            String liveUrl = liveHelper.getSharedLiveUrl();
            // Example: with a stored live URL, the app name and the URL fill the share template;
            // with none, the method returns null.
            if (!TextUtils.isEmpty(liveUrl)) {
                shareContent = getString(R.string.durec_share_live_stream_detail, appName, liveUrl);
            }
        }
        return shareContent;
    }

    private void shareLiveStream() {
        // In the direct branch of onClick this can be null when no URL is stored and liveSession
        // is null; the value is passed on unchanged.
        String shareContent = getShareContent();
        // Hiding the progress first covers both the direct share and the end of the request chain.
        hideShareProgress();
        showShareDialog(shareContent);
    }

    /**
     * First step of the share chain, called with the new live's id, host URL and secret key.
     */
    private FacebookApi.AuthCallback liveCallback = new FacebookApi.AuthCallback() {
        @Override
        public void onAuthResult(String liveVideoId, String liveHostUrl, String liveSecretKey) {
            Logger.info("fblsactivity", "liveVideoId: " + liveVideoId + "  sLiveHostUrl = " + liveHostUrl);
            liveSession.setLiveVideoId(liveVideoId);
            liveSession.setLiveHostUrl(liveHostUrl);
            liveSession.setLiveSecretKey(liveSecretKey);
            // The live's id serves as both the live video id and the shared live id;
            // requestLiveInfo then uses it to ask for the playback URL.
            liveSession.setSharedLiveId(liveVideoId);
            requestLiveInfo();
        }

        @Override
        public void onFinished() {
            // Ends the chain: the progress is hidden, the row can be tapped again, and a prompt to
            // authorize Facebook is shown.
            hideShareProgress();
            ToastUtils.showLong(getString(R.string.durec_facebook_live_authorize_prompt));
        }
    };

    private void requestLiveInfo() {
        // Any earlier URL request is released before the field is overwritten.
        FacebookApi.release(urlRequest);
        urlRequest = FacebookApi.newUrlRequest(liveSession.getLiveVideoId(), new FacebookApi.UrlCallback() {
            @Override
            public void onUrlReceived(String livePlayBackUrl) {
                liveSession.setLiveUrl(livePlayBackUrl);
                // The session keeps both the full playback URL and the video id that FacebookApi
                // parses out of it.
                liveSession.setVideoId(FacebookApi.extractVideoId(livePlayBackUrl));

                // The URL is also saved in FbLiveSettings before sharing, so getShareContent has a
                // link to read.
                FbLiveSettings.getInstance().setSelectedLive(livePlayBackUrl);
                shareLiveStream();
            }

            @Override
            public void onFinished() {
                // Both end paths hide the progress and re-enable the row. This one asks the user
                // to authorize Facebook.
                hideShareProgress();
                ToastUtils.showLong(getString(R.string.durec_facebook_live_authorize_prompt));
            }

            @Override
            public void onProgress() {
                // This path reports a failed connection instead.
                hideShareProgress();
                ToastUtils.showLong(getString(R.string.durec_failed_to_connect_facebook));
            }
        });
    }

    private void showShareDialog(String shareContent) {
        Logger.info("fblsactivity", "share content = " + shareContent);
        // Both listener methods are empty, so nothing follows a share or a dismissal.
        MediaNavigator.shareText(this, shareContent, new ShareDialog.ShareDialogListener() {
            @Override
            public void onShared(String pkg, String cls) {

            }

            @Override
            public void onDismissed() {

            }
        });
    }

    /**
     * One SettingItem is built per entry in data. The entry equal to cur is selected. When
     * disables is null, every other entry is unselected; when it is given, entries listed in it
     * are disabled. Null data gives an empty dialog, and dialogHeight at 0 or below keeps the
     * default height.
     */
    private void showChoiceDialog(List<String> data, int defID, String cur, String[] disables, OptionListDialog.OnItemClickListener listener, DialogInterface.OnCancelListener cancelListener, int dialogHeight) {
        RadioDialog dialog = new RadioDialog(this);
        dialog.setListener(listener);
        dialog.setOnCancelListener(cancelListener);
        List<SettingItem> items = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                SettingItem item = new SettingItem();
                item.name = data.get(i);
                // TextUtils.equals counts two nulls as equal, so a null entry matches a null cur.
                if (TextUtils.equals(data.get(i), cur)) {
                    item.state = SettingItem.ItemState.STATE_SELECTED;
                } else {
                    if (disables != null) {
                        List<String> list = Arrays.asList(disables);
                        if (list.contains(data.get(i))) {
                            item.state = SettingItem.ItemState.STATE_DISABLED;
                        }
                    } else {
                        item.state = SettingItem.ItemState.STATE_UNSELECTED;
                    }
                }
                items.add(item);
            }
        }
        dialog.populate(R.layout.durec_settings_radiobtn, items);
        if (dialogHeight > 0) {
            dialog.setHeight(dialogHeight);
        }
        dialog.setTitleText(getString(defID));
        dialog.show();
    }

    @Override
    public String getActivityAlias2() {
        return "Facebook设置页";
    }

    private void hideShareProgress() {
        // Null checks let this run even when the views have not been looked up yet.
        if (shareProgress != null && shareProgress.getVisibility() == View.VISIBLE) {
            shareProgress.setVisibility(View.INVISIBLE);
        }
        if (shareContainer != null) {
            shareContainer.setClickable(true);
        }
    }

    static class ActivityHolder {

        final FacebookLiveSettingActivity activity;


        ActivityHolder(FacebookLiveSettingActivity facebookLiveSettingActivity) {
            activity = facebookLiveSettingActivity;
        }
    }

    /**
     * Outer part of the settings screen's Facebook request callback: its error handler
     * (LiveRequestErrorToaster) reads the screen's strings through activity.
     */
    static class LiveRequestOwner {

        final FacebookLiveSettingActivity activity;

        LiveRequestOwner(FacebookLiveSettingActivity facebooklivesettingactivity) {
            activity = facebooklivesettingactivity;
        }
    }

    /**
     * Error callback for the create-live request, and every failure kind ends in a long toast:
     * onError and onErrorCode ask the user to authorize Facebook, while onException and onCancel
     * report a failed connection. Strings are read through the activity held by parent.
     */
    static class LiveRequestErrorToaster extends FbErrorHandler.EmptyFbCallback {

        final LiveRequestOwner parent;


        LiveRequestErrorToaster(LiveRequestOwner owner) {
            super();
            parent = owner;
        }

        @Override
        public void onError() {
            ToastUtils.showLong(parent.activity.getString(R.string.durec_facebook_live_authorize_prompt));
        }

        @Override
        public void onException(Exception e) {
            ToastUtils.showLong(parent.activity.getString(R.string.durec_failed_to_connect_facebook));
        }

        @Override
        public void onErrorCode(int code) {
            ToastUtils.showLong(parent.activity.getString(R.string.durec_facebook_live_authorize_prompt));
        }

        @Override
        public void onCancel() {
            ToastUtils.showLong(parent.activity.getString(R.string.durec_failed_to_connect_facebook));
        }
    }
}
