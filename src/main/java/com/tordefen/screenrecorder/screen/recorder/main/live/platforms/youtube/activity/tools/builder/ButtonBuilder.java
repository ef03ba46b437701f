/*
 * Describes a button entry for the live tools list, carrying the view id and button type from the
 * ToolBuilder constructor plus two click listeners set through chaining setters.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder;

import android.view.View;

public class ButtonBuilder extends ToolBuilder {

    public View.OnClickListener primaryClickListener;
    public View.OnClickListener secondaryClickListener;

    public ButtonBuilder(int viewId) {
        super(viewId, VIEW_TYPE_BUTTON);
    }

    public ButtonBuilder setPrimaryClickListener(View.OnClickListener listener) {
        primaryClickListener = listener;
        return this;
    }

    public ButtonBuilder setSecondaryClickListener(View.OnClickListener listener) {
        secondaryClickListener = listener;
        return this;
    }

}
