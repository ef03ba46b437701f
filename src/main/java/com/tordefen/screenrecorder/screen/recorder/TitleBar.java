/*
 * Wraps an activity's title bar view, with chained setters for its title text and an optional
 * clickable icon, and forwards taps on its back view to a listener that can be replaced.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

public final class TitleBar {
    private static final BackPressListener NO_OP_LISTENER = () -> {};

    private View rootView;
    private TextView titleView;
    private ImageView iconView;
    private BackPressListener backListener = NO_OP_LISTENER;

    private TitleBar(View rootView) {
        this.rootView = rootView;
        this.titleView = rootView.findViewById(R.id.durec_title);
        this.iconView = rootView.findViewById(R.id.durec_icon);
        // The lambda reads the field at tap time, so a listener set later through setBackListener
        // still applies.
        rootView.findViewById(R.id.durec_back).setOnClickListener(v -> backListener.onBackPressed());
    }

    public static TitleBar from(Activity activity) {
        return new TitleBar(activity.findViewById(R.id.durec_title_bar));
    }

    public TitleBar setTitle(int resid) {
        titleView.setText(resid);
        return this;
    }

    /**
     * Null restores the do-nothing listener, so the click handler never sees null.
     */
    public TitleBar setBackListener(BackPressListener listener) {
        if (listener == null) {
            backListener = NO_OP_LISTENER;
        } else {
            backListener = listener;
        }
        return this;
    }

    /**
     * Only this setter makes the icon visible; nothing in this class hides it again.
     */
    public TitleBar setIcon(int resid, View.OnClickListener listener) {
        iconView.setImageResource(resid);
        iconView.setOnClickListener(listener);
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    public interface BackPressListener {
        void onBackPressed();
    }
}
