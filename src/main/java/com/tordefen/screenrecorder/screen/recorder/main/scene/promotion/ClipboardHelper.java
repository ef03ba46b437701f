/*
 * Reads and clears the system clipboard through the application context, so callers need no
 * Context of their own. The submit dialog uses getClipboardText to prefill a link, then
 * clearClipboard so the same clip is not offered again.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

public class ClipboardHelper {

    public static CharSequence getClipboardText() {
        ClipboardManager manager = (ClipboardManager) DuRecorderApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = manager.getPrimaryClip();
        if (clipData == null) {
            return null;
        }
        // Only the first item of the primary clip is read. A clip with no items gives null, and so
        // does an item that holds no text, because getText then returns null.
        ClipData.Item clipboardItem = clipData.getItemCount() > 0 ? clipData.getItemAt(0) : null;
        return clipboardItem == null ? null : clipboardItem.getText();
    }

    public static void clearClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) DuRecorderApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Clearing replaces the primary clip with an unlabeled, empty plain-text clip, so a later
        // getClipboardText returns empty text rather than null.
        ClipData clipData = ClipData.newPlainText(null, "");
        clipboardManager.setPrimaryClip(clipData);
    }
}
