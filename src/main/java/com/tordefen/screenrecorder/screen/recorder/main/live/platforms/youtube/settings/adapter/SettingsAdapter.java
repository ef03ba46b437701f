/*
 * RecyclerView adapter that turns a SettingItem list into rows. getItemViewType reads each item's
 * viewType, createHolder maps that number to a holder and layout, and bindHolder hands the item at
 * a position to that holder's bind. The list is held by reference, so later edits to it appear
 * only after the usual RecyclerView notify calls.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.settings.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<SettingItem> items;
    private LayoutInflater inflater;

    /**
     * The inflater is made once from the context and reused for every row created.
     */
    public SettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseSettingViewHolder) holder, position);
    }

    /**
     * Type 2 gives ProgressViewHolder, 1 ItemViewHolder and 3 DividerViewHolder; any other
     * viewType throws IllegalArgumentException, so every item must carry one of these three
     * numbers.
     */
    public BaseSettingViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseSettingViewHolder holder;
        switch (viewType) {
            case 2:
                holder = new ProgressViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false));
                break;
            case 1:
                holder = new ItemViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false));
                break;
            case 3:
                holder = new DividerViewHolder(inflater.inflate(R.layout.durec_live_setting_devide, parent, false));
                break;
            default:
                throw new IllegalArgumentException("View type is unknown!");
        }
        return holder;
    }

    public void bindHolder(BaseSettingViewHolder holder, int position) {
        // bind is called through the raw base type, so an item whose class does not match its
        // holder's type parameter (for example a ToggleOptions with viewType 1) fails with a
        // ClassCastException here.
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Unlike getItemCount, this expects a non-null list and a position within range.
        return items.get(position).viewType;
    }
}
