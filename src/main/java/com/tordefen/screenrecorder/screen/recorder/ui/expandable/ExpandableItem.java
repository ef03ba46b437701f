/*
 * Contract for tree-like list items with nesting level, expansion state and children.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.expandable;

import java.util.List;

public interface ExpandableItem {
    boolean isExpandable();

    int getLevel();

    boolean isExpanded();

    void setExpanded(boolean expand);

    List<?> getChildren();
}
