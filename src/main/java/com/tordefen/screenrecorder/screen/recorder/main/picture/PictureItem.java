/*
 * Holds one picture entry (its position index, file path, size and date) with plain getters and
 * setters and no checks; fields that are never set stay 0 or null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture;

public class PictureItem {

    private int index;
    private String path;
    private long size;
    private long date;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
