/*
 * Shows short or long toasts in a custom layout. Every overload resolves its text and ends in
 * show(context, msg, duration), which inflates the toast layout, sets the message, and shows it.
 * Overloads without a context use the application context, so they can be called from places that
 * have no Activity. Duration 0 is Toast.LENGTH_SHORT and 1 is Toast.LENGTH_LONG.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

public class ToastUtils {
    public static void show(int resId) {
        show(DuRecorderApplication.getAppContext(), resId);
    }

    public static void show(String msg) {
        show(DuRecorderApplication.getAppContext(), msg);
    }

    public static void showLong(int resId) {
        showLong(DuRecorderApplication.getAppContext(), resId);
    }

    public static void showLong(String msg) {
        showLong(DuRecorderApplication.getAppContext(), msg);
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    public static void show(Context context, String msg) {
        show(context, msg, 0);
    }

    public static void showLong(Context context, int resId) {
        showLong(context, context.getString(resId));
    }

    public static void showLong(Context context, String msg) {
        show(context, msg, 1);
    }

    public static void show(Context context, String msg, int duration) {
        // Inflated with a null parent because the Toast takes the view as its own; each call
        // creates a new Toast with its own view.
        View toastView = LayoutInflater.from(context).inflate(R.layout.durec_toast_layout, null);
        ((TextView) toastView.findViewById(R.id.durec_toast_msg)).setText(msg);
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(duration);
        toast.show();
    }
}
