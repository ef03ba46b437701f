/*
 * Shows a guidance bubble in a floating window that covers the screen. showAt places the text
 * bubble near a given point, and setMessage sets its text, shows the window and starts a 5-second
 * auto-dismiss timer. A tap anywhere or the timer closes the window, every dismiss cancels the
 * pending timer, and the listener is told through onShown once the window has been dismissed.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class RewardGuidePopup extends FloatingWindow {

    public interface Listener {
        void onShown(RewardGuidePopup view);
    }

    private Handler handler;
    private Runnable autoDismissTask;
    private TextView textView;
    private Listener listener;

    public RewardGuidePopup(Context context) {
        super(context);
        handler = new Handler();
        View view = LayoutInflater.from(this.context).inflate(R.layout.durec_live_reward_guidance_layout, null);
        setContentView(view);
        setWidth(-1);
        setHeight(-1);
        // A tap anywhere in the window closes it; clearing autoDismissTask makes the next
        // scheduleAutoDismiss build a new task.
        content.setOnClickListener(v -> {
            dismiss();
            if (autoDismissTask != null) {
                handler.removeCallbacks(autoDismissTask);
                autoDismissTask = null;
            }
        });

        textView = view.findViewById(R.id.live_reward_guidance_text);
    }


    /**
     * Sets the bubble position and calls refresh, but not show. The text view's layout params must
     * be FrameLayout params, or the cast fails. The bubble goes at x minus the x offset and y plus
     * the y offset: with x=300, y=100 and offsets of 40 and 12 px, leftMargin is 260 and topMargin
     * is 112.
     */
    public void showAt(int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        Resources res = content.getResources();
        int xOffset = res.getDimensionPixelOffset(R.dimen.durec_live_reward_guidance_bubble_offset_x);
        int yOffset = res.getDimensionPixelSize(R.dimen.durec_live_reward_guidance_bubble_offset_y);
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.leftMargin = x - xOffset;
        params.topMargin = yOffset + y;
        textView.setLayoutParams(params);
        refresh();
    }

    @Override
    protected String getReportName() {
        return "直播打赏按钮引导";
    }

    @Override
    protected int getWindowType() {
        return 2;
    }

    @Override
    protected int getDefaultFlags() {
        return super.getDefaultFlags() | 0x400;
    }

    @Override
    public void dismiss() {
        cancelAutoDismiss();
        super.dismiss();
    }

    public void setMessage(int messageId) {
        scheduleAutoDismiss();
        textView.setText(messageId);
        super.show();
    }

    @Override
    protected void onDismissed() {
        // The listener is notified here, after the superclass has handled the dismissal.
        super.onDismissed();
        if (listener != null) {
            listener.onShown(this);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * One runnable is reused, and removing it before posting keeps a single timer pending. Each
     * setMessage therefore restarts the countdown: messages at 0 s and 3 s close the window at 8
     * s.
     */
    private void scheduleAutoDismiss() {
        if (autoDismissTask == null) {
            autoDismissTask = () -> {
                Logger.info("FloatingWindow", "auto dismiss");
                handler.removeCallbacks(autoDismissTask);
                dismiss();
            };
        }
        handler.removeCallbacks(autoDismissTask);
        handler.postDelayed(autoDismissTask, 5000);
    }

    private void cancelAutoDismiss() {
        // The null checks let dismiss run before any message has scheduled a timer.
        if (handler != null && autoDismissTask != null) {
            handler.removeCallbacks(autoDismissTask);
        }
    }

}
