/*
 * Shows a numeric countdown in a small centred overlay window that ignores touch and focus, so the
 * apps beneath stay usable. start adds the view to the WindowManager, shows the first number with
 * a grow-in animation and schedules tickTask. Each tick lowers the count and fades the old number
 * out, and the end of that fade shows the new number. When the count reaches zero, or stop is
 * called, the view is removed and the listener is told the countdown has finished. The running
 * flag guards adding and removing the window, so repeated start or stop calls do not add it or
 * remove it twice.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * A view does countdown.
 */
public class CountdownView extends FrameLayout {
    private CountdownListener listener;
    private TextView countText;
    private Animation scaleAnimation;
    private Animation fadeAnimation;

    /**
     * True while the view is meant to be attached to the window. tickTask does nothing once this
     * is false, so a tick that was already posted cannot bring a stopped countdown back.
     */
    private boolean running = false;
    /**
     * Number currently displayed. tickTask decrements it before deciding whether to continue.
     */
    private int remaining = 0;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    public CountdownView(Context context) {
        super(context);
        this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = createLayoutParams();

        initViews();
        initAnimations();
    }

    private void fadeOut() {
        countText.startAnimation(fadeAnimation);
    }

    private void showCount() {
        countText.setText(String.valueOf(remaining));
        countText.startAnimation(scaleAnimation);
    }

    /**
     * Builds a square window, durec_countdown_size pixels on each side, centred on screen. The
     * not-focusable and not-touchable flags let key and touch events pass through to whatever is
     * underneath while the numbers show.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.type = PermissionHelperProvider.getInstance().getWindowType(getContext());
        p.format = PixelFormat.RGBA_8888;
        p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        p.width = getResources().getDimensionPixelSize(R.dimen.durec_countdown_size);
        p.height = getResources().getDimensionPixelSize(R.dimen.durec_countdown_size);
        p.gravity = Gravity.CENTER;
        p.windowAnimations = R.style.durec_common_dialog_anim;
        return p;
    }

    private void initViews() {
        countText = new FontTextView(getContext());
        Resources res = getResources();
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.durec_countdown_text_size));
        int radius = res.getDimensionPixelSize(R.dimen.durec_countdown_shadow_radius);
        // The shadow is offset by the radius horizontally and by twice the radius vertically. For
        // example, a radius of 4 px gives a shadow 4 px to the right and 8 px down.
        countText.setShadowLayer(radius, radius, radius * 2, res.getColor(R.color.durec_shadow_color));
        countText.setTextColor(getResources().getColor(R.color.durec_colorPrimary));
        countText.setGravity(Gravity.CENTER);
        countText.setAlpha(0.8f);
        addView(countText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initAnimations() {
        // Grows the digit from nothing to full size around its own centre over 500 ms. On each
        // later tick the 200 ms fade below runs first, and its end callback swaps in the next
        // number.
        scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.50f, Animation.RELATIVE_TO_SELF, 0.50f);
        scaleAnimation.setDuration(500);
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(200);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showCount();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Starts count down from the given number.
     */
    public synchronized void start(int second) {
        // Only the first start attaches the window. Calling start again while running just
        // restarts the count from the new value. Any exception from addView is caught and ignored.
        if (!running) {
            running = true;
            countText.clearAnimation();
            countText.setVisibility(VISIBLE);
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
            }
        }
        this.remaining = second;
        // Removing any pending tick first keeps two tick chains from running at once when start is
        // called mid-countdown. Trace for start(3): 3 shows at once, the tick at 800 ms shows 2,
        // the tick at 1800 ms shows 1, and at 2800 ms the count reaches 0 and stop runs. start(0)
        // shows 0 and stops at 800 ms.
        ThreadUtils.removeCallbacks(tickTask);
        showCount();
        ThreadUtils.postDelayed(tickTask, 800);
    }

    /**
     * Stops the count down.
     */
    public synchronized void stop() {
        if (running) {
            running = false;
            countText.clearAnimation();
            countText.setVisibility(GONE);
            try {
                windowManager.removeView(this);
            } catch (Exception e) {
            }
        }
        // The listener is notified on every stop call, even when the countdown was not running.
        ThreadUtils.removeCallbacks(tickTask);
        if (listener != null) {
            listener.onFinished();
        }
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The count is decremented before it is tested, so 0 is never shown after the initial
            // number, and reaching 0 or below ends the countdown.
            remaining--;
            if (remaining > 0) {
                fadeOut();
                ThreadUtils.postDelayed(this, 1000);
            } else {
                stop();
            }
        }
    };

    public interface CountdownListener {
        public void onFinished();
    }
}
