/*
 * A chainable settings row holding a position, a title, a summary, a click listener and visible
 * and highlighted flags; every setter returns this so calls can be strung together. The
 * one-argument constructor gives the row a span size of 1. The title goes to the inherited title
 * field, while the summary is kept in the label field that getLabel reads.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item;

import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

public class ItemOptions extends SettingItem {

    public ItemOptions(int binder) {
        super(binder, 1);
    }

    public ItemOptions(int binder, int spanSize) {
        super(binder, spanSize);
    }

    private int position;
    private String label;
    private View.OnClickListener clickListener;
    /**
     * Rows start visible and not highlighted until a setter changes them; position starts at 0.
     */
    private boolean visible = true;
    private boolean highlighted = false;

    public ItemOptions setPosition(int position) {
        this.position = position;
        return this;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The title shown on the row.
     */
    public ItemOptions setLabel(String label) {
        // The title lands in the inherited field, so getLabel never returns what was passed here.
        this.title = label;
        return this;
    }

    /**
     * The value shown under the title; getLabel() returns it.
     */
    public ItemOptions setSummary(String summary) {
        this.label = summary;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public ItemOptions setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public boolean isVisible() {
        return visible;
    }

    public ItemOptions setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public ItemOptions setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        return this;
    }
}
