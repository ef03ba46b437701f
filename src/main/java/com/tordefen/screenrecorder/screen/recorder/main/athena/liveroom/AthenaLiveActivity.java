/*
 * Runs a live quiz room. onCreate reads the video id and source size from the intent, starts a
 * YouTube player in the activity's own window, and adds a LiveRoomView on top as a second
 * full-screen application window, which onDestroy removes again. Login outcomes drive the rest:
 * success fetches revive cards and reconnects the quiz socket with the stored user id and session
 * name, while failure or cancel reconnects it with fallback credentials. Socket events go to a
 * QuizPanelListener that writes liveState and reviveCount back into this activity and shows panels
 * in roomView. roomView is created in onCreate, before onResume starts the first login check whose
 * callbacks dereference it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.ReviveCardResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard.ReviveCardFetcher;
import com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard.SubscribeChecker;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.player.AthenaLivePlayer;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.socket.QuizSocketManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.activity.QuitAwareActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.YouTubePlayerListeners;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

/**
 * Full-screen live quiz room: a YouTube player in the activity window, with a LiveRoomView added
 * over it as a separate application window. The quiz flow arrives through quizListener.
 */
public class AthenaLiveActivity extends QuitAwareActivity {
    private static final String TAG = "AthenaLiveActivity";

    /**
     * Fallback credentials for the quiz socket, used by initChatSession when no user id or session
     * name is stored.
     */
    private static final String defaultUid = "0";
    private static final String defaultBduss = "touristBduss";

    private AthenaLivePlayer player;
    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayParams;
    /**
     * Content of the overlay window; package-private so QuizPanelListener can show and hide panels
     * in it.
     */
    LiveRoomView roomView;

    /**
     * Set once adjustWindowForVideo has resized the window, so later video loads do not scale it
     * again.
     */
    private boolean layoutAdjusted;
    String videoId;
    /**
     * Source video size from the intent, defaulting to the screen size; only their ratio is used,
     * in adjustWindowForVideo.
     */
    private float videoWidth;
    private float videoHeight;

    private LiveRoomController audienceMonitor;
    QuizSocketManager quizSocket = new QuizSocketManager();

    /**
     * Set by the player's error listener; while true, a tap on the player view reloads the video
     * and clears it.
     */
    private boolean videoError = false;
    private YouTubePlayerListeners.PlayState playerState;

    /**
     * Quiz phase written by QuizPanelListener; null until the first socket event. PROGRESS
     * suppresses the revive offer, and FINISH lets back exit without confirmation.
     */
    LiveState liveState;
    /**
     * Revive cards held, set from the revive-card service or the socket ack; QuizPanelListener
     * lowers it when a revive is used.
     */
    int reviveCount;
    /**
     * Invite code from the last revive-card fetch; onShareClicked fetches one only while this is
     * empty, and logout clears it.
     */
    private String reviveCode;

    /**
     * Limits the login check in onResume to the first resume, not every return to the screen.
     */
    private boolean firstLoginCheck = true;
    /**
     * Entry point of the current login (100 login window, 101 login button, 102 comment, 103
     * share) used to tag reported results; any other value is reset to 0 by the login callbacks.
     */
    private int loginSource;
    /**
     * Limits showReviveOffer to one subscribe check per activity instance.
     */
    private boolean reviveDialogPending = true;
    /**
     * The download prompt while it is showing; its dismiss listener clears it, so repeated resumes
     * never stack two prompts.
     */
    private CustomDialog dialog;
    /**
     * True after onPause or a failed player initialization; onResume then restarts play and
     * reloads the video.
     */
    private boolean pausedBefore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_athena_live_activity);
        // Must run before initPlayer and initRoomView, which both use videoId.
        readIntentExtras(getIntent());

        // Registered before onResume can start a login; onDestroy removes it.
        AthenaLoginManager.getInstance().addListener(loginListener);

        initPlayer();
        initOverlayWindow();
        initRoomView();
        // Only sets the listener; the socket connects later, from initChatSession in a login
        // callback.
        quizSocket.setListener(quizListener);

        startAudienceMonitor();

        // Only shows a toast: network type 4 gets the mobile-network text, -1 the network-error
        // text, and any other type nothing.
        checkActivityAlias();

        AthenaEventReporter.showLiveRoom(videoId);
    }

    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            videoId = intent.getStringExtra("videoId");
            // getIntExtra returns an int; storing it in a float field keeps the aspect-ratio
            // division in adjustWindowForVideo from being integer division.
            videoWidth = intent.getIntExtra("videoWidth", DeviceUtils.getScreenWidth(this));
            videoHeight = intent.getIntExtra("videoHeight", DeviceUtils.getScreenHeight(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops services id 62 while the room is in front; onStop starts them again through
        // unregisterQuitReceiver.
        registerQuitReceiver();
        // Without YouTube installed only the download prompt is shown, skipping login and playback
        // resume; the check repeats on every resume until it is installed.
        if (!AthenaUtils.isYoutubeInstalled(this)) {
            showDownloadPrompt(this);
        } else {
            if (firstLoginCheck) {
                firstLoginCheck = false;
                if (!AthenaLoginManager.getInstance().isLoggedIn(getApplicationContext())) {
                    // Tags a login started from the login window; when already logged in the
                    // source stays as is and ensureLogin calls onReady directly.
                    loginSource = 100;
                }
                ensureLogin(this, loginListener);
            }
            if (player != null) {
                // Only after a pause or failed init; on the first resume onCreate has already
                // called play and loadVideo.
                if (pausedBefore) {
                    player.play();
                    loadVideo();
                }
            }
        }
    }

    /**
     * Shared by every login path and read against loginSource to tag results. Each outcome except
     * logout calls initChatSession, so the quiz socket reconnects with whatever credentials are
     * now stored.
     */
    private AthenaLoginManager.LoginListener loginListener = new AthenaLoginManager.LoginListener() {
        @Override
        public void onReady() {
            Logger.info(TAG, "onLoginSucc");
            roomView.setLoginBtnVisibility(View.GONE);
            // Revive info and the channel check need an account, so they run only on success.
            requestReviveInfo();
            checkYouTubeAccount();
            initChatSession();

            switch (loginSource) {
                case 100:
                    AthenaEventReporter.reportYouTubeLoginSuccess("athena_loginwindow");
                    break;
                case 101:
                    AthenaEventReporter.reportYouTubeLoginSuccess("athena_liveroom_login");
                    break;
                case 102:
                    AthenaEventReporter.reportYouTubeLoginSuccess("athena_liveroom_chat");
                    break;
                case 103:
                    AthenaEventReporter.reportYouTubeLoginSuccess("athena_liveroom_share");
                    break;
                // An unknown source is reset to 0; a known source keeps its value until another
                // entry point sets a new one.
                default:
                    loginSource = 0;
                    break;
            }
        }

        @Override
        public void onError(String error) {
            Logger.info(TAG, "onLoginFailed");
            // The button stays available for a retry after a failed login.
            roomView.setLoginBtnVisibility(View.VISIBLE);
            initChatSession();

            switch (loginSource) {
                case 100:
                    AthenaEventReporter.reportYouTubeLoginFail(error, "athena_loginwindow");
                    break;
                case 101:
                    AthenaEventReporter.reportYouTubeLoginFail(error, "athena_liveroom_login");
                    break;
                case 102:
                    AthenaEventReporter.reportYouTubeLoginFail(error, "athena_liveroom_chat");
                    break;
                case 103:
                    AthenaEventReporter.reportYouTubeLoginFail(error, "athena_liveroom_share");
                    break;
                default:
                    loginSource = 0;
                    break;
            }
        }

        @Override
        public void onCanceled() {
            Logger.info(TAG, "onLoginCancel");
            roomView.setLoginBtnVisibility(View.VISIBLE);
            initChatSession();

            switch (loginSource) {
                case 100:
                    AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_loginwindow");
                    break;
                case 101:
                    AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_liveroom_login");
                    break;
                case 102:
                    AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_liveroom_chat");
                    break;
                case 103:
                    AthenaEventReporter.reportYouTubeLoginFail("cancel", "athena_liveroom_share");
                    break;
                default:
                    loginSource = 0;
                    break;
            }
        }

        @Override
        public void onLoggedOut() {
            // Clears per-account revive data so the count shown and the code shared are not the
            // previous account's; the socket is not reconnected here.
            reviveCount = 0;
            reviveCode = null;
            updateReviveCount();
        }
    };

    /**
     * If the user is already logged in, listener.onReady runs synchronously and no window is
     * shown. Cancelling the window reports through listener.onCanceled. The positive button starts
     * the YouTube login with the same listener.
     */
    public static void ensureLogin(final Activity activity, final AthenaLoginManager.LoginListener listener) {
        AthenaLoginManager manager = AthenaLoginManager.getInstance();
        if (manager.isLoggedIn(activity.getApplicationContext())) {
            if (listener != null) {
                listener.onReady();
            }
            return;
        }
        View customView = LayoutInflater.from(activity).inflate(R.layout.durec_athena_dialog, null);
        CustomDialog dialog = new CustomDialog.Builder(activity)
                .setTitle((String) null)
                .setCancelable(true)
                .setCustomView(customView)
                .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_log_in_with_youtube, (dialog1, which) -> {
                    // Login results go to the listener passed in, so each caller keeps its own
                    // result handling.
                    AthenaLoginManager.getInstance().login(activity, listener);
                    dialog1.dismiss();
                    AthenaEventReporter.reportYouTubeLogin("athena_loginwindow");
                })
                .setOnCancelListener( dialog12 -> {
                    if (listener != null) {
                        listener.onCanceled();
                    }
                })
                .build();
        dialog.styleButton(DialogInterface.BUTTON_POSITIVE);
        dialog.show();
        AthenaEventReporter.showLoginWindow();
    }

    private void showDownloadPrompt(final Context activity) {
        // onResume calls this on every return while YouTube is missing, so a prompt already up is
        // not shown twice.
        if (dialog == null) {
            View customView = LayoutInflater.from(activity).inflate(R.layout.durec_athena_download_youtube_dialog, null);
            dialog = new CustomDialog.Builder(activity)
                    .setTitle((String) null)
                    .setCancelable(true)
                    .setCustomView(customView)
                    .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_download_youtube, (dialog1, which) -> {
                        AthenaUtils.openYoutubeInStore(activity);
                        dialog1.dismiss();
                    })
                    .setOnDismissListener(dialogInterface -> dialog = null)
                    .build();
            dialog.styleButton(DialogInterface.BUTTON_POSITIVE);
            dialog.show();
        }
    }

    private void checkActivityAlias() {
        int type = NetworkUtils.getSimpleNetworkType(this);
        if (type == 4) {
            ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_mobile_network_watch_live_text);
        } else if (type == -1) {
            ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_network_error);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the flag below so the next onResume restarts play and reloads.
        pausePlayer();
        pausedBefore = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the float window is visible, the services stopped in onResume are left stopped.
        if (!DuRecorderApplication.isFloatWindowVisible()) {
            unregisterQuitReceiver();
        }
    }

    private void registerQuitReceiver() {
        // Stops services id 62; unregisterQuitReceiver starts them again.
        ServiceController.stopServices(62);
    }

    private void unregisterQuitReceiver() {
        // Restarts services id 62 with the menu closed, caller "player" and brush type "drag".
        Bundle bundle = new Bundle();
        bundle.putBoolean("open_menu", false);
        bundle.putString("from", "player");
        bundle.putString("brush_type", "drag");
        ServiceController.startServices(62, bundle);
    }

    private void initPlayer() {
        player = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_player);
        player.setOnVideoLoadedListener(new YouTubePlayerListeners.VideoLoadedListener() {
            @Override
            public void onVideoLoaded() {
                // The window is resized on load, when the player view has a laid-out height to
                // scale from.
                adjustWindowForVideo();
                AthenaEventReporter.reportLiveRoomLoadSuccess(videoId, AthenaUtils.getNetworkType(AthenaLiveActivity.this));
            }
        });
        player.setOnVideoErrorListener(error -> {
            Logger.info(TAG, "error:" + error);
            // Only records the error; recovery waits for a tap on the player view.
            videoError = true;
        });
        player.setOnPlayStateChangedListener( state -> {
            // Kept so the tap handler knows whether play must be restarted before reloading.
            playerState = state;
            Logger.info(TAG, "mPlayerState:" + playerState);
            if (state == YouTubePlayerListeners.PlayState.ERROR) {
                AthenaEventReporter.reportLiveRoomLoadFail(videoId, AthenaUtils.getNetworkType(AthenaLiveActivity.this));
            }
        });
        player.setOnInitialResultListener(new YouTubePlayerListeners.InitialResultListener() {
            @Override
            public void onInitialResult(YouTubeInitializationResult result) {
                // Any result other than SUCCESS marks playback as paused, so the next onResume retries
                // play and load.
                if(result != YouTubeInitializationResult.SUCCESS){
                    pausedBefore = true;
                }else{
                    pausedBefore = false;
                }
            }
        });
        // play comes before loadVideo; onResume and the tap handler keep the same order.
        player.play();
        loadVideo();
    }

    private void loadVideo() {
        player.loadVideo(videoId);
    }

    private void pausePlayer() {
        player.pause();
    }

    private void initOverlayWindow() {
        // The activity's own WindowManager, so the overlay is an application window of this
        // activity and must be removed in onDestroy.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        overlayParams = new WindowManager.LayoutParams();
        overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        overlayParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        overlayParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        overlayParams.format = PixelFormat.RGBA_8888;
        overlayParams.gravity = Gravity.CENTER;
        // The overlay is resized when the soft keyboard opens; windowAnimations 0 sets no
        // animation style.
        overlayParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        overlayParams.windowAnimations = 0;
    }

    private void initRoomView() {
        roomView = new LiveRoomView(this);
        roomView.setVideoId(videoId);
        roomView.setOnBackClickListener( view -> onBackClicked());
        roomView.setOnShareClickListener(view -> onShareClicked());
        roomView.setOnCommentClickListener(view -> onCommentClicked());
        // Source 101 is set before login so a result reaching loginListener is tagged as the
        // room's login button.
        roomView.setOnLoginClickListener( view -> {
            loginSource = 101;
            AthenaLoginManager.getInstance().login(this);
            AthenaEventReporter.reportYouTubeLogin("athena_liveroom_login");
        });
        roomView.setOnPlayerViewClickListener( view -> {
            // Taps act only after a video error: play restarts first if the player had stopped,
            // then the error is cleared and the video reloaded.
            if (videoError) {
                if (playerState == YouTubePlayerListeners.PlayState.STOP) {
                    player.play();
                }
                videoError = false;
                loadVideo();
            }
        });

        // Added after every listener is set, so the first touches already reach them.
        windowManager.addView(roomView, overlayParams);
    }

    private void startAudienceMonitor() {
        audienceMonitor = new LiveRoomController();
        // Audience counts go straight to the overlay; the monitor is stopped in onDestroy.
        audienceMonitor.setCountListener(count -> roomView.setAudienceCount(count));
        audienceMonitor.start();
    }

    private void onBackClicked() {
        confirmExit();
    }

    private void onCommentClicked() {
        // Source 102 tags the login result as coming from the comment action.
        loginSource = 102;
        AthenaLoginManager.getInstance().login(this);
        AthenaEventReporter.reportYouTubeLogin("athena_liveroom_chat");
    }

    /**
     * Three cases: logged out starts a login tagged 103; logged in without a cached code fetches
     * one, caches it and shares it; otherwise the cached code is shared at once.
     */
    private void onShareClicked() {
        AthenaEventReporter.clickShareFromPage("athena_liveroom");
        if (!AthenaLoginManager.getInstance().isLoggedIn(this)) {
            loginSource = 103;
            AthenaLoginManager.getInstance().login(this);
            AthenaEventReporter.reportYouTubeLogin("athena_liveroom_share");
        } else if (TextUtils.isEmpty(reviveCode)) {
            ReviveCardFetcher.fetchReviveCard(new ReviveCardFetcher.ReviveCardListener() {
                @Override
                public void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
                    reviveCode = reviveCardInfo.reviveCode;
                    AthenaUtils.shareAthenaCode(AthenaLiveActivity.this, reviveCardInfo.reviveCode, new ShareDialog.ShareDialogListener() {
                        @Override
                        public void onShared(String shareType, String target) {
                            AthenaEventReporter.clickShare(shareType);
                        }

                        @Override
                        public void onDismissed() {
                        }
                    });
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_failed_to_get_revive_code);
                    Logger.info(TAG, "获取邀请码失败提示:" + msg);
                }
            });
        } else {
            AthenaUtils.shareAthenaCode(AthenaLiveActivity.this, reviveCode, new ShareDialog.ShareDialogListener() {
                @Override
                public void onShared(String shareType, String target) {
                    AthenaEventReporter.clickShare(shareType);
                }

                @Override
                public void onDismissed() {
                }
            });
        }
    }

    private void checkYouTubeAccount() {
        LiveAuthHelper.fetchChannel(new LiveAuthHelper.AuthCallback() {
            @Override
            public void onChannelLoaded(LiveAuthHelper.ChannelInfo channel) {
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    /**
     * Runs on each login success; overwrites count and code, then may offer cards for subscribing.
     */
    private void requestReviveInfo() {
        ReviveCardFetcher.fetchReviveCard(new ReviveCardFetcher.ReviveCardListener() {
            @Override
            public void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
                Logger.info(TAG, "requestReviveCardInfo:" + reviveCardInfo.cards + " info.couldObtainBySubscribe:" + reviveCardInfo.couldObtainBySubscribe);
                reviveCount = reviveCardInfo.cards;
                reviveCode = reviveCardInfo.reviveCode;
                updateReviveCount();
                // Offered only outside a question round and when the service says a card can be
                // gained by subscribing; reviveDialogPending then limits it to once.
                if (liveState != LiveState.PROGRESS && reviveCardInfo.couldObtainBySubscribe) {
                    showReviveOffer();
                }
            }

            @Override
            public void onFailure(String msg) {
                Logger.info(TAG, "requestReviveCardInfo msg:" + msg);
            }
        });
    }

    final void updateReviveCount() {
        Logger.info(TAG, "reviveCount:" + reviveCount);
        roomView.setReviveCount(reviveCount);
    }

    private void showReviveOffer() {
        if (reviveDialogPending) {
            // Cleared before the asynchronous check, so a second login success during the check
            // starts no second one.
            reviveDialogPending = false;
            SubscribeChecker.checkSubscribed(this, new SubscribeChecker.SubscribeStateListener() {
                @Override
                public void onResult(boolean subscribe) {
                    // Already subscribed: refetch cards, toast, and push the new count to the view
                    // and to other screens.
                    if (subscribe) {
                        ReviveCardFetcher.addListenerAndFetch(new ReviveCardFetcher.ReviveCardListener() {
                            @Override
                            public void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
                                String appName = getResources().getString(com.tordefen.screenrecorder.editor.R.string.app_name);
                                ToastUtils.showLong(getResources().getString(com.tordefen.screenrecorder.editor.R.string.durec_already_sucscribed_recorder_and_give_extra_lives, appName));
                                reviveCount = reviveCardInfo.cards;
                                updateReviveCount();
                                broadcastReviveCount(reviveCount);
                            }

                            @Override
                            public void onFailure(String msg) {
                            }
                        });
                    } else {
                        // Not subscribed: ask first; subscribeForLives runs only from the dialog's
                        // positive button.
                        showSubscribeDialog(() -> subscribeForLives());
                    }
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Subscribes, then refetches the card count; every failure path (not subscribed, error, fetch
     * failure) ends in a toast.
     */
    private void subscribeForLives() {
        SubscribeChecker.subscribe(this, new SubscribeChecker.SubscribeStateListener() {
            @Override
            public void onResult(boolean subscribe) {
                if (subscribe) {
                    ReviveCardFetcher.addListenerAndFetch(new ReviveCardFetcher.ReviveCardListener() {
                        @Override
                        public void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
                            ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_success_subscribed_and_get_extra_lives);
                            reviveCount = reviveCardInfo.cards;
                            updateReviveCount();
                            broadcastReviveCount(reviveCount);
                        }

                        @Override
                        public void onFailure(String msg) {
                            ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_failed_to_get_revive_card_by_subscribe_recorder);
                        }
                    });
                } else {
                    ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_fail_to_subscribe);
                }
            }

            @Override
            public void onError() {
                ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_fail_to_subscribe);
            }
        });
    }

    /**
     * okAction runs before the dialog is dismissed; cancelling the dialog runs nothing.
     */
    private void showSubscribeDialog(Runnable okAction) {
        View customView = LayoutInflater.from(this).inflate(R.layout.durec_athena_dialog, null);
        ((ImageView) customView.findViewById(com.tordefen.screenrecorder.editor.R.id.athena_dialog_icon)).setImageResource(R.drawable.durec_athena_subscribe_icon);
        TextView textView = customView.findViewById(com.tordefen.screenrecorder.editor.R.id.athena_dialog_message);
        textView.setText(getString(com.tordefen.screenrecorder.editor.R.string.durec_subscribe_recorder_to_get_extra_lives, getString(com.tordefen.screenrecorder.editor.R.string.app_name)));
        CustomDialog dialog = new CustomDialog.Builder(this)
                .setTitle((String) null)
                .setCancelable(true)
                .setCustomView(customView)
                .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_common_subscribe, (dialog1, which) -> {
                    okAction.run();
                    dialog1.dismiss();
                    AthenaEventReporter.clickSubscribeWindow("athena_subscribe");
                    AthenaEventReporter.clickLiveRoomSubscribe(videoId);
                })
                .build();
        dialog.styleButton(DialogInterface.BUTTON_POSITIVE);
        dialog.show();
        AthenaEventReporter.showSubscribeWindow();
        AthenaEventReporter.showLiveRoomSubscribeWindow(videoId);
    }

    /**
     * Local broadcast, so only receivers in this app process get the new count.
     */
    final void broadcastReviveCount(int count) {
        Intent intent = new Intent("action_revive_count_change");
        intent.putExtra("extra_revive_count", count);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Enlarges the window so the player, scaled to the video's aspect ratio, covers the whole screen.
    private void adjustWindowForVideo() {

        // Runs once, on the first measured player height.
        if (!layoutAdjusted) {
            Window window = getWindow();

            View decorView = window.getDecorView();

            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();

            DisplayMetrics outMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(outMetrics);

            // Width the player needs to show the video at full player height. Example: player
            // height 960 and a 720x1280 video give width 960 * 720 / 1280 = 540.
            float playerViewHeight = player.getHeight();
            float playerViewWidth = playerViewHeight * (videoWidth / videoHeight);

            Logger.info(TAG, "playerViewHeight:" + playerViewHeight + " playerViewWidth:" + playerViewWidth);

            // Screen-to-player scale per axis; max takes the larger so both axes are covered.
            // Continuing on a 1080x1920 screen: 1080 / 540 = 2 and 1920 / 960 = 2, so ratio 2.
            float ratioWidth = outMetrics.widthPixels / playerViewWidth;
            float ratioHeight = outMetrics.heightPixels / playerViewHeight;
            float ratio = Math.max(ratioWidth, ratioHeight);

            Logger.info(TAG, "ratioWidth:" + ratioWidth + " ratioHeight:" + ratioHeight + " ratio:" + ratio);


            // The screen size is multiplied by the ratio; in the example the window becomes
            // 2160x3840.
            float displayWidth = outMetrics.widthPixels * ratio;
            float displayHeight = outMetrics.heightPixels * ratio;

            Logger.info(TAG, "displayWidth:" + displayWidth);
            Logger.info(TAG, "displayHeight:" + displayHeight);
            lp.width = (int) (displayWidth);
            lp.height = (int) (displayHeight);
            // FLAG_LAYOUT_NO_LIMITS lets the enlarged window extend beyond the screen edges.
            lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            // Applied to the activity's decor view only; the room overlay keeps its own
            // MATCH_PARENT size.
            getWindowManager().updateViewLayout(decorView, lp);

            layoutAdjusted = true;
        }
    }

    private void initChatSession() {
        // Each login outcome calls this, so any current connection is cancelled before connecting
        // again.
        quizSocket.cancel();

        String uid = LiveToolsPreferences.getUserId();
        String token = LiveToolsPreferences.getSessionUserName();
        // Empty stored values fall back to the tourist credentials, so a logged-out user still
        // connects.
        quizSocket.connect(TextUtils.isEmpty(uid) ? defaultUid : uid,
                TextUtils.isEmpty(token) ? defaultBduss : token);
    }

    private void releaseChat() {
        // An IllegalArgumentException from close is swallowed so onDestroy still stops the
        // audience monitor and removes the overlay.
        try {
            // An IllegalArgumentException from close is swallowed so onDestroy still stops the
            // audience monitor and removes the overlay.
            quizSocket.close();
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Built during field initialization with this activity; it holds the quiz answer state and
     * writes liveState, reviveCount and roomView content back here.
     */
    private QuizSocketManager.QuizListener quizListener = new QuizPanelListener(this);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listener first, so no login callback reconnects the socket after it is released; then
        // socket, monitor and overlay window.
        AthenaLoginManager.getInstance().removeListener(loginListener);
        releaseChat();
        audienceMonitor.stop();
        windowManager.removeViewImmediate(roomView);
    }

    private void confirmExit() {
        // After the quiz finishes back exits at once; any other state, including null before the
        // first socket event, asks for confirmation.
        if (liveState == LiveState.FINISH) {
            finish();
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.durec_athena_dialog, null);
            view.findViewById(com.tordefen.screenrecorder.editor.R.id.athena_dialog_icon).setVisibility(View.GONE);
            TextView textView = view.findViewById(com.tordefen.screenrecorder.editor.R.id.athena_dialog_message);
            textView.setText(com.tordefen.screenrecorder.editor.R.string.durec_exit_athena_live_warn);
            CustomDialog dialog = new CustomDialog.Builder(this)
                    .setTitle((String) null)
                    .setCancelable(true)
                    .setCustomView(view)
                    .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_common_ok, (dialogInterface, i) -> {
                        finish();
                        dialogInterface.dismiss();
                        AthenaEventReporter.clickLiveRoomQuit(videoId);
                    })
                    .setNegativeButton(com.tordefen.screenrecorder.editor.R.string.durec_common_cancel, null)
                    .build();
            dialog.show();
            AthenaEventReporter.showLiveRoomQuit(videoId);
        }
    }

    @Override
    public String getActivityAlias() {
        return "athenaLive";
    }

    /**
     * Set by QuizPanelListener: READY on ack, PROGRESS on a question or a first no-access ack,
     * FINISH on a result or socket close.
     */
    enum LiveState {
        NONE, READY, PROGRESS, FINISH
    }
}
