package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingTextItem;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

/**
 * Text row: icon, title, description, current value, and a switch in place of the value when the
 * row is switchable.
 */
public class SettingItemViewHolder2 extends BaseViewHolder {
    private ImageView iconView;
    private TextView descView;
    private TextView valueView;
    private DuSwitchButton switchButton;
    private View arrowView;

    public SettingItemViewHolder2(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.setting_item_icon);
        descView = itemView.findViewById(R.id.setting_item_desc);
        valueView = itemView.findViewById(R.id.setting_item_value);
        switchButton = itemView.findViewById(R.id.setting_item_switch);
        arrowView = itemView.findViewById(R.id.setting_item_arrow);
    }

    @Override
    public void bind(SettingItem item) {
        SettingTextItem textItem = (SettingTextItem) item;
        titleView.setText(textItem.title);
        if (textItem.iconRes != 0) {
            iconView.setImageResource(textItem.iconRes);
        }
        setText(descView, textItem.valueText);
        arrowView.setVisibility(textItem.showArrow ? View.VISIBLE : View.GONE);
        if (textItem.switchable) {
            valueView.setVisibility(View.GONE);
            switchButton.setVisibility(View.VISIBLE);
            // Listeners first cleared, so restoring the state does not report a change.
            switchButton.setOnCheckedChangeListener(null);
            switchButton.setChecked(textItem.checked);
            switchButton.setOnCheckedChangeListener((view, isChecked) -> {
                textItem.checked = isChecked;
                if (textItem.checkedChangeListener != null) {
                    textItem.checkedChangeListener.onCheckedChanged(view, isChecked);
                }
            });
            switchButton.setClickInterceptor(textItem.clickInterceptor);
            // A switch row without its own click action toggles the switch when tapped.
            itemView.setOnClickListener(textItem.clickListener != null
                    ? textItem.clickListener : v -> switchButton.performClick());
        } else {
            switchButton.setVisibility(View.GONE);
            setText(valueView, textItem.subtitle);
            itemView.setOnClickListener(textItem.clickListener);
        }
    }

    private static void setText(TextView view, String text) {
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
    }
}
