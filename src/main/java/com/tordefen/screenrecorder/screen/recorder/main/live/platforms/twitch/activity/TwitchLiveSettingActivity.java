/*
 * Shows and edits Twitch live-stream settings: resolution, the shown user name, sharing the stream
 * link and logging out. onCreate takes the current live account from LiveStreamManager and closes
 * at once unless it is a TwitchLiveConfig; otherwise it builds the views and routes item clicks
 * through onClick. Stored values are read and written through TwitchSettingHelper. When neither a
 * user name nor a share link is known, the activity asks TwitchAccountManager for the user, and
 * userInfoCallback then saves the name and stream link and, if a share tap was waiting, shares.
 * The requesting and waitingForShare flags tie that single request to the share button.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity;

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

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.RadioDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.SettingItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.login.TwitchLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveConfig;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionListDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Twitch live setting activity, implements the common setting ui.
 * It includes resolution, nickname display,etc...
 */
public class TwitchLiveSettingActivity extends AffinityActivity implements View.OnClickListener {

    /**
     * Log tag and also the request tag: requests started here carry it, so cancelRequest(TAG) in
     * logout and onDestroy drops this screen's pending calls.
     */
    private static final String TAG = "twilsa";

    /**
     * Summary labels under the resolution and user items; set in initSummaries, then updated by
     * resolutionListener and userInfoCallback.
     */
    private TextView resolutionSummary;
    private TextView userInfoSummary;

    /**
     * Spinner and row of the share item; the spinner shows and the row stops taking clicks while a
     * share waits for the link, and resetShareState restores both.
     */
    private ProgressBar shareProgress;
    private RelativeLayout shareLayout;

    /** Share text built from the stream link. */
    private String shareContent;

    /**
     * Both are set only when onCreate accepts the account, so every other method assumes they are
     * non-null.
     */
    private TwitchSettingHelper settingHelper;
    private TwitchLiveConfig accountInfo;

    /**
     * waitingForShare marks a share tap that is waiting for the user request; requesting stops a
     * second obtainUser call while one is in flight.
     */
    private boolean waitingForShare;
    private boolean requesting;

    /**
     * Called by the radio dialog; position indexes the cached list from
     * settingHelper.getResolutions(), the same list the dialog shows, so setResolution stores the
     * matching label. Example: picking the second of 1080p, 720p, ... saves 720p.
     */
    private OptionListDialog.OnItemClickListener<SettingItem> resolutionListener =
            new OptionListDialog.OnItemClickListener<SettingItem>() {
                @Override
                public void onItemClick(View view, int position, SettingItem value) {
                    resolutionSummary.setText(value.name);
                    settingHelper.setResolution(position);
                }
            };

    /**
     * Answer to requestShareLink. Both paths clear requesting and end with resetShareState, so the
     * share row is clickable again whatever the outcome.
     */
    private TwitchAccountManager.TwitchAccountCallback userInfoCallback = new TwitchAccountManager.TwitchAccountCallback() {
        @Override
        public void onAccount(UserInfo userInfo) {
            // Setting user name.
            requesting = false;
            // The name is saved to AppSettings, so on the next open initSummaries finds it through
            // settingHelper.getUserName() and skips the request.
            if (!TextUtils.isEmpty(userInfo.displayName) && userInfoSummary != null) {
                AppSettings.setTwitchUserName(userInfo.displayName);
                userInfoSummary.setText(userInfo.displayName);
            }
            // The stream link is stored even when the name is empty; it is what getShareLink
            // returns and what ensureShareContent formats.
            TwitchLiveSettings.getInstance().setStreamLink(userInfo.url);
            // A share tapped while the request ran is completed here once, then the flag is
            // cleared.
            if (waitingForShare) {
                waitingForShare = false;
                ensureShareContent();
                shareToOthers();
            }
            resetShareState();
        }

        @Override
        public void onError(int errorCode, VolleyError error) {
            // A failed request drops any waiting share, so the user must tap again. Codes 1 to 5
            // each get their own log line; any other code only gets this first one.
            Logger.info(TAG, "obtain user name error code, " + errorCode);
            requesting = false;
            if (waitingForShare) {
                waitingForShare = false;
            }
            if (errorCode == 1) {
                Logger.info(TAG, "twitch setting timeout");
            } else if (errorCode == 2) {
                Logger.info(TAG, "twitch setting non network");
            } else if (errorCode == 4) {
                Logger.info(TAG, "twitch setting server error = " + error);
            } else if (errorCode == 3) {
                Logger.info(TAG, "twitch setting error normal");
            } else if (errorCode == 5) {
                Logger.info(TAG, "twitch setting error api limit");
            }
            resetShareState();
        }
    };

    @Override
    protected String validateAlias() {
        return "twitch";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountListener info = LiveStreamManager.getInstance(this).getLiveInfo();
        // Any other account type, or none, leaves this screen nothing to show, so it closes before
        // setContentView.
        if (!(info instanceof TwitchLiveConfig)) {
            finish();
        } else {
            accountInfo = (TwitchLiveConfig) info;
            settingHelper = new TwitchSettingHelper(this);
            setContentView(R.layout.durec_live_settings_activity_layout);
            initToolbar();
            initSummaries();
            initListeners();
        }
    }

    private void initSummaries() {
        // Initialize summaries.
        resolutionSummary = findViewById(R.id.live_setting_item_video_resolution_summary);
        userInfoSummary = findViewById(R.id.live_setting_item_user_info_summary);

        shareProgress = findViewById(R.id.live_setting_item_share_video_pb);
        shareLayout = findViewById(R.id.live_setting_item_share_video);

        // Set summary text.
        resolutionSummary.setText(settingHelper.getCurrentResolution());

        // Prefer the saved user name, then the account's name, else request it.
        String nickName = accountInfo.getRtmpServer();
        if (!TextUtils.isEmpty(settingHelper.getUserName())) {
            userInfoSummary.setText(settingHelper.getUserName());
        } else if (!TextUtils.isEmpty(nickName)) {
            userInfoSummary.setText(nickName);
            AppSettings.setTwitchUserName(nickName);
        } else {
            // No name known: request the user, which also brings the stream link used for sharing.
            if (!requesting) {
                requesting = true;
                requestShareLink();
            }
        }
    }

    private void initToolbar() {
        ((TextView) findViewById(R.id.durec_title))
                .setText(R.string.durec_common_setting);
        findViewById(R.id.durec_back).setOnClickListener(v -> {
            finish();
        });
    }

    private void initListeners() {
        // Items missing from the layout are skipped by the null check below.
        int ids[] = {R.id.live_setting_item_video_resolution,
                R.id.live_setting_item_user_info,
                R.id.live_setting_item_logout,
                R.id.live_setting_item_share_video};
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, TwitchLiveSettingActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The stored label is marked selected; no items are disabled, no cancel listener is
            // set and no height is forced.
            case R.id.live_setting_item_video_resolution:
                showResolutionDialog(settingHelper.getResolutions(),
                        R.string.durec_live_resolution,
                        settingHelper.getCurrentResolution(), null, resolutionListener,
                        null, 0);
                break;
            case R.id.live_setting_item_share_video:
                LiveEventLogger.logShare("Twitch", "settings");
                // Nothing in memory or storage: mark the tap as waiting, show the spinner and
                // block the row until userInfoCallback answers; repeated taps still start only one
                // request.
                if (TextUtils.isEmpty(shareContent) && TextUtils.isEmpty(settingHelper.getShareLink())) {
                    Logger.info("Share Live", "Share Live Link is null.");
                    waitingForShare = true;
                    shareProgress.setVisibility(View.VISIBLE);
                    shareLayout.setClickable(false);
                    if (!requesting) {
                        requesting = true;
                        requestShareLink();
                    }
                } else {
                    // Link already stored: build the text if needed and share. When shareContent
                    // is already set it is shared directly.
                    Logger.info("Share Live", "Get Share Link from Memory or SP.");
                    if (TextUtils.isEmpty(shareContent)) {
                        ensureShareContent();
                        resetShareState();
                    }
                    shareToOthers();
                }
                break;
            case R.id.live_setting_item_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Mutes the login manager, cancels this screen's requests, resets the platform choice, then
     * sends the LIVE_LOGOUT broadcast through LocalBroadcastManager, which reaches only receivers
     * in this process, before closing.
     */
    private void logout() {
        TwitchLoginManager.getInstance().onMuted(true);
        TwitchRequestManager.cancelRequest(TAG);
        PlatformSelector.reset(this);
        Intent intent = new Intent("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        // Pending requests tagged with TAG are cancelled as the screen goes away.
        TwitchRequestManager.cancelRequest(TAG);
    }

    private void ensureShareContent() {
        // Builds the share text once, from the app name and the stored stream link; if the link is
        // empty, shareContent stays empty and a later call tries again.
        if (TextUtils.isEmpty(shareContent)) {
            String app = getString(R.string.app_name);
            String shareLink = settingHelper.getShareLink();
            if (!TextUtils.isEmpty(shareLink)) {
                shareContent = getString(R.string.durec_share_live_stream_detail, app, shareLink);
            }
        }
    }

    private void requestShareLink() {
        // Requests user info with the account's authorization, tagged with TAG; the answer goes to
        // userInfoCallback.
        TwitchAccountManager.obtainUser(accountInfo.getAuthorization(), TAG, userInfoCallback);
    }

    private void shareToOthers() {
        Logger.info(TAG, "share content = " + shareContent);
        // Hands shareContent to MediaNavigator for text sharing.
        MediaNavigator.shareText(this, shareContent, null);
    }

    /**
     * Asks the user to confirm logging out of Twitch; on confirm, logs out and finishes.
     */
    private void showLogoutDialog() {
        // The logout tap is logged before the user confirms; the confirm button logs separately
        // and only then calls logout().
        LiveEventLogger.logLogout("Twitch");
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(null);
        dialog.setCanceledOnTouchOutside(true);
        // Reuses the emoji dialog layout with its title hidden, so only the warning icon and the
        // prompt show.
        View customView = LayoutInflater.from(this).inflate(
                com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
        ImageView iv = customView.findViewById(R.id.emoji_icon);
        iv.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        View title = customView.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView tv = customView.findViewById(R.id.emoji_message);
        tv.setText(R.string.durec_log_out_prompt);
        dialog.setCustomView(customView);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LiveEventLogger.logLogoutConfirm("Twitch");
                logout();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, null);
        dialog.show();
    }

    /**
     * Builds one SettingItem per label. A label equal to selectedStringPure is selected; otherwise
     * it is unselected when disableItems is null, and disabled when disableItems lists it.
     * Example: labels 720p, 480p with 480p selected and no disableItems give unselected, selected.
     */
    private void showResolutionDialog(List<String> menuString, int titleResId, String selectedStringPure,
                                      String[] disableItems, OptionListDialog.OnItemClickListener<SettingItem> itemClickListener,
                                      DialogInterface.OnCancelListener cancelListener, int ignoreSpaceHeight) {
        RadioDialog radioDialog = new RadioDialog(this);
        radioDialog.setListener(itemClickListener);
        radioDialog.setOnCancelListener(cancelListener);
        List<SettingItem> options = new ArrayList<>();
        if (menuString != null) {
            for (int i = 0; i < menuString.size(); i++) {
                SettingItem info = new SettingItem();
                info.name = menuString.get(i);
                if (TextUtils.equals(menuString.get(i), selectedStringPure)) {
                    info.state = SettingItem.ItemState.STATE_SELECTED;
                } else if (disableItems != null) {
                    List list = Arrays.asList(disableItems);
                    if (list.contains(menuString.get(i))) {
                        info.state = SettingItem.ItemState.STATE_DISABLED;
                    }
                } else {
                    info.state = SettingItem.ItemState.STATE_UNSELECTED;
                }
                options.add(info);
            }
        }
        radioDialog.populate(R.layout.durec_settings_radiobtn, options);
        // A zero or negative ignoreSpaceHeight keeps the dialog's own height; the caller here
        // passes 0.
        if (ignoreSpaceHeight > 0) {
            radioDialog.setHeight(ignoreSpaceHeight);
        }
        radioDialog.setTitleText(getString(titleResId));
        radioDialog.show();
    }

    @Override
    public String getActivityAlias2() {
        return "TwitchLiveSettingActivity";
    }

    private void resetShareState() {
        // Hides the spinner only if visible and makes the share row clickable again; the null
        // checks let it run when the views are not set.
        if (shareProgress != null && shareProgress.getVisibility() == View.VISIBLE) {
            shareProgress.setVisibility(View.INVISIBLE);
        }
        if (shareLayout != null) {
            shareLayout.setClickable(true);
        }
    }
}
