package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.center;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;

import java.util.Locale;

/**
 * The round record button that floats over other apps. Idle it shows the record icon; during a
 * session it shows the LittleFloatingView dot, which blinks while paused, and, when expanded, the
 * elapsed time. Display mode is a View visibility: 0 shows the button, 4 hides it.
 */
public class CenterFloatingWindow extends DragFloatingWindow {
    private final FrameLayout root;
    private final ImageView recordIcon;
    private final LittleFloatingView dotView;
    private final TextView timeView;
    private boolean expanded;
    private boolean session;
    private long shownSeconds = -1;

    public CenterFloatingWindow(Context context) {
        super(context);
        int size = context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
        setWidth(size);
        setHeight(size);

        root = new FrameLayout(context);
        root.setBackgroundResource(R.drawable.durec_float_center_bg_selector);
        FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        recordIcon = new ImageView(context);
        recordIcon.setImageResource(R.drawable.durec_float_center_rec_selector);
        root.addView(recordIcon, center);
        dotView = new LittleFloatingView(context);
        dotView.setVisibility(View.GONE);
        root.addView(dotView, new FrameLayout.LayoutParams(center));
        timeView = new TextView(context);
        timeView.setTextColor(0xFFFFFFFF);
        timeView.setVisibility(View.GONE);
        root.addView(timeView, new FrameLayout.LayoutParams(center));
        setContentView(root);
    }

    @Override
    protected String getReportName() {
        return "CenterFloatingWindow";
    }

    public View getView() {
        return root;
    }

    public void setClickListener(View.OnClickListener listener) {
        root.setOnClickListener(listener);
    }

    public void setContentVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    public boolean isContentVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        root.postDelayed(runnable, delayMillis);
    }

    public void relayout() {
        refresh();
    }

    public ViewPropertyAnimator animate() {
        return root.animate();
    }

    public void setAlpha(float alpha) {
        root.setAlpha(alpha);
    }

    public float getAlpha() {
        return root.getAlpha();
    }

    /**
     * Idle look: the record icon, no dot, no time.
     */
    public void setRecordingState() {
        session = false;
        recordIcon.setVisibility(View.VISIBLE);
        dotView.setVisibility(View.GONE);
        updateTimeVisibility();
    }

    /**
     * Session look (recording or paused): the dot in place of the record icon.
     */
    public void setPausedState() {
        session = true;
        recordIcon.setVisibility(View.GONE);
        dotView.setVisibility(View.VISIBLE);
        updateTimeVisibility();
    }

    public void setAnimating(boolean animating) {
        if (animating) {
            dotView.startBlink();
        } else {
            dotView.stopBlink();
        }
    }

    /**
     * Shows the elapsed time as mm:ss; the text changes only when the second changes or force is
     * set.
     */
    public void setElapsed(long elapsedMillis, boolean force) {
        long seconds = elapsedMillis / 1000;
        if (force || seconds != shownSeconds) {
            shownSeconds = seconds;
            timeView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        }
    }

    /**
     * Collapsed (the "shape" form) or restored, the button is put back on screen if a screenshot,
     * a recording or an adsorb took it off; FloatingWindowManager brings it back this way.
     */
    public void collapse() {
        expanded = false;
        updateTimeVisibility();
        showIfHidden();
    }

    public void restore() {
        expanded = true;
        updateTimeVisibility();
        showIfHidden();
    }

    private void showIfHidden() {
        if (!isShowing()) {
            show();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void updateTimeVisibility() {
        boolean showTime = expanded && session;
        timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
        if (session) {
            dotView.setVisibility(showTime ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A short grow-and-back animation that draws the eye to the button.
     */
    public void pulse() {
        root.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                root.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
            }
        }).start();
    }

    /**
     * Back to the idle look after a recording ends.
     */
    public void reset() {
        setAnimating(false);
        setRecordingState();
        collapse();
        setElapsed(0, true);
    }
}
