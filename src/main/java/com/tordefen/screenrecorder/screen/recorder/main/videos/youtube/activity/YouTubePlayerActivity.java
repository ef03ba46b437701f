/*
 * Plays a YouTube video inside a custom player view. The video is either a single one described by
 * the launching Intent's data URI and extras, or one entry of a feed playlist taken from
 * VideoListCache, with previous/next switching and an auto-next prompt. onCreate parses the Intent
 * and opens the URL externally when the YouTube app is missing; otherwise it wires the player
 * listeners, binds the title, description, user and app cards, and registers a network receiver.
 * The shared flags videoLoaded, playerInitialized, needInitial and pausedByUser are set by player
 * callbacks, network callbacks, the mobile-data dialog and lifecycle methods. They decide whether
 * onResume or a network change reloads, resumes or pauses, while watch time from play-state
 * changes is reported on each switch and on destroy.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RoundedCornerTransform;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.FeedVideo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.FeedVideoTracker;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.VideoListCache;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.YouTubeControllerView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.network.NetworkAwarePlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.YouTubePlayerListeners;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

import java.util.List;

/**
 * @description 播放YouTube视频
 */
public class YouTubePlayerActivity extends QuitAwareActivity {
    private final static String TAG = "CustomYouTubePlayer";
    /**
     * Assigned only in initPlayer, so it stays null when onCreate finishes early.
     */
    private DuYouTubePlayer player;

    private ImageView shareButton;
    private CardView userCard;
    private TextView titleView;
    private TextView descView;
    private CardView appCard;
    private ScrollView contentScroll;
    private LinearLayout contentLayout;
    /**
     * Built and shown by showMobileDataDialog; onWifiNetwork dismisses it only while
     * networkDialogShowing is true, so dismiss never runs before a dialog exists.
     */
    private CustomDialog networkDialog;

    private ImageView userAvatar;
    private TextView userNameView;
    private TextView userVideoCountView;

    private NetworkAwarePlayer networkListener;
    private boolean networkDialogShowing;
    private Integer networkType;
    /**
     * Set true only when the user pauses through the play button. It stops onVideoLoaded and
     * onResume from resuming, and makes a return to wifi reload with auto-play off.
     */
    private boolean pausedByUser;

    /**
     * Mirror of the player's fullscreen state, written only by setFullscreenMode from the player's
     * change callback. The click handler and onPause ask the player to change, then wait for that
     * callback.
     */
    private boolean fullscreen;
    /**
     * True after onVideoLoaded, cleared on a video error and in every onPause. While false, play
     * clicks, the data dialog and network recovery do a full load instead of a resume.
     */
    private boolean videoLoaded;
    /**
     * Marks that onResume should reload the video. It is set when the user starts playback,
     * accepts mobile data or gets wifi, and cleared on cancel, on network loss and after a forced
     * stop on mobile data.
     */
    private boolean needInitial;
    /**
     * True only after an initialization callback reports SUCCESS; cleared by stopPlayback and
     * onPause. switchVideo reads it to decide whether the player must be stopped and started
     * before loading.
     */
    private boolean playerInitialized = false;
    /**
     * Back presses within one fullscreen session: 0 means the next press in fullscreen only leaves
     * fullscreen. Reset on every fullscreen change.
     */
    private int backPressCount;

    private String fromSource;
    private String videoPath;
    private String videoTitle;
    private String videoDescription;
    private String userName;
    private String avatarUrl;
    private int userVideoCount;
    private int userId;

    /**
     * Built in parseIntent only when a recommendation is requested and its package is not
     * installed; null hides the app card.
     */
    private ExtraInfoData appRecommend;
    /**
     * Seek target in milliseconds applied once the video loads. It is seeded from a playlist
     * entry's skipSecond, overwritten by pausePlayback with the current position, and cleared
     * after a seek.
     */
    private int seekPositionMs;
    /**
     * elapsedRealtime at the last startPlayback; reportLoadTime measures from it.
     */
    private long loadStartTime = 0;

    /**
     * elapsedRealtime when the player last entered PLAYING, or 0 while no playing interval is
     * open.
     */
    private long playStartTime = 0;
    /**
     * Milliseconds watched of the current video, summed from closed playing intervals and reset
     * after each feed report.
     */
    private long playDuration = 0;
    /**
     * -1 means unknown; reportPlayDuration sends per-video play time only when this is positive.
     */
    private int videoId = -1;

    /**
     * List handed over through VideoListCache; null or empty means single-video mode with no
     * previous or next.
     */
    private List<FeedVideo> playlist;
    /**
     * Index of the current entry in playlist. onSwitch moves it by one, and loadCurrentVideo
     * ignores an index out of range, leaving the previous video's fields in place.
     */
    private int playIndex;
    private String labelName;
    /**
     * True until the first PLAYING state, so success events fire once per activity, and errors are
     * labelled as happening at the beginning or in the middle.
     */
    private boolean firstPlay = true;

    /**
     * Returns false, which makes onCreate finish, when the Intent or its data URI is null. A
     * positive playlist_key takes the list out of VideoListCache and removes it, so a cached list
     * is consumed once. With a non-empty list, loadCurrentVideo supplies the current entry;
     * otherwise the URI and the title, description, app and user extras describe a single video.
     */
    private boolean parseIntent(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                fromSource = intent.getStringExtra("from");

                // The default -1 and any key of 0 or less mean there is no playlist.
                long playlistKey = intent.getLongExtra("playlist_key", -1);
                if (playlistKey > 0) {
                    // 从播放列表播放
                    playlist = VideoListCache.getList(playlistKey);
                    VideoListCache.removeList(playlistKey);
                }
                playIndex = intent.getIntExtra("play_index", 0);
                // A missing or empty cached list falls back to single-video mode, using the data
                // URI as the path.
                if (playlist == null || playlist.isEmpty()) {
                    Logger.info(TAG, "Host:" + uri.getHost() + " " + uri.getQueryParameter("v"));
                    videoPath = uri.toString();
                    Logger.info(TAG, "Video path;" + videoPath);
                    videoTitle = intent.getStringExtra("title");
                    videoDescription = intent.getStringExtra("description");
                    boolean hasAppRecommend = intent.getBooleanExtra("has_app_recommend", false);
                    String appPackage = intent.getStringExtra("app_pkg");
                    // The card is only built for an app not yet installed; a missing
                    // has_app_recommend extra counts as false.
                    if (hasAppRecommend && !PackageUtils.isPackageInstalled(this, appPackage)) {
                        appRecommend = new ExtraInfoData();
                        appRecommend.action = new ExtraInfoData.Action();
                        appRecommend.action.jump = new IntentFactory.IntentData();
                        appRecommend.action.jump.data = intent.getStringExtra("app_url");
                        appRecommend.icon = intent.getStringExtra("app_icon");
                        appRecommend.title = intent.getStringExtra("app_name");
                        appRecommend.shortDesc = intent.getStringExtra("app_desc");
                        appRecommend.showAdMark = intent.getBooleanExtra("show_ad_mark", false);
                    }
                    // User fields are read only for the userVideo source, the same value that
                    // initUserCard and bindUserInfo check before touching the user card.
                    if (TextUtils.equals(fromSource, "userVideo")) {
                        userId = intent.getIntExtra("userId", 0);
                        userName = intent.getStringExtra("userName");
                        avatarUrl = intent.getStringExtra("avatarUrl");
                        userVideoCount = intent.getIntExtra("videoCount", 0);
                    }
                }else {
                    loadCurrentVideo();
                }
                // Runs in both modes, so for videoFeed the video_id extra replaces the id
                // loadCurrentVideo took from the list, becoming -1 when the extra is absent.
                if (TextUtils.equals(fromSource, "videoFeed")) {
                    labelName = intent.getStringExtra("labelName");
                    videoId = intent.getIntExtra("video_id", -1);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Copies the entry at playIndex into the current-video fields; with no list or an index out of
     * range nothing changes. skipSecond becomes a millisecond seek target, for example 12 gives
     * 12000, which onVideoLoaded applies.
     */
    private void loadCurrentVideo() {
        if (playlist != null && playIndex >= 0 && playIndex < playlist.size()) {
            FeedVideo video = playlist.get(playIndex);
            videoPath = video.videoUrl;
            Logger.info(TAG, "Video path;" + videoPath);
            videoTitle = video.name;
            videoDescription = video.description;
            seekPositionMs = video.skipSecond * 1000;
            videoId = video.videoId;
        }
    }
    /**
     * A previous video exists when a non-empty list is present and the index is past the first
     * entry.
     */
    private boolean hasPreviousVideo() {
        return playlist != null && !playlist.isEmpty() && playIndex > 0;
    }
    /**
     * For a list of 5, indexes 0 to 3 have a next video and index 4 does not.
     */
    private boolean hasNextVideo() {
        return playlist != null && !playlist.isEmpty() && playIndex >= 0 && playIndex < playlist.size() - 1;
    }
    /**
     * The fullscreen window flag for the isFlyme() case is added before super.onCreate and
     * setContentView. The Intent is parsed before the YouTube-app check because the fallback opens
     * videoPath. initPlayer runs before initViews and initNetworkCallbacks, and networkListener
     * exists only after initNetworkCallbacks, so the receiver is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DeviceUtils.isFlyme()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_youtube_player_activity);

        if (!parseIntent(getIntent())) {
            finish();
            return;
        }

        // When the YouTube app package is absent, videoPath goes to openUrlQuietly and the
        // activity finishes before the player or the receiver is set up, which is why onDestroy
        // checks networkListener for null.
        if (!PackageUtils.isPackageInstalled(this, "com.google.android.youtube")) {
            PackageUtils.openUrlQuietly(YouTubePlayerActivity.this, videoPath);
            finish();
            return;
        }
        trackEvent("play_youtube");

        initPlayer();
        initViews();
        initNetworkCallbacks();
        networkListener.registerNetReceiver(YouTubePlayerActivity.this);
        networkListener.onNetworkChanged(this);
    }

    private void initPlayer() {
        player = findViewById(R.id.durec_youtube_player);
        // Requests the opposite of the mirrored flag; fullscreen itself changes only when the
        // player reports back.
        player.setOnFullscreenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.setFullscreen(!fullscreen);
                trackEvent("play_fullscreen");
            }
        });
        // A result other than SUCCESS, including null, tracks a failure (with the result name and
        // a toast when there is one) and marks the player uninitialized. On SUCCESS the current
        // fullscreen flag is applied again, so a player initialized while fullscreen keeps that
        // state.
        player.setOnInitialResultListener(new YouTubePlayerListeners.InitialResultListener() {
            @Override
            public void onInitialResult(YouTubeInitializationResult result) {
                if (result != YouTubeInitializationResult.SUCCESS) {
                    if (result != null) {
                        String errorName = result.name();
                        trackEvent("play_youtube_fail", errorName);
                        ToastUtils.show(getString(R.string.durec_error_youtubeplayer, errorName));
                    } else {
                        trackEvent("play_youtube_fail");
                    }
                    playerInitialized = false;
                } else {
                    player.setFullscreen(fullscreen);
                    playerInitialized = true;
                }
            }
        });
        player.setOnVideoLoadedListener(new YouTubePlayerListeners.VideoLoadedListener() {
            @Override
            public void onVideoLoaded() {
                reportLoadTime();

                videoLoaded = true;
                // The seek is applied only inside the known duration. For a 12000 ms target and a
                // 60000 ms video it seeks and clears the target, then restores the user's play or
                // pause choice; a target not below the duration is kept and skipped.
                if (seekPositionMs > 0 && seekPositionMs < player.getDurationMs()) {
                    player.seekTo(seekPositionMs);
                    seekPositionMs = 0;

                    if (!pausedByUser) {
                        player.resume();
                    } else {
                        player.pause();
                    }
                }
            }
        });
        player.setOnVideoErrorListener(new YouTubePlayerListeners.VideoErrorListener() {
            @Override
            public void onVideoError(String error) {
                // Clearing videoLoaded sends the next play click or network recovery down the
                // full-load path.
                videoLoaded = false;
                trackEvent("play_youtube_fail", error);
                if (TextUtils.equals(fromSource, "videoFeed")) {
                    trackEvent("video_play_fail", firstPlay ? "beginning" + "_" + error : "middle" + "_" + error);
                }
            }
        });
        // The player's change drives window flags, orientation and layout through
        // setFullscreenMode, and restarts the back-press count.
        player.setOnFullscreenChangedListener(new YouTubePlayerListeners.FullscreenChangedListener() {
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                Logger.info(TAG, "Fullscreen changed, fullscreen = " + fullscreen);
                backPressCount = 0;
                setFullscreenMode(fullscreen);
            }
        });
        // In fullscreen the back button acts like the system back key, which first leaves
        // fullscreen; otherwise it closes the activity.
        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullscreen) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });
        // With a loaded video the click toggles pause and resume and records the user's choice.
        // Otherwise it starts a fresh load with auto-play and sets needInitial, so a later
        // onResume loads again.
        player.setOnPlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info(TAG, "Play button clicked, isPlaying:" + player.isPlaying()
                        + " videoLoaded:" + videoLoaded);

                if (videoLoaded) {
                    if (player.isPlaying()) {
                        pausedByUser = true;
                        pausePlayback();
                    } else {
                        pausedByUser = false;
                        player.resume();
                    }
                } else {
                    // start playing
                    player.setAutoPlay(true);
                    // start player initialization
                    player.play();
                    startPlayback();
                    needInitial = true;
                    pausedByUser = false;
                }
            }
        });
        // Opens a playing interval on PLAYING and closes it on PAUSED or STOP. For example,
        // PLAYING at elapsed 10000 and PAUSED at 25000 add 15000 ms; a second PAUSED adds nothing
        // because playStartTime is already 0.
        player.setOnPlayStateChangedListener(new YouTubePlayerListeners.PlayStateListener() {
            @Override
            public void onPlayStateChanged(YouTubePlayerListeners.PlayState state) {
                // firstPlay is never reset, so switching videos does not send these success events
                // again.
                if (state == YouTubePlayerListeners.PlayState.PLAYING && firstPlay) {
                    trackEvent("play_youtube_suc");
                    if (TextUtils.equals(fromSource, "videoFeed")) {
                        trackEvent("video_play_suc");
                    }
                    firstPlay = false;
                }
                if (state == YouTubePlayerListeners.PlayState.PLAYING) {
                    playStartTime = SystemClock.elapsedRealtime();
                } else if (state == YouTubePlayerListeners.PlayState.PAUSED
                        || state == YouTubePlayerListeners.PlayState.STOP) {
                    if (playStartTime != 0) {
                        playDuration += (SystemClock.elapsedRealtime() - playStartTime);
                        playStartTime = 0;
                    }
                }
            }
        });
        player.setOnControllerVisibilityListener(new DuYouTubePlayer.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
            }
        });
        // When a video ends and a following entry exists, that entry's name and image are offered
        // in the auto-next prompt.
        player.setOnVideoCompletedListener(new YouTubePlayerListeners.VideoCompletedListener() {
            @Override
            public void onVideoCompleted() {
                if (TextUtils.equals(fromSource, "videoFeed")) {
                    trackEvent("video_end", videoTitle + "_" + labelName);
                }
                if (hasNextVideo()) {
                    FeedVideo next = playlist.get(playIndex + 1);
                    player.showAutoNext(next.name, next.imageUrl);
                    trackEvent("next_auto_show");
                }
            }
        });
        // Set from the initial playlist state and refreshed in switchVideo after every index
        // change.
        player.setNextControls(hasPreviousVideo(), hasNextVideo());
        player.setOnVideoSwitchListener(new YouTubeControllerView.OnVideoSwitchListener() {
            @Override
            public void onSwitch(boolean next, int type) {
                // The index moves one step before switchVideo reloads. type only picks the
                // tracking event: 1 previous, 2 next, 3 auto-next click, 4 auto-next play; any
                // other value tracks nothing.
                playIndex = next ? playIndex + 1 : playIndex - 1;
                switchVideo();
                if(type == 1){
                    trackEvent("video_play_previous");
                }else if(type == 2){
                    trackEvent("video_play_next");
                }else if(type == 3){
                    trackEvent("next_auto_click");
                }else if(type == 4){
                    trackEvent("next_auto_play");
                }
            }
        });
        player.setOnAutoNextCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("next_auto_cancel");
            }
        });
    }
    /**
     * Watch time is closed and reported before loadCurrentVideo replaces the title and id, so the
     * report carries the old video's labels. The player is then reset and loaded with auto-play;
     * an uninitialized player is stopped and started first.
     */
    private void switchVideo() {
        if (playStartTime != 0) {
            playDuration += (SystemClock.elapsedRealtime() - playStartTime);
            playStartTime = 0;
        }
        // Report play duration
        reportPlayDuration();

        loadCurrentVideo();
        bindVideoInfo();

        // Refreshed because the index moved; for example, reaching the last entry turns next off.
        player.setNextControls(hasPreviousVideo(), hasNextVideo());
        player.reset();

        player.setAutoPlay(true);
        if (!playerInitialized) {
            stopPlayback();
            player.play();
        }
        startPlayback();
    }
    /**
     * Reports only feed videos with some watch time. The per-video tracker gets whole seconds, so
     * 15999 ms counts as 15. playDuration resets only inside this branch.
     */
    private void reportPlayDuration() {
        if (TextUtils.equals(fromSource, "videoFeed") && playDuration != 0) {
            ReportHelper.getInstance().reportTimedEvent(
                    "feed_details", "videoplay_duration", videoTitle + "_" + labelName, playDuration);
            if (videoId > 0) {
                FeedVideoTracker.trackPlayTime(videoId, playDuration / 1000);
            }
            playDuration = 0;
        }
    }
    /**
     * Every load goes through here, so loadStartTime always matches the load that reportLoadTime
     * later measures.
     */
    private void startPlayback() {
        loadStartTime = SystemClock.elapsedRealtime();
        player.loadVideo(videoPath);
    }
    /**
     * Clearing playerInitialized here makes the next switchVideo restart the player as well.
     */
    private void stopPlayback() {
        playerInitialized = false;
        player.stop();
    }
    /**
     * Entering fullscreen sets the window flag (skipped when isFlyme() is true, where onCreate
     * already set it), forces landscape, hides the text content and applies layout 2. Leaving
     * reverses each step, with portrait and layout 1. The field is stored last, after the views
     * reflect the new state.
     */
    private void setFullscreenMode(boolean fullscreen) {
        int windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (fullscreen) {
            if (!DeviceUtils.isFlyme()) {
                getWindow().setFlags(windowFlags, windowFlags);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            contentScroll.setVisibility(View.GONE);
        } else {
            if (!DeviceUtils.isFlyme()) {
                getWindow().clearFlags(windowFlags);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            contentScroll.setVisibility(View.VISIBLE);
        }
        applyLayout(fullscreen ? 2 : 1);
        this.fullscreen = fullscreen;
    }

    private void bindUserInfo() {
        // These views are looked up by initUserCard only for userVideo; for other sources they
        // stay null and this block is skipped.
        if (TextUtils.equals(fromSource, "userVideo")) {
            int corner = getResources().getDimensionPixelSize(R.dimen.durec_avatar_corner);
            ImageLoader.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.durec_live_default_icon_small)
                    .error(R.drawable.durec_live_default_icon_small)
                    .transform(new RoundedCornerTransform(this, corner))
                    .into(userAvatar);
            userNameView.setText(userName);
            // The count is passed as text, for example 7 becomes "7", into the formatted resource
            // string.
            userVideoCountView.setText(getString(R.string.durec_user_publish_total_video, userVideoCount + ""));
        }
    }

    /**
     * Shows the card only when parseIntent built a recommendation. Each call sets the click
     * listener again and tracks a show event, and bindVideoInfo calls this on every video switch.
     */
    private void bindAppCard() {
        if (appRecommend != null) {
            appCard.setVisibility(View.VISIBLE);
            ImageView iconView = findViewById(R.id.icon_view);
            TextView titleText = findViewById(R.id.title_tv);
            TextView descText = findViewById(R.id.desc_tv);
            View adMark = findViewById(R.id.ad_mark_view);

            titleText.setText(appRecommend.title);
            descText.setText(appRecommend.shortDesc);
            adMark.setVisibility(appRecommend.showAdMark ? View.VISIBLE : View.GONE);

            ImageLoader.with(this)
                    .load(appRecommend.icon)
                    .placeholder(R.drawable.durec_local_video_placeholder)
                    .error(R.drawable.durec_local_video_placeholder)
                    .into(iconView);

            appCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the stored app_url to the jump data's openUrl under the
                    // youtubeVideoPlayPage tag.
                    appRecommend.action.jump.openUrl("youtubeVideoPlayPage");
                    trackEvent("play_app_click", appRecommend.title);
                }
            });
            trackEvent("play_app_show", appRecommend.title);
        } else {
            appCard.setVisibility(View.GONE);
        }
    }

    /**
     * Title and description are rendered as HTML. Empty values leave the earlier text in place,
     * and the literal string "null" counts as no description.
     */
    private void bindVideoInfo(){
        if (!TextUtils.isEmpty(videoTitle)) {
            CharSequence html = toHtmlText(videoTitle);
            titleView.setText(html);
        }
        if (!TextUtils.isEmpty(videoDescription) && !TextUtils.equals(videoDescription, "null")) {
            CharSequence html = toHtmlText(videoDescription);
            descView.setText(html);
        }
        bindUserInfo();
        bindAppCard();
    }

    /**
     * Looks up and shows the user card only for userVideo, so other sources never bind it.
     */
    private void initUserCard() {
        if (TextUtils.equals(fromSource, "userVideo")) {
            userCard = findViewById(R.id.user_card);
            userCard.setVisibility(View.VISIBLE);
            userCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    if (TextUtils.equals(fromSource, "videoFeed")) {
                        trackEvent("feed_user_click", "detail_" + userName);
                    }
                }
            });
            userAvatar = findViewById(R.id.user_avatar);
            userNameView = findViewById(R.id.user_name);
            userVideoCountView = findViewById(R.id.user_video_count);
        }
    }

    /**
     * Must run before any fullscreen change reaches setFullscreenMode and applyLayout, since they
     * use contentScroll and contentLayout. LinkMovementMethod makes links in the HTML title and
     * description tappable, and the first video's info is bound at the end.
     */
    private void initViews(){
        contentLayout = findViewById(R.id.durec_youtube_layout);

        titleView = findViewById(R.id.youtube_video_title);
        titleView.setMovementMethod(new LinkMovementMethod());

        descView = findViewById(R.id.youtube_video_desc);
        descView.setMovementMethod(new LinkMovementMethod());

        shareButton = findViewById(R.id.youtube_video_share);
        appCard = findViewById(R.id.app_card);
        contentScroll = findViewById(R.id.durec_youtube_content);

        initUserCard();
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a title the share text is the path alone; otherwise it is the title, a
                // space, then the path.
                String shareText = TextUtils.isEmpty(videoTitle)? videoPath: videoTitle  + " " + videoPath;
                MediaNavigator.shareText(YouTubePlayerActivity.this, shareText, new ShareDialog.ShareDialogListener() {
                    @Override
                    public void onShared(String shareType, String shareName) {
                        if (TextUtils.equals(fromSource, "videoFeed")) {
                            trackEvent("feed_video_share", "detail_" + videoTitle + "_" + labelName + "_" + shareType);
                        } else {
                            trackEvent("vid_banner_share", "detailpage_" + shareType);
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
                if (TextUtils.equals(fromSource, "videoFeed")) {
                    trackEvent("feed_video_share_click", "detail_" + videoTitle + "_" + labelName);
                } else {
                    trackEvent("vid_banner_shareclick", "detailpage");
                }
            }
        });

        bindVideoInfo();
    }
    /**
     * Any exception from Html.fromHtml is caught and the raw text is returned, so a string that
     * fails still shows as plain text.
     */
    private CharSequence toHtmlText(String text) {
        CharSequence html = text;
        try {
            html = Html.fromHtml(text);
        } catch (Exception e) {
        }
        return html;
    }
    /**
     * networkType holds the previous network state: null before the first callback,
     * ConnectivityManager.TYPE_WIFI, 4 (the value onMobileNetwork stores), or -1 after a loss. Each
     * handler branches on the previous state and then stores its own.
     */
    private void initNetworkCallbacks() {
        // Each handler runs only the branch for the previous state; the null test comes first
        // because comparing an Integer with an int unboxes it, which throws on null.
        networkListener = new NetworkAwarePlayer() {
            // On entry with mobile data, the dialog is shown if it never was. Otherwise a saved
            // watch choice (count 1) sets needInitial so onResume loads. Arriving from wifi or no
            // network, playback is paused or stopped before asking; a saved cancel choice pauses
            // or stops it with a toast, and a saved watch choice leaves it running.
            @Override
            protected void onMobileNetwork() {
                if (networkType == null) {
                    Logger.info(TAG, "在移动网络下，进入该界面");
                    if (!AppSettings.isMandatoryDialogOpenedYet()) {
                        Logger.info(TAG, "  之前没有弹出过移动网络对话框");
                        showMobileDataDialog(YouTubePlayerActivity.this);
                    } else {
                        // show dialog already
                        Logger.info(TAG, "  之前弹出过移动对话框");
                        if (!videoLoaded) {
                            if (AppSettings.getMandatoryDialogCallbackCount() == 1) {
                                Logger.info(TAG, "  用户之前点击的观看：");
                                needInitial = true;
                            } else {
                                Logger.info(TAG, "  用户之前点击的取消,不做处理");
                            }
                        }
                    }
                } else if (networkType == ConnectivityManager.TYPE_WIFI || networkType == -1) {
                    // wifi 切换到 mobile / 无效网络切换到mobile
                    Logger.info(TAG, "wifi 切换到 mobile / 无效网络切换到mobile");
                    if (!AppSettings.isMandatoryDialogOpenedYet()) {
                        // 首次弹出对话框
                        Logger.info(TAG, "未展示过移动网络对话框");

                        if (videoLoaded) {
                            Logger.info(TAG, "视频已经加载,暂停");
                            pausePlayback();
                        } else {
                            stopPlayback();
                        }

                        Logger.info(TAG, "展示移动网络对话框");
                        showMobileDataDialog(YouTubePlayerActivity.this);
                        // Cleared so onResume does not reload behind the open dialog.
                        needInitial = false;
                    } else {
                        // 弹出过对话框
                        Logger.info(TAG, "展示过移动网络对话框");
                        int callbackCount = AppSettings.getMandatoryDialogCallbackCount();
                        if (callbackCount == 0) {
                            Logger.info(TAG, "  上次点击的是cancel");
                            ToastUtils.show(R.string.durec_use_mobile_network_prompt);
                            if (!videoLoaded) {
                                Logger.info(TAG, "  视频未加载成功,释放");
                                stopPlayback();
                            } else {
                                Logger.info(TAG, "  视频已加载,暂停player");
                                pausePlayback();
                            }
                            needInitial = false;
                        } else if (callbackCount == 1) {
                            Logger.info(TAG, "  上次点击的是观看");
                        }
                    }
                } else if (networkType == 4) {
                    // mobile网络下
                    Logger.info(TAG, "之前的网络和现在的都是移动网络");
                }
                // 4 is the mobile marker that the other handlers compare against.
                networkType = 4;
            }

            // Coming from mobile or no network, an open data dialog is closed and playback comes
            // back. An unloaded video is reloaded with auto-play off if the user had paused; a
            // loaded one is resumed.
            @Override
            protected void onWifiNetwork() {
                if (networkType == null) {
                    Logger.info(TAG, "第一次进入网络是wifi");
                } else if (networkType == 4 || networkType == -1) {
                    Logger.info(TAG, "mobile切wifi / 无效网络切换到wifi");
                    if (networkDialogShowing) {
                        networkDialog.dismiss();
                    }
                    if (pausedByUser) {
                        player.setAutoPlay(false);
                    } else {
                        player.setAutoPlay(true);
                    }
                    if (!videoLoaded) {
                        stopPlayback();
                        player.play();
                        startPlayback();
                    } else {
                        player.resume();
                    }
                } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                    Logger.info(TAG, "之前和当前的网络是wifi");
                }
                // Set on every wifi event, so the next onResume reloads unless the user paused or
                // the video completed.
                needInitial = true;
                networkType = ConnectivityManager.TYPE_WIFI;
            }

            // Shows a network error after any previous state except an earlier loss. needInitial
            // is cleared so onResume does not try to load without a network.
            @Override
            protected void onNetworkLost() {
                if (networkType == null) {
                    Logger.info(TAG, "无效网络进入该界面");
                    ToastUtils.show(R.string.durec_network_error);
                    trackEvent("play_youtube_fail", "当前网络不可用");
                } else if (networkType == 4) {
                    Logger.info(TAG, "mobile切换到无效网络");
                    ToastUtils.show(R.string.durec_network_error);
                } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                    Logger.info(TAG, "wifi切换的无效网络");
                    ToastUtils.show(R.string.durec_network_error);
                }
                networkType = -1;
                needInitial = false;
            }
        };
    }

    /**
     * Asks whether to watch on mobile data and stores the answer in AppSettings: watch saves count
     * 1, cancel saves 0, and both mark the dialog as shown so later mobile events follow the saved
     * choice. Backing out saves 0 without marking it shown, so the dialog appears again on the
     * next mobile event.
     */
    private void showMobileDataDialog(Context context) {
        // Set before showing; every close path clears it again.
        networkDialogShowing = true;
        View headerView = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
        TextView titleText = headerView.findViewById(R.id.emoji_title);
        titleText.setVisibility(View.GONE);
        TextView resultMessage = headerView.findViewById(R.id.emoji_message);
        ImageView iconView = headerView.findViewById(R.id.emoji_icon);
        resultMessage.setText(R.string.durec_mobile_network_watch_video_prompt);
        iconView.setImageResource(R.drawable.durec_emoji_dialog_warn);
        networkDialog = new CustomDialog.Builder(context)
                .setCustomView(headerView)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppSettings.setMandatoryDialogCallbackCount(0);
                        dialog.dismiss();
                        networkDialogShowing = false;
                        needInitial = false;
                    }
                })
                .setPositiveButton(R.string.durec_common_watch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Watch loads the video if it was never loaded; otherwise it resumes the
                        // paused one.
                        if (!videoLoaded) {
                            player.setAutoPlay(true);
                            player.play();
                            startPlayback();
                            needInitial = true;
                        } else {
                            player.resume();
                        }
                        AppSettings.setMandatoryDialogCallbackCount(1);
                        AppSettings.setMandatoryDialogOpenedYet(true);
                        dialog.dismiss();
                        networkDialogShowing = false;

                        trackEvent("network_dialog_confirm");
                    }
                })
                .setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needInitial = false;
                        AppSettings.setMandatoryDialogCallbackCount(0);
                        AppSettings.setMandatoryDialogOpenedYet(true);
                        dialog.dismiss();
                        networkDialogShowing = false;

                        trackEvent("network_dialog_cancel");
                    }
                })
                .build();
        networkDialog.show();
        trackEvent("network_dialog");
    }
    /**
     * Saves the position as the seek target, so a later reload from onResume or a network handler
     * seeks back to where playback stopped.
     */
    private void pausePlayback() {
        if (player != null) {
            player.pause();
            seekPositionMs = player.getCurrentTimeMs();
        }
    }

    @Override
    protected void onStart() {
        Logger.info(TAG, "Activity start");
        super.onStart();
    }

    /**
     * Reloads from scratch when needInitial is set, the user did not pause and the video has not
     * finished. onPause has cleared videoLoaded and playerInitialized, so the player is stopped,
     * played and loaded, and onVideoLoaded then seeks to the saved position.
     */
    @Override
    protected void onResume() {
        Logger.info(TAG, "Activity resume:\n" +
                "needInitial:" + needInitial + " pausedByUser:" + pausedByUser
                + " isCompleted:" + player.isCompleted());
        // Paired with setActive(false) in onPause.
        networkListener.setActive(true);
        if (player != null) {
            if (needInitial && !pausedByUser && !player.isCompleted()) {
                player.setAutoPlay(true);
                stopPlayback();
                player.play();
                startPlayback();
            }
        }
        super.onResume();
    }

    /**
     * Every pause marks the video unloaded, so coming back goes through the reload path. The
     * position is saved unless the video finished, and the player is asked to leave fullscreen.
     */
    @Override
    protected void onPause() {
        Logger.info(TAG, "Activity pause");
        networkListener.setActive(false);
        videoLoaded = false;
        playerInitialized = false;
        if (!player.isCompleted()) {
            pausePlayback();
        }
        if (fullscreen) {
            player.setFullscreen(false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.info(TAG, "Activity stop");
        super.onStop();
    }

    /**
     * Unregisters the receiver only if onCreate got far enough to create it, then reports the last
     * video's remaining watch time.
     */
    @Override
    protected void onDestroy() {
        Logger.info(TAG, "Activity destroy");
        if (networkListener != null) {
            networkListener.unregisterNetReceiver(YouTubePlayerActivity.this);
        }
        reportPlayDuration();
        super.onDestroy();
    }

    /**
     * In fullscreen the first press only asks the player to leave fullscreen and counts 1. A
     * second press takes the default path either way: the count is 1, or the change callback has
     * reset it and fullscreen is already off.
     */
    @Override
    public void onBackPressed() {
        if (backPressCount == 0 && fullscreen) {
            player.setFullscreen(false);
            backPressCount++;
        } else {
            super.onBackPressed();
            backPressCount = 0;
        }
    }

    /**
     * Layout 2 stretches the player and its container to fill the screen. Layout 1 gives the
     * player full width with wrapped height, with the scroll content below it; the scroll view's
     * params change only here because layout 2 runs while it is hidden.
     */
    private void applyLayout(int layout) {
        FrameLayout.LayoutParams contentParam = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        LinearLayout.LayoutParams playerParam = (LinearLayout.LayoutParams) player.getLayoutParams();
        LinearLayout.LayoutParams contentScrollParam = (LinearLayout.LayoutParams) contentScroll.getLayoutParams();
        if (layout == 2) {
            playerParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
            contentParam.width = FrameLayout.LayoutParams.MATCH_PARENT;
            playerParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
            contentParam.height = FrameLayout.LayoutParams.MATCH_PARENT;
        } else if (layout == 1) {
            playerParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
            playerParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            contentParam.width = FrameLayout.LayoutParams.MATCH_PARENT;
            contentParam.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            contentScrollParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
            contentScrollParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "Configuration changed,orientation = " + newConfig.orientation);
    }

    @Override
    public String getActivityAlias() {
        return "YouTube视频播放页";
    }

    /**
     * Sends a null label.
     */
    private void trackEvent(String event) {
        this.trackEvent(event, null);
    }

    /**
     * Every event from this screen goes to the video_details category.
     */
    private void trackEvent(String event, String label) {
        ReportHelper.getInstance().reportEvent("video_details", event, label);
    }

    /**
     * Feed sources only: the time from the last startPlayback to the loaded callback. For example,
     * a load started at 5000 and loaded at 6200 reports 1200 ms.
     */
    private void reportLoadTime() {
        if (TextUtils.equals(fromSource, "videoFeed")) {
            long time = SystemClock.elapsedRealtime() - loadStartTime;
            ReportHelper.getInstance().reportTimedEvent("feed_details", "video_load_time", null, time);
        }
    }
}
