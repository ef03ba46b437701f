/*
 * Lists picker items in one vertical column; the spanCount argument is ignored, and the list gets
 * bottom padding from a dimension resource.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

abstract public class LinearPickerFragment<T extends MediaItem> extends MediaGridFragment<T> {


    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context, int spanCount) {
        return new LinearLayoutManager(context);
    }

    @Override
    protected void initRecycler(RecyclerView recyclerView) {
        // Left, top and right padding become 0, replacing any padding set earlier.
        recyclerView.setPadding(0, 0, 0, getResources()
                .getDimensionPixelOffset(R.dimen.durec_picker_recyclerview_pb));
    }
}
