/*
 * Runs the screen where a user names, describes and starts a YouTube live stream, and reacts to
 * every stage of that start. Tapping start checks the network, fills the shared BroadcastState
 * with the title, the description and two YouTube settings, and hands a LiveEndTask to the
 * LiveStreamManager singleton. The result comes back through liveStreamListener, or through
 * liveAuthReceiver after an authorization round trip, and each outcome resets the form through
 * updateStartingUi. The same screen shows the VIP status of the host: it loads that status,
 * listens for changes, and queues one-at-a-time guide popups through GuideQueue. The fields
 * needRetry and liveStarting are the state shared by these paths; they decide the start button's
 * label and whether guides may appear.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.ConnectionQuality;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.ApiErrorWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeAccountDialogs;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.YoutubeLiveToolActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeAvatarLoader;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.overlay.RewardGuidePopup;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.BroadcastState;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveEndTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.session.LiveSessionApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.session.LiveStartInfo;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BdussLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.VipStatusBroadcaster;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.CheckStatusTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.StatusResponse;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionListDialog;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.RadioOptionDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.CostStats;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.GlideCacheKey;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen that creates a YouTube live broadcast; it also handles the start-button click, settings,
 * tools, close and privacy clicks through the single onClick below.
 */
public class YoutubeCreateLiveActivity extends AffinityActivity implements View.OnClickListener {

    private static final String TAG = "ytbcla";

    private EditText streamNameInput;
    private EditText streamDescInput;
    private FrameLayout accountPhotoLayout;
    private ImageView accountPhoto;
    private TextView startButton;
    private View settingsView;
    private View settingsDot;
    private View toolView;
    private View toolDot;
    private View closeView;
    private TextView statusText;
    private View loadingView;
    private View loadingUi;
    private RelativeLayout targetContainer;
    private TextView targetText;

    /**
     * Holds the privacy choices and their labels, and stores which one is selected; it is created
     * in onCreate before any label is read from it.
     */
    private LiveSettingsOptions settingsOptions;

    /**
     * When true, updateStartingUi labels the start button Retry instead of Start, and a click is
     * logged as a retry; the failure callbacks set it, and every new start clears it.
     */
    private boolean needRetry = false;
    /**
     * Mirrors the starting argument of the last updateStartingUi call; GuideQueue.showNext and the
     * VIP receivers read it so they leave hidden controls alone while a start is in progress.
     */
    private boolean liveStarting = false;
    /**
     * Called by the privacy dialog; position is the index in the list that showOptionDialog built
     * in getPrivacyOptions order, so selectPrivacy stores the same entry whose label is shown.
     */
    private OptionListDialog.OnItemClickListener<OptionItem> optionListener = new OptionListDialog.OnItemClickListener<OptionItem>() {
        @Override
        public void onItemClick(View view, int position, OptionItem item) {
            targetText.setText(item.title);
            settingsOptions.selectPrivacy(position);
        }
    };
    /**
     * Built once in onCreate and appended after two newlines to every description;
     * maxDescriptionLength reserves room for it.
     */
    private String titleSuffix;
    /**
     * The broadcast object that LiveStreamManager is given through setLiveInfo; startLive fills it
     * just before prepare, and onStart gives it to the avatar loader.
     */
    private BroadcastState broadcastState;
    /**
     * Created lazily by loadVipStatus and then reused for each reload; the VIP host click reads
     * isStarted on it to decide between a loading view and onVipClick.
     */
    private CheckStatusTask statusTask;
    /**
     * Added in onStart and removed when settings are opened or the activity is destroyed; its
     * failure callbacks end the starting state through updateStartingUi, except onNeedLogin, which
     * closes the screen.
     */
    LiveStreamManager.LiveStreamListener liveStreamListener = new LiveStreamManager.LiveStreamListener() {
        @Override
        public void onStartCancelled() {
            Logger.info(TAG, " live start cancelled");
            needRetry = false;
            updateStartingUi(false, null);
        }

        @Override
        public void onLiveStop(AccountListener info) {

        }

        @Override
        public void onStatus(ConnectionQuality quality, String message) {

        }

        @Override
        public void onNeedMobilePermission() {
            needRetry = true;
            updateStartingUi(false, getString(R.string.durec_no_permission_tip));
        }

        @Override
        public void onConnectFailed() {
            Logger.info(TAG, "onConnectServerFailed");
            needRetry = true;
            updateStartingUi(false, getString(R.string.durec_failed_to_connect_youtube));
        }

        @Override
        public void onNeedLogin() {
            Logger.info(TAG, "need to login.");
            ToastUtils.show(R.string.durec_account_happen_problem_prompt);
            finish();
        }

        @Override
        public void onLiveBegin(AccountListener info) {
            Logger.info(TAG, "live start");
            CostStats.startTask(CostStats.youtubeLive);
            ServiceController.stopServices(2);
            updateStartingUi(false, getString(R.string.durec_success_to_connected_youtube));
            LiveEventLogger.logYoutubeConnectSuccess();
            LiveEventLogger.logPrivacy("YouTube", YoutubeSettings.getInstance().getPrivacyStatus());
            finish();
            ServiceController.startServices(16, null);

            // The cast holds because setLiveInfo is always given a BroadcastState in this class,
            // in onCreate and in liveAuthReceiver.
            BroadcastState state = (BroadcastState) info;
            LiveToolsPreferences.setLiveEmbedEnabled(state.isEmbeddable());
            sendLiveStartInfo(state);

            // A set mini-window flag is cleared after the first successful start, and that
            // successful start is reported once.
            if (LiveToolsPreferences.isMiniWindowEnabled()) {
                LiveToolsPreferences.setMiniWindowEnabled(false);
                LiveToolsReporter.reportRepairStartLiveSuccess();
            }
        }

        // Runs on a new thread because getChannelInfo is a remote lookup; only public broadcasts
        // are reported, and when the channel lookup returns null the report is sent without the
        // channel name, avatar and subscriber fields.
        private void sendLiveStartInfo(final BroadcastState state) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (state.isPublicBroadcast()) {
                        LiveStartInfo startInfo = new LiveStartInfo();
                        startInfo.locale = getString(R.string.durec_current_language);
                        startInfo.videoId = state.getVideoId();
                        startInfo.videoUrl = state.getVideoUrl();
                        startInfo.videoTitle = state.getTitle();
                        startInfo.videoThumbUrl = state.getThumbnailUrl();
                        startInfo.channelId = state.getChannelId();
                        startInfo.liveChatId = state.getLiveChatId();
                        startInfo.liveEmbed = state.isEmbeddable();

                        YoutubeApiClient.ChannelInfo channelInfo = YoutubeApiClient.getChannelInfo(startInfo.channelId);
                        if (channelInfo != null) {
                            startInfo.channelName = channelInfo.title;
                            startInfo.channelAvatarUrl = channelInfo.thumbnailUrl;
                            startInfo.subscribeCount = channelInfo.subscriberCount;
                            startInfo.subscribeHide = channelInfo.subscriberCountHidden;
                        }
                        LiveSessionApi.startLive(startInfo);
                    }
                }
            }).start();
        }

        // Shows the same message as a long toast and as status text; showRetry chooses between the
        // Retry and Start labels, and logCause goes to the failure event.
        private void reportFailure(boolean showRetry, int msg, String logCause) {
            ToastUtils.showLong(msg);
            Logger.info(TAG, "failed to live start");
            needRetry = showRetry;
            updateStartingUi(false, getString(msg));
            LiveEventLogger.logYoutubeStartFailed(logCause);
        }

        @Override
        public void onStartFailed(int reason, Exception e) {
            if (reason == 1) {
                reportFailure(true, R.string.durec_failed_to_connect_youtube, "null");

            } else if (reason == 5) {
                reportFailure(true, R.string.durec_failed_to_connect_youtube, "media");

            } else if (reason == 6) {
                reportFailure(true, R.string.durec_failed_to_connect_youtube, "PlatformUnselected");

            } else if (reason == 3) {
                reportFailure(true, R.string.durec_failed_to_connect_youtube, "timeout");

            } else if (reason == 4) {
                handleAuthError(e);
                // endTask returns a count for the start timer begun in onLiveBegin; the quota
                // event is logged only when that count is above zero.
                int pollCount = CostStats.endTask(CostStats.youtubeLive);
                if (pollCount > 0)
                    LiveEventLogger.logQuota("YouTube", pollCount);
            }
        }

        // YoutubeErrorHandler chooses one callback below for the exception; every callback except
        // onUserRecoverable clears needRetry, so the button reads Start again.
        private void handleAuthError(Exception e) {
            YoutubeErrorHandler.handleError(e, new YoutubeErrorHandler.ErrorListener() {
                @Override
                public void onQuotaExceeded() {
                    Logger.info(TAG, " live start : quotaExceeded.");
                    needRetry = false;
                    updateStartingUi(false, null);
                    ToastUtils.show(R.string.durec_live_enabled__by_youtube_reason);
                    LiveEventLogger.logYoutubeStartFailed("QuotaExceeded");
                }

                /**
                 * 需要权限认证
                 */
                @Override
                public void onUserRecoverable(Intent intent) {
                    // The screen stays in its starting state here; the authorization result comes
                    // back as a LIVE_AUTH broadcast whose from value must match
                    // "live_stream_create" for liveAuthReceiver to act on it.
                    YoutubeAuthorizationActivity.start(YoutubeCreateLiveActivity.this, intent, "live_stream_create");
                    LiveEventLogger.logYoutubeStartFailed("NeedAuth");
                }

                @Override
                public void onEmptyTitle() {
                    needRetry = false;
                    updateStartingUi(false, null);
                    ToastUtils.show(R.string.durec_account_happen_problem_prompt);
                    // Builds one log string from the account-permission check result, the device
                    // model, the SDK level and the ROM version, joined by underscores; for
                    // example, a denied permission on SDK 23 gives
                    // "account_empty:-1_<model>_23_<rom>".
                    String diagnosisInfo = "account_empty:" + android.support.v4.content.ContextCompat.checkSelfPermission(YoutubeCreateLiveActivity.this, "android.permission.GET_ACCOUNTS") + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT + "_" + DeviceUtils.getRomVersion();
                    LiveEventLogger.logYoutubeStartFailed(diagnosisInfo);
                }

                @Override
                public void onLiveNotEnabled() {
                    Logger.info(TAG, "onUserEnableLive");
                    needRetry = false;
                    updateStartingUi(false, null);
                    YoutubeAccountDialogs.showVerifiedAccountDialog(YoutubeCreateLiveActivity.this);
                    LiveEventLogger.logYoutubeStartFailed("NeedEnable");
                }

                @Override
                public void onServerError() {
                    needRetry = false;
                    updateStartingUi(false, null);
                    ToastUtils.show(R.string.durec_live_enabled__by_youtube_reason);
                    LiveEventLogger.logYoutubeStartFailed("ServerError");
                }

                @Override
                public void onOtherError(Exception e) {
                    needRetry = false;
                    // The fallback message and the connection-failed dialog appear only when the
                    // handler can build no message from the exception.
                    String message = YoutubeErrorHandler.buildErrorMessage(e);
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.durec_failed_to_connect_youtube);
                        YoutubeAccountDialogs.showConnectFailedDialog(YoutubeCreateLiveActivity.this);
                    }
                    updateStartingUi(false, message);
                    LiveEventLogger.logYoutubeStartFailed("OtherException");
                    logApiError(e);
                }

                @Override
                public void onInvalidTitle(String error) {
                    needRetry = false;
                    // An empty error from YouTube is replaced by the generic connection failure
                    // text, so the status line is never left blank here.
                    if (TextUtils.isEmpty(error)) {
                        error = getString(R.string.durec_failed_to_connect_youtube);
                    }
                    updateStartingUi(false, error);
                    LiveEventLogger.logYoutubeStartFailed("InvalidTitle");
                }

                @Override
                public void onInvalidDescription(String error) {
                    needRetry = false;
                    if (TextUtils.isEmpty(error)) {
                        error = getString(R.string.durec_failed_to_connect_youtube);
                    }
                    updateStartingUi(false, error);
                    LiveEventLogger.logYoutubeStartFailed("InvalidDesc");
                }

                private void logApiError(Exception e) {
                    // Only Google JSON API errors carry a code, a reason and a message to log;
                    // other exceptions are logged only by the OtherException cause above.
                    if (e instanceof GoogleJsonResponseException) {
                        ApiErrorWrapper error = new ApiErrorWrapper((GoogleJsonResponseException) e);
                        int code = error.getCode();
                        String parsedMessage = error.getMessage();
                        String reason = error.getReason();
                        LiveEventLogger.logYoutubeStartException(code, reason, parsedMessage);
                    }
                }
            });
        }
    };

    /**
     * LIVE_LOGOUT closes the screen; LIVE_AUTH is acted on only when it comes from this screen's
     * request or from the avatar manager, and it restarts or resets the start according to
     * auth_result.
     */
    private BroadcastReceiver liveAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("LIVE_LOGOUT".equals(action)) {
                finish();
            } else if (TextUtils.equals(action, "LIVE_AUTH")) {
                String from = intent.getStringExtra("from");
                Logger.info(TAG, "action_live_auth:" + from);
                if (TextUtils.equals(from, "live_stream_create") || TextUtils.equals(from, "avatar_manager")) {
                    boolean result = intent.getBooleanExtra("auth_result", false);
                    Logger.info(TAG, "LiveStreamManager, action_live_auth:" + result);
                    if (result) {
                        String title = getTitleText();
                        String desc = getDescriptionText();
                        // A fresh BroadcastState replaces the old one and is set as the live info
                        // before it is filled, so the retried start carries the current title,
                        // description and settings.
                        broadcastState = new BroadcastState();
                        LiveStreamManager.getInstance(YoutubeCreateLiveActivity.this).setLiveInfo(broadcastState);
                        broadcastState.setTitle(title);
                        broadcastState.setDescription(desc);
                        broadcastState.setCategory(YoutubeSettings.getInstance().getLiveResolution());
                        broadcastState.setPrivacy(YoutubeSettings.getInstance().getLivePreset());
                        LiveEndTask task = new LiveEndTask(context, broadcastState);
                        // prepare is skipped for an empty title; getTitleText falls back to the
                        // input's hint, so this happens only when the hint is also empty.
                        if (!TextUtils.isEmpty(title)) {
                            LiveStreamManager.getInstance(YoutubeCreateLiveActivity.this).prepare(task);
                        }
                    } else {
                        Logger.info(TAG, "onLiveAuthFailed");
                        String appName = getString(R.string.app_name);
                        // The permission prompt takes the app name twice, for two placeholders in
                        // the string.
                        ToastUtils.show(getString(R.string.durec_obtail_permission_prompt, appName, appName));
                        needRetry = false;
                        updateStartingUi(false, null);
                    }
                }
            }
        }
    };

    private ChatCallback chatCallback;
    private View vipIndicator;
    private View vipHostView;
    private boolean relogin;
    /**
     * The status extras default to 1; reportVipState maps 2, 3 and 4 to in review, verified and
     * rejected, so a change from review to rejected queues the not-passed tip, and verified shows
     * the indicator and queues the passed tip.
     */
    private BroadcastReceiver vipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int status = intent.getIntExtra("status", 1);
            int oldStatus = intent.getIntExtra("status_old", 1);
            if (oldStatus == 2 && status == 4) {
                showNotPassedTip();
            } else if (status == 3) {
                vipIndicator.setVisibility(View.VISIBLE);
                showPassedTip();
            }
            boolean isVipActive = LiveToolsPreferences.isVipActive();
            // The host view is left hidden during a start, since updateStartingUi hides it then.
            if (!liveStarting) {
                vipHostView.setVisibility(isVipActive ? View.GONE : View.VISIBLE);
            }
            updateVipViews();
            vipIndicator.setVisibility(isVipActive ? View.VISIBLE : View.GONE);
        }
    };
    /**
     * Queue of guide popups shown one at a time; created in onCreate, so it is null if onCreate
     * quit early.
     */
    private GuideQueue guideQueue; // YouTube 直播引导队列

    /**
     * Launches the screen through a PendingIntent with request code 2 and FLAG_UPDATE_CURRENT, so
     * the relogin extra of an existing one is replaced; NEW_TASK lets a context that is not an
     * activity start it, and a cancelled intent is ignored.
     */
    public static void start(Context context, boolean relogin) {
        Intent intent = new Intent(context, YoutubeCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("relogin", relogin);
        try {
            PendingIntent.getActivity(context, 2, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {

        }
    }

    private static boolean isYoutubePlatform() {
        return PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE;
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    /**
     * The relogin field keeps its old value when the intent is null; otherwise it is overwritten,
     * and defaults to false when the extra is missing.
     */
    private void readIntent(Intent intent) {

        if (intent != null) {
            relogin = intent.getBooleanExtra("relogin", false);
            Logger.info(TAG, "reward reLogin:" + relogin);
        }
    }

    /**
     * Shows the loading overlay until the status request ends with success or error; on success
     * the result goes to VipStatusBroadcaster.
     */
    private void loadVipStatus() {

        loadingUi.setVisibility(View.VISIBLE);
        if (statusTask == null) {
            statusTask = new CheckStatusTask(new BaseBdussRequest.RequestCallback<StatusResponse.StatusResult>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(StatusResponse.StatusResult statusResult) {

                    VipStatusBroadcaster.broadcastVipStatus(statusResult);
                    loadingUi.setVisibility(View.GONE);
                }

                @Override
                public void onError(String reason) {

                    loadingUi.setVisibility(View.GONE);
                }
            });
        }
        // A stored live session is cleared before the request when the account has changed.
        if (BdussLoginManager.isAccountChanged()) {
            LiveToolsPreferences.clearLiveSession();
        }
        statusTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform check comes before setContentView, so on another platform no views, queue
        // or listeners are set up; onDestroy still runs and must tolerate that.
        super.onCreate(savedInstanceState);

        if (!isYoutubePlatform()) {
            Logger.info(TAG, "Current platform is not youtube, quit!");
            finish();
            return;
        }
        readIntent(getIntent());
        setContentView(R.layout.durec_youtube_create_live_layout);
        // The guide queue and the shared BroadcastState must exist before the listeners and guide
        // tasks below are created.
        guideQueue = new GuideQueue(this);
        broadcastState = new BroadcastState();
        LiveStreamManager.getInstance(this).setLiveInfo(broadcastState);
        settingsOptions = new LiveSettingsOptions(this);

        streamNameInput = findViewById(R.id.live_stream_name);
        streamDescInput = findViewById(R.id.live_stream_desc);
        accountPhotoLayout = findViewById(R.id.live_account_photo_layout);
        accountPhoto = findViewById(R.id.live_account_photo);
        startButton = findViewById(R.id.live_start_button);
        settingsView = findViewById(R.id.live_settings);
        settingsDot = findViewById(R.id.live_settings_dot);
        toolView = findViewById(R.id.live_tool);
        toolDot = findViewById(R.id.live_tool_dot);
        closeView = findViewById(R.id.live_close);
        statusText = findViewById(R.id.live_stream_status);
        loadingView = findViewById(R.id.loading_view);
        loadingUi = findViewById(R.id.loading_ui);
        targetContainer = findViewById(R.id.live_stream_target_container);
        targetText = findViewById(R.id.live_stream_target);

        // The red dots show only while their preference says the related feature has not been
        // opened yet.
        settingsDot.setVisibility(LiveSettingsOptions.isAutoCoverAllowed() ? View.VISIBLE : View.GONE);
        toolDot.setVisibility(LiveToolsPreferences.isBubbleTipEnabled() ? View.VISIBLE : View.GONE);
        targetText.setText(settingsOptions.getPrivacyLabel(settingsOptions.getSavedDescription()));
        startButton.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        toolView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        targetContainer.setOnClickListener(this);
        // The hint doubles as the default stream title, since getTitleText falls back to it.
        streamNameInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        streamNameInput.setOnClickListener(this);
        // Strips angle brackets as the user types; calling setText fires this watcher again, but
        // that second pass finds no brackets and stops. The reported flag logs the title event
        // only once per screen instance.
        streamNameInput.addTextChangedListener(new TextWatcher() {
            private boolean reported = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            @SuppressLint("StringFormatInvalid")
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String sanitizedText = sanitizeName(s.toString());
                if (!TextUtils.equals(sanitizedText, s.toString())) {
                    ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    streamNameInput.setText(sanitizedText);
                    // Puts the cursor at the end, because setText would otherwise move it to the
                    // start.
                    streamNameInput.setSelection(streamNameInput.length());
                }
                if (!reported) {
                    reported = true;
                    LiveEventLogger.logTitle("YouTube");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The suffix is formatted with the app name and an empty second argument.
        titleSuffix = getString(R.string.durec_live_title_suffix, getString(R.string.app_name), "");
        // Below Android M the description field is hidden; getDescriptionText still reads it, and
        // since it is hidden it normally adds no text of its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            streamDescInput.setVisibility(View.GONE);
        } else {
            // The description is capped at 5000 minus the length of two newlines plus the suffix;
            // with a 30-character suffix the cap is 4968.
            int length = maxDescriptionLength();
            streamDescInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
            streamDescInput.addTextChangedListener(new TextWatcher() {
                private boolean reported = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                @SuppressLint("StringFormatInvalid")
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Same bracket stripping and one-time logging as the title watcher, applied to
                    // the description.
                    String sanitizedText = sanitizeName(s.toString());
                    if (!TextUtils.equals(sanitizedText, s.toString())) {
                        ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                        streamDescInput.setText(sanitizedText);
                        streamDescInput.setSelection(streamDescInput.length());
                    }
                    if (!reported) {
                        reported = true;
                        LiveEventLogger.logDescription("YouTube");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            streamDescInput.setHint(R.string.durec_ytb_live_description);
        }
        registerLiveAuthReceiver();
        // Receives the avatar address from YouTubeAvatarLoader; an empty value shows the default
        // icon, and any other value is loaded as a circle, using the default icon while it loads
        // or when it fails.
        chatCallback = new ChatCallback() {
            @Override
            public void onMessage(String msg) {

                if (accountPhoto != null) {
                    if (TextUtils.isEmpty(msg)) {
                        accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
                    } else {
                        ImageLoader.with(YoutubeCreateLiveActivity.this)
                                .load(msg)
                                .signature(new GlideCacheKey(msg))
                                .circleCrop()
                                .placeholder(R.drawable.durec_live_default_icon_big)
                                .error(R.drawable.durec_live_default_icon_big)
                                .into(accountPhoto);
                    }
                }
            }
        };
        vipIndicator = findViewById(R.id.live_vip_indicator);
        vipIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LiveEventLogger.logVerificationEnterClick("verified");
            }
        });
        vipHostView = findViewById(R.id.live_vip_host);
        // Records the click first; while a status request is running only the loading overlay
        // appears, otherwise onVipClick decides where to go.
        vipHostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LiveToolsPreferences.markRequestVipClicked();
                if (statusTask != null) {
                    if (statusTask.isStarted()) {
                        loadingUi.setVisibility(View.VISIBLE);
                    } else {
                        onVipClick();
                    }
                }

            }
        });
        // The VIP status is requested before the tools guide is queued.
        loadVipStatus();
        showToolsGuide();
    }

    /**
     * shouldShow sets the preference at the moment it agrees to show, so the tools guide appears
     * at most once.
     */
    private void showToolsGuide() {

        guideQueue.enqueue(new GuideTask(toolView, R.string.durec_live_tools_guidance) {

            @Override
            boolean shouldShow() {
                boolean shouldShow = !LiveToolsPreferences.isLiveTipGuide();
                if (shouldShow)
                    LiveToolsPreferences.setLiveTipGuideShown();
                return shouldShow;
            }
        });
    }

    /**
     * Queues both VIP tips; GuideQueue decides which of them, if any, is shown.
     */
    private void updateVipViews() {
        showEmbedErrorTip();
        showApplicationGuideTip();
    }

    /**
     * Shows only while the VIP status is 2, embedding is off and this tip was not shown before;
     * the shown flag is set in show, so a tip that is skipped because its view is hidden can
     * appear later.
     */
    private void showEmbedErrorTip() {

        guideQueue.enqueue(new GuideTask(vipHostView, R.string.durec_vip_live_embed_error) {
            @Override
            void show(RewardGuidePopup popup) {
                super.show(popup);
                Logger.error(TAG, "request vip LiveEmbed showed");
                LiveToolsPreferences.setLiveEmbedErrorShown(true);
            }

            @Override
            boolean shouldShow() {
                boolean applied = LiveToolsPreferences.getVipStatus() == 2;
                boolean liveEmbed = LiveToolsPreferences.isLiveEmbedEnabled();
                return applied && !liveEmbed && !LiveToolsPreferences.isLiveEmbedErrorShown();
            }
        });
    }

    /**
     * Each time this task is reached while the request-VIP button has not been clicked, a counter
     * is incremented; the tip shows once isVipToastCheckedTwice reports true.
     */
    private void showApplicationGuideTip() {

        guideQueue.enqueue(new GuideTask(vipHostView, R.string.anchor_application_guide) {

            @Override
            boolean shouldShow() {
                boolean checked = LiveToolsPreferences.isRequestVipClicked();
                if (!checked) {
                    LiveToolsPreferences.incrementVipToastCheckCount();
                    if (LiveToolsPreferences.isVipToastCheckedTwice()) {
                        Logger.error(TAG, "request vip Guide showed");
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows only after a request was sent and this tip was not yet shown; it marks itself shown
     * when it agrees to appear.
     */
    private void showNotPassedTip() {

        guideQueue.enqueue(new GuideTask(vipHostView, R.string.anchor_application_not_passed) {
            @Override
            boolean shouldShow() {
                boolean shouldShow = LiveToolsPreferences.isRequestVipSendOut() && !LiveToolsPreferences.isVipGrantFailedTipsShown();
                if (shouldShow)
                    LiveToolsPreferences.setVipGrantFailedTipsShown(true);
                return shouldShow;
            }
        });
    }

    /**
     * Same rule as the not-passed tip, anchored to the VIP indicator and marked with its own
     * preference.
     */
    private void showPassedTip() {

        guideQueue.enqueue(new GuideTask(vipIndicator, R.string.anchor_application_passed) {
            @Override
            boolean shouldShow() {
                boolean shouldShow = LiveToolsPreferences.isRequestVipSendOut() && !LiveToolsPreferences.isVipGrantedTipsShown();
                if (shouldShow)
                    LiveToolsPreferences.setVipGrantedTipsShown();
                return shouldShow;
            }
        });
    }

    /**
     * Removes every < and > character; for example "a<b>c" becomes "abc", and text without them
     * comes back equal, which the watchers use to detect a change.
     */
    public static String sanitizeName(String text) {
        Pattern pattern = Pattern.compile("[<>]");
        Matcher matcher = pattern.matcher(text);
        return matcher.replaceAll("");
    }

    /**
     * 5000 less the two newlines and the suffix that getDescriptionText adds after the user's
     * text.
     */
    private int maxDescriptionLength() {
        int max = 5000;
        return max - ("\n\n" + titleSuffix).length();
    }

    @Override
    public String getActivityAlias() {
        return "create live";
    }

    /**
     * No network gives only a toast; network type 4 first asks for confirmation in the mobile-data
     * dialog; any other type starts at once.
     */
    private void checkNetworkAndStart() {

        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLong(R.string.durec_failed_to_stream_live_with_no_network);
        } else if (NetworkUtils.getSimpleNetworkType(this) == 4) {
            showMobileDataDialog(this);
            LiveEventLogger.logNoWifi("YouTube");
        } else {
            startLive();
        }
    }

    /**
     * Reuses the emoji dialog layout with its title hidden; confirming starts the live stream, and
     * cancelling only logs.
     */
    private void showMobileDataDialog(Context context) {

        View headerView = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        headerView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView emojiIcon = headerView.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        TextView messageView = headerView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_use_mobile_network_with_live_stream);
        new CustomDialog.Builder(context)
                .setCustomView(headerView)
                .setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        startLive();
                        dialog.dismiss();
                        LiveEventLogger.logNoWifiOk("YouTube");
                    }
                })
                .setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        LiveEventLogger.logNoWifiCancel("YouTube");
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Only acts on the YouTube platform; the UI enters its starting state before prepare, so
     * callbacks that arrive later find the controls hidden.
     */
    private void startLive() {

        if (isYoutubePlatform()) {
            if (!TextUtils.isEmpty(LiveToolsPreferences.getUserId())) {
                // Opens the chat service connection when a user id is stored; nothing waits for
                // that connection to finish.
                ChatServiceManager.getInstance().connectAsync(LiveToolsPreferences.getUserId(), null);
            }
            String title = getTitleText();
            String desc = getDescriptionText();
            Logger.info(TAG, "Start live:" + title + " \n desc:" + desc);
            needRetry = false;
            updateStartingUi(true, getString(R.string.durec_connect_to_youtube));
            broadcastState.setTitle(title);
            broadcastState.setDescription(desc);
            // The resolution setting goes into setCategory and the preset setting into setPrivacy,
            // and both are logged.
            String resolution = YoutubeSettings.getInstance().getLiveResolution();
            Logger.info(TAG, "resolution:" + resolution);
            broadcastState.setCategory(resolution);

            String latencyPreference = YoutubeSettings.getInstance().getLivePreset();
            Logger.info(TAG, "latency preference:" + latencyPreference);
            broadcastState.setPrivacy(latencyPreference);

            // The task is built with the application context rather than the activity.
            Context context = getApplicationContext();
            LiveEndTask task = new LiveEndTask(context, broadcastState);
            LiveStreamManager.getInstance(context).prepare(task);
        }
    }

    /**
     * A blank or whitespace-only title falls back to the hint text.
     */
    private String getTitleText() {

        String text = streamNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(text))
            text = streamNameInput.getHint().toString();
        return text;
    }

    /**
     * With donation off: "Hi" gives "Hi\n\nSUFFIX" and empty text gives SUFFIX alone; with
     * donation on (both preferences true): "Hi" gives "Hi\n\nLINK\n\nSUFFIX" and empty text gives
     * "LINK\n\nSUFFIX". The user's text is not trimmed.
     */
    private String getDescriptionText() {

        String plainDesc = streamDescInput.getText().toString();
        boolean enableDonation = LiveToolsPreferences.isEnableDonation() && LiveToolsPreferences.isAdTutorialDisplayed();
        String donation = getString(R.string.donation_link_template_in_live_desc,
                LiveToolsPreferences.getRefreshToken());
        if (enableDonation) {
            if (!TextUtils.isEmpty(plainDesc))
                donation = plainDesc + "\n\n" + donation;
        } else {
            donation = plainDesc;
        }

        return TextUtils.isEmpty(donation) ?
                titleSuffix :
                donation + "\n\n" + titleSuffix;
    }

    /**
     * Starting hides the settings, tools and VIP controls, disables the inputs and spins the
     * loader; ending restores them, shows the host view only without active VIP, and lets the
     * guide queue show a waiting tip.
     */
    private void updateStartingUi(boolean starting, String status) {

        liveStarting = starting;
        if (starting) {
            settingsView.setVisibility(View.GONE);
            toolView.setVisibility(View.GONE);
            vipHostView.setVisibility(View.GONE);
            startButton.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            streamNameInput.setEnabled(false);
            streamDescInput.setEnabled(false);
            targetContainer.setEnabled(false);
            showLoading();
        } else {
            startButton.setVisibility(View.VISIBLE);
            settingsView.setVisibility(View.VISIBLE);
            toolView.setVisibility(View.VISIBLE);
            boolean isVipActive = LiveToolsPreferences.isVipActive();
            vipHostView.setVisibility(isVipActive ? View.GONE : View.VISIBLE);
            streamNameInput.setEnabled(true);
            streamDescInput.setEnabled(true);
            targetContainer.setEnabled(true);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
            guideQueue.showNext();
        }
        // A null or empty status clears the status line.
        if (!TextUtils.isEmpty(status)) {
            statusText.setText(status);
        } else {
            statusText.setText("");
        }
        int rid = needRetry ? R.string.durec_common_retry : R.string.durec_common_start;
        // In the starting state the button is INVISIBLE, so isShown is false and its label is left
        // unchanged until the next ending call.
        if (startButton.isShown()) {
            startButton.setText(rid);
        }
    }

    /**
     * Rotates the loading view counter-clockwise around its center once every 500 ms without end;
     * clearAnimation first keeps animations from stacking.
     */
    public void showLoading() {

        RotateAnimation rotateAnimation = new RotateAnimation(0f, -360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingView.clearAnimation();
        loadingView.startAnimation(rotateAnimation);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        if (v == startButton) {
            if (needRetry) {
                LiveEventLogger.logRetry("YouTube");
            } else {
                LiveEventLogger.logStartClick("YouTube");
            }
            // A live start is refused while a screen recording is running.
            if (RecordingState.recording) {
                ToastUtils.showLong(R.string.durec_can_not_start_live_while_record);
            } else {
                checkNetworkAndStart();
            }
        } else if (v == settingsView) {
            settingsDot.setVisibility(View.GONE);
            LiveSettingsOptions.setCoverEnabled(true);
            YoutubeLiveSettingActivity.start(this);
            // Opening settings removes the stream listener; onStart adds it again when this screen
            // is started again.
            unregisterStreamListener();
            LiveEventLogger.logSettings("YouTube");
        } else if (v == closeView) {
            handleClose();
        } else if (v == targetContainer) {
            // The privacy dialog gets no disabled entries and no cancel listener.
            showOptionDialog(settingsOptions.getPrivacyOptions(),
                    settingsOptions.getPrivacyDescriptions(),
                    R.string.durec_live_status,
                    settingsOptions.getSavedDescription(),
                    null,
                    optionListener,
                    null);
            LiveEventLogger.logPrivacyChange();
        } else if (v == toolView) {
            YoutubeLiveToolActivity.start(this);
            toolDot.setVisibility(View.GONE);
            LiveToolsPreferences.disableBubbleTip();
            LiveToolsReporter.reportCreateLiveToolsClick();
        }
    }

    /**
     * With active VIP only a toast is shown; otherwise the status is logged, and the request page
     * or the guide page opens depending on whether the guide was already applied.
     */
    private void onVipClick() {
        if (LiveToolsPreferences.isVipActive()) {
            ToastUtils.show(R.string.durec_vip_gained);
        } else {
            reportVipState(LiveToolsPreferences.getVipStatus());
            if (LiveToolsPreferences.isVipGuideApplied()) {
                RequestVipActivity.start(this);
            } else {
                RequestVipGuideActivity.openWithApply(this);
            }
        }
    }

    /**
     * Maps 2, 3 and 4 to inReview, verified and rejected; any other value, for example 1, is
     * logged as initial.
     */
    private void reportVipState(int vipStatus) {

        String status = "initial";
        switch (vipStatus) {
            case 2:
                status = "inReview";
                break;
            case 3:
                status = "verified";
                break;
            case 4:
                status = "rejected";
                break;
        }

        LiveEventLogger.logVerificationEnterClick(status);
    }

    /**
     * A visible start button means no start is running, so the screen closes; otherwise the
     * pending start is cancelled and the screen stays.
     */
    private void handleClose() {

        LiveEventLogger.logTitleClose("YouTube", LiveStreamManager.getInstance(this).isLive() || LiveStreamManager.getInstance(this).isPrepared());

        if (startButton.getVisibility() == View.VISIBLE)
            finish();
        else
            LiveStreamManager.getInstance(this).cancel();
    }

    /**
     * Builds one item per option id, in order: a label from settingsOptions, selected when it
     * equals selected, disabled when listed in grey, and a subhead and detail from a description
     * array of length 1 or 2. optionDescriptions must not be null when optionIds has entries.
     */
    private void showOptionDialog(List<String> optionIds, List<String[]> optionDescriptions, int title, String selected, String[] grey, OptionListDialog.OnItemClickListener<OptionItem> optionListener, DialogInterface.OnCancelListener cancelListener) {

        RadioOptionDialog dialog = new RadioOptionDialog(this);
        dialog.setListener(optionListener);
        dialog.setOnCancelListener(cancelListener);
        List<OptionItem> options = new ArrayList<OptionItem>();
        if (optionIds != null) {
            for (int i = 0; i < optionIds.size(); i++) {
                OptionItem it = new OptionItem();
                it.title = settingsOptions.getPrivacyLabel(optionIds.get(i));
                if (TextUtils.equals(optionIds.get(i), selected)) {
                    it.state = OptionItem.OptionState.STATE_SELECTED;
                } else if (grey != null) {
                    if (Arrays.asList(grey).contains(optionIds.get(i))) {
                        it.state = OptionItem.OptionState.STATE_DISABLED;
                    }
                } else {
                    it.state = OptionItem.OptionState.STATE_UNSELECTED;
                }
                // Ids without a matching description index, or with arrays of any other length,
                // get no subhead.
                if (i < optionDescriptions.size()) {
                    String details[] = optionDescriptions.get(i);
                    if (details != null) {
                        if (details.length == 1) {
                            it.subhead = details[0];
                        } else if (details.length == 2) {
                            it.subhead = details[0];
                            it.detail = details[1];
                        }
                    }
                }
                options.add(it);
            }
        }
        dialog.populate(R.layout.durec_settings_subhead_radiobtn, options);
        dialog.setTitleText(getString(title));
        dialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        readIntent(intent);
        if (relogin) {
            loadVipStatus();
            streamNameInput.setText("");
            streamDescInput.setText("");
            statusText.setText("");
            startButton.setText(R.string.durec_common_start);
            targetText.setText(settingsOptions.getPrivacyLabel(settingsOptions.getPrivacyOptions().get(0)));
        }
    }

    /**
     * The stream listener, the float window and the avatar callback are attached on every start;
     * onStop removes the avatar callback and the VIP receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();

        registerStreamListener();
        YouTubeAvatarLoader avatarLoader = YouTubeAvatarLoader.getInstance();
        avatarLoader.addCallback(chatCallback);
        // track is given the current BroadcastState; the avatar arrives later through
        // chatCallback.
        avatarLoader.track(broadcastState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerVipReceiver();
        if (!isYoutubePlatform()) {
            Logger.info(TAG, "Current platform is not youtube, quit!");
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterVipReceiver();
        if (chatCallback != null) {
            YouTubeAvatarLoader.getInstance().removeCallback(chatCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterLiveAuthReceiver();
        unregisterStreamListener();
        YouTubeAvatarLoader.getInstance().resetLoading();
        if (guideQueue != null)
            guideQueue.clear();
    }

    /**
     * Leaving the YouTube screen resets the platform choice unless LiveStreamManager reports a
     * live stream.
     */
    @Override
    public void finish() {
        super.finish();
        if (isYoutubePlatform() && !LiveStreamManager.getInstance(this).isLive())
            PlatformSelector.reset(this);
    }

    /**
     * Uses the local broadcast manager, so only broadcasts sent inside this app reach the
     * receiver; it stays registered from onCreate until onDestroy.
     */
    private void registerLiveAuthReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("LIVE_LOGOUT");
        filter.addAction("LIVE_AUTH");
        LocalBroadcastManager.getInstance(this).registerReceiver(liveAuthReceiver, filter);
    }

    private void unregisterLiveAuthReceiver() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(liveAuthReceiver);
    }

    /**
     * Back behaves like the close button, cancelling a running start instead of leaving.
     */
    @Override
    public void onBackPressed() {
        handleClose();
    }

    /**
     * Also registers the live float window manager whenever the stream listener is added.
     */
    private void registerStreamListener() {
        LiveStreamManager.getInstance(this).addListener(liveStreamListener);
        LiveFloatWindowManager.getInstance(YoutubeCreateLiveActivity.this).register();
    }

    /**
     * The float window manager is unregistered only when its window is not showing and no platform
     * is selected.
     */
    private void unregisterStreamListener() {
        LiveStreamManager.getInstance(this).removeListener(liveStreamListener);
        if (!LiveFloatWindowManager.getInstance(YoutubeCreateLiveActivity.this).isShowing()
                && PlatformSelector.getSelected() == PlatformSelector.PlatformType.UNSELECTED) {
            LiveFloatWindowManager.getInstance(YoutubeCreateLiveActivity.this).unregister();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK && requestCode == 1) {
            needRetry = false;
            updateStartingUi(false, null);
            LiveEventLogger.logVerificationSuccess();
        }

    }

    /**
     * After registering, the views are synced at once from the stored status, since status changes
     * are not received while the receiver is off; active VIP also queues the passed tip.
     */
    private void registerVipReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(vipReceiver, new IntentFilter("com.tordefen.screenrecorder.editor.action.VIP_REQUEST_STATUS_CHANGED"));
        boolean isVipActive = LiveToolsPreferences.isVipActive();
        if (!liveStarting) {
            vipHostView.setVisibility(isVipActive ? View.GONE : View.VISIBLE);
        }
        updateVipViews();
        vipIndicator.setVisibility(isVipActive ? View.VISIBLE : View.GONE);
        if (isVipActive) {
            showPassedTip();
        }
    }

    private void unregisterVipReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vipReceiver);
    }

    /**
     * Shows guide tips in one shared popup, one at a time; the popup's listener calls showNext, so
     * the next waiting tip is tried whenever the popup reports back.
     */
    private class GuideQueue {

        RewardGuidePopup popup;
        List<GuideTask> tasks = new ArrayList<GuideTask>(10);

        GuideQueue(Context context) {

            popup = new RewardGuidePopup(context);
            popup.setListener(p -> showNext());
        }

        /**
         * Posting to the anchor view runs the add on the UI thread after earlier posted work; the
         * tip is tried at once when the popup is idle.
         */
        void enqueue(GuideTask guide) {

            guide.view.post(() -> {
                tasks.add(guide);
                if (!popup.isShowing()) {
                    showNext();
                }
            });
        }

        void showNext() {

            // Nothing is shown while the activity is finishing or destroyed, a tip is already up,
            // a start is running, or the queue is empty.
            if (isFinishing() || isDestroyed() || popup.isShowing() || liveStarting || tasks.isEmpty()) {
                return;
            }

            // Tasks whose view is hidden are skipped and kept; each visible task that is checked
            // is removed whether it shows or not. Example: with [A hidden, B false, C true, D], C
            // shows, B and C are removed, and A and D stay.
            List<GuideTask> shown = new ArrayList<>(tasks.size());
            for (GuideTask t : tasks) {
                if (t.view.getVisibility() != View.VISIBLE) { // hidden view
                    continue;
                }

                shown.add(t);
                if (t.shouldShow()) {
                    t.show(popup);
                    break;
                }
            }
            tasks.removeAll(shown);
        }

        /**
         * The listener is detached before dismiss so dismissing cannot trigger showNext on a
         * closing screen.
         */
        void clear() {

            tasks.clear();
            popup.setListener(null);
            popup.dismiss();
        }
    }

    /**
     * One queued tip anchored to a view; subclasses decide in shouldShow and may record state
     * there, since it runs only when the queue reaches the task.
     */
    abstract class GuideTask {
        View view;
        int messageResId;

        GuideTask(View view, int messageResId) {
            this.view = view;
            this.messageResId = messageResId;
        }

        /**
         * @return true if the guide should be shown now.
         */
        abstract boolean shouldShow();

        /**
         * Places the popup at the anchor's bottom center minus half its width, so it lines up with
         * the view's left edge just below it; the message is set after showAt.
         */
        void show(RewardGuidePopup popup) {

            Point point = WindowUtils.getViewBottomCenter(view);
            popup.showAt(point.x - view.getWidth() / 2, point.y);
            popup.setMessage(messageResId);
        }
    }

}
