/*
 * Shows the user's personal page for the quiz event: YouTube login state, avatar and channel name,
 * balance, revive-card count, invite-code actions and a preview of the next event. onCreate binds
 * the views, registers a global login listener and a local broadcast receiver, and starts loading
 * the next-event info. onResume decides between asking for YouTube to be installed, showing the
 * logged-out state with a one-time login dialog, or loading user data once. refreshData fans out
 * to three independent async loads (channel/avatar, balance summary, revive cards), and every
 * successful login calls it again. Fields such as balance, reviveCode and the dialog references
 * are shared state written by these callbacks and read by click handlers and the receiver.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaSettings;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next.NextActivityResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.summary.PaySummaryResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.ReviveCardResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.balance.BalanceActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.balance.BalanceRepository;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard.AthenaReviveCardActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard.ReviveCardFetcher;
import com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard.SubscribeChecker;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallbackHub;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeAvatarLoader;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RoundedCornerTransform;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.GlideCacheKey;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class AthenaPersonalActivity extends BaseActivity {
    /**
     * Action names accepted by the local receiver. Each one carries its payload in an intent extra
     * that onReceive reads.
     */
    private static final String ACTION_REVIVE_COUNT_CHANGE = "action_revive_count_change";
    private static final String ACTION_BALANCE_SUMMARY = "action_balance_summary";
    private static final String ACTION_BALANCE_SUMMARY_CHANGE = "action_balance_summary_change";
    // login started from the login dialog
    private static final int PENDING_ACTION_REQUEST_DATA = 100;
    // login started from a button on the personal page
    private static final int PENDING_ACTION_START_BALANCE = 101;

    /**
     * One-shot flag so that onResume starts refreshData only on the first resume while logged in.
     * Login callbacks call refreshData directly and ignore this flag.
     */
    private boolean dataRequested;
    private TextView forecastBonusView;
    private TextView forecastTimeView;
    private View forecastView;
    private View enterRoomView;
    private View noActivityView;

    private ImageView avatarView;
    private TextView nameView;
    private View loginView;

    private View refCodeView;
    private TextView reviveCountView;
    private TextView balanceView;
    /**
     * The user's own invite code, cached from loadReviveInfo or from the fetch in shareInviteCode.
     * It is reused for sharing and to reject entering one's own code.
     */
    private String reviveCode;
    /**
     * Starts true and is cleared before the first subscription check, so the check runs at most
     * once per activity instance even though loadReviveInfo runs on every refresh.
     */
    private boolean subscribeCheckPending = true;
    /**
     * Kept so scheduleDialogDismiss can close the dialog. Only downloadDialog is set back to null
     * on dismiss.
     */
    private CustomDialog loginDialog;
    private CustomDialog downloadDialog;
    private CustomDialog subscribeDialog;

    /**
     * Set in onPause and cleared in onResume. The dialog-showing methods return early while it is
     * true, so no dialog is built for a backgrounded screen.
     */
    private boolean paused;
    /**
     * Assigned only when the loaded event passes the language check. The enter-room click and
     * scheduleDialogDismiss read it.
     */
    private NextActivityResponse.NextActivityInfo nextActivityInfo;
    /**
     * Starts true and flips to false the first time showLoginDialog gets past its guards. onResume
     * calls that method on every logged-out resume, yet the dialog appears at most once per
     * instance.
     */
    private boolean loginDialogShown = true;
    /**
     * Records which UI started the current login. loginListener sends login-window reports only
     * when the value is PENDING_ACTION_REQUEST_DATA, then resets it to 0.
     */
    private int pendingAction;
    /**
     * Last known balance, in whatever unit AthenaUtils.formatDollarAmount expects. Summary loads
     * and ACTION_BALANCE_SUMMARY replace it, and ACTION_BALANCE_SUMMARY_CHANGE adjusts it.
     */
    private long balance;
    /**
     * Used by the login view and, in the logged-out state, by the avatar. It starts a login with
     * its own listener that reloads data and reports under the personal-page label.
     */
    View.OnClickListener loginClickListener = v -> {
        AthenaLoginManager.getInstance().login(this,
                new AthenaLoginManager.LoginListener() {
                    @Override
                    public void onReady() {
                        // reload data
                        refreshData();
                        AthenaEventReporter.reportYouTubeLoginSuccess("athena_personalpage");
                    }

                    @Override
                    public void onError(String failReason) {
                        AthenaEventReporter.reportYouTubeLoginFail(failReason, "athena_personalpage");
                    }

                    @Override
                    public void onCanceled() {
                        AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_personalpage");
                    }
                });
        // Assigned after login() returns. If the registered loginListener is notified too, this
        // value keeps it from sending login-window reports.
        pendingAction = PENDING_ACTION_START_BALANCE;
        AthenaEventReporter.reportYouTubeLogin("athena_personalpage");
    };
    /**
     * Receives an avatar URL from YouTubeAvatarLoader. It does nothing once the activity is
     * destroyed or YouTube auth is gone. It loads the image with the default icon as placeholder
     * and error image, a URL-based cache signature and 28dp rounded corners.
     */
    private ChatCallback chatCallback = new ChatCallback() {
        @Override
        public void onMessage(String url) {
            if (isDestroyed()) {
                return;
            }
            AthenaPersonalActivity activity = AthenaPersonalActivity.this;
            if (AthenaLoginManager.getInstance().hasYoutubeAuth(AthenaPersonalActivity.this)) {
                ImageLoader.with(activity).load(url).placeholder(R.drawable.durec_live_default_icon_small)
                        .signature(new GlideCacheKey(url)).error(R.drawable.durec_live_default_icon_small)
                        .transform(new RoundedCornerTransform(activity, WindowUtils.dpToPx(activity, 28))).into(avatarView);
            }
        }
    };
    /**
     * Registered in onCreate and removed in onDestroy, so it sees logins started from any place.
     * onLoggedOut resets the page to its logged-out look.
     */
    private AthenaLoginManager.LoginListener loginListener = new AthenaLoginManager.LoginListener() {
        @Override
        public void onReady() {
            Logger.info("atp", "onLoginSucc");
            refreshData();
            if (pendingAction == PENDING_ACTION_REQUEST_DATA) {
                AthenaEventReporter.reportYouTubeLoginSuccess("athena_loginwindow");
            }
            pendingAction = 0;
        }

        @Override
        public void onError(String failReason) {
            if (pendingAction == PENDING_ACTION_REQUEST_DATA) {
                AthenaEventReporter.reportYouTubeLoginFail(failReason, "athena_loginwindow");
            }
            pendingAction = 0;
        }

        @Override
        public void onCanceled() {
            if (pendingAction == PENDING_ACTION_REQUEST_DATA) {
                AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_loginwindow");
            }
            pendingAction = 0;
        }

        @Override
        public void onLoggedOut() {
            showLoggedOutState();
        }
    };
    /**
     * Handles the three local actions: a new revive count, a balance change by an increment, or a
     * full balance replacement. A missing extra falls back to 0.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_REVIVE_COUNT_CHANGE)) {
                int reviveCount = intent.getIntExtra("extra_revive_count", 0);
                updateReviveCount(reviveCount);
            } else if (TextUtils.equals(action, ACTION_BALANCE_SUMMARY_CHANGE)) {
                long amountIncrement = intent.getLongExtra("extra_amount_increment", 0);
                // The balance is clamped at zero. For example, a balance of 50 with an increment
                // of -80 gives max(0, -30) = 0.
                balance = Math.max(0, balance + amountIncrement);
                updateBalanceText();
            } else if (TextUtils.equals(action, ACTION_BALANCE_SUMMARY)) {
                balance = intent.getLongExtra("extra_amount", 0);
                updateBalanceText();
            }
        }
    };

    /**
     * Order matters. bindViews must finish before any async callback touches the views, and the
     * receiver is registered only after the views exist. The login listener is added before
     * bindViews, which is why showLoggedOutState null-checks every view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_athena_personal_activity);
        handleSourceIntent(getIntent());
        AthenaLoginManager.getInstance().addListener(loginListener);
        bindViews();
        loadNextActivityInfo();
        registerLocalReceiver();
        AthenaEventReporter.showPersonalPage();
    }

    /**
     * Runs once at creation. It sends a notice-click report when the launching intent has source
     * "athenaPlan".
     */
    private void handleSourceIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String source = intent.getStringExtra("source");
        if (TextUtils.equals(source, "athenaPlan")) {
            AthenaEventReporter.clickNotice();
        }
    }

    /**
     * If YouTube is missing for a notice launch, nothing else runs: no login dialog and no data
     * load. If logged out, the UI is reset and the one-time login dialog is offered. If logged in,
     * data loads only on the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (!handleYoutubeMissing()) {
            if (!AthenaLoginManager.getInstance().isLoggedIn(this)) {
                showLoggedOutState();
                showLoginDialog();
            } else {
                if (!dataRequested) {
                    dataRequested = true;
                    refreshData();
                }
            }
        }
    }

    /**
     * Returns true only when the activity was launched with source "athenaPlan" and YouTube is not
     * installed, and in that case it also shows the download dialog. Because onResume calls it
     * each time, the dialog can reappear on later resumes after being dismissed.
     */
    private boolean handleYoutubeMissing() {
        Intent intent = getIntent();
        boolean missing;
        if (intent != null && TextUtils.equals(intent.getStringExtra(
                "source"), "athenaPlan")) {
            if (!AthenaUtils.isYoutubeInstalled(this)) {
                missing = true;
                showDownloadDialog(this);
            } else {
                missing = false;
            }
        } else {
            missing = false;
        }
        return missing;
    }

    /**
     * Skipped while paused or while a download dialog already exists. The dismiss listener clears
     * the field, so a later resume can show it again.
     */
    private void showDownloadDialog(final Context context) {
        if (paused) {
            return;
        }
        if (downloadDialog != null) {
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.durec_athena_download_youtube_dialog, null);
        // The (String) cast picks the String overload of setTitle for the null title.
        downloadDialog = new CustomDialog.Builder(context).setTitle((String) null).setCancelable(true).setCustomView(view)
                .setPositiveButton(R.string.durec_download_youtube, (di, which) -> {
                    AthenaUtils.openYoutubeInStore(context);
                    di.dismiss();
                }).setOnDismissListener(dialog -> downloadDialog = null).build();
        downloadDialog.styleButton(DialogInterface.BUTTON_POSITIVE);
        downloadDialog.show();
    }

    /**
     * The positive button starts a login with no per-call listener, so the result arrives through
     * loginListener. loginListener then refreshes data and, because pendingAction is
     * PENDING_ACTION_REQUEST_DATA, reports it as a login-window event.
     */
    public void showLoginDialog() {
        if (paused) {
            return;
        }
        if (!loginDialogShown) {
            return;
        }
        // Cleared before the dialog is built, so later calls return at the guard above whether or
        // not this dialog was accepted.
        loginDialogShown = false;
        View view = LayoutInflater.from(this).inflate(R.layout.durec_athena_dialog, null);
        loginDialog = new CustomDialog.Builder(this).setTitle((String) null).setCancelable(true).setCustomView(view)
                .setPositiveButton(R.string.durec_log_in_with_youtube, (di, which) -> {
                    AthenaLoginManager.getInstance().login(this);
                    di.dismiss();
                    pendingAction = PENDING_ACTION_REQUEST_DATA;
                    AthenaEventReporter.reportYouTubeLogin("athena_loginwindow");
                }).build();
        loginDialog.styleButton(DialogInterface.BUTTON_POSITIVE);
        loginDialog.show();
        AthenaEventReporter.showLoginWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Undoes each registration made during the activity's life: the login listener, the avatar
     * callback and the local receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AthenaLoginManager.getInstance().removeListener(loginListener);
        YouTubeAvatarLoader.getInstance().removeCallback(chatCallback);
        unregisterLocalReceiver();
    }

    /**
     * Starts three independent async loads that have no ordering between them. It is called from
     * the first logged-in resume and from every login success.
     */
    private void refreshData() {
        loadYoutubeInfo();
        loadBalanceSummary();
        loadReviveInfo();
    }

    /**
     * Wires the static views. The balance, revive, invite-code and share entries follow one
     * pattern: when logged in they act at once. Otherwise they start a login whose listener
     * reloads data and then continues to the target screen or share. The invite-code entry only
     * reloads after login, so the user has to tap it again.
     */
    private void bindViews() {
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
        findViewById(R.id.athena_user_question).setOnClickListener(v -> {
            AthenaEventReporter.clickEventDetails();
            startActivity(new Intent(this, AthenaHowToPlayActivity.class));
        });
        forecastView = findViewById(R.id.athena_user_forecast);
        enterRoomView = findViewById(R.id.athena_user_enter_room);
        enterRoomView.setOnClickListener(v -> {
            AthenaUtils.openLivePage(this, nextActivityInfo);
            AthenaEventReporter.clickEnterLiveRoom();
        });
        noActivityView = findViewById(R.id.athena_user_no_activity);
        forecastTimeView = findViewById(R.id.athena_user_forecast_time);
        forecastBonusView = findViewById(R.id.athena_user_forecast_bonus);

        avatarView = findViewById(R.id.athena_user_avatar);
        nameView = findViewById(R.id.athena_user_name);
        loginView = findViewById(R.id.athena_login);
        loginView.setOnClickListener(loginClickListener);

        findViewById(R.id.athena_user_balance).setOnClickListener(v -> {
            boolean loggedIn = AthenaLoginManager.getInstance().isLoggedIn(this);
            AthenaEventReporter.clickWithdrawals(loggedIn ? "1" : "0");
            if (!loggedIn) {
                // login
                AthenaLoginManager.getInstance().login(this,
                        new AthenaLoginManager.LoginListener() {
                            @Override
                            public void onReady() {
                                // reload data
                                refreshData();
                                BalanceActivity.start(AthenaPersonalActivity.this);
                                AthenaEventReporter.reportYouTubeLoginSuccess("athena_personalpage");
                            }

                            @Override
                            public void onError(String failReason) {
                                AthenaEventReporter.reportYouTubeLoginFail(failReason, "athena_personalpage");
                            }

                            @Override
                            public void onCanceled() {
                                AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_personalpage");
                            }
                        });
                pendingAction = PENDING_ACTION_START_BALANCE;
                AthenaEventReporter.reportYouTubeLogin("athena_personalpage");
            } else {
                BalanceActivity.start(this);
            }
        });

        reviveCountView = findViewById(R.id.athena_user_revive_count);
        // Placeholder zero values stay until loadBalanceSummary or loadReviveInfo replaces them.
        reviveCountView.setText(getString(R.string.athena_revive_cards, 0));
        balanceView = findViewById(R.id.athena_user_balance_value);
        balanceView.setText(AthenaUtils.formatDollarAmount(this, 0L));
        findViewById(R.id.athena_user_revive).setOnClickListener(v -> {
            boolean loggedIn = AthenaLoginManager.getInstance().isLoggedIn(this);
            AthenaEventReporter.clickRevive(loggedIn ? "1" : "0");
            if (!loggedIn) {
                // login
                AthenaLoginManager.getInstance().login(this,
                        new AthenaLoginManager.LoginListener() {
                            @Override
                            public void onReady() {
                                // reload data
                                refreshData();
                                AthenaReviveCardActivity.start(AthenaPersonalActivity.this);
                                AthenaEventReporter.reportYouTubeLoginSuccess("athena_personalpage");
                            }

                            @Override
                            public void onError(String failReason) {
                                AthenaEventReporter.reportYouTubeLoginFail(failReason, "athena_personalpage");
                            }

                            @Override
                            public void onCanceled() {
                                AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_personalpage");
                            }
                        });
                pendingAction = PENDING_ACTION_START_BALANCE;
                AthenaEventReporter.reportYouTubeLogin("athena_personalpage");
            } else {
                AthenaReviveCardActivity.start(this);
            }
        });
        refCodeView = findViewById(R.id.athena_user_refcode);
        refCodeView.setOnClickListener(v -> {
            boolean loggedIn = AthenaLoginManager.getInstance().isLoggedIn(this);
            AthenaEventReporter.clickWriteInviteCode(loggedIn ? "1" : "0");
            if (loggedIn) {
                showInviteCodeInput();
            } else {
                // login
                AthenaLoginManager.getInstance().login(this,
                        new AthenaLoginManager.LoginListener() {
                            @Override
                            public void onReady() {
                                // reload data
                                refreshData();
                                AthenaEventReporter.reportYouTubeLoginSuccess("athena_personalpage");
                            }

                            @Override
                            public void onError(String failReason) {
                                AthenaEventReporter.reportYouTubeLoginFail(failReason, "athena_personalpage");
                            }

                            @Override
                            public void onCanceled() {
                                AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_personalpage");
                            }
                        });
                pendingAction = PENDING_ACTION_START_BALANCE;
                AthenaEventReporter.reportYouTubeLogin("athena_personalpage");
            }
        });
        findViewById(R.id.athena_user_invite).setOnClickListener(v -> {
            if (!AthenaLoginManager.getInstance().isLoggedIn(this)) {
                // login
                AthenaLoginManager.getInstance().login(this,
                        new AthenaLoginManager.LoginListener() {
                            @Override
                            public void onReady() {
                                // continue share
                                refreshData();
                                shareInviteCode();
                                AthenaEventReporter.reportYouTubeLoginSuccess("athena_personalpage");
                            }

                            @Override
                            public void onError(String failReason) {
                                AthenaEventReporter.reportYouTubeLoginFail(failReason, "athena_personalpage");
                            }

                            @Override
                            public void onCanceled() {
                                AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_personalpage");
                            }
                        });
                pendingAction = PENDING_ACTION_START_BALANCE;
                AthenaEventReporter.reportYouTubeLogin("athena_personalpage");
            } else {
                shareInviteCode();
            }
        });

        findViewById(R.id.athena_user_more).setOnClickListener(v -> {
            AthenaEventReporter.clickSettingMore();
            startActivity(new Intent(this, AthenaPersonalSettingActivity.class));
        });
    }

    /**
     * Adds chatCallback so the avatar arrives later through onMessage. The null is cast to
     * AccountListener to select that bindStatus overload. A loaded channel shows its title and
     * hides the login prompt. An empty or failed fetch leaves the page as it was.
     */
    private void loadYoutubeInfo() {
        ChatCallbackHub avatarLoader = YouTubeAvatarLoader.getInstance();
        avatarLoader.addCallback(chatCallback);
        avatarLoader.bindStatus((AccountListener) null);
        LiveAuthHelper.fetchChannel(new LiveAuthHelper.AuthCallback() {

            @Override
            public void onChannelLoaded(LiveAuthHelper.ChannelInfo channelInfo) {
                String title = channelInfo.getChannelTitle();
                nameView.setText(title);
                nameView.setVisibility(View.VISIBLE);
                loginView.setVisibility(View.GONE);
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }


    /**
     * Uses the cached reviveCode when present. Otherwise it fetches it, caches it and then shares
     * it, and a failed fetch shows a toast. The page-share report is sent right away, before any
     * fetch result arrives.
     */
    private void shareInviteCode() {
        ShareDialog.ShareDialogListener shareDialogListener =
                new ShareDialog.ShareDialogListener() {
                    @Override
                    public void onShared(String method, String page) {
                        AthenaEventReporter.clickShare(method);
                    }

                    @Override
                    public void onDismissed() {

                    }
                };
        if (TextUtils.isEmpty(reviveCode)) {
            ReviveCardFetcher.fetchReviveCard(new ReviveCardFetcher.ReviveCardListener() {
                @Override
                public void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
                    reviveCode = reviveCardInfo.reviveCode;
                    AthenaUtils.shareAthenaCode(AthenaPersonalActivity.this, reviveCardInfo.reviveCode, shareDialogListener);
                }

                @Override
                public void onFailure(String failReason) {
                    ToastUtils.showLong(R.string.durec_failed_to_get_revive_code);
                    Logger.info("atp", " 获取分享邀请码失败");
                }
            });
        } else {
            AthenaUtils.shareAthenaCode(AthenaPersonalActivity.this, reviveCode, shareDialogListener);
        }

        AthenaEventReporter.clickShareFromPage("athena_personalpage");
    }


    /**
     * Updates the card count and shows the invite-code entry only when cards can still be obtained
     * by invite.
     */
    private void showReviveCard(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
        updateReviveCount(reviveCardInfo.cards);

        if (!reviveCardInfo.couldObtainByInvite) {
            refCodeView.setVisibility(View.GONE);
        } else {
            refCodeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateReviveCount(int reviveCount) {
        reviveCountView.setText(AthenaUtils.formatReviveCards(this, reviveCount));
    }

    private void updateBalanceText() {
        balanceView.setText(AthenaUtils.formatDollarAmount(this, balance));
    }

    /**
     * Every view is null-checked because loginListener is registered before bindViews, so
     * onLoggedOut may run before the views are bound. Besides clearing the user data, it makes
     * tapping the avatar start a login.
     */
    private void showLoggedOutState() {
        if (avatarView != null) {
            avatarView.setImageResource(R.drawable.durec_live_default_icon_small);
        }
        if (nameView != null) {
            nameView.setVisibility(View.GONE);
        }
        if (loginView != null) {
            loginView.setVisibility(View.VISIBLE);
        }
        if (avatarView != null) {
            avatarView.setOnClickListener(loginClickListener);
        }
        if (reviveCountView != null) {
            reviveCountView.setText(AthenaUtils.formatReviveCards(this, 0));
        }
        if (refCodeView != null) {
            refCodeView.setVisibility(View.VISIBLE);
        }
        if (balanceView != null) {
            balanceView.setText(AthenaUtils.formatDollarAmount(this, 0L));
        }
    }

    /**
     * The confirm button starts disabled and the text watcher enables button 1 only while the
     * field is non-empty. On confirm, the input is trimmed. Input that is empty after trimming,
     * such as "   ", is reported and the dialog stays open. Input equal to the user's own
     * reviveCode is rejected with a toast. Any other input is submitted.
     */
    private void showInviteCodeInput() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(null);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(this).inflate(R.layout.durec_layout_verify_revive_card_code, null);
        final TextView inputView = view.findViewById(R.id.input_code);
        inputView.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable)) {
                    dialog.setButtonEnabled(1, false);
                } else {
                    dialog.setButtonEnabled(1, true);
                }
            }
        });
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, (di, which) -> {
            AthenaEventReporter.clickSubmitInviteCode();
            String inputCode = inputView.getText().toString().trim();
            if (TextUtils.isEmpty(inputCode)) {
                AthenaEventReporter.failInviteCode("paypal account empty", AthenaUtils.getNetworkType(this));
            } else if (TextUtils.equals(reviveCode, inputCode)) {
                AthenaEventReporter.failInviteCode("self code", AthenaUtils.getNetworkType(this));
                ToastUtils.showLong(R.string.durec_invitation_self_failed);
                di.dismiss();
            } else {
                submitInviteCode(inputCode);
                AthenaUtils.hideKeyboard(inputView);
                di.dismiss();
            }
        });
        dialog.setButtonEnabled(1, false);
        dialog.show();
        // Posted so the keyboard request runs after the dialog's view has been attached.
        inputView.post(() -> AthenaUtils.showKeyboard(inputView));
    }

    /**
     * Leaves exactly one of three views visible: the no-activity view when loading fails, the info
     * is null or the current language is not in countryCode, the enter-room view for an event that
     * has already started, or the forecast with its time and bonus for an event that has not.
     */
    private void loadNextActivityInfo() {
        AthenaLoader.load(new AthenaLoader.Callback() {
            @Override
            public void onSuccess(NextActivityResponse.NextActivityInfo nextActivityInfo) {
                if (nextActivityInfo == null
                        || !AthenaUtils.isCurrentLanguageIn(getBaseContext(), nextActivityInfo.countryCode)) {
                    noActivityView.setVisibility(View.VISIBLE);
                    forecastView.setVisibility(View.INVISIBLE);
                    enterRoomView.setVisibility(View.INVISIBLE);
                } else {
                    AthenaPersonalActivity.this.nextActivityInfo = nextActivityInfo;
                    String scheduleTimeStr = AthenaUtils.formatTime(nextActivityInfo.expectedStartTs);
                    forecastTimeView.setText(scheduleTimeStr);
                    String bonusStr = AthenaUtils.formatDollarAmount(AthenaPersonalActivity.this, nextActivityInfo.amount);
                    forecastBonusView.setText(bonusStr);
                    if (nextActivityInfo.started) {
                        noActivityView.setVisibility(View.INVISIBLE);
                        forecastView.setVisibility(View.INVISIBLE);
                        enterRoomView.setVisibility(View.VISIBLE);
                        // For an event already running, the live page is opened at once and any
                        // open dialogs are closed shortly after.
                        scheduleDialogDismiss();
                    } else {
                        noActivityView.setVisibility(View.INVISIBLE);
                        forecastView.setVisibility(View.VISIBLE);
                        enterRoomView.setVisibility(View.INVISIBLE);
                    }
                }
                Logger.info("atp", "requestNextActivityInfo success");
            }

            @Override
            public void onError(String failReason) {
                Logger.error("atp", "requestNextActivityInfo failure");
                noActivityView.setVisibility(View.VISIBLE);
                forecastView.setVisibility(View.INVISIBLE);
                enterRoomView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Opens the live page immediately, then after 2000 ms dismisses whichever of the three dialogs
     * have been created. It skips the dismissal if the activity is finishing or destroyed by then.
     */
    private void scheduleDialogDismiss() {
        AthenaUtils.openLivePage(AthenaPersonalActivity.this, nextActivityInfo);
        ThreadUtils.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (loginDialog != null) loginDialog.dismiss();
            if (downloadDialog != null) downloadDialog.dismiss();
            if (subscribeDialog != null) subscribeDialog.dismiss();
        }, 2000);
    }

    /**
     * Replaces the balance with the server amount and stores the minimum withdrawal amount in
     * AthenaSettings for later reads. No failure callback is overridden here.
     */
    private void loadBalanceSummary() {
        BalanceRepository.loadBalance(new BalanceRepository.BalanceCallback() {
            @Override
            public void onLoaded(PaySummaryResponse.PaySummaryInfo paySummaryInfo) {
                Logger.info("atp", "requestBalanceSummary success");
                balance = paySummaryInfo.amount;
                AthenaSettings.setMinWithdrawAmount(paySummaryInfo.withDrawLimitMin);
                updateBalanceText();
            }


        });
    }

    /**
     * Caches the user's code and updates the card UI. When cards can be earned by subscribing, it
     * runs the one-shot subscription check.
     */
    private void loadReviveInfo() {
        ReviveCardFetcher.fetchReviveCard(new ReviveCardFetcher.ReviveCardListener() {
            @Override
            public void onSuccess(ReviveCardResponse.ReviveCardInfo response) {
                Logger.info("atp", "getReviveInfo success");
                reviveCode = response.reviveCode;
                showReviveCard(response);
                if (response.couldObtainBySubscribe) {
                    checkReviveSubscription();
                }
            }

            @Override
            public void onFailure(String failReason) {
                Logger.info("atp", "getReviveInfo failure:" + failReason);
            }
        });
    }

    /**
     * Sends the entered code. On success the returned card info updates the count and the invite
     * entry's visibility. A failure is reported with its reason and the current network type.
     */
    private void submitInviteCode(String inviteCode) {
        ReviveCardFetcher.fetchReviveCardByCode(inviteCode,
                new ReviveCardFetcher.ReviveCardListener() {
                    @Override
                    public void onSuccess(ReviveCardResponse.ReviveCardInfo response) {
                        showReviveCard(response);
                        ToastUtils.showLong(R.string.durec_invite_success_to_get_revive_card);
                    }

                    @Override
                    public void onFailure(String failReason) {
                        AthenaEventReporter.failInviteCode("net error:" + failReason, AthenaUtils.getNetworkType(AthenaPersonalActivity.this));
                        ToastUtils.showLong(R.string.durec_enter_invitation_code_error);
                    }
                });

    }

    /**
     * The flag is cleared before the async check starts, so repeated refreshes never stack checks,
     * and a check that ends in onError is not retried. If already subscribed, the cards are
     * fetched again and a toast naming the app confirms the extra lives. If not, the subscribe
     * dialog is offered.
     */
    private void checkReviveSubscription() {
        if (!subscribeCheckPending) {
            return;
        }
        subscribeCheckPending = false;
        SubscribeChecker.checkSubscribed(this, new SubscribeChecker.SubscribeStateListener() {
            @Override
            public void onResult(boolean subscribed) {
                if (subscribed) {
                    ReviveCardFetcher.addListenerAndFetch(new ReviveCardFetcher.ReviveCardListener() {
                        @Override
                        public void onSuccess(ReviveCardResponse.ReviveCardInfo response) {
                            String appName = getResources().getString(R.string.app_name);
                            ToastUtils.showLong(getResources().getString(R.string.durec_already_sucscribed_recorder_and_give_extra_lives, appName));
                            showReviveCard(response);
                        }

                        @Override
                        public void onFailure(String failReason) {

                        }
                    });
                } else {
                    showSubscribeDialog(() -> subscribeForExtraLives());
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Asks SubscribeChecker to subscribe. On success the cards are fetched again to show the extra
     * lives. A refused subscribe, an error or a failed fetch each show their own toast.
     */
    private void subscribeForExtraLives() {
        SubscribeChecker.subscribe(this, new SubscribeChecker.SubscribeStateListener() {
            @Override
            public void onResult(boolean subscribed) {
                if (subscribed) {
                    ReviveCardFetcher.addListenerAndFetch(new ReviveCardFetcher.ReviveCardListener() {
                        @Override
                        public void onSuccess(ReviveCardResponse.ReviveCardInfo response) {
                            ToastUtils.showLong(R.string.durec_success_subscribed_and_get_extra_lives);
                            showReviveCard(response);
                        }

                        @Override
                        public void onFailure(String failReason) {
                            ToastUtils.showLong(R.string.durec_failed_to_get_revive_card_by_subscribe_recorder);
                        }
                    });
                } else {
                    ToastUtils.showLong(R.string.durec_fail_to_subscribe);
                }
            }

            @Override
            public void onError() {
                ToastUtils.showLong(R.string.durec_fail_to_subscribe);
            }
        });
    }

    /**
     * Reuses the login dialog layout with the icon and message replaced. The positive button runs
     * the given task before dismissing. Like the other dialogs, it is not shown while paused.
     */
    private void showSubscribeDialog(Runnable task) {
        if (paused) {
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.durec_athena_dialog, null);
        ((ImageView) v.findViewById(R.id.athena_dialog_icon)).setImageResource(R.drawable.durec_athena_subscribe_icon);
        ((TextView) v.findViewById(R.id.athena_dialog_message)).setText(getString(R.string.durec_subscribe_recorder_to_get_extra_lives, getString(R.string.app_name)));
        subscribeDialog = new CustomDialog.Builder(this).setTitle((String) null).setCancelable(true).setCustomView(v)
                .setPositiveButton(R.string.durec_common_subscribe, (di, which) -> {
                    task.run();
                    di.dismiss();
                    AthenaEventReporter.clickSubscribeWindow("athena_subscribe");
                }).build();
        subscribeDialog.styleButton(DialogInterface.BUTTON_POSITIVE);
        subscribeDialog.show();
        AthenaEventReporter.showSubscribeWindow();
    }

    /**
     * Registers for the three actions through LocalBroadcastManager, so only in-process broadcasts
     * reach the receiver. unregisterLocalReceiver undoes this in onDestroy.
     */
    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REVIVE_COUNT_CHANGE);
        filter.addAction(ACTION_BALANCE_SUMMARY);
        filter.addAction(ACTION_BALANCE_SUMMARY_CHANGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Returns a fixed string literal as this screen's alias.
     */
    @Override
    public String getActivityAlias() {
        return "答题用户界面";
    }
}
