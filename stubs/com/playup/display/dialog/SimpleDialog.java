// Stand-in for the PlayUp update library's dialog (not served by any registry): a plain alert
// dialog with a title, a message and one button.
package com.playup.display.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class SimpleDialog {
    private final Context context;

    public SimpleDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
