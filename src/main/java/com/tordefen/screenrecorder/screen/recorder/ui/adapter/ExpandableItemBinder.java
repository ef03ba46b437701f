/*
 * Base for binders of rows that open and close. bind records the row position and, when the object
 * is an ExpandableItem, the item itself. toggle picks collapse or expand from the item's state;
 * each calls the subclass's setExpanded, then reports the stored position to the ExpandListener.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.adapter;

import com.tordefen.screenrecorder.screen.recorder.ui.expandable.ExpandableItem;

public abstract class ExpandableItemBinder extends ItemBinder {
    private int position = -1;
    private ExpandableItem item;
    private ExpandListener listener;

    @Override
    public void bind(Object item, int position) {
        this.position = position;
        // A non-expandable object leaves the previously bound item in place, since the field is
        // not cleared.
        if (item instanceof ExpandableItem) {
            this.item = (ExpandableItem) item;
        }
    }

    public ExpandableItem getItem() {
        return item;
    }

    public int getPosition() {
        return position;
    }

    public void setListener(ExpandListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set nothing happens, not even setExpanded.
     */
    protected void expand() {
        if (listener != null) {
            setExpanded(true);
            listener.onExpand(position);
        }
    }

    protected void collapse() {
        if (listener != null) {
            setExpanded(false);
            listener.onCollapse(position);
        }
    }

    public void toggle() {
        // Items with null or empty children never change state.
        if (item != null && item.getChildren() != null && !item.getChildren().isEmpty()) {
            if (getItem().isExpanded()) {
                collapse();
            } else {
                expand();
            }
        }
    }

    abstract public void setExpanded(boolean expanded);

    public interface ExpandListener {
        void onExpand(int position);

        void onCollapse(int position);
    }
}
