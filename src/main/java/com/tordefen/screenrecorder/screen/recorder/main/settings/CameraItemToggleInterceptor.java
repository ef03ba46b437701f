/*
 * Used as the camera row's click interceptor: hands the state the switch would move to to
 * SettingItemListener.onItemToggleRequested under R.id.setting_item_camera and returns that call's
 * boolean to DuSwitchButton unchanged.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

final class CameraItemToggleInterceptor implements DuSwitchButton.ClickInterceptor {

    final SettingsListBuilder.SettingItemListener listener;

    CameraItemToggleInterceptor(SettingsListBuilder.SettingItemListener settingItemListener) {
        this.listener = settingItemListener;
    }

    @Override
    public boolean onClickIntercept(boolean willBeChecked) {
        return this.listener.onItemToggleRequested(R.id.setting_item_camera, willBeChecked);
    }
}
