/*
 * An ItemOptions row with span size 2 and pinned and muted flags; its setters return ItemOptions,
 * so a chain after them sees only ItemOptions methods.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item;

public class ToggleOptions extends ItemOptions {

    public ToggleOptions(int binder) {
        super(binder, 2);
    }

    private boolean pinned;
    private boolean muted;

    public ItemOptions setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isMuted() {
        return muted;
    }

    public ItemOptions setMuted(boolean muted) {
        this.muted = muted;
        return this;
    }
}
