/*
 * Gives an int type code; MediaFolder and MediaItem implement it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model;

public interface Typed {

    int getType();
}
