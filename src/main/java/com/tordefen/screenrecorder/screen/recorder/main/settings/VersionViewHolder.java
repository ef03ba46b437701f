package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

/**
 * Version row: the item's title and the installed app's version name.
 */
public class VersionViewHolder extends BaseViewHolder {
    private TextView versionView;

    public VersionViewHolder(View itemView) {
        super(itemView);
        versionView = itemView.findViewById(R.id.setting_item_value);
    }

    @Override
    public void bind(SettingItem item) {
        super.bind(item);
        Context context = itemView.getContext();
        try {
            versionView.setText(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionView.setText("");
        }
    }
}
