/*
 * A MediaFolder whose items can be added untyped and then sorted in place with ItemSizeComparator
 * through sortItems.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.ItemSizeComparator;

import java.util.Collections;

public class SortedFolder<T> extends MediaFolder {

    public void addItem(T item) {
        items.add(item);
    }

    public void sortItems() {
        Collections.sort(items, new ItemSizeComparator());
    }

}
