/*
 * Plays a short full-screen animation over a captured screenshot: a semi-transparent cover fades
 * away while the screenshot image shrinks, dims and then slides up off the screen. show builds the
 * window on the application context, sets the bitmap, displays the window and dismisses it after
 * 700 ms, which matches the 400 ms plus 300 ms animator sequence. An optional end action runs 50
 * ms after the window is dismissed.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * Window which shows a animation after taking screenshot.
 */
public class ScreenshotAnimWindow extends FloatingWindow {
    /**
     * Private, so windows are created only through show. Both dimensions match the parent to cover
     * the screen, and windowAnimations 0 turns off the window's own enter and exit transitions, so
     * only the view animations are seen.
     */
    private ScreenshotAnimWindow(Context context) {
        super(context);
        setContentView(buildContent());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.windowAnimations = 0;
    }

    @Override
    protected String getReportName() {
        return "截图动画窗口";
    }

    /**
     * The animations start as soon as the content is built in the constructor, before the window
     * is shown or the bitmap is set.
     */
    private View buildContent() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.durec_screen_shot_window_content_layout, null);
        final View cover = view.findViewById(R.id.durec_cover);
        cover.setVisibility(View.VISIBLE);
        cover.setAlpha(0.5f);
        // alphaBy(-0.5f) starting from 0.5 ends at 0, so the cover is fully transparent after 400
        // ms.
        cover.animate().alphaBy(-0.5f).setDuration(400).start();

        final ImageView imageView = view.findViewById(R.id.durec_screen_image);
        imageView.setAlpha(0.5f);
        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(imageView, "alpha", 0.5f, 0.2f);
        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, 0.7f);
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, 0.7f);
        AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(alpha1, scaleX1, scaleY1);
        set1.setDuration(400);
        // Only an end value is given, so translationY animates from its current value (0) to -2000
        // px, moving the image upward.
        ObjectAnimator y2 = ObjectAnimator.ofFloat(imageView, "translationY", -2000.0f);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(imageView, "alpha", 0.2f, 0.0f);
        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(y2, alpha2);
        set2.setDuration(300);

        AnimatorSet set = new AnimatorSet();
        // The interpolator set on the parent set is applied to both child sets.
        set.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        set.playSequentially(set1, set2);
        set.start();

        return view;
    }

    public void setScreenshot(Bitmap bitmap) {
        ImageView imageView = content.findViewById(R.id.durec_screen_image);
        imageView.setImageBitmap(bitmap);
    }

    public static void show(Context context, Bitmap screen, Runnable endAction) {
        final ScreenshotAnimWindow window = new ScreenshotAnimWindow(context.getApplicationContext());
        window.setScreenshot(screen);
        window.show();

        warmUp(context);

        // The 700 ms delay equals set1's 400 ms plus set2's 300 ms, so the window closes as the
        // image finishes leaving.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                window.dismiss();
                if (endAction != null) {
                    ThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endAction.run();
                        }
                    }, 50);
                }
            }
        }, 700);
    }

    private static void warmUp(Context context) {
    }
}
