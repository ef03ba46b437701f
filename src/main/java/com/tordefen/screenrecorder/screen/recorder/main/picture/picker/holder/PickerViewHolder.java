/*
 * Base holder for picker cells: the adapter configures it through chained setters, bind records
 * the item and position, and the holder listens to clicks on its own item view. A row tap follows
 * a fixed priority. With previewOnClick set, it opens the preview. Otherwise, when selectable, it
 * passes the item to the select listener, and in any other case it toggles the item in the adapter
 * only if the folder-select interceptor approves.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

/**
 * View holder for picker item.
 */
public class PickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected int position;
    protected MediaItem item;
    protected PickerRecyclerAdapter adapter;
    // Whether a click hands the item to the select listener.
    protected boolean selectable;
    // Whether a click opens the preview.
    protected boolean previewOnClick;
    protected int columnCount;

    protected PickerRecyclerAdapter.OnItemClickListener previewListener;

    protected PickerRecyclerAdapter.OnItemCheckListener selectListener;

    /**
     * Called with the item's path, its current selection state and all adapter items; its boolean
     * result decides whether the item may be toggled.
     */
    protected PickerRecyclerAdapter.OnFolderSelectListener selectInterceptor;
    protected RequestManager requestManager;


    /**
     * Each setter returns this so the adapter can chain them; onClick reads these fields, so they
     * need to be set before the first tap.
     */
    public PickerViewHolder setAdapter(PickerRecyclerAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public PickerViewHolder setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public PickerViewHolder setPreviewOnClick(boolean previewOnClick) {
        this.previewOnClick = previewOnClick;
        return this;
    }

    public PickerViewHolder setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        return this;
    }

    public PickerViewHolder setPreviewListener(PickerRecyclerAdapter.OnItemClickListener previewListener) {
        this.previewListener = previewListener;
        return this;
    }

    public PickerViewHolder setSelectListener(PickerRecyclerAdapter.OnItemCheckListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public PickerViewHolder setSelectInterceptor(PickerRecyclerAdapter.OnFolderSelectListener selectInterceptor) {
        this.selectInterceptor = selectInterceptor;
        return this;
    }

    public PickerViewHolder setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
        return this;
    }

    /**
     * Registers itself for item-view clicks; a subclass may replace this, as AudioViewHolder does
     * in bind.
     */
    public PickerViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public void updateSelectionVisibility() {
        // sub class should override this to update the UI.
    }

    /**
     * Subclasses call this first so that item and position are set before they read them.
     */
    public void bind(MediaItem item, int position) {
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            if (previewOnClick) {
                // click to preview
                if (previewListener != null) {
                    previewListener.onItemClick(v, position);
                }
            } else if (selectable) {
                // click to select
                if (selectListener != null) {
                    selectListener.onItemCheck(position, item);
                }
            } else {
                // With no interceptor set, canSelect is false and nothing is toggled.
                boolean canSelect = selectInterceptor != null && selectInterceptor.onFolderSelect(item.getPath(), adapter.isSelected(item), adapter.getItems());
                if (canSelect) {
                    // just click item view to select
                    adapter.toggleSelection(item);
                    // The whole list is refreshed because selection order can affect other cells.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
