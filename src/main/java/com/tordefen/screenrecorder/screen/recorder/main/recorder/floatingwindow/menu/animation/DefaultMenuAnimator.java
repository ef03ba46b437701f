package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.FloatingActionMenu.SubActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides every item between the center and its arc position by translation, fading it in on
 * open and out on close, all in 300 ms. Translations are cleared at the end, because the menu
 * then lays the items out at their final margins.
 */
public class DefaultMenuAnimator extends MenuAnimator {
    private static final long DURATION = 300;

    @Override
    public void open(Point center, List<SubActionItem> items) {
        List<Animator> animators = new ArrayList<>();
        for (SubActionItem item : items) {
            float dx = item.x + item.width / 2f - center.x;
            float dy = item.y + item.height / 2f - center.y;
            item.view.setAlpha(0f);
            animators.add(ObjectAnimator.ofFloat(item.view, View.TRANSLATION_X, 0f, dx));
            animators.add(ObjectAnimator.ofFloat(item.view, View.TRANSLATION_Y, 0f, dy));
            animators.add(ObjectAnimator.ofFloat(item.view, View.ALPHA, 0f, item.alpha));
        }
        run(animators, items, new OvershootInterpolator(0.9f), true);
    }

    @Override
    public void close(Point center, List<SubActionItem> items) {
        List<Animator> animators = new ArrayList<>();
        for (SubActionItem item : items) {
            float dx = center.x - (item.x + item.width / 2f);
            float dy = center.y - (item.y + item.height / 2f);
            animators.add(ObjectAnimator.ofFloat(item.view, View.TRANSLATION_X, 0f, dx));
            animators.add(ObjectAnimator.ofFloat(item.view, View.TRANSLATION_Y, 0f, dy));
            animators.add(ObjectAnimator.ofFloat(item.view, View.ALPHA, item.alpha, 0f));
        }
        run(animators, items, new AccelerateInterpolator(), false);
    }

    private void run(List<Animator> animators, final List<SubActionItem> items,
                     android.animation.TimeInterpolator interpolator, final boolean opening) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(DURATION);
        set.setInterpolator(interpolator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (SubActionItem item : items) {
                    item.view.setTranslationX(0f);
                    item.view.setTranslationY(0f);
                    item.view.setAlpha(item.alpha);
                }
                if (opening) {
                    notifyOpened();
                } else {
                    notifyClosed();
                }
            }
        });
        if (opening) {
            notifyOpening();
        } else {
            notifyClosing();
        }
        set.start();
    }
}
