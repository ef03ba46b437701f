/*
 * Floating window that takes no input and holds the donation ranking view. It is sized from stored
 * preferences and placed at fractions of the real screen. show starts the view's loop and dismiss
 * stops it before removing the window. Visibility and incoming donations depend on the
 * rank-to-anchor setting, and updates also need an access token. Calls here run directly on the
 * caller's thread.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationRankView;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class DonationRankWindow extends FloatingWindow {

    private final DonationRankView rankView;

    public DonationRankWindow(Context context) {
        super(context);

        int width = LiveToolsPreferences.getMaxSideComponentSize(context);
        int height = LiveToolsPreferences.getDonationComponentHeight(context);

        rankView = new DonationRankView(context);
        // Read once at construction; later changes to this setting do not reach this window.
        rankView.setTopDonationAreaVisible(LiveToolsPreferences.isTopMaxDonation());
        rankView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        setContentView(rankView);

        // Make the window not receive input events.
        setFocusable(false);
        setTouchable(false);

        setWidth(width);
        setHeight(height);
    }

    @Override
    public void show() {
        super.show();
        if (rankView != null) {
            rankView.setLoopRunning(true);
        }
    }

    public void setVisible(boolean visible) {
        if (rankView != null) {
            // VISIBLE only when the caller asks and the rank-to-anchor setting is on, GONE
            // otherwise.
            rankView.setVisibility(visible && LiveToolsPreferences.isShowRankToAnchor() ? View.VISIBLE : View.GONE);
        }
    }

    public void update(DonationInfo item) {
        // Items that arrive without an access token, or with the setting off, are dropped rather
        // than kept.
        if (!TextUtils.isEmpty(LiveToolsPreferences.getAccessToken()) && LiveToolsPreferences.isShowRankToAnchor()) {
            rankView.showDonation(item);
        }
    }

    public void updatePosition(int orientation) {
        // Same fractional placement as the goal window: the short side is scaled in portrait and
        // the long side in landscape. On 1080x2340, a portrait left of 0.5 gives x 540.
        Point size = DeviceUtils.getRealScreenSize(DuRecorderApplication.getAppContext());
        int posX, posY;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RectF score = LiveToolsPreferences.getInfoLocationPortRect(false);
            posX = (int) (score.left * Math.min(size.x, size.y));
            posY = (int) (score.top * Math.max(size.x, size.y));
        } else {
            RectF score = LiveToolsPreferences.getInfoLocationRect(false);
            posX = (int) (score.left * Math.max(size.x, size.y));
            posY = (int) (score.top * Math.min(size.x, size.y));
        }
        setPosition(posX, posY);
        refresh();
    }

    @Override
    public void dismiss() {
        if (rankView != null) {
            // The loop is stopped before the base dismiss removes the window.
            rankView.setLoopRunning(false);
        }
        super.dismiss();
    }

    @Override
    protected String getReportName() {
        return getClass().getSimpleName();
    }
}
