/*
 * Shows an overlay with a circular progress indicator, a text label and a cancel button, and
 * consumes the touches that reach it so views beneath cannot be used while it is up. The public
 * progress, text, show and hide calls all go through runOnMainThread, so they may be made from a
 * worker thread. Each time the view becomes VISIBLE, the progress goes back to 0 and cancel is
 * enabled again. A cancel tap calls the registered listener and then disables the button until the
 * next show.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.CircleProgressView;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class VideoEditProgressView extends FrameLayout {
    /**
     * Kept for the screen-size lookups and the Activity check in applyNavBarMargin.
     */
    private Context context;
    private CircleProgressView circleProgress;
    private TextView progressText;
    private OnClickListener cancelListener;
    private View cancelButton;

    public VideoEditProgressView(Context context) {
        this(context, null);
    }

    public VideoEditProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.durec_share_cutting_layout, this);
        cancelButton = findViewById(R.id.share_cutting_cancel);
        circleProgress = findViewById(R.id.share_cutting_progress);
        progressText = findViewById(R.id.cutting_progress_text);

        // Disabled after forwarding so repeated taps cannot send more cancels;
        // setVisibility(VISIBLE) enables it again.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                cancelButton.setEnabled(false);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            circleProgress.setProgress(0);
            cancelButton.setEnabled(true);
        }
    }

    public void setProgressText(final int resId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(resId);
            }
        });
    }

    public void setProgress(final int progress) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                circleProgress.setProgress(progress);
            }
        });
    }

    public void show() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                applyNavBarMargin();
                setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Acts only for a fullscreen Activity. After the next layout pass, if the view's size differs
     * from the screen size in either direction, the view gets MATCH_PARENT params with a margin
     * equal to the navigation bar's y size. The margin goes at the bottom when hasNavigationBar is
     * true and at the right otherwise. The layout listener removes itself on its first call, so
     * each show adds one check.
     */
    private void applyNavBarMargin() {
        final int screenHeight = DeviceUtils.getScreenHeight(context);
        final int screenWidth = DeviceUtils.getScreenWidth(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (activity != null && DeviceUtils.isFullscreen(activity)) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (screenHeight != VideoEditProgressView.this.getHeight()
                            || screenWidth != VideoEditProgressView.this.getWidth()) {
                        FrameLayout.LayoutParams lp = new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT
                        );
                        Point size = DeviceUtils.getNavigationBarSize(getContext());

                        if (DeviceUtils.hasNavigationBar(getContext())) {
                            lp.bottomMargin = size.y;
                        } else {
                            lp.rightMargin = size.y;
                        }
                        setLayoutParams(lp);
                    }
                }
            });
        }
    }

    public void hide() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Call this method will also set the enabled state of cancel button to false If you want to reuse it, use the method setEnabled
     */
    public void clickCancel() {
        // Goes through the same handler as a tap, so the cancel listener also runs.
        cancelButton.performClick();
    }

    /**
     * On the main thread the runnable runs at once, before this call returns. From any other
     * thread it is posted and runs later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Replaces any earlier listener. Null is allowed, and a tap then only disables the button.
     */
    public void setOnCancelClickListener(OnClickListener onCancelClickListener) {
        this.cancelListener = onCancelClickListener;
    }
}
