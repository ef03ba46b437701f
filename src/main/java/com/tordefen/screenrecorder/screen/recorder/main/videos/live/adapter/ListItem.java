/*
 * One adapter row: its view type selects a delegate, which binds its data.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter;

public interface ListItem<D> {
    int getViewType();
    D getData();
}
