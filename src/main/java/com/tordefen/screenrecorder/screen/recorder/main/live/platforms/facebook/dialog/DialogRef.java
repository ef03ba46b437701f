/*
 * Holds the target dialog that AccountCallback reads and updates.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog;

class DialogRef {
    final TargetDialog owner;
    DialogRef(TargetDialog dialogRef) {
        this.owner = dialogRef;
    }
}
