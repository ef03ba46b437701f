/*
 * Draggable floating window that shows either an avatar, an icon or the running live time in a
 * full centre layout, or, when collapsed, a half layout with a coloured status icon rotated to
 * face its edge. avatarShown is the shared switch: it decides the card padding, which image comes
 * back after onDetached, and whether shrink and restore scale the centre layout to 0.8 or keep it
 * at full size. Scale changes pivot on the docked edge via getTargetPoint, so the layout shrinks
 * toward that edge.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.GlideCacheKey;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class LiveFloatCenterView extends DragFloatingWindow {
    private View rootView;
    /**
     * Set by showAvatar and cleared by showIcon; it selects the avatar or icon behaviour in
     * showTime, onDetached, shrink and restore.
     */
    private boolean avatarShown = false;
    // 1 = good, 2 = bad, 3 = no data
    private int status = 1;
    private ImageView avatarView;
    private ImageView iconView;
    private TextView liveTimeView;
    private View centerLayout;
    private View halfLayout;
    private ImageView halfIconView;
    private CardView cardView;
    /**
     * While blinking is on, blinkCounter counts time updates to alternate between showing and
     * blanking the text.
     */
    private boolean blinking;
    private long blinkCounter;

    public LiveFloatCenterView(Context context) {
        super(context);
        rootView = createRootView();
        setContentView(rootView);
        findViews();
        initLiveTime();
        initHalf();

        // The window is square, with both sides taken from one dimension resource.
        int windowSize = this.context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
        setWidth(windowSize);
        setHeight(windowSize);
    }

    private void findViews() {
        centerLayout = content.findViewById(R.id.durec_livefloat_center_layout_full);
        iconView = content.findViewById(R.id.durec_livefloat_center_iconview);
        avatarView = content.findViewById(R.id.durec_livefloat_center_avatar_icon);
        cardView = content.findViewById(R.id.durec_livefloat_center_cardView);
    }

    public void showAvatar(String url, int defaultIconResId) {
        avatarShown = true;
        avatarView.setVisibility(View.VISIBLE);
        // The current drawable is read before any change so it can serve as the placeholder while
        // a new URL loads.
        Drawable drawable = avatarView.getDrawable();
        iconView.setVisibility(View.INVISIBLE);
        cardView.setContentPadding(0, 0, 0, 0);
        // An empty URL shows the default icon directly without starting a load; a failed load also
        // falls back to the default icon.
        if (TextUtils.isEmpty(url)) {
            avatarView.setImageResource(defaultIconResId);
        } else {
            if (drawable != null) {
                ImageLoader.with(context).load(url).placeholder(drawable).signature(new GlideCacheKey(url)).error(defaultIconResId).into(avatarView);
            } else {
                ImageLoader.with(context).load(url).placeholder(defaultIconResId).error(defaultIconResId).into(avatarView);
            }
        }

    }

    public void showIcon(int resource) {
        avatarShown = false;
        // The icon gets 2 dp of card padding, while an avatar fills the card with zero padding.
        int padding = dpToPx(2);
        cardView.setContentPadding(padding, padding, padding, padding);
        iconView.setImageResource(resource);
        iconView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.INVISIBLE);
        liveTimeView.setVisibility(View.INVISIBLE);
        // If already expanded, expanding again re-pivots on the current edge, resets the 0.8 scale
        // and snaps to the edge.
        if (isExpanded()) {
            expand();
        }
    }

    private void initLiveTime() {
        liveTimeView = content.findViewById(R.id.durec_livefloat_live_time);
        resetTime();
    }

    private void initHalf() {
        halfLayout = content.findViewById(R.id.durec_livefloat_center_layout_half);
        halfLayout.setVisibility(View.INVISIBLE);
        halfIconView = content.findViewById(R.id.durec_livefloat_half_imageview);
    }

    public void resetTime() {
        liveTimeView.setText(TimeUtil.formatDuration(0));
    }

    public void showTime() {
        // Switching from an avatar to the time applies the same 2 dp padding the icon uses.
        if (avatarShown) {
            int padding = dpToPx(2);
            cardView.setContentPadding(padding, padding, padding, padding);
        }
        iconView.setVisibility(View.INVISIBLE);
        avatarView.setVisibility(View.INVISIBLE);
        liveTimeView.setVisibility(View.VISIBLE);
    }

    public void onDetached() {
        // Brings back whichever image was last chosen, avatar or icon, and blanks and hides the
        // time.
        if (avatarShown) {
            cardView.setContentPadding(0, 0, 0, 0);
            avatarView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }
        liveTimeView.setText("");
        liveTimeView.setVisibility(View.INVISIBLE);
    }

    public void updateTime(final long time) {
        // The expanded and visible check happens at call time, not inside the posted task, so
        // updates made while collapsed or with the time hidden are dropped.
        if (isExpanded() && liveTimeView.getVisibility() == View.VISIBLE) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (liveTimeView != null) {
                        if (blinking) {
                            // shown for three updates, hidden for the next three
                            if (blinkCounter % 6 < 3) {
                                liveTimeView.setText(TimeUtil.formatDuration(time));
                            } else {
                                liveTimeView.setText("");
                            }
                            blinkCounter++;
                        } else {
                            liveTimeView.setText(TimeUtil.formatDuration(time));
                        }
                    }
                }
            });
        }
    }

    public View reportMoveEvent() {
        return rootView;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
    }

    private View createRootView() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.durec_livefloat_window_center_view, null);
        rootView.setBackgroundColor(4096);
        rootView.setClickable(true);
        return rootView;
    }

    @Override
    protected DragContainer createContainer(Context context) {
        return new DragContainer(context);
    }

    public void updatePosition() {
        // Collapsed form: the centre layout is hidden and the half layout shows, rotated so its
        // status icon faces the docked edge.
        content.setVisibility(View.VISIBLE);
        centerLayout.setVisibility(View.INVISIBLE);
        halfLayout.setVisibility(View.VISIBLE);

        halfLayout.setRotation(getRotationAngle());
        setMargin(0);
        show();
    }

    public void shrink() {
        // Without an avatar, shrinking is the same as expand, which already scales to 0.8.
        if (!avatarShown) {
            expand();
        } else {
            // restore first resets the avatar to full scale, then the 200 ms animation scales it
            // to 0.8 around the edge pivot.
            restore();
            Point point = getTargetPoint();
            centerLayout.setPivotX(point.x);
            centerLayout.setPivotY(point.y);
            centerLayout.animate().scaleX(0.8f).scaleY(0.8f).setDuration(200).start();
            setMargin(0);
            snapToEdge();
        }
    }

    public void expand() {
        expandFrom(true, true);
    }

    public void expandFrom(boolean setMargin, boolean fromTargetPoint) {
        content.setVisibility(View.VISIBLE);
        centerLayout.setVisibility(View.VISIBLE);

        // With fromTargetPoint false the pivot is the window centre; for a 100 by 100 window that
        // is (50, 50).
        if (fromTargetPoint) {
            Point point = getTargetPoint();
            centerLayout.setPivotX(point.x);
            centerLayout.setPivotY(point.y);
        } else {
            centerLayout.setPivotX(getWidth() / 2);
            centerLayout.setPivotY(getHeight() / 2);
        }
        // The 0.8 scale is set at once, with no animation, unlike the animated shrink of an
        // avatar.
        centerLayout.setScaleX(0.8f);
        centerLayout.setScaleY(0.8f);

        halfLayout.setVisibility(View.INVISIBLE);

        setMargin(0);
        show();
        // Only when setMargin is true does the window also snap to its edge after showing;
        // otherwise it stays where it is.
        if (setMargin) {
            setMargin(0);
            snapToEdge();
        }
    }

    public void setBlinking(boolean blinking) {
        this.blinking = blinking;
        // Resetting the counter makes each new blink cycle start in the visible phase.
        blinkCounter = 0;
    }

    // Pivot on the edge the window is docked to
    private Point getTargetPoint() {
        Point point = new Point();
        // For a 100 by 100 window docked right the pivot is (100, 50); a direction outside 0 to 3
        // leaves it at (0, 0).
        switch (getEdgeDirection()) {
            case 1: // left
                point.x = 0;
                point.y = getHeight() / 2;
                break;
            case 2: // right
                point.x = getWidth();
                point.y = getHeight() / 2;
                break;
            case 0: // top
                point.x = getWidth() / 2;
                point.y = 0;
                break;
            case 3: // bottom
                point.x = getWidth() / 2;
                point.y = getHeight();
                break;
        }
        return point;
    }

    public void restore() {
        restore(false);
    }

    public void restore(boolean fromLeft) {
        // Without an avatar this expands in place without snapping, pivoting on the window centre
        // when fromLeft is true and on the edge otherwise; with an avatar the centre layout
        // returns to full scale.
        if (!avatarShown) {
            expandFrom(false, !fromLeft);
        } else {
            content.setVisibility(View.VISIBLE);
            centerLayout.setVisibility(View.VISIBLE);

            centerLayout.setScaleX(1f);
            centerLayout.setScaleY(1f);

            halfLayout.setVisibility(View.INVISIBLE);
            setMargin(0);
            show();
        }
    }

    public void setStatus(int status) {
        // The icon is redrawn only when the value differs from the stored one, so repeated reports
        // of the same status load no image.
        if (status != this.status) {
            updateStatusIcon(status);
        }
        this.status = status;
    }

    private void updateStatusIcon(int status) {
        switch (status) {
            case 1:
                halfIconView.setImageResource(R.drawable.durec_livefloat_half_green);
                Logger.info("LiveFloatCenterView", "float status good");
                break;
            case 2:
                halfIconView.setImageResource(R.drawable.durec_livefloat_half_yellow);
                Logger.info("LiveFloatCenterView", "float status bad");
                break;
            case 3:
                halfIconView.setImageResource(R.drawable.durec_livefloat_half_red);
                Logger.info("LiveFloatCenterView", "float status nodata");
                break;
            // Any code other than 1, 2 or 3 shows the same red icon as no data.
            default:
                halfIconView.setImageResource(R.drawable.durec_livefloat_half_red);
                Logger.info("LiveFloatCenterView", "float status default");
                break;
        }
    }

    private int dpToPx(float dpValue) {
        // Converts using the display density and rounds to the nearest pixel; for example 2 dp at
        // density 3.0 gives 6 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics()));
    }

    /**
     * True while the full centre layout is shown.
     */
    public boolean isExpanded() {
        return centerLayout.getVisibility() == View.VISIBLE;
    }

    public View getView() {
        return rootView;
    }

    public boolean isHalfShown() {
        return halfLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * This and the following accessors act on content, the window's content view, rather than on
     * rootView.
     */
    public boolean isClickable() {
        return content.isClickable();
    }

    public void setClickable(boolean clickable) {
        this.content.setClickable(clickable);
    }

    public boolean isShown() {
        return content.isShown();
    }

    public void setVisibility(int visibility) {
        this.content.setVisibility(visibility);
    }

    public void postDelayedRun(Runnable action, int delayMillis) {
        content.postDelayed(action, delayMillis);
    }

    public ViewPropertyAnimator animateView() {
        return content.animate();
    }

    public void setAlpha(float alpha) {
        this.content.setAlpha(alpha);
    }

    public float getAlpha() {
        return content.getAlpha();
    }

    @Override
    protected void reportShow() {
        super.reportShow();
    }

    @Override
    protected String getReportName() {
        return "";
    }

    public void onScreenOrientationChanged(Configuration newConfig) {
        Logger.info("LiveFloatCenterView", "setScreenOrientation:");
        // The new configuration is not read; the window is moved back to an edge, and the half
        // layout is rotated again only after that move ends, since the edge it sits on may have
        // changed.
        adsorbToEdge(new MoveEndListener() {
            @Override
            public void onMoveEnd() {
                halfLayout.setRotation(getRotationAngle());
            }
        });
    }
}
