package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

/**
 * Holder of one settings row; on its own it draws a section header (the item's title).
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected TextView titleView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.setting_item_title);
    }

    public void bind(SettingItem item) {
        titleView.setText(item.title);
    }
}
