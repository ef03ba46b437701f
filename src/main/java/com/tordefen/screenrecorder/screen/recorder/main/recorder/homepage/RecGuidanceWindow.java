/*
 * Full-screen floating window that shows the home-page record-button guidance layout and closes on
 * a tap or after five seconds. The constructor inflates the layout into a FrameLayout used as the
 * content, adds a tap-to-dismiss listener and schedules the timed dismiss on a Handler. Every
 * dismiss, whether from the tap, the timer or a caller, removes the pending runnable so the timer
 * does not fire after the window is gone.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.homepage;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

//首页录制按钮引导弹窗
public class RecGuidanceWindow extends FloatingWindow {

    private FrameLayout container;
    private TextView guidanceText;

    /**
     * Bound to the Looper of the thread that constructs the window, so construction must happen on
     * a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the pending auto-dismiss task. The tap handler sets it to null after removing it.
     */
    private Runnable dismissRunnable;

    public RecGuidanceWindow(Context context) {
        super(context);

        container = new FrameLayout(context);
        setContentView(container);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // A tap anywhere on the window's content closes it and cancels the timer.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(dismissRunnable != null) {
                    handler.removeCallbacks(dismissRunnable);
                    dismissRunnable = null;
                }
            }
        });

        View rootView = LayoutInflater.from(this.context).inflate(R.layout.durec_homerec_guidance_layout, null);
        container.addView(rootView);
        guidanceText = rootView.findViewById(R.id.homerec_guidance_text);

        // Scheduled in the constructor, so the five-second countdown starts when the window is
        // built, not when show is called.
        scheduleAutoDismiss();
    }

    private void scheduleAutoDismiss() {
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.info("FloatingWindow", "auto dismiss");
                handler.removeCallbacks(dismissRunnable);
                dismiss();
            }
        };

        // 5000 ms, so the window closes five seconds after construction unless a tap comes first.
        handler.postDelayed(dismissRunnable, 5000);
    }

    @Override
    protected String getReportName() {
        return "首页录制按钮引导";
    }

    @Override
    protected int getWindowType() {
        return 2;
    }

    @Override
    public void dismiss() {
        // The window is hidden first, then any still-pending timer task is removed.
        super.dismiss();

        if(handler != null && dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
    }

}
