/*
 * A TabLayout that, after being linked to a ViewPager, walks its own view tree. It gives every
 * TextView it finds the FontCache typeface of type 2 and turns off fake bold.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.screen.recorder.ui.font.FontCache;

public class DuTabLayout extends TabLayout {
    public DuTabLayout(Context context) {
        super(context);
    }

    public DuTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        // Deferred with post so that it runs on a later pass of the UI thread; only views present
        // at that time are changed.
        post(new Runnable() {
            @Override
            public void run() {
                applyFontRecursively(DuTabLayout.this);
            }
        });
    }

    protected void applyFontRecursively(View parent) {
        if (parent != null) {
            // Only TextViews reached through nested ViewGroups are restyled; other leaf views are
            // skipped.
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    applyFontRecursively(group.getChildAt(i));
                }
            } else if (parent instanceof TextView) {
                Typeface medium = FontCache.getTypeface(getContext(), 2);
                TextView textView = (TextView) parent;
                textView.setTypeface(medium);
                textView.getPaint().setFakeBoldText(false);
            }
        }
    }
}
