/*
 * Binds one settings card row: sets its title, shows or hides a dot marker, and makes the item's
 * click listener handle taps on the whole row.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingCardItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

public class SettingItemViewHolder extends BaseViewHolder {
    private View dotView;

    public SettingItemViewHolder(View itemView) {
        super(itemView);
        dotView = itemView.findViewById(R.id.setting_card_dot);
    }

    @Override
    public void bind(SettingItem item) {
        // Each item bound here must be a SettingCardItem; any other SettingItem type throws
        // ClassCastException.
        SettingCardItem cardItem = (SettingCardItem) item;
        titleView.setText(cardItem.title);
        // INVISIBLE keeps the dot's space, so the layout does not shift when the dot turns on or
        // off.
        dotView.setVisibility(cardItem.showDot ? View.VISIBLE : View.INVISIBLE);
        itemView.setOnClickListener(cardItem.clickListener);
    }
}
