/*
 * Data model for a child row under a PrimaryTarget, which has no children and never expands. Its
 * selected flag stands in for the expanded state, and getLevel returns its type.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.livetarget;

import com.tordefen.screenrecorder.screen.recorder.ui.expandable.ExpandableItem;

import java.util.List;

public class SubTarget implements ExpandableItem {
    public String displayName;
    /**
     * SubTargetViewHolder casts this by type: a String for 1, a FacebookAccount for 2, a
     * FacebookLiveUser for 4, and an Integer drawable resource for 5.
     */
    public Object value;
    public int type;

    public boolean selected = false;

    public SubTarget() {}

    public SubTarget(String displayName, int type, Object value) {
        this.displayName = displayName;
        this.type = type;
        this.value = value;
    }

    @Override
    public List<?> getChildren() {
        return null;
    }

    @Override
    public boolean isExpanded() {
        return selected;
    }

    @Override
    public void setExpanded(boolean expanded) {
        selected = expanded;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public int getLevel() {
        return type;
    }

    @Override
    public String toString() {
        return "SubTarget{ name=" + value + "  displayName = " + displayName + "}";
    }
}
