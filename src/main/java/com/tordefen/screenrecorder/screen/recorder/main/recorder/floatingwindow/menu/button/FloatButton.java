package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A clickable sub button of the floating menu: a background with one content view inside.
 */
public class FloatButton extends FrameLayout {

    public FloatButton(Context context) {
        super(context);
        setClickable(true);
    }

    /**
     * Reusable: every build() makes a new button from the current settings. Each button gets its
     * own copy of the background, so pressed states don't leak between buttons.
     */
    public static class FloatButtonBuilder {
        private final Context context;
        private Drawable background;
        private FrameLayout.LayoutParams layoutParams;
        private View content;
        private FrameLayout.LayoutParams contentParams;

        public FloatButtonBuilder(Context context) {
            this.context = context;
        }

        public FloatButtonBuilder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public FloatButtonBuilder setLayoutParams(FrameLayout.LayoutParams layoutParams) {
            this.layoutParams = layoutParams;
            return this;
        }

        public FloatButtonBuilder setContent(View content, FrameLayout.LayoutParams contentParams) {
            this.content = content;
            this.contentParams = contentParams;
            return this;
        }

        public FloatButton build() {
            FloatButton button = new FloatButton(context);
            if (background != null) {
                Drawable.ConstantState state = background.getConstantState();
                button.setBackground(state != null ? state.newDrawable() : background);
            }
            if (layoutParams != null) {
                button.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));
            }
            if (content != null) {
                button.addView(content, contentParams != null
                        ? new FrameLayout.LayoutParams(contentParams)
                        : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            return button;
        }
    }
}
