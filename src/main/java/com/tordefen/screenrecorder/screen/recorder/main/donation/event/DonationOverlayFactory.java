/*
 * Builds the overlay that shows donation notifications across the full long edge of the screen.
 * The bitmap is as wide as the long edge and as tall as the saved info view height for the current
 * orientation. Vertical placement comes from the saved reward info rectangle. The overlay draws a
 * DonationView and is gated by the orientation toggle together with the shared
 * DonationEnabledCondition.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.event;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;

import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.AllConditions;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.DonationEnabledCondition;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.DonationView;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.VersionToggle;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class DonationOverlayFactory {
    public static DonationOverlay create(Context ctx, int orientation) {
        Point point = DeviceUtils.getRealScreenSize(ctx);
        int shortEdge = Math.min(point.x, point.y);
        int longEdge = Math.max(point.x, point.y);
        boolean isLand = orientation == Configuration.ORIENTATION_LANDSCAPE;
        int viewHeight = LiveToolsPreferences.getInfoViewHeight(isLand);
        DonationView donationView = new DonationView(ctx, longEdge, viewHeight, isLand);
        //Relative zoom ratio
        float ratioWidth = (float) longEdge / longEdge;
        float ratioHeight = (float) viewHeight / shortEdge;
        RectF rect;
        if (isLand) {
            rect = LiveToolsPreferences.getRewardInfoRect(true);
        } else {
            rect = LiveToolsPreferences.getRewardInfoPortRect(true);
        }
        float centerX;
        float centerY;
        centerX = ratioWidth / 2;
        // A view height of 216 on a short edge of 1080 gives a ratio of 0.2, so rect.top 0.3 gives
        // centerY 0.4. The checks below override this: an all -1 rectangle gives 0.5, and a
        // rectangle with right and top set gives 0.1.
        centerY = rect.top + ratioHeight / 2;

        if (rect.left == -1 && rect.top == -1 && rect.right == -1 && rect.bottom == -1) { //center
            centerY = 0.5f;
        } else if (rect.right != -1 && rect.top != -1) {  //top center
            centerY = ratioHeight / 2;
        }

        return new DonationOverlay(centerX,
                centerY,
                longEdge,
                viewHeight,
                ratioWidth,
                ratioHeight,
                new AllConditions(
                        new VersionToggle(orientation),
                        DonationEnabledCondition.getInstance()),
                donationView);
    }
}
