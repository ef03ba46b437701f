/*
 * A mutable item with an id, label and priority that orders by priority alone. It implements the
 * raw Comparable, so compareTo casts its argument, and anything other than a RankedItem throws
 * ClassCastException.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.model;

public class RankedItem implements Comparable {
    private int id;
    private String label;
    private int priority;

    /**
     * Sorts ascending by priority only; id and label are ignored. For example, priority 3
     * against 5 gives -2.
     */
    @Override
    public int compareTo(Object object) {
        int compPriority = ((RankedItem) object).getPriority();

        /* For Ascending order*/
        return this.priority - compPriority;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Gives the same result as compareTo for a typed argument, without the cast; e.g. priority 5
     * against 2 gives 3.
     */
    public int comparePriority(RankedItem rankedItem) {
        return this.priority - rankedItem.getPriority();
    }
}
