/*
 * Data model for a top-level row in the expandable live-target list, which can always expand. Its
 * children are the subTargets list, and the selected flag serves as its expanded state.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.livetarget;

import com.tordefen.screenrecorder.screen.recorder.ui.expandable.ExpandableItem;

import java.util.List;

public class PrimaryTarget implements ExpandableItem {
    public String name;
    public int position;
    public List<SubTarget> subTargets;

    public boolean selected = false;

    @Override
    public List<?> getChildren() {
        return subTargets;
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
        return true;
    }

    @Override
    public int getLevel() {
        return position;
    }

    @Override
    public String toString() {
        return "PrimaryTarget{ name=" + name + "}";
    }
}
