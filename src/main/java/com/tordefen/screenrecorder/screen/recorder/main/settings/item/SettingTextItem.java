package com.tordefen.screenrecorder.screen.recorder.main.settings.item;

import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

/**
 * Text row: icon, title, subtitle and a value on the right, or a switch when switchable. Setters
 * return this so a row is built in one chain.
 */
public class SettingTextItem extends SettingItem {
    public int iconRes;
    /** The row's current value, e.g. "720p": set by setValue, redrawn when a choice changes it. */
    public String subtitle;
    /** The row's description line: set by setSubtitle. */
    public String valueText;
    public boolean switchable;
    public boolean checked;
    public boolean showArrow;
    public DuSwitchButton.CheckedChangeListener checkedChangeListener;
    public DuSwitchButton.ClickInterceptor clickInterceptor;
    public View.OnClickListener clickListener;

    public SettingTextItem(int id) {
        super(id, TYPE_TEXT);
    }

    public SettingTextItem setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public SettingTextItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public SettingTextItem setSubtitle(String subtitle) {
        this.valueText = subtitle;
        return this;
    }

    public SettingTextItem setValue(String value) {
        this.subtitle = value;
        return this;
    }

    public SettingTextItem setSwitchable(boolean switchable) {
        this.switchable = switchable;
        return this;
    }

    public SettingTextItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public SettingTextItem setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
        return this;
    }

    public SettingTextItem setCheckedChangeListener(DuSwitchButton.CheckedChangeListener listener) {
        this.checkedChangeListener = listener;
        return this;
    }

    public SettingTextItem setClickInterceptor(DuSwitchButton.ClickInterceptor interceptor) {
        this.clickInterceptor = interceptor;
        return this;
    }

    public SettingTextItem setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
