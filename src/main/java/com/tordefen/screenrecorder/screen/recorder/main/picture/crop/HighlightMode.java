package com.tordefen.screenrecorder.screen.recorder.main.picture.crop;

/**
 * How the crop rectangle reacts: None shows it without handles and ignores drags, Grow shows the
 * handles and lets the edges and the whole rectangle be dragged.
 */
public enum HighlightMode {
    None,
    Grow
}
