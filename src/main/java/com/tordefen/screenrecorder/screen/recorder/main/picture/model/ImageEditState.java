package com.tordefen.screenrecorder.screen.recorder.main.picture.model;

/**
 * What the stitch screen is doing: whether a save is running, so a second tap starts no second
 * save.
 */
public class ImageEditState {
    public boolean saving;
}
