/*
 * A mutable width and height pair with no validation; toString renders it as "<1280x720>". The
 * setters change it in place, so a Size shared between holders changes for all of them.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "<" + width + "x" + height + ">";
    }
}
