/*
 * Inflates the layout named by getContentView into this frame, then calls onContentInflated. Both
 * run from the constructor, so subclasses run them before their own fields are initialized.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public abstract class QuizFrameView extends FrameLayout {

    public QuizFrameView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(getContentView(), this);
        onContentInflated();
    }

    public abstract int getContentView();

    public abstract void onContentInflated();
}
