/*
 * Base RecyclerView view holder for settings rows: subclasses look up their child views in the
 * constructor and fill them from a ToolBuilder in bind.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ToolBuilder;

public abstract class BaseSettingHolder extends RecyclerView.ViewHolder {

    public BaseSettingHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(ToolBuilder builder);
}
