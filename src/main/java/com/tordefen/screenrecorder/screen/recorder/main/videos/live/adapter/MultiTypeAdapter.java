/*
 * Lets one RecyclerView mix row kinds: each ListItem's view type picks an ItemDelegate from a
 * static table, and that delegate creates and binds the holders. The adapter reads the list it was
 * given directly.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class MultiTypeAdapter extends RecyclerView.Adapter {
    // view type -> delegate that creates and binds its view holders
    private static SparseArray<ItemDelegate> delegates = new SparseArray<>();
    static {
        // The table is static, so every adapter instance shares these two registrations.
        delegates.put(1, new LiveFeedDelegate());
        delegates.put(2, new EntryCardDelegate());
    }

    private List<ListItem> items;
    private LayoutInflater inflater;

    public MultiTypeAdapter(Context context, List<ListItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemDelegate delegate = delegates.get(viewType);
        // Items may only use types 1 and 2; any other type gets null from the table, and this call
        // then throws NullPointerException.
        return delegate.createViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemDelegate delegate = delegates.get(getItemViewType(position));
        // The type is looked up again from the item at this position, and the data is passed
        // untyped, so each delegate casts it.
        delegate.bindViewHolder(holder, items.get(position).getData(), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        return item.getViewType();
    }

}
