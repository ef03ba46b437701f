/*
 * A full-screen floating window showing a guidance bubble. It closes on a tap anywhere, on back
 * press, or by itself five seconds after construction, because the auto-dismiss is scheduled in
 * the constructor rather than when the window is shown. updatePosition moves the bubble text
 * relative to a given point. The dismiss override cancels the pending auto-dismiss on every path.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class SubscribeGuidanceWindow extends FloatingWindow {
    private TextView guidanceText;
    private Runnable dismissTask;
    /**
     * A Handler made with the no-argument constructor binds to the constructing thread's Looper,
     * so the window must be built on a thread that has one.
     */
    private Handler handler = new Handler();

    public SubscribeGuidanceWindow(Context context) {
        super(context);

        View contentView = LayoutInflater.from(this.context).inflate(R.layout.durec_subscribe_guidance_layout, null);
        setContentView(contentView);

        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(FrameLayout.LayoutParams.MATCH_PARENT);

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss already removes the pending task; clearing the field here also stops the
                // null check in dismiss from passing again.
                dismiss();
                if (dismissTask != null) {
                    handler.removeCallbacks(dismissTask);
                    dismissTask = null;
                }
            }
        });

        guidanceText = contentView.findViewById(R.id.guidance_text);


        setTouchable(true);

        // Scheduled last, so the five seconds run from the end of construction.
        scheduleAutoDismiss();
    }

    @Override
    protected BackPressListener getBackPressListener() {
        return new BackPressListener() {
            @Override
            public void onBackPressed() {
                SubscribeGuidanceWindow.this.dismiss();
            }
        };
    }

    /**
     * Each call replaces dismissTask; the runnable removes itself before dismissing.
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

        // dismiss after 5s
        handler.postDelayed(dismissTask, 5 * 1000);
    }

    /**
     * Changes the existing layout params in place and does not call setLayoutParams.
     */
    public void updatePosition(float x, float y) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) guidanceText.getLayoutParams();

        Resources res = content.getResources();
        int iconSize = res.getDimensionPixelOffset(R.dimen.durec_live_reward_icon_size);
        int margin = res.getDimensionPixelSize(R.dimen.durec_live_reward_guidance_bubble_offset_y);

        // Places the bubble's right edge at x + iconSize from the left; for example, a screen
        // width of 1080, x of 900 and icon of 48 give a right margin of 132.
        lp.rightMargin = (int)(DeviceUtils.getScreenWidth(context) - x - iconSize);
        // The top sits the bubble offset below y; for example, an offset of 20 and y of 300 give
        // 320.
        lp.topMargin = (int)(margin + y);
    }

    @Override
    protected int getWindowType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    @Override
    protected String getReportName() {
        return SubscribeGuidanceWindow.class.getSimpleName();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Covers back press and outside callers as well as a tap, so a stale auto-dismiss never
        // fires after the window has closed.
        if (handler != null && dismissTask != null) {
            handler.removeCallbacks(dismissTask);
        }
    }
}
