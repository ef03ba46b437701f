/*
 * Lets the user drag live-stream overlay components around a full-screen preview and records where
 * each one ends up. onCreate reads the launch extras written by the nested Builder and builds a
 * LayoutPresenter from them. It then calls refresh, and the presenter drives the screen back
 * through the LayoutView callbacks (setLocations, setSwitches, setMode, setViewVisible). onTouch
 * handles each drag: moves re-lay the view clamped to the real screen size, and the release
 * reports the position to the presenter as a fraction of the usable screen size. onStop saves the
 * locations, broadcasts completion and finishes, so the screen ends whenever it is left.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LayoutPresenter;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LayoutView;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LiveComponentViewAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LiveToolsSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LiveToolsState;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LiveToolsStateImpl;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout.SwitchDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;

/**
 * 直播组件位置调整页面
 */
public class LiveComponentLocationActivity extends AffinityActivity implements View.OnTouchListener, LayoutView {
    /**
     * Usable screen size. It is the divisor that turns a dropped view's pixel position into a
     * fraction, and the base for the portrait background width.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Real screen size, used as the bounds that a dragged view is clamped to while it moves.
     */
    private int maxWidth;
    private int maxHeight;

    /**
     * Raw pointer position from the previous touch event. Each move is measured from here and the
     * position is then reset, so every step applies only the delta since the last event.
     */
    private int touchStartX;
    private int touchStartY;

    private FrameLayout componentContainer;
    private FontTextView saveButton;
    private FontTextView toolsButton;
    private FontTextView rotateButton;
    /**
     * Null until the first setLocations call, which creates it; later calls reuse the same
     * adapter.
     */
    LiveComponentViewAdapter componentLayout;
    /**
     * Read only by the tools and rotate button handlers when reporting. It is set at the end of
     * onCreate from the same extra that is passed to the presenter.
     */
    private boolean transparentBg = false;
    /**
     * Chosen from the screen-rotate extra. It is handed to every component adapter and to the
     * switch dialog, and onResume queries it for the visibility of views 2 and 4.
     */
    private LiveToolsState orientationHelper;
    private LayoutPresenter presenter;

    /**
     * Lets other code toggle one component while this screen is open; it is registered in onStart
     * and removed in onStop. A missing view id falls back to 1, and a missing flag hides the view.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update_live_component_location".equals(intent.getAction())) {
                int viewId = intent.getIntExtra("view_id", 1);
                boolean visible = intent.getBooleanExtra("view_visible", false);
                presenter.setViewVisible(viewId, visible);
            }
        }
    };

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        loadScreenSize();
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        boolean screenRotate = intent.getBooleanExtra("key_screen_rotate", true);

        // The screen-rotate extra defaults to true, so a launch without it enables swapping and
        // uses LiveToolsSettings.
        orientationHelper = screenRotate ? new LiveToolsSettings() : new LiveToolsStateImpl();
        presenter = new LayoutPresenter.Builder()
                .setEnableSwap(screenRotate)
                .setHorizontal(intent.getBooleanExtra("key_is_land", false))
                .setBroadcaster(intent.getBooleanExtra("transparent_bg", false))
                .setViewer(intent.getBooleanExtra("show_to_user", false))
                .setVisibleItems(intent.getIntegerArrayListExtra("key_view_id_list"))
                .build(this);
        setContentView(R.layout.durec_reward_info_display_activity_layout);
        componentContainer = findViewById(R.id.component_container);

        bindButtons();
        presenter.refresh();

        transparentBg = intent.getBooleanExtra("transparent_bg", false);
    }

    /**
     * Fills both pairs of size fields. It runs at start and again after each configuration change,
     * so clamping and ratios follow the current orientation.
     */
    private void loadScreenSize() {
        maxHeight = DeviceUtils.getRealScreenHeight(this);
        maxWidth = DeviceUtils.getRealScreenWidth(this);
        screenWidth = DeviceUtils.getScreenWidth(this);
        screenHeight = DeviceUtils.getScreenHeight(this);
        Logger.info("LiveComponentPreviewActivity", "sw=" + screenWidth + ",sh=" + screenHeight);
    }

    private void bindButtons() {
        saveButton = findViewById(R.id.btn_save);
        toolsButton = findViewById(R.id.btn_tools);
        rotateButton = findViewById(R.id.btn_screen_rotate);
        // finish only schedules teardown, so reportOk still runs; onStop later saves the
        // locations.
        saveButton.setOnClickListener(v -> {
            finish();
            presenter.reportOk();
        });
        toolsButton.setOnClickListener(v -> {
            presenter.hidePanel();
            LiveToolsReporter.reportPosAdjustLiveToolsToggle(transparentBg);
        });
        rotateButton.setOnClickListener(v -> {
            presenter.onShow();
            LiveToolsReporter.reportOrientationToggle(transparentBg);
        });
    }

    @Override
    public void setMode(int mode) {
        setRequestedOrientation(mode);
    }

    /**
     * Opaque mode shows a game image on a black container, with the image chosen by orientation.
     * Transparent mode hides the image and clears the container background.
     */
    @Override
    public void setSwitches(boolean transparentMode, boolean horizontal) {
        LinearLayout previewContainer = findViewById(R.id.component_preview);
        ImageView bgImage = findViewById(R.id.iv_bg);
        if (!transparentMode) {
            bgImage.setVisibility(View.VISIBLE);
            previewContainer.setBackgroundResource(R.color.durec_black);
            if (!horizontal) {
                // Sizes the portrait image to a 1080:1920 ratio of the screen height, multiplying
                // before dividing. For example, a screenHeight of 2340 gives 2340*1080/1920 = 1316
                // px, centred.
                int bgWidth = screenHeight * 1080 / 1920;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bgWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;
                bgImage.setLayoutParams(layoutParams);
                bgImage.setImageResource(R.drawable.durec_live_reward_info_game_bg_portrait);
            } else {
                bgImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                bgImage.setImageResource(R.drawable.durec_live_reward_info_game_bg_land);
            }
        } else {
            bgImage.setVisibility(View.GONE);
            previewContainer.setBackgroundResource(R.color.durec_transparent);
        }
    }

    /**
     * Flips the requested orientation between landscape and portrait. Any other requested value,
     * such as unspecified, is left unchanged.
     */
    @Override
    public void showPanel() {
        // 横竖屏互相切换
        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void dismissPanel() {
        new SwitchDialog(orientationHelper).show(this);
    }

    /**
     * Builds the component views from the given rectangles in the presenter's current orientation.
     */
    @Override
    public void setLocations(SparseArray<RectF> locations) {
        boolean horizontal = presenter.isHorizontal();
        if (componentLayout == null) {
            componentLayout = new LiveComponentViewAdapter(this, horizontal, locations, orientationHelper);
        } else {
            // Old views are removed before rebuilding so the container never holds two copies of a
            // component.
            componentContainer.removeAllViews();
            componentLayout.setLayout(horizontal, locations);
        }

        // Only focusable components get the drag listener; the others are added but cannot be
        // moved.
        componentLayout.buildComponents(v -> {
            if (v.isFocusable()) {
                v.setOnTouchListener(this);
            }
            componentContainer.addView(v);
        });
    }

    @Override
    public void setViewVisible(int viewId, boolean visible) {
        componentLayout.setViewVisible(viewId, visible);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver();
    }

    /**
     * Re-applies visibility each time the screen returns. View 2 follows isShowRankToUser, and
     * view 4 is shown when either goal is enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        presenter.setViewVisible(2, orientationHelper.isShowRankToUser());
        presenter.setViewVisible(4, orientationHelper.isSubGoalEnabled() || orientationHelper.isDonationGoalEnabled());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the session: the receiver is removed, locations are saved,
        // listeners are notified by local broadcast and the activity finishes.
        unregisterReceiver();

        presenter.saveLocation();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_complete_adjust_live_component_location"));
        finish();
    }

    @Override
    public String getActivityAlias2() {
        return "reward info display";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info("LiveComponentPreviewActivity", "configuration changed:" + newConfig.orientation);
        // Sizes are reloaded before the presenter hears the new orientation, so later drags clamp
        // to the rotated bounds.
        loadScreenSize();
        presenter.applyHorizontal(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Always returns true, consuming every event on a draggable component so that it receives the
     * whole gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Logger.info("LiveComponentPreviewActivity", "action down");
                touchStartX = (int) event.getRawX();
                touchStartY = (int) event.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) event.getRawX() - touchStartX;
                int dy = (int) event.getRawY() - touchStartY;

                Logger.info("LiveComponentPreviewActivity", "action move dx:" + dx + ",dy:" + dy);

                int left = dx + v.getLeft();
                int top = dy + v.getTop();

                // Right and bottom are clamped before left and top, so a view larger than the
                // screen ends pinned at 0. For example, with maxWidth 1080, width 200 and left
                // 950, the right edge is 1150 ≥ 1080, so left becomes 880.
                if (v.getWidth() + left >= maxWidth) {
                    left = maxWidth - v.getWidth();
                }
                if (left <= 0) {
                    left = 0;
                }

                if (v.getHeight() + top >= maxHeight) {
                    top = maxHeight - v.getHeight();
                }
                if (top <= 0) {
                    top = 0;
                }
                int right = left + v.getWidth();
                int bottom = top + v.getHeight();

                Logger.info("LiveComponentPreviewActivity", "l:" + left + ",r:" + right + ",t:" + top + ",b:" + bottom);
                // layout moves the view without touching its LayoutParams, so this position lasts
                // only until the next layout pass; ACTION_UP writes it into margins.
                v.layout(left, top, right, bottom);
                touchStartX = (int) event.getRawX();
                touchStartY = (int) event.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // 按屏幕尺寸比例记录组件位置
                float startX = v.getX() / screenWidth;
                float startY = v.getY() / screenHeight;
                // Writing the dropped position into margins keeps the view there through later
                // layout passes.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());
                lp.leftMargin = (int) v.getX();
                lp.topMargin = (int) v.getY();
                v.setLayoutParams(lp);

                // The view tag must hold an Integer id, or this cast throws.
                int viewId = (int) v.getTag();
                presenter.updateLocation(viewId, startX, startY);

                presenter.reportDrag();
            }
            // ACTION_UP falls through to here; both cases end without further work.
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent within this app's process reach the
     * receiver.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("action_update_live_component_location");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    /**
     * Collects launch options; start writes them under the same extra keys that onCreate reads.
     * Options left unset become false, and the id list becomes null.
     */
    public static class Builder {
        private ArrayList<Integer> viewIds;
        private boolean screenRotate;
        private boolean landscape;
        private boolean transparentBg;
        private boolean showToUser;

        public Builder withViewIds(ArrayList<Integer> viewIds) {
            this.viewIds = viewIds;
            return this;
        }

        public Builder withScreenRotate(boolean screenRotate) {
            this.screenRotate = screenRotate;
            return this;
        }

        public Builder withLandscape(boolean landscape) {
            this.landscape = landscape;
            return this;
        }

        public Builder withTransparentBg(boolean transparentBg) {
            this.transparentBg = transparentBg;
            return this;
        }

        public Builder withShowToUser(boolean showToUser) {
            this.showToUser = showToUser;
            return this;
        }

        public void start(Context context) {
            Intent intent = new Intent(context, LiveComponentLocationActivity.class);
            // NEW_TASK lets start be called from a non-activity context. CLEAR_TOP clears any
            // activities above an existing instance of this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putIntegerArrayListExtra("key_view_id_list", viewIds);
            intent.putExtra("key_is_land", landscape);
            intent.putExtra("show_to_user", showToUser);
            intent.putExtra("key_screen_rotate", screenRotate);
            intent.putExtra("transparent_bg", transparentBg);
            context.startActivity(intent);
        }
    }
}
