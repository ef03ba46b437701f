/*
 * Shows a full-screen floating overlay of guidance layouts, each placed next to a screen point.
 * Callers register point/layout pairs with addAnchor and then call show. show inflates each known
 * layout into a shared FrameLayout and sets margins on its arrow and text from the point, the
 * screen size and the arrow bitmap's width. Some placements are deferred with post until views
 * have been measured. A tap anywhere dismisses the window, and a 5-second auto-dismiss timer
 * starts when the window is constructed, not when it is shown.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class RecordGuidanceWindow extends FloatingWindow {
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this window.
     */
    private Handler handler = new Handler();
    private Runnable dismissTask;
    private FrameLayout container;
    /**
     * Point compares by x and y, so adding the same coordinates again replaces the earlier layout.
     * HashMap order is unspecified, so overlapping guides are not stacked in insertion order.
     */
    private Map<Point, Integer> anchors = new HashMap<Point, Integer>();

    public RecordGuidanceWindow(Context context) {
        super(context);
        container = new FrameLayout(context);
        setContentView(container);
        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
        // Any tap on the full-screen content closes the overlay and cancels the pending
        // auto-dismiss.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (dismissTask != null) {
                    handler.removeCallbacks(dismissTask);
                    dismissTask = null;
                }
            }
        });
        // The timer starts here, so a window shown more than 5 seconds after construction is
        // dismissed at once by the pending task, or has already been dismissed.
        scheduleAutoDismiss();
    }

    public void addAnchor(Point anchor, int guidance) {
        anchors.put(anchor, guidance);
    }

    @Override
    public void show() {
        // A layout id that matches no branch is silently skipped. The container is not cleared, so
        // each call to show inflates another copy of every guide.
        for (Map.Entry<Point, Integer> entry : anchors.entrySet()) {
            Point anchor = entry.getKey();
            int guidance = entry.getValue();
            if (guidance == R.layout.durec_floating_window_record_guidance_layout) {
                placeArrowBottomRight(anchor, guidance);
            } else if (guidance == R.layout.durec_floating_window_toolbox_guidance_layout) {
                placeGuideBottom(anchor, guidance);
            } else if (guidance == com.facebook.ads.R.id.end_padder) {
                placeTextGuidance(anchor, guidance);
            } else if (guidance == com.facebook.ads.R.id.line1) {
                placeArrowTopLeft(anchor, guidance);
            } else if (guidance == R.layout.durec_floating_window_live_guidance_layout) {
                placeArrowTopRight(anchor, guidance);
            }
        }
        super.show();
    }

    /**
     * Posts one dismiss 5000 ms later; the runnable is kept so dismiss and the tap handler can
     * remove it.
     */
    private void scheduleAutoDismiss() {
        dismissTask = new Runnable() {
            @Override
            public void run() {
                Logger.info("FloatingWindow", "auto dismiss");
                handler.removeCallbacks(dismissTask);
                dismiss();
            }
        };
        handler.postDelayed(dismissTask, 5000);
    }

    @Override
    protected String getReportName() {
        return "悬浮窗录制引导";
    }

    /**
     * Removing the task here means an explicit dismiss also cancels the pending auto-dismiss, so
     * it does not run later.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (handler != null && dismissTask != null) {
            handler.removeCallbacks(dismissTask);
        }
    }

    /**
     * Centers the arrow bitmap horizontally on the anchor and puts its top edge at the anchor's y.
     * For example, anchor (300, 200) with a 60 px bitmap gives leftMargin 270 and topMargin 200.
     * It requires the arrow to be a BitmapDrawable inside a RelativeLayout, or the casts throw.
     */
    private void placeArrowTopLeft(Point anchor, int guidanceLayout) {
        Logger.info("FloatingWindow", "anchor = " + anchor);
        View root = LayoutInflater.from(context).inflate(guidanceLayout, null);
        container.addView(root);
        ImageView arrow = root.findViewById(R.id.arrow);
        RelativeLayout.LayoutParams guidanceLp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        BitmapDrawable bd = (BitmapDrawable) arrow.getDrawable();
        guidanceLp.leftMargin = anchor.x - bd.getBitmap().getWidth() / 2;
        guidanceLp.topMargin = anchor.y;
        arrow.setLayoutParams(guidanceLp);
        root.requestLayout();
    }

    /**
     * The margins are distances from the screen's right and bottom edges. On a 1080x1920 screen,
     * anchor (900, 1500) with a 60 px bitmap gives rightMargin 150 and bottomMargin 420.
     */
    private void placeArrowBottomRight(Point anchor, int guideLayout) {
        Logger.info("FloatingWindow", "anchor = " + anchor);
        View root = LayoutInflater.from(context).inflate(guideLayout, null);
        container.addView(root);
        ImageView arrow = root.findViewById(R.id.arrow);
        RelativeLayout.LayoutParams guideLp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        BitmapDrawable bd = (BitmapDrawable) arrow.getDrawable();
        guideLp.rightMargin = WindowUtils.getScreenWidth(context) - anchor.x - bd.getBitmap().getWidth() / 2;
        guideLp.bottomMargin = WindowUtils.getScreenHeight(context) - anchor.y;
        arrow.setLayoutParams(guideLp);
        root.requestLayout();
    }

    private void placeGuideBottom(final Point anchor, final int guideLayout) {
        Logger.info("FloatingWindow", "anchor = " + anchor);
        final View root = LayoutInflater.from(context).inflate(guideLayout, null);
        container.addView(root, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Deferred with post so guide_layout has been measured and getHeight is not 0. With a
        // 1080x1920 screen, anchor (900, 1500), a 60 px bitmap and a guide 200 px tall,
        // rightMargin is 180 + 15 = 195 and bottomMargin is 420 − 100 = 320, which centers the
        // guide vertically on the anchor.
        container.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout delayed = root.findViewById(R.id.guide_layout);
                FrameLayout.LayoutParams delayedLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                delayedLp.gravity = Gravity.BOTTOM;
                ImageView arrow = root.findViewById(R.id.arrow);
                BitmapDrawable bd = (BitmapDrawable) arrow.getDrawable();
                int screenRightMargin = WindowUtils.getScreenWidth(context) - anchor.x;
                delayedLp.rightMargin = screenRightMargin + bd.getBitmap().getWidth() / 4;
                delayedLp.bottomMargin = WindowUtils.getScreenHeight(context) - anchor.y - delayed.getHeight() / 2;
                delayed.setLayoutParams(delayedLp);
                root.requestLayout();
            }
        });
    }

    /**
     * The arrow is centered on the anchor's x at once. The text's position needs measured sizes,
     * so it is computed in a posted runnable.
     */
    private void placeTextGuidance(final Point anchor, int guidanceLayout) {
        Logger.info("FloatingWindow", "anchor = " + anchor);
        View root = LayoutInflater.from(context).inflate(guidanceLayout, null);
        container.addView(root);
        final ImageView arrow = root.findViewById(R.id.arrow);
        final BitmapDrawable bd = (BitmapDrawable) arrow.getDrawable();
        RelativeLayout.LayoutParams guidanceLp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        guidanceLp.leftMargin = anchor.x - bd.getBitmap().getWidth() / 2;
        arrow.setLayoutParams(guidanceLp);
        final TextView text = root.findViewById(R.id.text);
        // The bitmap width read here comes from the originally inflated drawable, even after
        // setImageResource below swaps the image.
        container.post(new Runnable() {
            @Override
            public void run() {

                int arrowHeight = arrow.getHeight();
                int textHeight = text.getHeight();
                int textWidth = text.getWidth();

                int textMarginLeft = anchor.x - bd.getBitmap().getWidth() / 2;
                // Keeps the text on screen. On a 1080 px screen, anchor x 1000 and a 60 px bitmap
                // give 970; with text 300 px wide, 1270 ≥ 1080, so the margin becomes max(780, 0)
                // = 780.
                if (textMarginLeft + textWidth >= WindowUtils.getScreenWidth(context)) {
                    textMarginLeft = Math.max(WindowUtils.getScreenWidth(context) - textWidth,
                            0);
                }

                RelativeLayout.LayoutParams textLp = (RelativeLayout.LayoutParams) text.getLayoutParams();
                textLp.leftMargin = textMarginLeft;
                // Puts the text above the arrow, using the bitmap width as an extra gap. Anchor y
                // 150, text 100, arrow 60 and bitmap 60 give −70.
                textLp.topMargin = anchor.y - textHeight - arrowHeight - bd.getBitmap().getWidth();
                text.setLayoutParams(textLp);
                // If the text would start at or above the top edge, the arrow switches to the up
                // image and is pinned 60 px (bitmap width) below the anchor, and the text moves
                // below the arrow. In the example, the arrow's topMargin becomes 210.
                if (textLp.topMargin <= 0) {
                    arrow.setImageResource(R.drawable.durec_float_window_guidance_arrow_up);
                    RelativeLayout.LayoutParams guidanceLp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
                    guidanceLp.removeRule(RelativeLayout.BELOW);
                    guidanceLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    guidanceLp.topMargin = anchor.y + bd.getBitmap().getWidth();
                    guidanceLp.bottomMargin = 0;
                    arrow.setLayoutParams(guidanceLp);

                    RelativeLayout.LayoutParams textLp2 = (RelativeLayout.LayoutParams) text.getLayoutParams();
                    textLp2.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    textLp2.addRule(RelativeLayout.BELOW, R.id.arrow);
                    textLp2.topMargin = textLp2.bottomMargin;
                    text.setLayoutParams(textLp2);
                }
            }
        });
    }

    /**
     * Aligns the arrow's center with the anchor's x, measured from the right edge as in
     * placeArrowBottomRight, with its top edge at the anchor's y.
     */
    private void placeArrowTopRight(Point anchor, int guideLayout) {
        Logger.info("FloatingWindow", "anchor = " + anchor);
        View root = LayoutInflater.from(context).inflate(guideLayout, null);
        container.addView(root);
        ImageView arrow = root.findViewById(R.id.arrow);
        RelativeLayout.LayoutParams guideLp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        BitmapDrawable bd = (BitmapDrawable) arrow.getDrawable();
        guideLp.rightMargin = WindowUtils.getScreenWidth(context) - anchor.x - bd.getBitmap().getWidth() / 2;
        guideLp.topMargin = anchor.y;
        arrow.setLayoutParams(guideLp);
        root.requestLayout();
    }
}
