/*
 * A full-screen activity that plays one video whose path, size and origin come as intent extras,
 * normally built by the static start helper. onCreate checks the path, fixes orientation from the
 * aspect ratio, snapshots the floating-window state and hands the player view listener objects
 * that hold this activity. onPause stores position and playing state and pauses; onStart seeks
 * back and resumes. onStart hides an active floating window that is not showing, and onStop shows
 * it again when the user leaves the app. The player is released in finish and in onDestroy, and
 * onDestroy may show a rating prompt.
 */
package com.tordefen.screenrecorder.editor.main.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.DuRecorderApplication;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.stats.report.Analytics;
import com.tordefen.screenrecorder.editor.util.DeviceUtil;
import com.tordefen.screenrecorder.editor.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.editor.main.rate.RateDialogHelper;

public class PlayerActivity extends BaseActivity implements PlayerControlListener {

    BaseMediaPlayer player;
    String path;
    String from;
    /**
     * Written by savePosition in onPause and read by restorePosition in onStart, so playback
     * resumes where it stopped.
     */
    private int savedPosition;
    private boolean wasPlaying = false;

    /**
     * Read in onDestroy: while false, a launch whose from extra is "notification" shows the rating
     * prompt.
     */
    boolean rated;
    /**
     * Refreshed on every onStart, while floatingActive and floatingOverlay are captured once in
     * onCreate and reused when the window is shown again.
     */
    private boolean floatingShowing = false;
    private boolean floatingActive = false;
    private boolean floatingOverlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing true sets only the layout flags, letting content draw under the system bars
        // while they stay visible.
        setFullscreenUi(true);
        setContentView(R.layout.durec_player_activity);

        //隐藏通知栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //屏幕高亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // A missing intent or empty path ends the activity before initPlayer, so player stays
        // null; finish and onDestroy guard against that.
        if (intent == null) {
            finish();
            return;
        }
        String path = intent.getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }
        this.path = path;
        this.from = intent.getStringExtra("from");
        int width = intent.getIntExtra("width", 0);
        int height = intent.getIntExtra("height", 0);
        // Width at least height picks landscape, so square videos and launches without size extras
        // (both 0) open in landscape.
        setOrientationForSize(width, height);
        floatingActive = FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isActive();
        floatingOverlay = FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isOverlay();
        initPlayer();
    }

    private void initPlayer() {
        player = findViewById(R.id.media_player);
        player.setVideoPath(path);
        player.start();
        player.setOnMediaControllerVisibilityListener(this);
        player.setOnErrorListener(new PlayerErrorListener(this));
        player.setOnBackClickListener(new BackClickListener(this));
        player.setOnCutVideoClickListener(new CutClickListener(this));
        player.setOnShareVideoClickListener(new ShareClickListener(this));
        player.setOnCompletionListener(new CompletionListener(this));

        // Margins depend on the current orientation, so onConfigurationChanged calls this again.
        applyControllerMargins();
    }

    private void applyControllerMargins() {
        // The navigation bar's y size is used as a bottom margin in portrait and as a right margin
        // in landscape, keeping the controls clear of the bar.
        int navigateHeight = DeviceUtil.getNavigationBarSize(DuRecorderApplication.getAppContext()).y;
        FrameLayout.LayoutParams mediaControllerLayoutParams = player.getMediaControllerLayoutParams();
        // margin controller's bottom when the screen is portrait
        if (mediaControllerLayoutParams != null) {
            if (DeviceUtil.isPortrait(PlayerActivity.this)) {
                mediaControllerLayoutParams.setMargins(0, 0, 0, navigateHeight);
            } else {
                mediaControllerLayoutParams.setMargins(0, 0, navigateHeight, 0);
            }
        }
    }

    private void setFullscreenUi(boolean fullscreen) {
        // The mapping is inverted from the parameter: false adds the hide, fullscreen, immersive
        // and low-profile flags that hide the bars, true keeps only the layout flags.
        int vis = !fullscreen ? (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE) :
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        getWindow().getDecorView().setSystemUiVisibility(vis);
    }

    @Override
    protected void onStart() {
        super.onStart();
        restorePosition();
        checkFloatingWindow();
    }

    final void restorePosition() {
        // A saved position of 0 (first start, or paused at the very beginning) skips both the seek
        // and the resume.
        if (savedPosition > 0) {
            player.seekTo(savedPosition);
            if (wasPlaying) {
                player.start();
            }
        }
    }

    private void checkFloatingWindow() {
        floatingShowing = FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isShowing();
        // Acts only when the window was active at creation but is not showing now.
        if (!floatingShowing && floatingActive) {
            FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).hide(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
    }

    final void savePosition() {
        // Position and playing state are read before pause, since after pausing isPlaying would
        // report false and the resume would be lost.
        savedPosition = player.getCurrentPosition();
        wasPlaying = player.isPlaying();
        player.pause();
    }

    private void resumeFloatingWindow() {
        // Uses the floatingShowing value from the last onStart; the isActive check avoids showing
        // a window that is already active again.
        if (!floatingShowing && floatingActive) {
            if (!FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isActive()) {
                FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext())
                        .show(false, floatingOverlay,
                                "player");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The floating window comes back only when isStayingInApp returns false.
        if (!isStayingInApp()) {
            resumeFloatingWindow();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }

        // The prompt needs both conditions; a launch from any other from value, or with rated set,
        // skips it.
        if (!rated && TextUtils.equals(from, "notification")) {
            RateDialogHelper.show(DuRecorderApplication.getAppContext());
        }
    }

    @Override
    public void finish() {
        // Releases ahead of super.finish; onDestroy releases again whenever player is non-null.
        if (player != null) {
            player.release();
        }
        super.finish();
    }

    @Override
    public String getAnalyticsName() {
        return "player";
    }

    private void setOrientationForSize(int width, int height) {
        if (width >= height) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs after super so applyControllerMargins sees the new orientation when choosing a
        // bottom or right margin.
        getWindow().getDecorView().invalidate();
        applyControllerMargins();
    }

    @Override
    public void onControllerVisibilityChanged(int visibility) {
        // VISIBLE and INVISIBLE map to the two UI modes; GONE and other values leave the flags
        // unchanged.
        if (visibility == View.VISIBLE) {
            setFullscreenUi(true);
        } else if (visibility == View.INVISIBLE) {
            setFullscreenUi(false);
        }
    }

    final void reportShare() {
        Analytics.getInstance().report("record_details", "share", "player");
    }

    final void reportTrim() {
        Analytics.getInstance().report("local_details", "trim_enter", "player");
    }

    public static void start(Context context, String path, int width, int height, String from) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("from", from);
        // NEW_TASK lets callers start this from a non-activity context; CLEAR_TOP removes
        // activities above an existing instance in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
