/*
 * Wraps an ItemBinder in a RecyclerView view holder: the binder's layout is inflated into the
 * parent without attaching, then the binder gets the root view and is told setup is done.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * View holder that can link a view and an item binder.
 */
public class BinderViewHolder extends RecyclerView.ViewHolder {
    protected ItemBinder<Object> binder;

    public BinderViewHolder(Context context, ViewGroup parent, ItemBinder<Object> binder) {
        super(LayoutInflater.from(context).inflate(binder.getLayoutRes(), parent, false));
        itemView.setClickable(true);
        this.binder = binder;
        // initView runs before onInitialized so the binder's views exist when it finishes its
        // setup.
        this.binder.initView(itemView);
        this.binder.onInitialized();
    }

    public ItemBinder<Object> getBinder() {
        return binder;
    }
}
