/*
 * Holder for the divider row, which SettingsAdapter creates for view type 3.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.settings.adapter;

import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

public class DividerViewHolder extends BaseSettingViewHolder {

    public DividerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Nothing to bind, because the inflated divider layout looks the same for every item.
     */
    @Override
    public void bind(SettingItem item) {

    }
}
