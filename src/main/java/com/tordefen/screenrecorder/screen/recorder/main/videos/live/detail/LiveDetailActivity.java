/*
 * Shows one YouTube video or live stream with its channel header, subscribe and donate controls,
 * and either a live chat or a comment list. It also keeps the embedded player in step with the
 * network type, the screen orientation and the activity lifecycle. The LiveVideoInfo read from the
 * launching intent is the shared state: async callbacks write its channelInfo subscription,
 * subscriber count and donate fields, and the update methods read them to redraw both the page and
 * the player overlay. onCreate must parse the intent first and then build the player, views,
 * network listener, keyboard detector, broadcast receiver and orientation observer. onStart and
 * onStop drive the chat presenter and viewer-count checker, onResume and onPause reload or pause
 * the video, and onDestroy releases them all. Flags such as videoLoaded, needInitialPlay,
 * pausedByUser and seekPositionMs carry playback across network switches and pauses.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.SoftKeyboardDetector;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.ChannelVideosActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.DonateInfoFetcher;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.donate.DonateWebActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.ChatListener;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.ChatMessage;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.LiveChatPresenter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat2.ChatView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list.PlaybackCommentView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup.AutoRotationObserver;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup.LiveStatusChecker;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup.OrientationMonitor;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup.SubGuideTimer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup.SubscribeGuidanceWindow;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.feedstats.EventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.DonateInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.player.youtube.YouTubeLiveController;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.player.youtube.YouTubeLivePlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.activity.QuitAwareActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.network.NetworkAwarePlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.YouTubePlayerListeners;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements View.OnClickListener so one onClick handles the page buttons, the author avatar and
 * the comment field by comparing view identity; the player's own controls use separate listeners
 * set in initPlayer.
 */
public class LiveDetailActivity extends QuitAwareActivity implements View.OnClickListener {

    /**
     * Set only by parseIntent; the page then changes its channelInfo fields and isLiving in place
     * as subscription, count, donate and live-status results arrive.
     */
    private LiveVideoInfo liveInfo;
    /**
     * Launch source passed by startWithFrom, -1 when the caller gives none; the value 10 makes an
     * avatar tap close this page instead of opening the channel page.
     */
    private int from = -1;
    /**
     * Starts from the YouTube settings flag and is forced false when the video has no live chat
     * id; it picks between the two empty-chat views and is handed to panelController as its live
     * mode.
     */
    boolean liveChatEnabled;

    private PlaybackCommentView playbackCommentView;

    /**
     * Exists only for a live video that has a chat id; it is null otherwise and after
     * switchToVideoComments, so most callers null-check it.
     */
    private LiveChatPresenter commentController;
    private ChatListener chatCallback;

    /**
     * Decides whether the page edit bar or the player's comment input shows; it is created near
     * the end of initViews, so callbacks that use it must arrive after that.
     */
    EditPanelController panelController;

    private FrameLayout commentPanel;
    private RelativeLayout contentPanel;
    private View retryLayout;

    private TextView viewCountText;
    private TextView subscriberCountText;
    private TextView subscribeButton;
    private ImageView shareButton;
    private ImageView authorImage;

    private View donateButton;

    private FrameLayout editPanel;
    ChatView chatListView;

    private EditText commentEdit;
    private View sendButton;
    private View sendLoading;

    private View refreshButton;

    /**
     * True from a send attempt until the reply callback reports success or failure; while it is
     * true, hiding the keyboard keeps a pending reply target.
     */
    private boolean replying;
    /**
     * True while a subscribe or unsubscribe request is in flight; the login broadcast is ignored
     * meanwhile so it cannot reload the subscription state halfway through.
     */
    private boolean subscribing;

    private TextWatcher commentTextWatcher = new TextWatcher() {
        // Remembers that the field was empty before an edit, so the comment-entered event fires
        // once per empty-to-text change. Example: typing a space into an empty field sets it but
        // reports nothing because the trimmed text is empty; typing a letter next reports once and
        // clears it.
        private boolean wasEmpty = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (commentEdit.getText().toString().length() == 0) {
                wasEmpty = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The send button stays hidden for whitespace-only text; for example three spaces trim
            // to an empty string.
            if (commentEdit.getText().toString().trim().length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (wasEmpty && commentEdit.getText().toString().trim().length() > 0) {
                wasEmpty = false;
                LiveReport.reportCommentEnter("page");
            }
        }
    };

    /**
     * Receives the results of video-comment sends started in sendComment, plus reply-target picks;
     * success and failure both clear replying, hide the spinner and re-enable the field that
     * sendComment disabled.
     */
    private PlaybackCommentView.PlaybackCommentCallback replyListener = new PlaybackCommentView.PlaybackCommentCallback() {
        @Override
        public void onReplyAdded() {
            replying = false;
            sendLoading.setVisibility(View.GONE);
            updateCommentHint();
            commentEdit.setText("");
            commentEdit.setEnabled(true);
            reportPageEvent("page");
        }

        @Override
        public void onReplyFailed() {
            replying = false;
            sendLoading.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            ToastUtils.showLong(R.string.durec_fail_to_send_comment);
            commentEdit.setEnabled(true);
            LiveReport.reportCommentSendFail("page");
        }

        @Override
        public void onReplyTo(String displayName) {
            // Forces the soft keyboard up for the reply; onKeyboardHidden later switches the mode
            // back to always-hidden.
            setSoftInputAlwaysVisible();
            commentEdit.requestFocus();
            commentEdit.setHint(getString(R.string.durec_reply_to_somebody, displayName));
        }

        @Override
        public void onLoadFailed() {
            // Comments could not be loaded, so both the page edit bar and the player's comment
            // input are turned off.
            panelController.onCommentsDisabled();
            livePlayer.setCommentFuncEnabled(false);
        }
    };

    private CustomDialog mobileDialog;
    /**
     * Guards the wifi handler, which dismisses the dialog only when this is true; the watch button
     * and the cancel path both clear it.
     */
    private boolean mobileDialogShowing;
    /**
     * Tells onResume to reload the video. It is set when playback should start (wifi, a watch
     * choice, a play request) and cleared when the network is lost or mobile data is refused.
     */
    private boolean needInitialPlay;
    /**
     * True after the user pauses with the play button; it keeps onResume from reloading on its own
     * and makes a restored seek end paused instead of resumed.
     */
    private boolean pausedByUser;

    YouTubeLivePlayer livePlayer;
    /**
     * The first PLAYING state schedules the subscribe hint, once per page.
     */
    private boolean firstPlay = true;
    /**
     * Makes the load-success report fire once; the player's reload button sets it again so a
     * retried load is reported as well.
     */
    private boolean firstLoad = true;
    /**
     * Elapsed-realtime stamp of the last PLAYING state, or 0 when no play segment is open.
     */
    private long playStartTime = 0;
    /**
     * Sum of the finished play segments in ms. Example: PLAYING at 10,000 and PAUSED at 25,000
     * elapsed-realtime adds 15,000.
     */
    private long totalPlayTime = 0;
    /**
     * Position saved by pausePlayer; onVideoLoaded seeks back to it after a reload and then resets
     * it to 0.
     */
    private int seekPositionMs;

    private SubscribeGuidanceWindow subscribeHint;
    private SubGuideTimer subscribeHintScheduler;

    private View liveRoot;
    /**
     * True only between a successful load and the next pause, error, release or onPause;
     * togglePlayback and the network handlers use it to choose between resume and a full reload.
     */
    private boolean videoLoaded;

    /**
     * Last network seen by the listener: null before the first callback, 4 after mobile, 1 after
     * wifi, -1 after loss. Each handler compares against it so it reacts only to transitions.
     */
    private Integer networkState;
    private NetworkAwarePlayer networkListener;

    private SoftKeyboardDetector keyboardDetector;
    private AutoRotationObserver orientationObserver;
    private OrientationMonitor rotationSensor;
    private LiveStatusChecker viewerCountLoader;
    /**
     * Copy of the system auto-rotate setting delivered by the observer; it chooses between
     * sensor-based and fixed orientation requests.
     */
    private boolean autoRotateEnabled;
    /**
     * Set by setScreenOrientation; while it is true, the orientation monitor may hand orientation
     * back to the system once the device matches the new layout.
     */
    private boolean orientationPending;

    /**
     * Page open time used for the live load-duration report; it becomes -1 once reported, so that
     * report is sent at most once.
     */
    private long pageStartTime = -1;
    /**
     * Counts finished channel loads: the subscribe check (success or failure) and a successful
     * donate fetch. canDonate needs at least 2, so the donate button waits for both, and a failed
     * donate fetch leaves it hidden.
     */
    private int loadCount = 0;

    /**
     * Current layout mode; it changes only in setFullscreen, called from onConfigurationChanged,
     * and not at the moment an orientation is requested.
     */
    private boolean fullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_live_detail_activity);
        // Taken before anything loads, so the live load-duration report covers the whole page
        // start.
        pageStartTime = System.currentTimeMillis();
        // Parsing must come first: the YouTube check builds its fallback link from liveInfo, and
        // every init step reads it.
        if (!parseIntent(getIntent())) {
            finish();
        } else if (!checkYouTubeInstalled()) {
            finish();
        } else {
            // The player is set up before the views, because view setup starts subscribe and
            // donate loads whose callbacks update the player overlay.
            initPlayer();
            initViews();
            // The network listener checks the current network at once, which may set
            // needInitialPlay or show the mobile-data dialog before the first onResume.
            initNetworkListener();
            initKeyboardDetector();
            initViewerCount();
            initOrientationListener();
        }
    }

    private boolean parseIntent(Intent intent) {
        if (intent == null) {
            return false;
        } else {
            // startWithFrom puts the bundle under this key; a launch without it closes the page.
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle == null) {
                return false;
            } else {
                liveInfo = bundle.getParcelable("liveInfo");
                // The rest of the page reads liveInfo.channelInfo without null checks, so a missing
                // channel closes the page.
                if (liveInfo != null && liveInfo.channelInfo != null) {
                    from = intent.getIntExtra("from", -1);
                    if (BuildFlags.debugEnabled) {
                        Logger.info("lda", "mLiveVideoInfo:" + liveInfo + " mFrom:" + from);
                    }
                    liveChatEnabled = YoutubeSettings.getInstance().isLiveCommentsEnabled();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * When the YouTube app is missing, the watch link for the video is opened instead, and false
     * makes onCreate finish the page.
     */
    private boolean checkYouTubeInstalled() {
        if (!PackageUtils.isPackageInstalled(this, "com.google.android.youtube")) {
            PackageUtils.openUrlQuietly(this, "https://www.youtube.com/watch?v=" + liveInfo.videoId);
            return false;
        } else {
            return true;
        }
    }

    private void initPlayer() {
        livePlayer = findViewById(R.id.live_player);
        if (DeviceUtils.isFlyme()) {
            livePlayer.applyStatusBarPadding();
        }

        livePlayer.setOnFullscreenClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only requests the opposite orientation; the real fullscreen switch happens later
                // in onConfigurationChanged, so the log line still shows the old value.
                setScreenOrientation(!fullscreen);
                LiveReport.reportFullscreen();
                Logger.info("lda", "fullscreen click listener:" + fullscreen);
            }
        });
        livePlayer.setOnInitialResultListener(new YouTubePlayerListeners.InitialResultListener() {
            public void onInitialResult(YouTubeInitializationResult result) {
                // Any result other than SUCCESS is reported; the toast shows the enum name, and a
                // null result is only reported.
                if (result != YouTubeInitializationResult.SUCCESS) {
                    if (result != null) {
                        String resultName = result.name();
                        ToastUtils.show(getString(R.string.durec_error_youtubeplayer, resultName));
                        LiveReport.reportVideoLoadFail(resultName);
                    } else {
                        LiveReport.reportVideoLoadFail(null);
                    }
                }
            }
        });
        livePlayer.setOnVideoLoadedListener(new YouTubePlayerListeners.VideoLoadedListener() {
            public void onVideoLoaded() {
                // Runs on every successful load, including reloads after pause or a network
                // switch, so the impression is reported each time.
                EventReporter.reportShow(liveInfo.videoId, liveInfo.channelInfo.channelId);
                if (BuildFlags.debugEnabled) {
                    Logger.info("lda", "video id = " + liveInfo.videoId + " channel id = " + liveInfo.channelInfo.channelId);
                }

                videoLoaded = true;
                // Restores the position saved by pausePlayer after a reload. Example: paused at
                // 42,000 ms on a 600,000 ms video, the reload seeks to 42,000 and then resumes
                // unless the user paused; a saved 0 means no seek.
                if (seekPositionMs > 0 && seekPositionMs < livePlayer.getDurationMs()) {
                    livePlayer.seekTo(seekPositionMs);
                    seekPositionMs = 0;
                    if (!pausedByUser) {
                        livePlayer.resume();
                    } else {
                        livePlayer.pause();
                    }
                }

                if (firstLoad) {
                    firstLoad = false;
                    LiveReport.reportVideoLoadSuccess();
                    // The load-duration metric is sent only for live videos and only once, because
                    // pageStartTime is set to -1 afterwards.
                    if (liveInfo.isLiving && pageStartTime > 0L) {
                        LiveReport.reportVideoLoadDuration(System.currentTimeMillis() - pageStartTime);
                        pageStartTime = -1L;
                    }
                }

            }
        });
        livePlayer.setOnVideoErrorListener(new YouTubePlayerListeners.VideoErrorListener() {
            public void onVideoError(String errorMessage) {
                // Pausing first saves the position, then clearing videoLoaded makes the next play
                // request reload the video.
                pausePlayer();
                videoLoaded = false;
                LiveReport.reportVideoLoadFail(errorMessage);
            }
        });
        livePlayer.setOnBackClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In fullscreen the back arrow goes through onBackPressed, which turns to portrait
                // first; otherwise it closes the page.
                if (fullscreen) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });
        livePlayer.setOnPlayClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.info("lda", "Play button clicked, isPlaying:" + livePlayer.isPlaying() + " videoLoaded:" + videoLoaded);
                togglePlayback();
            }
        });
        livePlayer.setOnPlayStateChangedListener(new YouTubePlayerListeners.PlayStateListener() {
            public void onPlayStateChanged(YouTubePlayerListeners.PlayState state) {
                if (state == YouTubePlayerListeners.PlayState.PLAYING && firstPlay) {
                    firstPlay = false;
                    Logger.info("lda", "play.......");
                    scheduleSubscribeHint();
                }

                // Opens a play segment on PLAYING and closes it on PAUSED or STOP; a second
                // PLAYING without a pause in between only moves the start stamp.
                if (state == YouTubePlayerListeners.PlayState.PLAYING) {
                    playStartTime = SystemClock.elapsedRealtime();
                } else if ((state == YouTubePlayerListeners.PlayState.PAUSED
                    || state == YouTubePlayerListeners.PlayState.STOP)
                    && playStartTime != 0) {
                    totalPlayTime += SystemClock.elapsedRealtime() - playStartTime;
                    playStartTime = 0;
                }
            }
        });
        livePlayer.setLiveControllerListener(new YouTubeLiveController.LiveControllerListener() {
            // Comments typed in the player go through the chat presenter with source player; the
            // field is cleared and the send reported even when no presenter exists.
            public void onCommentSubmitted(EditText editText) {
                if (!NetworkUtils.isNetworkConnected(getBaseContext())) {
                    ToastUtils.showLong(R.string.durec_fail_to_send_comment);
                } else {
                    String comment = editText.getText().toString().trim();
                    editText.setText("");
                    if (commentController != null) {
                        commentController.sendComment(LiveDetailActivity.this, comment, "player");
                    }
                    LiveReport.reportCommentSend("player");
                }
            }

            public void onSubscribeClicked(View view) {
                subscribe("player");
            }

            public void onReloadClicked(View view) {
                // Resetting firstLoad lets the retried load report success again; togglePlayback
                // reloads because an errored video has videoLoaded false.
                firstLoad = true;
                togglePlayback();
                LiveReport.reportVideoRetry(liveInfo.isLiving ? "live" : "video");
            }

            public void onDonateClicked(View view) {
                openDonatePage("player");
            }
        });
        livePlayer.setOnControllerVisibilityListener(new DuYouTubePlayer.ControllerVisibilityListener() {
            public void onVisibilityChanged(boolean visible) {
                // The subscribe hint is removed whenever the player controls hide.
                if (!visible) {
                    cancelSubscribeHint();
                }

            }
        });
        // Set after the listeners; switchToVideoComments later sets it to false when the stream
        // ends.
        livePlayer.setLiveMode(liveInfo.isLiving);
        livePlayer.setVideoTitle(liveInfo.videoTitle);
    }

    /**
     * With a loaded video this toggles pause and resume and records the user's choice; otherwise
     * it starts a fresh autoplay load and sets needInitialPlay so onResume reloads it after a
     * pause.
     */
    private void togglePlayback() {
        if (videoLoaded) {
            if (livePlayer.isPlaying()) {
                pausedByUser = true;
                pausePlayer();
            } else {
                pausedByUser = false;
                livePlayer.resume();
            }
        } else {
            livePlayer.setAutoPlay(true);
            livePlayer.play();
            loadVideo();
            needInitialPlay = true;
            pausedByUser = false;
        }
    }

    /**
     * Called when entering fullscreen or starting in it: it stops services through
     * ServiceController (the call with 8 only when no recording runs) and dims the camera window.
     */
    private void showRecorderWindow() {
        Context context = DuRecorderApplication.getAppContext();
        ServiceController.stopServices(2);
        if (!RecordingState.recording) {
            ServiceController.stopServices(8);
        }
        ServiceController.stopServices(4);
        ServiceController.stopServices(32);
        CameraWindowManager.getInstance(context).dimWindow();
    }

    /**
     * Counterpart used when leaving fullscreen and on stop: it starts services with a bundle of
     * menu, source and brush-type options, then puts the camera window back in position.
     */
    private void hideRecorderWindows() {
        Bundle params = new Bundle();
        params.putBoolean("open_menu", false);
        params.putString("from", "player");
        params.putString("brush_type", "drag");
        ServiceController.startServices(62, params);
        CameraWindowManager.getInstance(this).applyPosition();
    }

    /**
     * Applies the layout mode after a configuration change. Resetting backPressCount lets the next
     * fullscreen back press rotate first again. The keyboard detector is stopped in fullscreen and
     * started again on leaving it.
     */
    private void setFullscreen(boolean fullscreen) {
        backPressCount = 0;
        this.fullscreen = fullscreen;
        if (fullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            contentPanel.setVisibility(View.GONE);
            // Global flag; onStart and onStop keep it in line with what is visible.
            RecordingState.livePlayerFullscreen = true;
            showRecorderWindow();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            contentPanel.setVisibility(View.VISIBLE);
            RecordingState.livePlayerFullscreen = false;
            // Recorder windows are brought back only while the app is in the foreground.
            if (!DuRecorderApplication.isInBackground()) {
                hideRecorderWindows();
            }
        }

        if (keyboardDetector != null) {
            if (fullscreen) {
                keyboardDetector.stop();
            } else {
                keyboardDetector.start();
            }
        }
    }

    private void initViews() {
        liveRoot = findViewById(R.id.live_root);
        contentPanel = findViewById(R.id.live_content_panel);
        commentPanel = findViewById(R.id.live_chat_comment_panel);
        retryLayout = findViewById(R.id.live_retry_layout);
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);

        TextView title = findViewById(R.id.live_detail_title);
        title.setText(liveInfo.videoTitle);
        viewCountText = findViewById(R.id.live_detail_number);
        shareButton = findViewById(R.id.live_detail_share_btn);
        shareButton.setOnClickListener(this);
        authorImage = findViewById(R.id.live_detail_author_image);
        View vip = findViewById(R.id.live_detail_v);
        // Shown when userIdentity is a 2xx-style code; see isHttpSuccess.
        vip.setVisibility(isHttpSuccess(liveInfo.channelInfo.userIdentity) ? View.VISIBLE : View.INVISIBLE);

        ImageLoader.with(this)
            .load(liveInfo.channelInfo.avatarUrl)
            .placeholder(R.drawable.durec_live_default_icon_big)
            .error(R.drawable.durec_live_default_icon_big)
            .into(authorImage);

        authorImage.setOnClickListener(this);
        TextView authorName = findViewById(R.id.live_detail_author_name);
        authorName.setText(liveInfo.channelInfo.channelName);
        subscriberCountText = findViewById(R.id.live_detail_author_subscribe_number);
        subscribeButton = findViewById(R.id.live_detail_subscribe_btn);
        subscribeButton.setOnClickListener(this);
        donateButton = findViewById(R.id.live_detail_donate_btn);
        donateButton.setOnClickListener(this);
        editPanel = findViewById(R.id.live_detail_edit_panel);
        commentEdit = findViewById(R.id.comment_edittext);
        // TYPE_NULL blocks typing until a tap on the field goes through enableCommentInput and its
        // login flow.
        if (!isLoggedIn()) {
            commentEdit.setInputType(InputType.TYPE_NULL);
        }

        // Taking focus with the cursor hidden lets a tap reach the click listener, which routes to
        // enableCommentInput.
        commentEdit.requestFocus();
        commentEdit.setCursorVisible(false);
        commentEdit.addTextChangedListener(commentTextWatcher);
        commentEdit.setOnClickListener(this);
        // The keyboard's send action does the same as the send button.
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendComment();
                    return true;
                } else {
                    return false;
                }
            }
        });
        sendButton = findViewById(R.id.comment_send_btn);
        sendButton.setOnClickListener(this);
        sendLoading = findViewById(R.id.comment_send_loading);
        // Offline at start, the content is swapped for the retry layout and input is disabled; the
        // loads below still start, and retryLoad runs them again.
        if (!NetworkUtils.isNetworkConnected(this)) {
            contentPanel.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
            commentEdit.setEnabled(false);
            LiveReport.reportPageLoadFail("No network");
        }

        // The three channel loads start here; loadCount counts how many have finished, for
        // canDonate.
        initCommentArea();
        updateCommentHint();
        loadSubscribeState();
        loadSubscriberCount();
        loadChannelInfo();
        // Created after initCommentArea, which may already have cleared liveChatEnabled when there
        // is no chat id, so the panel starts in the right mode.
        panelController = new EditPanelController();
        panelController.setLiveMode(liveChatEnabled);
        // Replies to video comments are disabled when live chat is off.
        if (!liveChatEnabled && playbackCommentView != null) {
            playbackCommentView.disableReplies();
        }
    }

    /**
     * Example: 204 / 100 is 2, so true; 302 gives 3 and 0 gives 0, both false.
     */
    private boolean isHttpSuccess(int code) {
        return code / 100 == 2;
    }

    /**
     * isLiving at open time chooses between live chat and the video comment list; the viewer-count
     * checker can switch to comments later.
     */
    private void initCommentArea() {
        if (liveInfo.isLiving) {
            initLiveChat();
        } else {
            initVideoComments();
        }
    }

    private void initLiveChat() {
        chatListView = new ChatView(this);
        chatListView.setOnChatItemDeleteListener(new ChatView.OnChatItemDeleteListener() {
            public void onDelete(ChatMessage message) {
                if (commentController != null) {
                    commentController.deleteComment(message);
                }

                LiveReport.reportCommentDelete();
            }
        });
        commentPanel.addView(chatListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // extraInfo is used as the live chat id; without it the chat shows no comments and
        // live-chat mode is dropped.
        if (!TextUtils.isEmpty(liveInfo.extraInfo)) {
            chatCallback = new CommentActionAdapter() {
                // The first update counts as page-load success and is not pushed to the player;
                // later updates push only the pending messages to the player overlay.
                private boolean firstLoad = true;

                public void onMessagesUpdated(LinkedList<ChatMessage> messages, List<ChatMessage> pendingMessages) {
                    // Presenter callbacks may arrive after destroy, or after switchToVideoComments
                    // has nulled the chat view, so both are checked.
                    if (!isDestroyed() && chatListView != null) {
                        if (firstLoad) {
                            LiveReport.reportPageLoadSuccess();
                            firstLoad = false;
                        } else {
                            livePlayer.setLiveComments(pendingMessages);
                            livePlayer.setCommentFuncEnabled(true);
                        }

                        // An empty chat shows the be-the-first prompt only when live chat is
                        // enabled.
                        if (messages.isEmpty()) {
                            if (liveChatEnabled) {
                                chatListView.showEmptyAsFirst();
                            } else {
                                chatListView.showNoComments();
                            }
                        } else {
                            chatListView.showComments(messages);
                        }

                        // Any update re-enables commenting, undoing an earlier onChatDisabled.
                        panelController.onCommentsEnabled();
                    }
                }

                public void onChatDisabled() {
                    if (!isDestroyed() && chatListView != null) {
                        chatListView.showNoComments();
                        panelController.onCommentsDisabled();
                        livePlayer.setCommentFuncEnabled(false);
                    }
                }
            };
            // The listener is attached and start is called in onStart, not here.
            commentController = new LiveChatPresenter();
            commentController.setLiveChatId(liveInfo.extraInfo);
        } else {
            chatListView.showNoComments();
            liveChatEnabled = false;
        }

    }

    private void initVideoComments() {
        // Built once; the null check keeps switchToVideoComments from adding a second list.
        if (playbackCommentView == null) {
            playbackCommentView = new PlaybackCommentView(this);
            playbackCommentView.reload(liveInfo.videoId);
            playbackCommentView.setOnPlaybackCommentCallback(replyListener);
            commentPanel.addView(playbackCommentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Reserves the edit bar height as bottom margin so the bar doesn't cover the content; the
     * visibility check makes repeated calls do nothing.
     */
    private void showEditPanel() {
        if (editPanel.getVisibility() != View.VISIBLE) {
            editPanel.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)contentPanel.getLayoutParams();
            int margin = getResources().getDimensionPixelSize(R.dimen.durec_live_detail_edit_textview_height);
            params.bottomMargin = margin;
            contentPanel.setLayoutParams(params);
        }

    }

    /**
     * Gives the margin back to the content panel; like showEditPanel, it does nothing if the bar
     * is already gone.
     */
    private void hideEditPanel() {
        if (editPanel.getVisibility() != View.GONE) {
            editPanel.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)contentPanel.getLayoutParams();
            params.bottomMargin = 0;
            contentPanel.setLayoutParams(params);
        }

    }

    private void showPlayerControls() {
        livePlayer.setCommentEditPanelVisible(true);
    }

    private void hidePlayerControls() {
        livePlayer.setCommentEditPanelVisible(false);
    }

    /**
     * Also restores the default hint after onReplyTo set a reply target.
     */
    private void updateCommentHint() {
        if (liveInfo.isLiving) {
            commentEdit.setHint(R.string.durec_say_something_to_live);
        } else {
            commentEdit.setHint(R.string.durec_say_something_to_video);
        }

    }

    /**
     * The button stays hidden until the check answers. Both callbacks count toward loadCount and
     * refresh donate visibility, because canDonate also depends on subscribeUnavailable.
     */
    private void loadSubscribeState() {
        subscribeButton.setVisibility(View.GONE);
        subscribeButton.setEnabled(false);
        SubscribeManager.checkOwnChannel(liveInfo.channelInfo.channelId, new SubscribeManager.CheckCallback() {
            public void onResult(boolean subscribed) {
                loadCount++;
                liveInfo.channelInfo.subscribeState = subscribed;
                liveInfo.channelInfo.subscribeUnavailable = false;
                updateSubscribeButton();
                updateDonateVisibility();
            }

            // A failed check hides the subscribe button and the hint and treats the channel as not
            // subscribed.
            public void onFailure() {
                loadCount++;
                cancelSubscribeHint();
                liveInfo.channelInfo.subscribeState = false;
                liveInfo.channelInfo.subscribeUnavailable = true;
                updateSubscribeButton();
                updateDonateVisibility();
            }
        });
    }

    /**
     * Re-enables the button after a request and picks icon, background, text and color from
     * subscribeState; the same state is copied into the player.
     */
    private void updateSubscribeButton() {
        subscribeButton.setEnabled(true);
        if (liveInfo.channelInfo.subscribeUnavailable) {
            subscribeButton.setVisibility(View.GONE);
        } else {
            subscribeButton.setVisibility(View.VISIBLE);
        }

        if (liveInfo.channelInfo.subscribeState) {
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.durec_live_detail_subscribe_del_icon), null, null, null);
            subscribeButton.setBackgroundResource(R.drawable.durec_live_detail_subscribed_btn_bg);
            subscribeButton.setText(R.string.durec_common_subscribed);
            subscribeButton.setTextColor(Color.parseColor("#888888"));
        } else {
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.durec_live_detail_subscribe_add_icon), null, null, null);
            subscribeButton.setBackgroundResource(R.drawable.durec_live_detail_subscribe_btn_bg);
            subscribeButton.setText(R.string.durec_common_subscribe);
            subscribeButton.setTextColor(Color.parseColor("#ffffff"));
        }

        updatePlayerSubscribeState();
    }

    private void updatePlayerSubscribeState() {
        if (livePlayer != null) {
            livePlayer.setSubscribeVisible(!liveInfo.channelInfo.subscribeUnavailable);
            livePlayer.setSubscribed(liveInfo.channelInfo.subscribeState);
        }

    }

    /**
     * With the settings flag off, the count stays hidden. Otherwise the channel fetch runs on a
     * new thread and its result is applied on the UI thread; a null result leaves the count
     * invisible.
     */
    private void loadSubscriberCount() {
        subscriberCountText.setVisibility(View.INVISIBLE);
        if (!YoutubeSettings.getInstance().isLiveVideoSendEnabled()) {
            liveInfo.channelInfo.subscribeHidden = true;
            updateSubscriberCountText();
        } else {
            (new Thread(() -> {
                YoutubeApiClient.ChannelInfo channelInfo = YoutubeApiClient.getChannelInfo(liveInfo.channelInfo.channelId);
                if (channelInfo != null) {
                    ThreadUtils.runOnUiThread(() -> {
                        liveInfo.channelInfo.subscribeHidden = channelInfo.subscriberCountHidden;
                        liveInfo.channelInfo.subscribeCount = channelInfo.subscriberCount;
                        updateSubscriberCountText();
                    });
                }

            })).start();
        }
    }

    private void updateSubscriberCountText() {
        if (liveInfo.channelInfo.subscribeHidden) {
            subscriberCountText.setVisibility(View.INVISIBLE);
        } else {
            subscriberCountText.setVisibility(View.VISIBLE);
            // Negative counts show as 0; for example an unsubscribe that lowers a count of 0 gives
            // -1, shown as 0.
            long count = Math.max(0L, liveInfo.channelInfo.subscribeCount);
            subscriberCountText.setText(getString(R.string.durec_number_subscriber, String.valueOf(count)));
        }
    }

    /**
     * Used when replying; onKeyboardHidden switches back to always-hidden.
     */
    private void setSoftInputAlwaysVisible() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setSoftInputAlwaysHidden() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            shareLive();
        } else if (v == subscribeButton) {
            subscribe("page");
        } else if (v == sendButton) {
            sendComment();
        } else if (v == commentEdit) {
            enableCommentInput();
        } else if (v == refreshButton) {
            retryLoad();
        } else if (v == authorImage) {
            openChannelPage();
        } else if (v == donateButton) {
            openDonatePage("page");
        }
    }

    /**
     * Does nothing until the donate fetch has stored a URL; the last argument is a fixed label
     * passed to the donate page.
     */
    private void openDonatePage(String from) {
        if (liveInfo.channelInfo.donateInfo != null && !TextUtils.isEmpty(liveInfo.channelInfo.donateInfo.url)) {
            DonateWebActivity.launch(this, liveInfo.channelInfo.donateInfo.url, liveInfo.channelInfo.channelName, "打赏主播页");
            LiveReport.reportDonateWatchClick(from);
        }
    }

    private void openChannelPage() {
        // Launch source 10 closes this page instead of opening another channel page.
        if (from == 10) {
            finish();
        } else {
            ChannelVideosActivity.start(this, liveInfo.channelInfo);
        }
    }

    /**
     * Live comments go straight to the chat presenter and the field is cleared at once; video
     * comments disable the field and show a spinner until replyListener reports back. replying is
     * set before the empty check, and a whitespace-only comment sends nothing.
     */
    private void sendComment() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showLong(R.string.durec_fail_to_send_comment);
        } else {
            replying = true;
            hideKeyboard();
            String comment = commentEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(comment)) {
                if (liveInfo.isLiving) {
                    commentController.sendComment(this, comment, "page");
                    commentEdit.setText("");
                } else {
                    sendButton.setVisibility(View.INVISIBLE);
                    sendLoading.setVisibility(View.VISIBLE);
                    commentEdit.setEnabled(false);
                    playbackCommentView.send(comment);
                }

                LiveReport.reportCommentSend("page");
            }
        }
    }

    /**
     * Offline, only a toast that matches the current state appears. When logged out, login runs
     * first; its onReset callback goes on with the request, while onCount shows the login prompt
     * for codes 1001 and 1005 and reports a failure in every case.
     */
    private void subscribe(final String from) {
        Context context = DuRecorderApplication.getAppContext();
        if (!NetworkUtils.isNetworkConnected(context)) {
            if (liveInfo.channelInfo.subscribeState) {
                ToastUtils.showLong(R.string.durec_fail_to_cancel_subscribe);
            } else {
                ToastUtils.showLong(R.string.durec_fail_to_subscribe);
            }
        } else {
            YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(getApplicationContext());
            if (!loginManager.isLoggedIn()) {
                loginManager.setCallback(new CountCallback() {
                    public void onCount(int code) {
                        Logger.info("lda", "\u6dfb\u52a0\u5220\u9664\u8ba2\u9605\u5931\u8d25\uff0c\u767b\u5f55\u5931\u8d25");
                        if (code == 1001 || code == 1005) {
                            ToastUtils.showLong(R.string.durec_need_log_in_to_subscribe);
                        }

                        if (liveInfo.channelInfo.subscribeState) {
                            LiveReport.reportUnsubscribeFail();
                        } else {
                            LiveReport.reportSubscribeFail();
                        }

                    }

                    @Override
                    public void onReset() {
                        requestSubscribeChange(from);
                    }
                }).login(this);
            } else {
                requestSubscribeChange(from);
            }
        }
    }

    /**
     * The direction follows the current subscribeState. pendingSubscribeSource keeps the source
     * for the success report inside the callback, and the button stays disabled until a callback
     * reaches updateSubscribeButton.
     */
    private void requestSubscribeChange(String from) {
        subscribing = true;
        pendingSubscribeSource = from;
        subscribeButton.setEnabled(false);
        if (liveInfo.channelInfo.subscribeState) {
            SubscribeManager.unsubscribe(liveInfo.channelInfo.channelId, new SubscribeManager.SubscribeCallback() {
                public void onSubscribed(String channelId) {
                    // The local count follows the change without a refetch;
                    // revertSubscribeState(true) sets subscribeState to false.
                    liveInfo.channelInfo.subscribeCount -= 1L;
                    revertSubscribeState(true);
                    ToastUtils.showLong(R.string.durec_cancel_to_subscription_youtuber);
                    LiveReport.reportUnsubscribeSuccess();
                }

                public void onResult(boolean success) {
                    // Failure keeps the channel subscribed: false here makes subscribeState true.
                    revertSubscribeState(false);
                    ToastUtils.showLong(R.string.durec_fail_to_cancel_subscribe);
                    LiveReport.reportUnsubscribeFail();
                }
            });
            LiveReport.reportUnsubscribe(from);
        } else {
            SubscribeManager.subscribe(liveInfo.channelInfo.channelId, new SubscribeManager.SubscribeCallback() {
                public void onSubscribed(String channelId) {
                    liveInfo.channelInfo.subscribeCount += 1L;
                    applySubscribeState(true, false);
                    ToastUtils.showLong(R.string.durec_success_to_subscribed_youtuber);
                    // Besides the reports, the subscription is posted to the donate API with the
                    // stored live chat token; its response goes to an empty callback.
                    recordSubscribeEvent(liveInfo.channelInfo.channelId);
                    LiveReport.reportSubscribeSuccess();
                    LiveReport.reportSubscribeSuccessNew(liveInfo.videoId, liveInfo.channelInfo.channelId, pendingSubscribeSource, liveInfo.channelInfo.isStreamer());
                    EventReporter.reportPrimaryClick(liveInfo.videoId, liveInfo.channelInfo.channelId);
                }

                public void onResult(boolean success) {
                    // The success flag becomes subscribeUnavailable, so a true value hides the
                    // subscribe button while the state stays unsubscribed.
                    applySubscribeState(false, success);
                    ToastUtils.showLong(R.string.durec_fail_to_subscribe);
                    LiveReport.reportSubscribeFail();
                }
            });
            LiveReport.reportSubscribe(from);
            // A subscribe attempt removes the hint right away.
            cancelSubscribeHint();
        }
    }

    /**
     * Clears the in-flight flag, stores both channel flags and redraws the count and both
     * subscribe buttons.
     */
    private void applySubscribeState(boolean subscribed, boolean subbtnHidden) {
        subscribing = false;
        liveInfo.channelInfo.subscribeUnavailable = subbtnHidden;
        liveInfo.channelInfo.subscribeState = subscribed;
        updateSubscriberCountText();
        updateSubscribeButton();
    }

    /**
     * Sets subscribeState to the opposite of the argument: true means now unsubscribed, false
     * means still subscribed; subscribeUnavailable is left unchanged.
     */
    private void revertSubscribeState(boolean unavailable) {
        subscribing = false;
        liveInfo.channelInfo.subscribeState = !unavailable;
        updateSubscriberCountText();
        updateSubscribeButton();
    }

    private void recordSubscribeEvent(String channelId) {
        String token = YoutubeSettings.getInstance().getLiveChatToken();
        ApiClient.getService(DonateApi.class)
            .subscribe(token, channelId)
            .enqueue(ApiResponse.emptyCallback);
    }

    /**
     * Live videos share the channel's live link plus a store link; recorded videos fill a
     * formatted resource with title, watch link, app name and store link.
     */
    private void shareLive() {
        String appName = getString(R.string.app_name);
        String shareContent;
        if (liveInfo.isLiving) {
            String liveUrl = "https://www.youtube.com/channel/" + liveInfo.channelInfo.channelId + "/live";
            String downloadUrl = "https://play.google.com/store/apps/details?id=com.tordefen.screenrecorder.editor";
            shareContent = liveInfo.videoTitle + " : " + liveUrl + " "
                + getString(R.string.durec_live_detail_share_content, appName) + downloadUrl;
        } else {
            String videoUrl = "https://www.youtube.com/watch?v=" + liveInfo.videoId;
            String downloadUrl = "https://play.google.com/store/apps/details?id=com.tordefen.screenrecorder.editor";
            shareContent = getString(R.string.durec_feed_video_share_text, liveInfo.videoTitle, videoUrl, appName, downloadUrl);
        }

        // Only a completed share reports the chosen package; dismissing does nothing.
        MediaNavigator.shareText(this, shareContent, new ShareDialog.ShareDialogListener() {
            public void onShared(String packageName, String chooserTitle) {
                LiveReport.reportVideoShare(packageName);
            }

            public void onDismissed() {
            }
        });
        LiveReport.reportVideoShareClick();
    }

    /**
     * Unlocks typing. Logged-out users go through login first, and onReset switches to text input;
     * codes 1001 and 1005 show a login prompt and report the failure reason.
     */
    private void enableCommentInput() {
        YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(this);
        if (!loginManager.isLoggedIn()) {
            loginManager.setCallback(new CountCallback() {
                public void onCount(int code) {
                    if (code == 1001 || code == 1005) {
                        ToastUtils.showLong(R.string.durec_need_log_in_to_comment);
                        LiveReport.reportCommentSendFailReason("page", " Not login");
                    }

                }

                @Override
                public void onReset() {
                    commentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    commentEdit.setCursorVisible(true);
                }
            }).login(this);
        } else {
            commentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            commentEdit.setCursorVisible(true);
        }

    }

    /**
     * Only when connected: it restores the content, zeroes loadCount so canDonate waits for the
     * new loads, and reloads the channel data and, for recorded videos, the comments. The retry is
     * reported even when still offline.
     */
    private void retryLoad() {
        if (NetworkUtils.isNetworkConnected(this)) {
            contentPanel.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
            commentEdit.setEnabled(true);
            loadCount = 0;
            loadSubscribeState();
            loadSubscriberCount();
            loadChannelInfo();
            if (!liveInfo.isLiving) {
                playbackCommentView.reload(liveInfo.videoId);
            }
        }

        LiveReport.reportPageRetry();
    }

    private boolean isLoggedIn() {
        return YouTubeLoginManager.getInstance(this).isLoggedIn();
    }

    private void initNetworkListener() {
        networkListener = new NetworkAwarePlayer() {
            protected void onMobileNetwork() {
                // First callback on mobile data: the dialog appears if it was never answered;
                // otherwise a stored watch choice (1) sets needInitialPlay so onResume loads, and
                // a stored cancel leaves the player idle.
                if (networkState == null) {
                    Logger.info("lda", "在移动网络下，进入该界面");
                    if (!AppSettings.isMandatoryDialogOpenedYet()) {
                        Logger.info("lda", "  之前没有弹出过移动网络对话框");
                        showMobileNetworkDialog(LiveDetailActivity.this);
                    } else {
                        Logger.info("lda", "  之前弹出过移动对话框");
                        if (!videoLoaded) {
                            if (AppSettings.getMandatoryDialogCallbackCount() == 1) {
                                Logger.info("lda", "  用户之前点击的观看：");
                                needInitialPlay = true;
                            } else {
                                Logger.info("lda", "  用户之前点击的取消,不做处理");
                            }
                        }
                    }
                } else if (networkState != 1 && networkState != -1) {
                    if (networkState == 4) {
                        Logger.info("lda", "之前的网络和现在的都是移动网络");
                    }
                } else {
                    // Switch from wifi or no network onto mobile data.
                    Logger.info("lda", "wifi 切换到 mobile / 无效网络切换到mobile");
                    // Never answered: playback stops (pause when loaded, otherwise release) and
                    // the dialog asks again.
                    if (!AppSettings.isMandatoryDialogOpenedYet()) {
                        Logger.info("lda", "未展示过移动网络对话框");
                        if (videoLoaded) {
                            Logger.info("lda", "视频已经加载,暂停");
                            pausePlayer();
                        } else {
                            releasePlayer();
                        }

                        Logger.info("lda", "展示移动网络对话框");
                        showMobileNetworkDialog(LiveDetailActivity.this);
                        needInitialPlay = false;
                    } else {
                        Logger.info("lda", "展示过移动网络对话框");
                        // A stored choice of 0 (cancel) stops playback with a toast; a stored 1
                        // (watch) lets it continue.
                        int count = AppSettings.getMandatoryDialogCallbackCount();
                        if (count == 0) {
                            Logger.info("lda", "  上次点击的是cancel");
                            ToastUtils.show(R.string.durec_use_mobile_network_prompt);
                            if (videoLoaded) {
                                pausePlayer();
                            }

                            releasePlayer();
                            needInitialPlay = false;
                        } else if (count == 1) {
                            Logger.info("lda", "  上次点击的是观看");
                        }
                    }
                }

                // Recorded last so the next callback can detect a transition.
                networkState = 4;
            }

            protected void onWifiNetwork() {
                // Entering on wifi changes nothing here, but needInitialPlay is set below, so the
                // first onResume starts the load.
                if (networkState == null) {
                    Logger.info("lda", "第一次进入网络是wifi");
                } else if (networkState != 4 && networkState != -1) {
                    if (networkState == 1) {
                        Logger.info("lda", "之前和当前的网络是wifi");
                    }
                } else {
                    // Coming from mobile or no network: a pending mobile dialog is dismissed and
                    // playback restarts, with autoplay off if the user had paused. An unloaded
                    // video is released and loaded again; a loaded one resumes.
                    Logger.info("lda", "mobile切wifi / 无效网络切换到wifi");
                    if (mobileDialogShowing) {
                        mobileDialog.dismiss();
                    }

                    if (pausedByUser) {
                        livePlayer.setAutoPlay(false);
                    } else {
                        livePlayer.setAutoPlay(true);
                    }

                    if (!videoLoaded) {
                        releasePlayer();
                        livePlayer.play();
                        loadVideo();
                    } else {
                        livePlayer.resume();
                    }
                }

                needInitialPlay = true;
                networkState = 1;
            }

            // Any loss clears needInitialPlay so onResume does not try to load offline; only the
            // first callback reports a load failure.
            protected void onNetworkLost() {
                if (networkState == null) {
                    Logger.info("lda", "无效网络进入该界面");
                    ToastUtils.show(R.string.durec_network_error);
                    LiveReport.reportVideoLoadFail("当前网络不可用");
                } else if (networkState == 4) {
                    Logger.info("lda", "mobile切换到无效网络");
                    ToastUtils.show(R.string.durec_network_error);
                } else if (networkState == 1) {
                    Logger.info("lda", "wifi切换的无效网络");
                    ToastUtils.show(R.string.durec_network_error);
                }

                networkState = -1;
                needInitialPlay = false;
            }
        };
        // Registration is followed by an immediate check, so the current network is handled
        // without waiting for a broadcast.
        networkListener.registerNetReceiver(this);
        networkListener.onNetworkChanged(this);
    }

    /**
     * Watch loads or resumes the video and stores choice 1; cancel and back both run onCancel,
     * which stops playback and stores choice 0. Only the two buttons mark the dialog as answered,
     * so closing it with back leaves it unanswered and it can appear again.
     */
    private void showMobileNetworkDialog(Context context) {
        mobileDialogShowing = true;
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
        TextView titleView = customView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView messageView = customView.findViewById(R.id.emoji_message);
        ImageView iconView = customView.findViewById(R.id.emoji_icon);
        messageView.setText(R.string.durec_mobile_network_watch_video_prompt);
        iconView.setImageResource(R.drawable.durec_emoji_dialog_warn);
        CustomDialog.Builder builder = new CustomDialog.Builder(context).setCustomView(customView).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (videoLoaded) {
                    pausePlayer();
                }

                releasePlayer();
                AppSettings.setMandatoryDialogCallbackCount(0);
                dialog.dismiss();
                mobileDialogShowing = false;
                needInitialPlay = false;
            }
        });
        builder.setPositiveButton(R.string.durec_common_watch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!videoLoaded) {
                    livePlayer.setAutoPlay(true);
                    livePlayer.play();
                    loadVideo();
                    needInitialPlay = true;
                } else {
                    livePlayer.resume();
                }

                AppSettings.setMandatoryDialogCallbackCount(1);
                AppSettings.setMandatoryDialogOpenedYet(true);
                dialog.dismiss();
                mobileDialogShowing = false;
            }
        });
        builder.setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.setMandatoryDialogOpenedYet(true);
                dialog.cancel();
            }
        });
        mobileDialog = builder.build();
        mobileDialog.show();
    }

    /**
     * Keyboard shown hides the donate button at once and blocks any delayed show. Keyboard hidden
     * allows it again, drops a pending reply target unless a send is running, and resets the input
     * mode.
     */
    private void initKeyboardDetector() {
        keyboardDetector = new SoftKeyboardDetector(getWindow().getDecorView());
        keyboardDetector.setListener(new SoftKeyboardDetector.SoftKeyboardListener() {
            public void onKeyboardShown() {
                donateHidden = true;
                setDonateVisibility(View.GONE);
            }

            public void onKeyboardHidden() {
                donateHidden = false;
                if (playbackCommentView != null && !replying && playbackCommentView.clearPendingReply()) {
                    updateCommentHint();
                    commentEdit.setText("");
                }

                setSoftInputAlwaysHidden();
                setDonateVisibility(View.VISIBLE);
            }
        });
        keyboardDetector.start();
    }

    private void loadVideo() {
        if (livePlayer != null) {
            livePlayer.loadVideo(liveInfo.videoId);
        }
    }

    /**
     * Saves the current position so onVideoLoaded can seek back after a reload.
     */
    private void pausePlayer() {
        if (livePlayer != null) {
            livePlayer.pause();
            seekPositionMs = livePlayer.getCurrentTimeMs();
        }
    }

    /**
     * videoLoaded is cleared even without a player, so the next play request loads the video.
     */
    private void releasePlayer() {
        if (livePlayer != null) {
            livePlayer.stop();
        }
        videoLoaded = false;
    }

    /**
     * Registers loginReceiver for the login and subscribe-state broadcasts; onDestroy unregisters
     * it.
     */
    private void initViewerCount() {
        IntentFilter filter = new IntentFilter("action_youtube_login");
        filter.addAction("action_subscribe_state_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    /**
     * Because onPause cleared videoLoaded, the video is reloaded from scratch when playback was
     * wanted, not paused by the user and not finished; onVideoLoaded then seeks to the position
     * saved on pause.
     */
    @Override
    protected void onResume() {
        networkListener.setActive(true);
        if (livePlayer != null) {
            Logger.info("lda", "Activity resume:\nneedInitial:" + needInitialPlay + " pausedByUser:" + pausedByUser + " isCompleted:" + livePlayer.isCompleted());
            if (needInitialPlay && !pausedByUser && !livePlayer.isCompleted()) {
                livePlayer.setAutoPlay(true);
                releasePlayer();
                livePlayer.play();
                loadVideo();
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.info("lda", "Activity pause");
        networkListener.setActive(false);
        // Marked unloaded so onResume reloads and seekPositionMs restores the place; a finished
        // video is not paused, so no position is saved for it.
        videoLoaded = false;
        if (livePlayer != null && !livePlayer.isCompleted()) {
            pausePlayer();
        }

        super.onPause();
    }

    /**
     * The chat presenter gets its listener and starts here and is paused in onStop. For a page
     * still in fullscreen, the recorder state that onStop cleared is applied again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (commentController != null) {
            commentController.setListener(chatCallback);
            commentController.start();
        }

        startViewerCountLoader();
        if (fullscreen) {
            RecordingState.livePlayerFullscreen = true;
            showRecorderWindow();
        } else {
            RecordingState.livePlayerFullscreen = false;
        }
    }

    /**
     * The checker is created once and started on every onStart. Each status updates the view-count
     * label, and a live stream also sends the watcher count to the player.
     */
    private void startViewerCountLoader() {
        if (viewerCountLoader == null) {
            viewerCountLoader = new LiveStatusChecker(liveInfo.videoId);
            viewerCountLoader.setListener(new LiveStatusChecker.StatusListener() {
                public void onStatus(String count, boolean living) {
                    if (living) {
                        livePlayer.setWatcherCount(count);
                        viewCountText.setText(getString(R.string.durec_number_watcher, count));
                    } else {
                        viewCountText.setText(getString(R.string.durec_number_view, count));
                    }

                    // Leaves live mode once: isLiving is updated after this check, so later
                    // non-live updates don't repeat the switch.
                    if (!living && liveInfo.isLiving) {
                        switchToVideoComments();
                    }

                    liveInfo.isLiving = living;
                }
            });
        }

        viewerCountLoader.start();
    }

    /**
     * Removes the chat view and destroys the presenter, then installs the recorded-video comment
     * list, its hint and the non-live player mode.
     */
    private void switchToVideoComments() {
        commentPanel.removeView(chatListView);
        chatListView = null;
        if (commentController != null) {
            commentController.destroy();
            commentController = null;
        }

        initVideoComments();
        updateCommentHint();
        livePlayer.setLiveMode(false);
    }

    @Override
    protected void onStop() {
        Logger.info("lda", "Activity stop");
        super.onStop();
        if (commentController != null) {
            commentController.pause();
        }

        if (viewerCountLoader != null) {
            viewerCountLoader.stop();
        }
        // Cleared on every stop; onStart sets it again when the page comes back in fullscreen.
        RecordingState.livePlayerFullscreen = false;
        if (!DuRecorderApplication.isInBackground()) {
            hideRecorderWindows();
        }
    }

    /**
     * Example: entering fullscreen with auto-rotate on requests SENSOR_LANDSCAPE, and with it off
     * LANDSCAPE; leaving gives SENSOR_PORTRAIT or PORTRAIT. The pending flag lets the monitor
     * release the lock later.
     */
    private void setScreenOrientation(boolean fullscreen) {
        if (fullscreen) {
            if (autoRotateEnabled) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (autoRotateEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        orientationPending = true;
    }

    /**
     * Landscape enters fullscreen and moves commenting into the player; portrait shows the page
     * edit bar in live mode and focuses the field again. panelController is null-checked because
     * it is created after the player.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info("lda", "当前屏幕方向:" + newConfig.orientation
            + " 当前Activity方向:" + getRequestedOrientation());
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            livePlayer.setFullscreen(true);
            if (panelController != null) {
                panelController.onKeyboardHidden();
            }

            setFullscreen(true);
        } else {
            livePlayer.setFullscreen(false);
            if (panelController != null) {
                panelController.onKeyboardShown();
            }

            commentEdit.requestFocus();
            setFullscreen(false);
        }

    }

    private void initOrientationListener() {
        orientationObserver = new AutoRotationObserver(new Handler(), this);
        orientationObserver.setListener(new AutoRotationObserver.RotationListener() {
            // Turning auto-rotate on starts the device orientation monitor; turning it off stops
            // it and removes sensor-based requests.
            public void onRotationChanged(boolean enabled) {
                autoRotateEnabled = enabled;
                Logger.info("lda", "屏幕旋转开关为:" + enabled);
                if (enabled) {
                    enableAutoRotate();
                } else {
                    disableAutoRotate();
                    this.restoreOrientation();
                }

            }

            // With auto-rotate off, a sensor-based request is changed to its fixed form so the
            // screen stops following the device.
            private void restoreOrientation() {
                Logger.info("lda", "关闭旋转后，将横竖屏参数还原不依赖重力感应");
                int orientation = getRequestedOrientation();
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            }
        });
        orientationObserver.start();
    }

    private void stopOrientationListener() {
        if (orientationObserver != null) {
            orientationObserver.stop();
        }

    }

    /**
     * Each call creates and starts a new monitor; it acts only while auto-rotate is on and a
     * manual switch is pending.
     */
    private void enableAutoRotate() {
        rotationSensor = new OrientationMonitor(this);
        rotationSensor.setCallback(new OrientationMonitor.OrientationCallback() {
            public void onRotationChanged(int rotation) {
                if (autoRotateEnabled && orientationPending) {
                    this.handleRotation(rotation);
                }

            }

            // Once the layout is landscape and the monitor reports 0 or 180, or portrait with 90
            // or 270, the request goes back to UNSPECIFIED and the pending flag clears, so this
            // happens once per manual switch.
            private void handleRotation(int rotation) {
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (rotation == 0 || rotation == 180) {
                        Logger.info("lda", "手动横屏后，满足条件，将screenOrientation重新设置为unspecified");
                        orientationPending = false;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == 90 || rotation == 270)) {
                    Logger.info("lda", "手动竖屏后，满足条件，将screenOrientation重新设置为unspecified");
                    orientationPending = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }

            }
        });
        rotationSensor.start();
    }

    private void disableAutoRotate() {
        if (rotationSensor != null) {
            rotationSensor.stop();
        }

    }

    /**
     * Releases the listeners, receivers, presenter, checker and monitors set up in onCreate and
     * onStart; watch time is reported here, once per page.
     */
    @Override
    protected void onDestroy() {
        Logger.info("lda", "Activity destroy");
        cancelSubscribeHint();
        if (networkListener != null) {
            networkListener.unregisterNetReceiver(this);
        }

        reportWatchDuration();
        if (commentController != null) {
            commentController.destroy();
            commentController = null;
        }

        if (viewerCountLoader != null) {
            viewerCountLoader.release();
        }

        if (keyboardDetector != null) {
            keyboardDetector.stop();
        }

        SubscribeManager.cancel();
        unregisterLoginReceiver();
        stopOrientationListener();
        disableAutoRotate();
        super.onDestroy();
    }

    /**
     * 0 means the next back press in fullscreen only turns the screen to portrait; setFullscreen
     * resets it.
     */
    private int backPressCount;
    /**
     * Source of the subscribe request in flight, read by the success callback.
     */
    private String pendingSubscribeSource;

    /**
     * The first back press in fullscreen requests portrait instead of leaving; a second press
     * before the rotation finishes, or any press outside fullscreen, goes to the default handler.
     */
    @Override
    public void onBackPressed() {
        if (livePlayer != null && backPressCount == 0 && fullscreen) {
            setScreenOrientation(false);
            ++backPressCount;
        } else {
            super.onBackPressed();
            backPressCount = 0;
        }
    }

    /**
     * Sent only when something was played. Example: video v1 on channel c1, live, streamer gives
     * source v1_c1_live0, and 90,500 ms reports 90 seconds, capped at 86,400. The total is zeroed
     * so a second call reports nothing.
     */
    private void reportWatchDuration() {
        if (totalPlayTime > 0L) {
            String source = liveInfo.videoId + "_"
                + liveInfo.channelInfo.channelId + "_" + (liveInfo.isLiving ? "live" : "video")
                + (liveInfo.channelInfo.isStreamer() ? "0" : "1");
            LiveReport.reportWatchDuration(source, totalPlayTime);
            EventReporter.reportShowDuration(liveInfo.videoId, Math.min(totalPlayTime / 1000L, 86400L));
        }

        totalPlayTime = 0L;
    }

    /**
     * Launches without a source; parseIntent then stores -1.
     */
    public static void start(Context context, Bundle bundle) {
        startWithFrom(context, bundle, -1);
    }

    /**
     * The bundle must carry a liveInfo parcelable with channel info, or the page closes at once.
     */
    public static void startWithFrom(Context context, Bundle bundle, int from) {
        Intent starter = new Intent(context, LiveDetailActivity.class);
        if (bundle != null) {
            starter.putExtra("bundle", bundle);
        }

        starter.putExtra("from", from);
        context.startActivity(starter);
    }

    @Override
    public String getActivityAlias() {
        return "直播详情页";
    }

    /**
     * Example: type page gives v1_c1_page_0 for a streamer channel and v1_c1_page_1 otherwise.
     */
    public void reportPageEvent(String type) {
        String source = liveInfo.videoId + "_" + liveInfo.channelInfo.channelId + "_" + type + "_" + (liveInfo.channelInfo.isStreamer() ? "0" : "1");
        LiveReport.reportCommentSendSuccess(source);
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "action_youtube_login")) {
                boolean loggedIn = intent.getBooleanExtra("extra_youtube_login", false);
                // Broadcasts that arrive before the views and player exist, or during a subscribe
                // request, are ignored.
                if (subscribeButton == null) {
                    return;
                }

                if (livePlayer == null) {
                    return;
                }

                if (subscribing) {
                    return;
                }

                // Login reloads subscription, count and donate info with loadCount reset; logout
                // marks the channel unsubscribed, shows the button and disables comment typing on
                // the page and in the player.
                if (loggedIn) {
                    loadCount = 0;
                    loadSubscribeState();
                    loadSubscriberCount();
                    loadChannelInfo();
                } else {
                    liveInfo.channelInfo.subscribeState = false;
                    subscribeButton.setEnabled(true);
                    subscribeButton.setVisibility(View.VISIBLE);
                    updateSubscribeButton();
                    commentEdit.setInputType(InputType.TYPE_NULL);
                    livePlayer.setCommentEditViewEnabled(false);
                }
            } else if (TextUtils.equals(action, "action_subscribe_state_change")) {
                boolean subscribed = intent.getBooleanExtra("extra_subscribe_state", false);
                String id = intent.getStringExtra("extra_channel_id");
                // Only broadcasts for this channel apply. The count moves only when the state
                // flips: if this page already holds subscribed, a subscribed broadcast leaves the
                // count as it is.
                if (TextUtils.equals(id, liveInfo.channelInfo.channelId)) {
                    if (subscribed) {
                        if (!liveInfo.channelInfo.subscribeState) {
                            liveInfo.channelInfo.subscribeCount += 1;
                        }
                        applySubscribeState(true, false);
                    } else {
                        if (liveInfo.channelInfo.subscribeState) {
                            liveInfo.channelInfo.subscribeCount -= 1;
                        }
                        revertSubscribeState(true);
                    }
                }
            }

        }
    };
    /**
     * Hides the donate button until the fetch succeeds; an error leaves it hidden and loadCount
     * unchanged.
     */
    private void loadChannelInfo() {
        setDonateVisibility(View.GONE);
        DonateInfoFetcher.fetchDonateInfo(liveInfo.channelInfo.channelId, new DonateInfoFetcher.DonateInfoCallback() {
            @Override
            public void onSuccess(DonateInfo info) {
                liveInfo.channelInfo.donateInfo = info;
                loadCount += 1;
                updateDonateVisibility();
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * The page button and the player button follow canDonate together.
     */
    private void updateDonateVisibility() {
        if (canDonate()) {
            setDonateVisibility(View.VISIBLE);
            livePlayer.setDonateVisible(true);
        } else {
            setDonateVisibility(View.GONE);
            livePlayer.setDonateVisible(false);
        }
    }

    /**
     * True while the soft keyboard is up, so a delayed show is dropped.
     */
    private boolean donateHidden = false;
    /**
     * Hiding is immediate; showing waits 200 ms and checks again, so a keyboard opened in between,
     * or a state change, keeps the button hidden.
     */
    private void setDonateVisibility(final int visibility) {
        if (visibility == View.VISIBLE) {
            if (canDonate()) {
                donateButton.postDelayed(() -> {
                    if (!donateHidden && canDonate()) {
                        donateButton.setVisibility(visibility);
                    }
                }, 200L);
            }
        } else {
            donateButton.setVisibility(visibility);
        }
    }

    /**
     * Example: both loads done (loadCount 2), subscribing available, donation allowed and a URL
     * present gives true; a failed subscribe check makes subscribeUnavailable true and hides
     * donation.
     */
    private boolean canDonate() {
        DonateInfo donateInfo = liveInfo.channelInfo.donateInfo;
        return loadCount >= 2 && !liveInfo.channelInfo.subscribeUnavailable && donateInfo != null && donateInfo.canDonate && !TextUtils.isEmpty(donateInfo.url);
    }

    /**
     * Only for channels that can be subscribed and are not yet; the timer calls showSubscribeHint
     * later.
     */
    private void scheduleSubscribeHint() {
        if (!liveInfo.channelInfo.subscribeUnavailable && !liveInfo.channelInfo.subscribeState) {
            subscribeHintScheduler = new SubGuideTimer();
            subscribeHintScheduler.start(() -> showSubscribeHint());
        }
    }

    /**
     * Anchors the hint at the player's subscribe button in fullscreen, or below the page button
     * otherwise; a non-positive x skips showing it.
     */
    private void showSubscribeHint() {
        subscribeHint = new SubscribeGuidanceWindow(this);
        Point loc;
        if (fullscreen) {
            loc = livePlayer.getSubscribeBtnLocation();
            subscribeHint.setFullScreen(true);
        } else {
            loc = WindowUtils.getViewBottomCenter(subscribeButton);
            subscribeHint.setFullScreen(false);
        }

        if (loc.x > 0) {
            subscribeHint.updatePosition(loc.x, loc.y);
            subscribeHint.show();
        }

    }

    /**
     * Each part is null-checked, so this works before the hint has been scheduled or shown.
     */
    private void cancelSubscribeHint() {
        if (subscribeHintScheduler != null) {
            subscribeHintScheduler.cancel();
        }

        if (subscribeHint != null) {
            subscribeHint.dismiss();
        }

    }

    /**
     * Uses live mode, keyboard state and whether comments are allowed to choose between the page
     * edit bar and the player's comment input.
     */
    class EditPanelController {
        private boolean liveMode;
        /**
         * Starts true, matching portrait, so the first onCommentsEnabled shows the page edit bar.
         */
        private boolean keyboardShown = true;
        private boolean commentsEnabled = true;

        EditPanelController() {
        }

        /**
         * Leaving live mode hides both inputs; entering it shows nothing until a keyboard or
         * comments event arrives.
         */
        void setLiveMode(boolean liveMode) {
            this.liveMode = liveMode;
            if (!liveMode) {
                hideEditPanel();
                hidePlayerControls();
            }

        }

        void onKeyboardHidden() {
            this.keyboardShown = false;
            hideEditPanel();
            if (liveMode && this.commentsEnabled) {
                showPlayerControls();
            }

        }

        void onKeyboardShown() {
            this.keyboardShown = true;
            if (liveMode && this.commentsEnabled) {
                showEditPanel();
            }

            hidePlayerControls();
        }

        void onCommentsDisabled() {
            commentsEnabled = false;
            hideEditPanel();
            hidePlayerControls();
        }

        /**
         * Chooses the input from keyboardShown: the page edit bar after onKeyboardShown
         * (portrait), the player input after onKeyboardHidden (landscape).
         */
        void onCommentsEnabled() {
            commentsEnabled = true;
            if (liveMode) {
                if (keyboardShown) {
                    showEditPanel();
                } else {
                    showPlayerControls();
                }
            }

        }
    }

    /**
     * Shared toasts and reports for chat send and delete results; the anonymous subclass in
     * initLiveChat adds message updates and chat-disabled handling.
     */
    abstract class CommentActionAdapter implements ChatListener {
        @Override
        public void onRemoveSucceeded() {
            ToastUtils.showLong(R.string.durec_comment_delete);
        }

        @Override
        public void onRemoveFailed() {
            ToastUtils.showLong(R.string.durec_fail_to_delete_comment);
        }

        @Override
        public void onSendFailed(String type) {
            ToastUtils.showLong(R.string.durec_fail_to_send_comment);
            LiveReport.reportCommentSendFail(type);
        }

        @Override
        public void onSendSucceeded(String type) {
            // A successful send also feeds the page event report with its source type.
            EventReporter.reportSecondaryClick(liveInfo.videoId, liveInfo.channelInfo.channelId);
            reportPageEvent(type);
        }
    }
}
