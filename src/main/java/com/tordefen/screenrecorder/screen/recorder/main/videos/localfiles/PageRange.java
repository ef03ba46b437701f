package com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles;

/**
 * Holds a page's index and its start and end indices, all starting at 0.
 */
public class PageRange {
    public int index;
    public int startIndex;
    public int endIndex;

    public PageRange() {
        index = 0;
    }
}
