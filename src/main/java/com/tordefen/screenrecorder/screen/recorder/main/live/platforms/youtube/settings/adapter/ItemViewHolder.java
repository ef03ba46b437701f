/*
 * Fills a standard settings row (title, icon, summary, highlight dot, bottom line) from an
 * ItemOptions; SettingsAdapter creates it for view type 1 and calls bind each time the row is
 * reused.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.settings.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item.ItemOptions;

public class ItemViewHolder extends BaseSettingViewHolder<ItemOptions> {

    private TextView titleView;
    private ImageView iconView;
    private View lineView;
    private TextView summaryView;
    private View dotView;

    /**
     * Child views are looked up once here so that every later bind on a recycled row skips
     * findViewById.
     */
    public ItemViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.live_setting_item_title);
        iconView = itemView.findViewById(R.id.live_setting_item_icon);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        summaryView = itemView.findViewById(R.id.live_setting_item_summary);
        dotView = itemView.findViewById(R.id.live_setting_dot);
    }

    @Override
    public void bind(ItemOptions item) {
        // The row view's id comes from item.id, so a shared click listener reading v.getId() can
        // tell which setting was tapped.
        itemView.setId(item.id);
        itemView.setOnClickListener(item.getClickListener());
        titleView.setText(item.title);
        dotView.setVisibility(item.isHighlighted() ? View.VISIBLE : View.GONE);
        // getPosition() is used as a drawable resource id for the icon.
        iconView.setImageResource(item.getPosition());
        summaryView.setText(item.getLabel());
        // The line uses INVISIBLE rather than GONE, so hiding it keeps the row's height the same.
        lineView.setVisibility(item.isVisible() ? View.VISIBLE : View.INVISIBLE);
    }
}
