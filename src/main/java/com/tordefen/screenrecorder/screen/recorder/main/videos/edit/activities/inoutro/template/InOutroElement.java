/*
 * Describes one text item of an intro/outro template: its name, font, position frame, text style,
 * sort order, current text and a deleted flag. Sorting a list of these puts lower order values
 * first, through compareTo and compareOrder. The copy constructor builds new FrameRect and
 * TextStyle objects instead of sharing the source's. equals compares every field except isDeleted,
 * and it checks the nested frame and style field by field.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template;

import android.text.TextUtils;

/**
 * Each in/out-roll template has several texts drawn on different points
 * of a background picture. This class integrates the common properties
 * that describe the text's appearance and its position.
 *
 */
public class InOutroElement implements Comparable<Object> {
    public String name;
    public String fontName;
    public FrameRect frame;
    public TextStyle text;
    public int order;
    /**
     * Starts as an empty string rather than null, so a new element has no text but toString never
     * prints null here.
     */
    public String content = "";
    /**
     * Kept by the copy constructor and printed by toString, but ignored by equals.
     */
    public boolean isDeleted = false;

    @Override
    public int compareTo(Object o) {
        // The argument must be an InOutroElement, or the cast throws ClassCastException.
        return compareOrder((InOutroElement)o);
    }

    /**
     * Creates an empty object
     */
    public InOutroElement() {
    }

    /**
     * Creates a deep copy of the given object
     */
    public InOutroElement(InOutroElement source) {
        // A null source leaves every field at its default, as the empty constructor does.
        if (source != null) {
            name = source.name;
            fontName = source.fontName;
            order = source.order;
            content = source.content;
            isDeleted = source.isDeleted;
            if (source.frame != null) {
                // A fresh FrameRect, so later edits to the copy's frame leave the source
                // unchanged.
                frame = new FrameRect();
                frame.width = source.frame.width;
                frame.top = source.frame.top;
                frame.left = source.frame.left;
            }
            if (source.text != null) {
                text = new TextStyle();
                text.gravity = source.text.gravity;
                text.size = source.text.size;
                text.color = source.text.color;
                text.lineSpacing = source.text.lineSpacing;
            }
        }
    }

    /**
     * Compares the values directly instead of subtracting them, so extreme orders cannot overflow.
     * For example, order 3 against 5 gives -1, and 5 against 5 gives 0.
     */
    public int compareOrder(InOutroElement another) {
        if(order == another.order) return 0;
        return order > another.order ? 1 : -1;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        // The loop runs once, and each break is an early exit that leaves ret false.
        do {
            if (o == null || !(o instanceof InOutroElement)) break;
            InOutroElement e = (InOutroElement)o;
            if (!TextUtils.equals(name, e.name)) break;
            if (!TextUtils.equals(fontName, e.fontName)) break;
            // Frames match when both are null or when FrameRect.equals holds; a null frame never
            // equals a non-null one.
            if (frame == null ? e.frame != null : !frame.equals(e.frame)) break;
            if (text == null ? e.text != null : !text.equals(e.text)) break;
            if (order != e.order) break;
            if (!TextUtils.equals(content, e.content)) break;
            // Reached only when every check above passed, so isDeleted never affects equality.
            ret = true;
        } while(false);
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("name:").append(name)
         .append(" fontName:").append(fontName)
         .append(" frame:").append(frame)
         .append(" text:").append(text)
         .append(" order:").append(order)
         .append(" content:").append(content)
         .append(" isDeleted:").append(isDeleted);
        return s.toString();
    }

    /**
     * A rectangle specifies where the element is positioned.
     */
    public static class FrameRect {
        public float width;
        public float top;
        public float left;

        @Override
        public String toString() {
            return new StringBuilder().append("width:")
                    .append(width)
                    .append(" top:")
                    .append(top)
                    .append(" left:")
                    .append(left)
                    .toString();
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            do {
                if (o == null || !(o instanceof FrameRect)) break;
                FrameRect r = (FrameRect)o;
                // Exact float comparison, so values that differ in any bit are not equal.
                if (width != r.width) break;
                if (top != r.top) break;
                if (left != r.left) break;
                ret = true;
            } while(false);
            return ret;
        }
    }

    /**
     * The style of the text
     */
    public static class TextStyle {
        public int gravity;
        public float size;
        public String color;
        public float lineSpacing;

        @Override
        public String toString() {
            return new StringBuilder().append("gravity:")
                    .append(gravity)
                    .append(" size:")
                    .append(size)
                    .append(" color:")
                    .append(color)
                    .append(" lineSpacing:")
                    .append(lineSpacing)
                    .toString();
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            do {
                if (o == null || !(o instanceof TextStyle)) break;
                TextStyle s = (TextStyle)o;
                if (gravity != s.gravity) break;
                if (size != s.size) break;
                if (lineSpacing != s.lineSpacing) break;
                // TextUtils.equals treats two null colors as equal.
                if (!TextUtils.equals(color, s.color)) break;
                ret = true;
            } while(false);
            return ret;
        }
    }
}
