package com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles;

/**
 * Holds a filter header's index, the number of videos it shows and an end index.
 */
public class PageRange {
    public int index;
    public int videoCount;
    public int endIndex;

    public PageRange() {
        index = 0;
    }
}
