/*
 * Draws a fixed-size donation ranking panel onto a supplied Canvas. Each DonationInfo from
 * DonationInfoSource is passed to the off-screen DonationRankView while holding its lock, and draw
 * takes the same lock, so updates and drawing never overlap. release removes the listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoListener;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoSource;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationRankView;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

public class RankView implements Widget {
    private final DonationRankView rankView;
    /**
     * Kept in a field so release can remove exactly the instance that was added.
     */
    private final DonationInfoListener listener = new DonationInfoListener() {
        @Override
        public void onDonationInfo(DonationInfo info) {
            synchronized (rankView) {
                rankView.showDonation(info, false);

            }
        }
    };
    public RankView(Context context, int width, int height) {
        rankView = new DonationRankView(context);
        // The top-donation area's visibility is read only once, here, so later preference changes
        // need a new RankView.
        rankView.setTopDonationAreaVisible(LiveToolsPreferences.isTopMaxDonation());
        rankView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        rankView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Laid out by hand because the view is never attached to a window.
        rankView.layout(0, 0, width, height);
        DonationInfoSource.getInstance().addListener(listener);
    }

    @Override
    public void release() {
        DonationInfoSource.getInstance().removeListener(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (rankView) {
            rankView.invalidate();
            rankView.draw(canvas);
        }
    }
}
