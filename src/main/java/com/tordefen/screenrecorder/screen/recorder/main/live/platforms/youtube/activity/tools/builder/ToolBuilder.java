/*
 * Base description of a live tools entry: a fixed view id and a view type, 1 for a switch or 2 for
 * a button. Static factories return the matching subclass, and the title stays mutable for
 * subclasses to set.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder;

public class ToolBuilder {

    public static final int VIEW_TYPE_SWITCH = 1;
    public static final int VIEW_TYPE_BUTTON = 2;

    public final int viewId;
    public String title;
    public final int viewType;

    protected ToolBuilder(int id, int viewType) {
        viewId = id;
        this.viewType = viewType;
    }

    public static SwitchBuilder createSwitch(int viewId) {
        return new SwitchBuilder(viewId);
    }

    public static ButtonBuilder createButton(int viewId) {
        return new ButtonBuilder(viewId);
    }
}
