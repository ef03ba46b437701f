package com.tordefen.screenrecorder.screen.recorder.main.picture.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a stitch, top to bottom, each with its size and the rows cut off its top and
 * bottom, all in the picture's own pixels.
 */
public class ImageStitchModel {

    public static class Entry {
        public final String path;
        public final int width;
        public final int height;
        public int cutTop;
        public int cutBottom;

        public Entry(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }

        public int getVisibleHeight() {
            return height - cutTop - cutBottom;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void add(String path, int width, int height) {
        entries.add(new Entry(path, width, height));
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    public int size() {
        return entries.size();
    }

    /**
     * Moves the seam under picture index by delta rows of that picture: a positive delta shows
     * more of it, a negative one cuts more off its bottom. At least one row stays visible.
     */
    public void moveSeam(int index, int delta) {
        Entry entry = entries.get(index);
        int cut = entry.cutBottom - delta;
        cut = Math.max(0, Math.min(cut, entry.height - entry.cutTop - 1));
        entry.cutBottom = cut;
    }
}
