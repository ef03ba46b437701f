package com.tordefen.screenrecorder.screen.recorder.ui.adapter;

import android.view.View;

/**
 * Class to link a {@link com.tordefen.screenrecorder.screen.recorder.ui.adapter.BinderViewHolder} and an item object.
 */
public abstract class ItemBinder<T> {
    /**
     * Bind an item object to the view holder
     *
     * @param item     the item object to bind to the view holder
     */
    public abstract void bind(T item, int position);

    /**
     * The view holder constructor calls this once with the inflated root, before onInitialized.
     */
    public abstract void initView(View root);

    /**
     * @return The layout resource used to inflate the view holder view
     */
    public abstract int getLayoutRes();

    /**
     * Runs right after initView, once per view holder.
     */
    public abstract void onInitialized();
}
