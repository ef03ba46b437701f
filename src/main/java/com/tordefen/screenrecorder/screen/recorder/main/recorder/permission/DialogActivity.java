/*
 * Hosts a CustomDialog in its own activity so a dialog can be shown from any Context, including
 * non-activity ones. show stores a DialogRequest in the static pendingRequests map under a free,
 * time-based key. It then starts this activity through a PendingIntent that carries the key.
 * onCreate looks the request up, builds the dialog with this activity as owner and removes the
 * entry. Dismissing the dialog finishes the activity, onStart hands the dialog to the creation
 * callback on the main thread, and onStop can cancel it. The request's title becomes the activity
 * alias.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.KeyEvent;

import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class DialogActivity extends AffinityActivity {

    /**
     * Static map from launch key to request. It holds the builder and callback until showPendingDialog
     * reads the entry and removes it.
     */
    public static LongSparseArray<DialogRequest> pendingRequests = new LongSparseArray<>();

    private CustomDialog dialog;
    private boolean cancelOnStop;
    private DialogCreatedCallback callback;

    /**
     * Default alias, used until a request supplies a title.
     */
    private String title = "DialogActivity";

    @Override
    protected String validateAlias() {
        return "dialog_act";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPendingDialog();
    }

    /**
     * The map entry is removed whether or not a request or builder was found. A second onCreate
     * with the same intent therefore finds nothing and shows no dialog.
     */
    private void showPendingDialog() {
        Intent intent = getIntent();
        if (intent != null) {
            long key = intent.getLongExtra("data_key", -1);
            DialogRequest request = pendingRequests.get(key);
            if (request != null) {
                title = request.title;
                callback = request.callback;
                cancelOnStop = request.cancelOnStop;

                CustomDialog.Builder builder = request.dialogBuilder;
                if (builder != null) {
                    dialog = builder.build(this);
                    dialog.setOwnerActivity(this);
                    // The builder's own dismiss listener is kept and chained, so it still runs
                    // before the activity finishes.
                    final DialogInterface.OnDismissListener dismissListener = dialog.getDismissListener();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (dismissListener != null) {
                                dismissListener.onDismiss(dialog);
                            }
                            finish();
                        }
                    });
                    // With showImmediately false the dialog is built but stays hidden. The
                    // creation callback in onStart receives it and can show it.
                    if (request.showImmediately) {
                        dialog.show();
                    }
                }
            }

            pendingRequests.remove(key);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, including a return from the background, so the callback can fire
        // more than once for the same dialog. dialog is null if the request had no builder.
        if (callback != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onDialogCreated(dialog);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when the request asked for it and the dialog is currently on screen.
        if (cancelOnStop && dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public static void show(Context ctx, CustomDialog.Builder builder,
                            boolean showImmediately,
                            boolean cancelOnStop,
                            DialogCreatedCallback cb, String title) {
        // The key is the current time, raised by 1 until it no longer clashes. Two calls at 1000 ms
        // get keys 1000 and 1001.
        long key = System.currentTimeMillis();
        while (pendingRequests.indexOfKey(key) >= 0) {
            key += 1;
        }
        pendingRequests.put(key, new DialogRequest(builder, showImmediately, cancelOnStop, cb, title));

        // The key travels as the "data_key" extra that showPendingDialog reads back.
        Intent i = new Intent(ctx, DialogActivity.class);

        // Only a non-activity context adds FLAG_ACTIVITY_MULTIPLE_TASK; an activity context
        // launches with no extra flags.
        if (!(ctx instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        i.putExtra("data_key", key);
        // Every call uses request code 2 with FLAG_UPDATE_CURRENT. The system's PendingIntent for
        // this activity is therefore reused, with its extras replaced by the latest key.
        PendingIntent pi = PendingIntent.getActivity(ctx, 2, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // A CanceledException is ignored. The activity does not start and no dialog appears.
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key press that reaches the activity, so its own key handling never closes
        // it.
        return true;
    }

    /**
     * Bundle of show's arguments, kept in pendingRequests until showPendingDialog copies the
     * fields into the activity.
     */
    private static class DialogRequest {
        final CustomDialog.Builder dialogBuilder;
        final boolean showImmediately;
        final boolean cancelOnStop;
        final DialogCreatedCallback callback;
        final String title;

        DialogRequest(CustomDialog.Builder builder,
                      boolean showImmediately,
                      boolean cancelOnStop,
                      DialogCreatedCallback callback, String title) {
            this.dialogBuilder = builder;
            this.showImmediately = showImmediately;
            this.cancelOnStop = cancelOnStop;
            this.callback = callback;
            this.title = title;
        }
    }

    public interface DialogCreatedCallback {
        public void onDialogCreated(CustomDialog dialog);
    }

    @Override
    public String getActivityAlias() {
        // Returns the request's title once onCreate has read it, otherwise the default.
        return title;
    }
}
