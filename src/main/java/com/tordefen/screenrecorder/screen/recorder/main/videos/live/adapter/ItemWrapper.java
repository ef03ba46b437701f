/*
 * Pairs a view type with its data as a ListItem; both fields are final, so a wrapper never changes
 * which delegate handles it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter;

public class ItemWrapper<D> implements ListItem<D> {
    private final int viewType;
    private final D data;

    public ItemWrapper(int viewType, D data) {
        this.data = data;
        this.viewType = viewType;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public D getData() {
        return data;
    }
}
