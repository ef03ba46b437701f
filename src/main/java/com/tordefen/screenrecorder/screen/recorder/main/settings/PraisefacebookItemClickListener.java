/*
 * Click listener for the Facebook page row: any click is reported to
 * SettingItemListener.onItemClicked as R.id.setting_item_praisefacebook, whatever View raised it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.view.View;

import com.tordefen.screenrecorder.editor.R;

final class PraisefacebookItemClickListener implements View.OnClickListener {

    final SettingsListBuilder.SettingItemListener listener;

    PraisefacebookItemClickListener(SettingsListBuilder.SettingItemListener settingItemListener) {
        this.listener = settingItemListener;
    }

    @Override
    public void onClick(View v) {
        this.listener.onItemClicked(R.id.setting_item_praisefacebook);
    }
}
