/*
 * Guidance popup whose content is one wrap-content TextView, white text on the primary color.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.guidance;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

public class TextGuidancePopup extends GuidancePopup {
    protected TextView textView;

    public TextGuidancePopup(Context context, int gravity) {
        super(context, gravity);
    }

    /**
     * Called from the GuidancePopup constructor, so textView already exists when setText or
     * setTextColor is called on a new instance.
     */
    @Override
    protected View createContentView() {
        textView = new TextView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);

        setTextColor(context.getResources().getColor(R.color.durec_white));
        // The timer starts at construction, not at show, so a popup shown in time closes about 5.5
        // seconds after it was created.
        dismissDelayed(5000);
        setBackgroundTint(context.getResources().getColor(R.color.durec_colorPrimary));
        return textView;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * The size is taken in raw pixels, not scaled pixels.
     */
    public void setTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
