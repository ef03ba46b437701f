/*
 * Base RecyclerView holder for settings rows, typed by the SettingItem subclass it shows;
 * SettingsAdapter creates a subclass per view type and calls bind to copy one item's data into the
 * row's views.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.settings.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

abstract class BaseSettingViewHolder<T extends SettingItem> extends RecyclerView.ViewHolder {
    public BaseSettingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item);
}
