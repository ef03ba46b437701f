package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model;

/**
 * Holds the edits of the video being edited, shared by the editor and its tool screens. Each tool
 * takes a copy, changes it, and stores it back when the user keeps the change.
 */
public class EditInfoHolder {
    private static VideoEditInfo editInfo = new VideoEditInfo();

    /** A copy of the current edits, never null. */
    public static synchronized VideoEditInfo getEditInfo() {
        return editInfo.copy();
    }

    /** Stores a copy of info as the current edits; null starts with no edits. */
    public static synchronized void setEditInfo(VideoEditInfo info) {
        editInfo = info != null ? info.copy() : new VideoEditInfo();
    }
}
