/*
 * Draws the donation and subscription goals onto a supplied Canvas, using an off-screen
 * DonationGoalViewGroup fixed at the given size. It registers with GoalDataHelper on construction
 * and must be released to unregister. Goal updates arrive on that helper's thread while draw runs
 * on the caller's, so both lock the view.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationGoalViewGroup;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

public class GoalView implements GoalDataHelper.GoalListener, Widget {
    @Override
    public void release() {
        GoalDataHelper.getInstance().removeListener(this);
    }

    private final DonationGoalViewGroup view;
    private final int width;
    private final int height;
    /**
     * Exact measure specs, kept so every re-layout uses the same fixed size whatever the content.
     */
    private final int widthSpec;
    private final int heightSpec;
    public GoalView(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        view = new DonationGoalViewGroup(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        view.setLayoutParams(params);
        widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        // 0 is the donation goal, 1 the subscription goal
        if (!LiveToolsPreferences.isDonationGoalEnabled()) {
            view.hideGoal(0);
        }
        if (!LiveToolsPreferences.isSubGoalEnabled()) {
            view.hideGoal(1);
        }
        // The view is never attached to a window, so it is measured and laid out by hand before it
        // can be drawn.
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, width, height);
        GoalDataHelper.getInstance().addListener(this);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (view) {
            // Checked on every frame: a goal is hidden from the next frame when its enabled
            // preference is off or its over-screen preference is on.
            if (!LiveToolsPreferences.isDonationGoalEnabled() ||
                    LiveToolsPreferences.isDonationOverScreen()) {
                view.hideGoal(0);
            }
            if (!LiveToolsPreferences.isSubGoalEnabled() ||
                    LiveToolsPreferences.isSubscriptionOverScreen()) {
                view.hideGoal(1);
            }
            view.invalidate();
            view.draw(canvas);
        }
    }

    @Override
    public void onGoalChanged(GoalDataHelper.GoalData local, GoalDataHelper.GoalData network) {
        synchronized (view) {
            // A null record means the helper is stopped or not yet started, and that goal is left
            // as it was.
            if (local != null) {
                if (LiveToolsPreferences.isDonationGoalEnabled()) {
                    view.updateGoal(local.type, local.targetAmount, local.currentAmount, local.percent);
                } else {
                    view.hideGoal(local.type);
                }
            }
            if (network != null) {

                if (LiveToolsPreferences.isSubGoalEnabled()) {
                    view.updateGoal(network.type, network.targetAmount, network.currentAmount, network.percent);
                } else {
                    view.hideGoal(network.type);
                }
            }
            // Measured and laid out again because updated text can change child sizes.
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, width, height);
        }
    }


}
