/*
 * Describes one intro or outro template: a landscape and a portrait image URL, each with its own
 * list of text elements, plus a name, a type and a sort order. Sorting a list of templates puts
 * lower order values first.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template;

import java.util.List;

/**
 * An InOutroTemplate object corresponds to a template of a in/out-roll,
 * it integrates a background image url with its internal elements - the text
 * drawn on different positions of the picture.
 */
public class InOutroTemplate implements Comparable<Object> {
    /**
     * Values for templateType.
     */
    public static final int TYPE_INTRO = 0;
    public static final int TYPE_OUTRO = 1;

    public int templateType;
    public String templateName;
    public String hImageUrl;
    public String vImageUrl;
    /**
     * The two lists are separate and are never merged, so edits to one orientation leave the other
     * unchanged.
     */
    public List<InOutroElement> hElements;
    public List<InOutroElement> vElements;
    public int order;

    @Override
    public int compareTo(Object o) {
        return compareOrder((InOutroTemplate)o);
    }

    @Override
    public String toString() {
        StringBuffer b1 = null;
        // A null list prints as an empty string; otherwise each element is printed on its own
        // line.
        if (hElements != null) {
            b1 = new StringBuffer();
            for (InOutroElement e : hElements) {
                b1.append(e.toString()).append("\n");
            }
        }
        StringBuffer b2 = null;
        if (vElements != null) {
            b2 = new StringBuffer();
            for (InOutroElement e : vElements) {
                b2.append(e.toString()).append("\n");
            }
        }
        StringBuilder s = new StringBuilder();
        s.append("templateType:").append(templateType)
         .append(" templateName:").append(templateName)
         .append(" order:").append(order)
         .append(" hImageUrl:").append(hImageUrl)
         .append(" vImageUrl:").append(vImageUrl)
         .append(" hElements:").append(b1==null?"":b1)
         .append(" vElementStr:").append(b2==null?"":b2);
        return s.toString();
    }

    /**
     * Same rule as InOutroElement.compareOrder: it returns -1, 0 or 1, and never a difference.
     */
    public int compareOrder(InOutroTemplate another) {
        if(order == another.order) return 0;
        return order > another.order ? 1 : -1;
    }
}
