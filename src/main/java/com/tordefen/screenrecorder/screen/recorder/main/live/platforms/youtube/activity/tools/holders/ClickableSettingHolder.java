/*
 * A settings row with two clickable views. The first view is wired to the builder's primary
 * listener and the second to its secondary listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.holders;

import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ButtonBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ToolBuilder;

public class ClickableSettingHolder extends BaseSettingHolder {
    private View horizontalView;
    private View verticalView;


    public ClickableSettingHolder(View view) {
        super(view);
        horizontalView = view.findViewById(R.id.screen_position_horizontal);
        verticalView = view.findViewById(R.id.screen_position_vertical);
    }

    @Override
    public void bind(final ToolBuilder builder) {
        // bind needs a ButtonBuilder; passing any other ToolBuilder throws ClassCastException
        // here.
        final ButtonBuilder btnBuilder = (ButtonBuilder) builder;
        // Each listener is read from the builder at click time, so a listener set or cleared after
        // bind still takes effect, and a null listener makes the click do nothing.
        horizontalView.setOnClickListener(view -> {
            if (btnBuilder.primaryClickListener != null) {
                btnBuilder.primaryClickListener.onClick(view);
            }
        });
        verticalView.setOnClickListener(view -> {
            if (btnBuilder.secondaryClickListener != null) {
                btnBuilder.secondaryClickListener.onClick(view);
            }
        });
    }
}
