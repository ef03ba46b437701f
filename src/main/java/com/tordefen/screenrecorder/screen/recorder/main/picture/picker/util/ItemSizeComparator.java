/*
 * Orders Typed items by ascending getType() value, so lower type numbers sort first and equal
 * types compare as 0; any argument that is not Typed fails the cast.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.Typed;

import java.util.Comparator;

public class ItemSizeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((Typed) o1, (Typed) o2);
    }

        public int compareItems(Typed item1, Typed item2) {
        if (item1.getType() > item2.getType()) {
            return 1;
        } else if (item1.getType() == item2.getType()) {
            return 0;
        } else {
            return -1;
        }
    }
}
