/*
 * Non-focusable, full-width floating bubble with guidance text that places itself relative to an
 * anchor and closes after five seconds. The constructor builds the content inside a FrameLayout
 * and starts the auto-dismiss timer at once, so the five seconds count from construction, not from
 * showAt. showAt sizes the bubble's width from displayPos.x and places it at displayPos.y. After
 * layout it moves the bubble above the anchor, with a reversed background, when it would pass the
 * screen bottom. dismiss cancels the pending timer.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class RepairGuidancePopup extends FloatingWindow {

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper, which must
     * exist; the timer runs there.
     */
    private Handler handler = new Handler();

    private TextView guidanceText;

    private FrameLayout contentLayout;

    private Runnable dismissRunnable;

    public RepairGuidancePopup(Context context) {
        super(context);

        contentLayout = new FrameLayout(context);
        setContentView(contentLayout);

        // Full width, with height set by the content.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(false);

        View view = LayoutInflater.from(this.context).inflate(R.layout.durec_repair_guidance_layout, null);
        contentLayout.addView(view);

        guidanceText = view.findViewById(R.id.repair_guidance_view);

        scheduleAutoDismiss();
    }


    /**
     * Width is the bubble margin plus displayPos.x minus the text's left margin: margin 20, x 300
     * and leftMargin 40 give 280 px. refresh is called after each position change.
     */
    public void showAt(Point displayPos, final Point anchorPos) {
        FrameLayout.LayoutParams textLayoutParam = (FrameLayout.LayoutParams) guidanceText.getLayoutParams();
        textLayoutParam.width = context.getResources().getDimensionPixelSize(R.dimen.durec_repair_guidance_bubble_margin)
                + displayPos.x
                - textLayoutParam.leftMargin;

        guidanceText.setLayoutParams(textLayoutParam);

        setY(displayPos.y);

        refresh();

        // Posted so it runs after layout, when getLocationOnScreen and getHeight return real
        // values instead of zero.
        contentLayout.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                guidanceText.getLocationOnScreen(location);
                Point point = new Point(location[0], location[1]);

                // Move the bubble above the anchor when it would run off the bottom of the screen
                if (point.y + guidanceText.getHeight() >= WindowUtils.getScreenHeight(context)) {
                    guidanceText.setBackgroundResource(R.drawable.durec_repair_guidance_bg_reverse);
                    // Places the bubble's bottom edge at the anchor's y.
                    setY(anchorPos.y - guidanceText.getHeight());
                    refresh();
                }
            }
        });
    }

    private void scheduleAutoDismiss() {
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.info("FloatingWindow", "auto dismiss");
                // Both this runnable and dismiss remove the callback, so a dismiss here cannot
                // leave the timer pending.
                handler.removeCallbacks(dismissRunnable);
                dismiss();
            }
        };

        handler.postDelayed(dismissRunnable, 5000);
    }

    @Override
    protected String getReportName() {
        // Fixed name passed to FloatingWindow for reporting.
        return "再次修复视频引导";
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (handler != null && dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
    }
}
