/*
 * Mutable width and height pair; toString prints it as, for example, "<1280x720>" for 1280 by 720.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

public class Resolution {
    private int width;
    private int height;

    public Resolution(int width, int height) {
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
