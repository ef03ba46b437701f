/*
 * Fills a settings row from a SwitchBuilder: a title, an optional subtitle and summary, an icon,
 * an optional switch, a right arrow and a dot. The builder's callback runs before any field is
 * read, so any change it makes to the builder shows up in this bind. A null subtitle or summary
 * hides its view instead of leaving it showing text from a recycled row. The icon and dot views
 * may be missing from the layout, so both are null-checked.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder.SwitchBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ToolBuilder;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

public class SettingItemHolder extends BaseSettingHolder {
    private TextView titleView;
    private TextView subtitleView;
    private TextView summaryView;
    private ImageView iconView;
    private DuSwitchButton switchButton;
    private ImageView rightArrowView;
    private View dotView;

    public SettingItemHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.setting_item_title);
        subtitleView = view.findViewById(R.id.setting_item_subtitle);
        summaryView = view.findViewById(R.id.setting_item_summary);
        iconView = view.findViewById(R.id.setting_item_icon);
        switchButton = view.findViewById(R.id.setting_item_switch);
        rightArrowView = view.findViewById(R.id.setting_item_right_arrow);
        dotView = view.findViewById(R.id.setting_item_dot);
    }

    @Override
    public void bind(final ToolBuilder builder) {
        // bind needs a SwitchBuilder; passing any other ToolBuilder throws ClassCastException
        // here.
        final SwitchBuilder sBuilder = (SwitchBuilder) builder;
        if (sBuilder.callback != null) {
            sBuilder.callback.onChanged(sBuilder);
        }

        titleView.setText(sBuilder.title);
        if (sBuilder.subtitle == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(sBuilder.subtitle);
        }
        if (sBuilder.description == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(sBuilder.description);
        }
        // An iconRes of 0 or less skips setImageResource, so the view keeps whatever image it
        // already showed.
        if (iconView != null && sBuilder.iconRes > 0) {
            iconView.setImageResource(sBuilder.iconRes);
        }

        // initiallyOn decides whether the switch is shown at all; initiallyEnabled gives its
        // checked state.
        if (sBuilder.initiallyOn) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(sBuilder.initiallyEnabled);
            switchButton.setOnCheckedChangeListener(sBuilder.checkedListener);
            switchButton.setClickInterceptor(sBuilder.interceptor);
            // Tapping anywhere on the row clicks the switch first, then calls the optional
            // clickListener.
            itemView.setOnClickListener(v -> {
                switchButton.performClick();
                if (sBuilder.clickListener != null) {
                    sBuilder.clickListener.onClick(v);
                }
            });
        } else {
            switchButton.setVisibility(View.GONE);
            // With no switch and no listener, the row is made non-clickable.
            if (sBuilder.clickListener == null) {
                itemView.setClickable(false);
            } else {
                itemView.setOnClickListener(sBuilder.clickListener);
            }
        }

        // The checked flag controls only the right arrow, not the switch.
        if (sBuilder.checked) {
            rightArrowView.setVisibility(View.VISIBLE);
        } else {
            rightArrowView.setVisibility(View.GONE);
        }

        // showDivider shows or hides the dot, when the layout has one.
        if (dotView != null) {
            if (sBuilder.showDivider) {
                dotView.setVisibility(View.VISIBLE);
            } else {
                dotView.setVisibility(View.GONE);
            }
        }
    }
}
