/*
 * Builds the overlay that draws the donation rank view. Its pixel size comes from the component
 * size preferences, converted to fractions of the long and short screen edges. Its placement comes
 * from the saved info location rectangle for the orientation. The overlay is gated by the
 * orientation toggle together with the shared DonationAllowedCondition.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.event;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;

import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.AllConditions;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.DonationAllowedCondition;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.RankView;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.VersionToggle;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class DonationPreviewFactory {

    public static DonationOverlay create(Context ctx, int orientation) {
        int componentWidth = LiveToolsPreferences.getMaxSideComponentSize(ctx);
        int componentHeight = LiveToolsPreferences.getDonationComponentHeight(ctx);
        int realScreenWidth = DeviceUtils.getRealScreenWidth(ctx);
        int realScreenHeight = DeviceUtils.getRealScreenHeight(ctx);
        int shortEdge = Math.min(realScreenHeight, realScreenWidth);
        int longEdge = Math.max(realScreenWidth, realScreenHeight);
        //Relative zoom ratio
        float ratioWidth = (float) componentWidth / longEdge;
        float ratioHeight = (float) componentHeight / shortEdge;
        // The portrait rectangle is read first and replaced only for landscape, so any other
        // orientation value uses portrait.
        RectF rectF = LiveToolsPreferences.getInfoLocationPortRect(true);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rectF = LiveToolsPreferences.getInfoLocationRect(true);
        }
        // The rectangle's left and top are screen fractions; a left of 0.6 with a width ratio of
        // 0.3 gives a centerX of 0.75.
        float centerX = rectF.left + ratioWidth / 2;
        float centerY = rectF.top + ratioHeight / 2;
        RankView rankView = new RankView(ctx, componentWidth, componentHeight);
        return new DonationOverlay(centerX, centerY, componentWidth, componentHeight, ratioWidth, ratioHeight,
                new AllConditions(
                        new VersionToggle(orientation),
                        DonationAllowedCondition.getInstance()),
                rankView);
    }

}
