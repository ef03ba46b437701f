package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.Comparator;

public class ItemKeyComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((MediaItem) o1, (MediaItem) o2);
    }

    /**
     * Orders by dateAdded, latest first. Equal dates compare as 0, so a stable sort keeps them
     * in input order.
     */
    public int compareItems(MediaItem item1, MediaItem item2) {
        if (item1.getDateAdded() < item2.getDateAdded()) {
            return 1;
        } else if (item1.getDateAdded() == item2.getDateAdded()) {
            return 0;
        } else {
            return -1;
        }
    }
}
