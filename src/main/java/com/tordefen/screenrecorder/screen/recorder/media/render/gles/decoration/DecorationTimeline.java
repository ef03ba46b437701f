package com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration;

import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.util.TimeRangeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps a list of decorations, used to draw them one by one
 */
public class DecorationTimeline {
    private final List<DecorationItem> items;

    public DecorationTimeline(List<DecorationItem> items) {
        if (items == null || items.isEmpty()) {
            // A null or empty list leaves items null, so takeItemsAt returns null, containsRange
            // returns false and clear does nothing.
            this.items = null;
        } else {
            // Sorting and removal work on this copy, not on the caller's list.
            this.items = new ArrayList<>(items.size());
            this.items.addAll(items);
            //sort the decorations by the start of their ranges
            Collections.sort(this.items, new Comparator<DecorationItem>() {

                @Override
                public int compare(DecorationItem lhs, DecorationItem rhs) {
                    // Clamps the long start difference to -1, 0 or 1 before the int cast, so a gap
                    // of 5,000,000,000 us gives 1 instead of an overflowed value.
                    return (int) Math.max(Math.min(TimeRangeUtil.getStart(lhs.rangeUs) - TimeRangeUtil.getStart(rhs.rangeUs), 1L), -1L);
                }
            });
        }
    }

    /**
     * Returns the items to draw at the given time and drops the items whose range has passed
     */
    public List<DecorationItem> takeItemsAt(long timeUs) {
        if (items == null) {
            return null;
        }
        List<DecorationItem> drawItems = new ArrayList<>();
        List<DecorationItem> toRemove = new ArrayList<>();
        for (DecorationItem item : items) {
            // Relies on the start order. Passed items are removed for good, so a later call with
            // an earlier time will not return them.
            if (TimeRangeUtil.isAfter(timeUs, item.rangeUs)) {
                toRemove.add(item);
            } else if (TimeRangeUtil.isWithin(timeUs, item.rangeUs)) {
                drawItems.add(item);
            } else {
                //all items after the current item
                //have not reached the draw point yet
                break;
            }
        }
        //remove the invalid items after the loop
        items.removeAll(toRemove);
        // No matching items gives null, never an empty list.
        return drawItems.size() > 0 ? drawItems : null;
    }

    /**
     * Checks whether any item's range overlaps the given range
     */
    public boolean containsRange(Pair<Long, Long> mixTimeRange) {
        if (items != null) {
            for (DecorationItem item : items) {
                if (TimeRangeUtil.overlaps(mixTimeRange, item.rangeUs)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears all items
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

}
