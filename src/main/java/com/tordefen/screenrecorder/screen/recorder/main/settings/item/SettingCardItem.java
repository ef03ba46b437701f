package com.tordefen.screenrecorder.screen.recorder.main.settings.item;

import android.view.View;

/**
 * Card row: a title, a dot that marks something new, and whether the card is expanded.
 */
public class SettingCardItem extends SettingItem {
    public boolean showDot;
    public boolean expanded;
    public View.OnClickListener clickListener;

    public SettingCardItem(int id) {
        super(id, TYPE_CARD);
    }
}
