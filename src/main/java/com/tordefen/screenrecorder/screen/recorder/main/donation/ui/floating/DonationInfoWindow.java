/*
 * Full-screen overlay that takes no input and shows one donation alert at a time, placed from an
 * anchor rectangle. DonationInfoManager sets the anchor and orientation, then calls show with an
 * item. showItem binds the item, measures the view and places it either centered or at fractions
 * of the screen. show and dismiss are posted through ThreadUtils.post, so binding and placement
 * run on that helper's thread. setAnchorRect must be called before the first show.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationInfoView;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * Show a floating window in the screen.
 */
public class DonationInfoWindow extends FloatingWindow {

    private final Context context;
    private final DonationInfoView infoView;

    private RectF anchorRect;
    /**
     * Last orientation passed to updateOrientation; it decides which half of anchorRect is used.
     */
    private int orientation;

    public DonationInfoWindow(Context context) {
        super(context);

        this.context = context;

        infoView = new DonationInfoView(context);
        setContentView(infoView);

        // Make the window not receive input events.
        setFocusable(false);
        setTouchable(false);

        // The window covers the whole screen, so setX/setY can put the content view anywhere
        // inside it.
        setWidth(DeviceUtils.getScreenWidth(context));
        setHeight(DeviceUtils.getScreenHeight(context));
    }

    public void show(final DonationInfo donationInfo) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                showItem(donationInfo);
            }
        });
    }

    @Override
    public void dismiss() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                DonationInfoWindow.super.dismiss();
            }
        });
    }

    private void showItem(DonationInfo donationInfo) {
        // Reapplies the stored orientation so the window size matches the current screen before
        // measuring.
        updateOrientation(orientation);
        infoView.bindDonation(donationInfo);
        int width = DeviceUtils.getScreenWidth(context);
        int height = DeviceUtils.getScreenHeight(context);
        // AT_MOST lets the view size itself to its content, capped at the screen size.
        infoView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
        );
        int measureWidth = infoView.getMeasuredWidth();
        int measureHeight = infoView.getMeasuredHeight();
        int posX, posY;
        // All four fields at -1 means no stored position, and the view is centered: a 600x200 view
        // on 1080x2340 goes to (240, 1070).
        if (anchorRect.left == -1 && anchorRect.top == -1 && anchorRect.right == -1 && anchorRect.bottom == -1) {
            posX = (width - measureWidth) / 2;
            posY = (height - measureHeight) / 2;
        } else {
            // Portrait reads left/top and landscape reads right/bottom, matching how
            // DonationInfoManager packs the two positions. For example, right 0.5 on a 2340-wide
            // screen gives x 1170.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                posX = (int) (width * anchorRect.left);
                posY = (int) (height * anchorRect.top);
            } else {
                posX = (int) (width * anchorRect.right);
                posY = (int) (height * anchorRect.bottom);
            }
        }
        infoView.setX(posX);
        infoView.setY(posY);
        show();
    }

    public void updateOrientation(int orientation) {
        this.orientation = orientation;
        infoView.setScreenOrientation(this.orientation);
        setWidth(DeviceUtils.getScreenWidth(context));
        setHeight(DeviceUtils.getScreenHeight(context));
        // After resizing, show is called again only if the window is already visible.
        if (isShowing()) {
            show();
        }
    }

    @Override
    protected String getReportName() {
        return getClass().getSimpleName();
    }

    public void setAnchorRect(RectF anchorRect) {
        this.anchorRect = anchorRect;
    }
}
