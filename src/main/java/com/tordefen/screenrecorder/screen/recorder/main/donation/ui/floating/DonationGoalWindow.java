/*
 * Floating window that holds the goal progress view and places it from stored fractional screen
 * coordinates. Each public call is handed to ThreadUtils.post instead of running inline, so view
 * and window changes run on the thread that helper targets, in posting order. The content view
 * switches between a detailed and a compact state, and the window width follows it between two
 * dimension resources. Position is recomputed from the stored portrait or landscape rectangle each
 * time updatePosition runs.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationGoalView;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationGoalViewGroup;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class DonationGoalWindow extends FloatingWindow {

    private final DonationGoalViewGroup goalView;
    private volatile int orientation;
    /**
     * Width while the view shows detail; switchWidth is used in the compact state.
     */
    private final int progressWidth;
    private final int groupHeight;
    private final int switchWidth;

    public DonationGoalWindow(Context context) {
        super(context);

        switchWidth = context.getResources().getDimensionPixelOffset(R.dimen.donation_goal_progress_switch_width);
        progressWidth = context.getResources().getDimensionPixelOffset(R.dimen.donation_goal_progress_width);
        groupHeight = context.getResources().getDimensionPixelOffset(R.dimen.donation_goal_group_height);
        goalView = new DonationGoalViewGroup(context);
        goalView.setLayoutParams(new FrameLayout.LayoutParams(progressWidth, groupHeight));
        setContentView(goalView);

        // On each state change the window takes the matching width and is refreshed so the new
        // size is applied.
        goalView.setStateChangeListener(new DonationGoalView.StateListener() {
            @Override
            public void onStateChanged(boolean showDetail) {
                LiveEventLogger.logGoalBarToggle(showDetail);
                if (showDetail) {
                    setWidth(progressWidth);
                } else {
                    setWidth(switchWidth);
                }
                refresh();
            }
        });

        // The window starts at wrap-content size; the fixed widths apply only after the first
        // state change.
        setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
        setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    public void updateGoal(
            final int type, final String targetAmount, final String currentAmount, final int percent) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("GoalInfoFloatingWindow", "update");
                // Percent is clamped to 0..100, so 150 becomes 100 and -5 becomes 0; amounts pass
                // through unchanged, null included.
                goalView.updateGoal(type, targetAmount, currentAmount, Math.max(Math.min(percent, 100), 0));
            }
        });
    }

    @Override
    public void show() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // The base show is called inside the posted runnable, so it runs after any updates
                // posted earlier.
                DonationGoalWindow.super.show();
            }
        });
    }

    @Override
    public void dismiss() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("GoalInfoFloatingWindow", "dismiss");
                DonationGoalWindow.super.dismiss();
            }
        });
    }

    @Override
    protected String getReportName() {
        return getClass().getSimpleName();
    }

    public void updatePosition(final int orientation) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                DonationGoalWindow.this.orientation = orientation;
                // Stored rectangles hold fractions of the screen. The short side is used as the
                // width in portrait and the long side in landscape, however the device reports its
                // real size. On 1080x2340, left 0.1 and top 0.2 give (108, 468) in portrait and
                // (234, 216) in landscape.
                Point size = DeviceUtils.getRealScreenSize(DuRecorderApplication.getAppContext());
                int posX, posY;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    RectF score = LiveToolsPreferences.getGoalPortraitRect(false);
                    posX = (int) (score.left * Math.min(size.x, size.y));
                    posY = (int) (score.top * Math.max(size.x, size.y));
                } else {
                    RectF score = LiveToolsPreferences.getGoalLandscapeRect(false);
                    posX = (int) (score.left * Math.max(size.x, size.y));
                    posY = (int) (score.top * Math.min(size.x, size.y));
                }
                setPosition(posX, posY);
                refresh();
            }
        });
    }
}
