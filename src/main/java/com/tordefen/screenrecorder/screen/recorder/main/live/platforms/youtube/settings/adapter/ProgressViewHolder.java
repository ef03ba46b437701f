/*
 * Fills a settings row from a ToggleOptions, which has no summary but can show a progress bar and
 * a right arrow; SettingsAdapter creates it for view type 2 and calls bind on each reuse.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.settings.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item.ToggleOptions;

class ProgressViewHolder extends BaseSettingViewHolder<ToggleOptions> {
    private TextView titleView;
    private ImageView iconView;
    private View lineView;
    private View dotView;
    private ProgressBar progressBar;
    private View arrowView;

    public ProgressViewHolder(View itemView) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.live_setting_item_pb);
        titleView = itemView.findViewById(R.id.live_setting_item_title);
        iconView = itemView.findViewById(R.id.live_setting_item_icon);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        dotView = itemView.findViewById(R.id.live_setting_dot);
        arrowView = itemView.findViewById(R.id.live_setting_right_arrow);
    }

    @Override
    public void bind(ToggleOptions item) {
        // The row view's id comes from item.id, so the shared click listener can tell rows apart
        // by v.getId().
        itemView.setId(item.id);
        itemView.setOnClickListener(item.getClickListener());
        titleView.setText(item.title);
        dotView.setVisibility(item.isHighlighted() ? View.VISIBLE : View.GONE);
        // getPosition() is used as a drawable resource id for the icon.
        iconView.setImageResource(item.getPosition());
        // isPinned() controls the progress bar and isMuted() the arrow; both use GONE so a hidden
        // view takes no space, while the bottom line uses INVISIBLE and keeps its space.
        progressBar.setVisibility(item.isPinned() ? View.VISIBLE : View.GONE);
        lineView.setVisibility(item.isVisible() ? View.VISIBLE : View.INVISIBLE);
        arrowView.setVisibility(item.isMuted() ? View.VISIBLE : View.GONE);
    }
}
