/*
 * Gives each distinct object an index 0, 1, 2… in first-seen order; indexOfValue compares by
 * identity, so equal but separate objects get separate indices.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.adapter;

import android.util.SparseArray;

public class ItemIndexer {
    private SparseArray<Object> items = new SparseArray<Object>();

    public int getOrAddIndex(final Object object) {
        int index = items.indexOfValue(object);
        if (index == -1) {
            index = items.size();
            items.put(index, object);
        }

        return index;
    }
}
