/*
 * Used as the camera row's checked-change listener: when the switch reports a change, passes the
 * new checked state to SettingItemListener.onItemToggled under R.id.setting_item_camera, dropping
 * the DuSwitchButton argument.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

final class CameraItemToggleListener implements DuSwitchButton.CheckedChangeListener {

    final SettingsListBuilder.SettingItemListener listener;

    CameraItemToggleListener(SettingsListBuilder.SettingItemListener settingItemListener) {
        this.listener = settingItemListener;
    }

    @Override
    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
        this.listener.onItemToggled(R.id.setting_item_camera, isChecked);
    }
}
