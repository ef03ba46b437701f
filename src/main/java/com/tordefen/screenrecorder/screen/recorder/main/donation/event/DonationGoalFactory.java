/*
 * Builds the overlay that draws the donation goal progress widget. The widget's pixel size comes
 * from dimension resources, and its placement comes from the saved landscape or portrait goal
 * rectangle. Both are turned into screen fractions that the overlay uses as its center and size.
 * The overlay repaints a GoalView and paints only while both the orientation toggle and the shared
 * GoalToggle are enabled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.event;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.AllConditions;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.GoalToggle;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.GoalView;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.VersionToggle;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class DonationGoalFactory {
    public static DonationOverlay create(Context ctx, int orientation) {

        int goalWidth = ctx.getResources().getDimensionPixelOffset(R.dimen.donation_goal_progress_width);
        int goalHeight = ctx.getResources().getDimensionPixelOffset(R.dimen.donation_goal_group_height);
        Point point = DeviceUtils.getRealScreenSize(ctx);
        int shortEdge = Math.min(point.x, point.y);
        int longEdge = Math.max(point.x, point.y);
        GoalView goalView = new GoalView(ctx, goalWidth, goalHeight);
        // Relative zoom ratio
        float ratioWidth = (float) goalWidth / longEdge;
        float ratioHeight = (float) goalHeight / shortEdge;
        RectF rect;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rect = LiveToolsPreferences.getGoalLandscapeRect(true);
        } else {
            rect = LiveToolsPreferences.getGoalPortraitRect(true);
        }
        Logger.info("goalDecoration", orientation + ",goal rect:" + rect);
        // The rectangle's left and top are screen fractions, so adding half the ratio gives the
        // center; a left of 0.1 with a width ratio of 0.25 gives a centerX of 0.225.
        float centerX = rect.left + ratioWidth / 2;
        float centerY = rect.top + ratioHeight / 2;

        return new DonationOverlay(centerX,
                centerY,
                goalWidth,
                goalHeight,
                ratioWidth,
                ratioHeight,
                new AllConditions(
                        new VersionToggle(orientation),
                        GoalToggle.getInstance()),
                goalView);
    }
}
