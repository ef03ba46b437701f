package com.tordefen.screenrecorder.screen.recorder.main.settings.shake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.settings.SettingsListBuilder;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

/**
 * Turns "shake to stop recording" on or off. The switch writes the setting at once and reports the
 * change to the callback under the shake-stop row's id.
 */
public class ShakeStopDialog {
    private final Context context;
    private SettingsListBuilder.SettingItemListener callback;

    public ShakeStopDialog(Context context) {
        this.context = context;
    }

    public ShakeStopDialog setCallback(SettingsListBuilder.SettingItemListener callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_shake_stop_dialog, null);
        ((TextView) view.findViewById(R.id.shake_stop_message)).setText(R.string.durec_setting_shake_to_stop);
        DuSwitchButton switchButton = view.findViewById(R.id.shake_stop_switch);
        switchButton.setChecked(AppSettings.isShakeToStopEnabled());
        switchButton.setOnCheckedChangeListener((button, isChecked) -> {
            AppSettings.setShakeToStopEnabled(isChecked);
            if (callback != null) {
                callback.onItemToggled(R.id.setting_item_shakestop, isChecked);
            }
        });
        new CustomDialog.Builder(context)
                .setTitle((String) null)
                .setCustomView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_ok, (dialog, which) -> dialog.dismiss())
                .build()
                .show();
    }
}
