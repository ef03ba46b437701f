package com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item;

import android.util.Pair;

/**
 * Decoration item
 */
public class DecorationItem<T> {

    /**
     * If false, this item is not shown
     */
    public boolean enabled;

    /**
     * size of the decoration
     */
    public float width, height;

    /**
     * center point of the decoration
     */
    public float centerX, centerY;

    /**
     * decoration source
     */
    public T source;

    /**
     * center point rotation
     */
    public float rotation;

    /**
     * decoration show range
     */
    public Pair<Long, Long> rangeUs;

    /**
     * equals and hashCode are not overridden, so a map keyed by an item matches only that same
     * instance. The output leaves out enabled.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // rangeUs prints as "first/second", or "null" when unset.
        builder.append("width:").append(width).append("\n")
                .append("height:").append(height).append("\n")
                .append("centerX:").append(centerX).append("\n")
                .append("centerY:").append(centerY).append("\n")
                .append("src:").append(source).append("\n")
                .append("rotation:").append(rotation).append("\n")
                .append("rangeUs:").append(rangeUs == null ? "null" : rangeUs.first + "/" + rangeUs.second);
        return builder.toString();
    }
}
