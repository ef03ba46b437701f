/*
 * Draws a small floating tab that shows a comment count and slides between a tucked position,
 * where only its arrow strip stays on screen, and an open position derived from the comment box
 * dimensions. Each tap toggles expanded, flips the arrows, tells the expand listener and runs a
 * 100 ms slide that moves the window by setX and refresh on every frame. The first show opens the
 * panel and arms a five-second timer that closes it again unless the user taps first. dismiss
 * pauses that timer and show resumes it, and orientation changes made during a slide are applied
 * when it ends.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class HistoricalPanelFloatingWindow extends FloatingWindow implements View.OnClickListener {
    private TextView countText;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private boolean portrait;
    /**
     * Landscape X of the open position: screen width minus the comment box width, the arrow
     * margin, windowY and the arrow width, for example 1920 - 600 - 10 - 40 - 30 = 1240.
     */
    private int collapsedX;
    /**
     * Portrait X of the open position: the comment window's X inset less the arrow margin.
     */
    private int expandedOffset;
    private int windowY;
    private int statusBarHeight;
    private boolean expanded = false;
    /**
     * True from animateExpand starting until its end callback; setPortrait defers its refresh
     * while this is set.
     */
    private boolean animating;
    private boolean pendingLayout;
    private int arrowMargin;
    private int arrowWidth;
    /**
     * Width left on screen when tucked: the arrow plus its margin.
     */
    private int arrowTotal;
    private LinearLayout panelLayout;
    private Drawable panelBackground;
    private OnPanelExpandListener expandListener;
    private boolean firstTime = true;
    /**
     * Auto-close timer from the first show; it is separate from the local animator of the same
     * name in animateExpand.
     */
    private ValueAnimator slideAnimator;
    /**
     * Set when a tap arrives while the timer is live, so the timer's end callback does not toggle
     * the panel again.
     */
    private boolean userInteracted;

    public interface OnPanelExpandListener {
        void onExpandChanged(boolean expand);
    }

    public HistoricalPanelFloatingWindow(Context context) {
        super(context);
        setWidth(this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_width));
        setHeight(this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_height));
        arrowMargin = this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_panel_arrow_margin);
        portrait = DeviceUtils.getScreenWidth(this.context) < DeviceUtils.getScreenHeight(this.context);
        expandedOffset = this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_x) - arrowMargin;
        windowY = this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_y);
        statusBarHeight = DeviceUtils.getStatusBarHeight(this.context);
        arrowWidth = this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_panel_arrow_width);
        arrowTotal = arrowWidth + arrowMargin;

        // The layout must exist before updateArrows touches the icons.
        setContentView(createLayout());
        updatePosition();
        updateArrows();
        setMargin(-getWidth());
    }

    private View createLayout() {
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.durec_live_historical_comment_panel, null);
        countText = contentView.findViewById(R.id.live_comment_counts_horizontal);
        leftIcon = contentView.findViewById(R.id.live_historical_comment_icon_horizontal_left);
        rightIcon = contentView.findViewById(R.id.live_historical_comment_icon_horizontal_right);
        panelLayout = contentView.findViewById(R.id.live_historical_comment_display_panel_horizontal);
        panelBackground = panelLayout.getBackground();
        panelLayout.setOnClickListener(this);
        setCount(0);
        return contentView;
    }

    public void setCount(int count) {
        countText.setText(context.getString(R.string.durec_comment_counts, String.valueOf(count)));
    }

    /**
     * Portrait tucks against the left edge (X = -width + arrowTotal) and landscape against the
     * right edge (X = screen width - arrowTotal). collapsedX is recomputed on every call because
     * it depends on the current screen width.
     */
    private void updatePosition() {
        if (portrait) {
            setX(expanded ? expandedOffset : -getWidth() + arrowTotal);
            setY(DeviceUtils.getScreenHeight(context) - getHeight() - windowY);
        } else {
            collapsedX = DeviceUtils.getScreenWidth(context)
                    - context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_width)
                    - arrowMargin - windowY - arrowWidth;
            setX(expanded ? collapsedX : DeviceUtils.getScreenWidth(context) - arrowTotal);
            setY(statusBarHeight);
        }
    }

    /**
     * Portrait shows the left arrow when open and the right arrow when tucked; landscape does the
     * reverse.
     */
    private void updateArrows() {
        if (portrait) {
            leftIcon.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            rightIcon.setVisibility(!expanded ? View.VISIBLE : View.INVISIBLE);
        } else {
            leftIcon.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
            rightIcon.setVisibility(!expanded ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Position and arrows update at once, but the window refresh waits for a running slide to end,
     * where pendingLayout reapplies the position.
     */
    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        updatePosition();
        updateArrows();
        if (!animating) {
            refresh();
        } else {
            pendingLayout = true;
        }
    }

    @Override
    protected String getReportName() {
        return "LivePanelFloatingWindow";
    }

    @Override
    public void show() {
        super.show();
        if (firstTime) {
            firstTime = false;
            // performClick goes through onClick and opens the panel. The timer is created after
            // this click, so the click is not counted as user interaction.
            panelLayout.performClick();
            // Collapse the panel again after a while unless the user has tapped it
            slideAnimator = ValueAnimator.ofInt(0, 5);
            slideAnimator.setDuration(5000);
            // If the five seconds end without a tap, a second performClick closes the panel; that
            // click also clears the timer in onClick.
            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!userInteracted) {
                        panelLayout.performClick();
                    }
                }
            });
            slideAnimator.start();
        } else if (slideAnimator != null) {
            // Continues a timer that dismiss paused.
            slideAnimator.resume();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // A pending auto-collapse waits while hidden and goes on at the next show.
        if (slideAnimator != null) {
            slideAnimator.pause();
        }
        // The listener is dropped on every dismiss, so the owner must set it again before the next
        // show.
        expandListener = null;
    }

    /**
     * The argument is the inverse of the new expanded state: false slides from the tucked X to the
     * open X, and true slides back. Clicks are disabled for the 100 ms so a second slide cannot
     * start during one.
     */
    private void animateExpand(final boolean expand) {
        int startX;
        int endX;
        if (portrait) {
            startX = expand ? expandedOffset : -getWidth() + arrowTotal;
            endX = expand ? -getWidth() + arrowTotal : expandedOffset;
        } else {
            startX = expand ? collapsedX : DeviceUtils.getScreenWidth(context) - arrowTotal;
            endX = expand ? DeviceUtils.getScreenWidth(context) - arrowTotal : collapsedX;
        }
        ValueAnimator slideAnimator = ValueAnimator.ofInt(startX, endX);
        slideAnimator.setInterpolator(new AccelerateInterpolator());
        slideAnimator.setDuration(100);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setX((Integer) animation.getAnimatedValue());
                refresh();
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Applies an orientation change that arrived during the slide.
                if (pendingLayout) {
                    pendingLayout = false;
                    updatePosition();
                    refresh();
                }
                if (portrait) {
                    rightIcon.setVisibility(expand ? View.VISIBLE : View.INVISIBLE);
                    countText.setVisibility(expand ? View.INVISIBLE : View.VISIBLE);
                    leftIcon.setVisibility(!expand ? View.VISIBLE : View.INVISIBLE);
                } else {
                    rightIcon.setVisibility(expand ? View.INVISIBLE : View.VISIBLE);
                    countText.setVisibility(expand ? View.INVISIBLE : View.VISIBLE);
                    leftIcon.setVisibility(expand ? View.VISIBLE : View.INVISIBLE);

                }

                // With the argument true the panel background is cleared; with false the saved
                // drawable is put back.
                if (expand) {
                    panelLayout.setBackgroundResource(0);
                } else {
                    panelLayout.setBackground(panelBackground);
                }
                panelLayout.setClickable(true);
            }

        });
        panelLayout.setClickable(false);
        slideAnimator.start();
        animating = true;
    }

    @Override
    public void onClick(View v) {
        if (v == panelLayout) {
            // The flag must be set before cancel, because cancel runs the timer's end callback,
            // which has to see userInteracted and skip its own click.
            if (slideAnimator != null) {
                userInteracted = true;
                slideAnimator.cancel();
                slideAnimator = null;
            }
            expanded = !expanded;
            updateArrows();
            if (expandListener != null) {
                expandListener.onExpandChanged(expanded);
            }
            // animateExpand receives the previous state, not the new one.
            boolean expand = !expanded;
            animateExpand(expand);

            // Every tap, whether opening or closing, logs a view for these three platforms; other
            // platforms log nothing.
            if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
                LiveEventLogger.logCommentsShown("YouTube");
            } else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
                LiveEventLogger.logCommentsShown("Facebook");
            } else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
                LiveEventLogger.logCommentsShown("Twitch");
            }
        }
    }

    public void setExpandListener(OnPanelExpandListener listener) {
        expandListener = listener;
    }
}
