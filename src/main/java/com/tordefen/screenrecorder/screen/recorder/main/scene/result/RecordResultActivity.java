/*
 * Hosts the record result dialog in an activity, so callers holding any context can show it. The
 * two static starters put the file path and a type into the intent. onCreate reads them back,
 * builds the dialog and finishes once the dialog is dismissed.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.BaseActivity;

/**
 * 仅用来给录屏结果提示框找一个宿主的
 */
public class RecordResultActivity extends BaseActivity {

    public static void startVideoResult(Context context, String path) {
        startRecordResult(context, path, RecordResultDialog.TYPE_VIDEO);
    }

    public static void startGifResult(Context context, String path) {
        startRecordResult(context, path, RecordResultDialog.TYPE_GIF);
    }

    private static void startRecordResult(Context context, String path, int recordType) {
        Intent i = new Intent(context, RecordResultActivity.class);
        i.putExtra("path", path);
        i.putExtra("type", recordType);
        // NEW_TASK is needed when the caller's context is not an activity. CLEAR_TOP brings
        // forward an instance already in the task instead of stacking another.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String path = intent.getStringExtra("path");
        // The dialog constructor throws on an empty path, so the activity finishes instead of
        // building it.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }

        // A missing type falls back to video, but any value other than the two types makes the
        // dialog constructor throw.
        int recordType = intent.getIntExtra("type", RecordResultDialog.TYPE_VIDEO);
        RecordResultDialog dialog = new RecordResultDialog(this, path, recordType);
        // Finishing on dismiss keeps the otherwise empty host from staying open.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public String getActivityAlias() {
        return "RecordResultActivity";
    }
}
