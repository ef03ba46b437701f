/*
 * Shows a one-button guidance dialog telling the user to grant a permission by hand, with the text
 * chosen by the integer "type" extra. Type 1 gives the notification-permission text and type 2 the
 * floating-window text. Any other value, or a null intent, finishes the activity before any dialog
 * is built. Every way of closing the dialog ends in the dismiss listener, which finishes the
 * activity.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;

public class RequestPermissionFailureActivity extends BaseActivity {

    /**
     * Filled in by loadMessage before showFailureDialog reads it. It stays empty only on the path
     * that finishes without showing a dialog.
     */
    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!loadMessage()){
            finish();
            return;
        }
        showFailureDialog(this);
    }

    /**
     * A missing extra defaults to -1, which matches neither branch. For example, start(context, 3)
     * makes this method return false, and onCreate then calls finish().
     */
    private boolean loadMessage(){
        boolean notNull = false;
        Intent intent = getIntent();
        if(intent != null){
            int type = intent.getIntExtra("type", -1);
            if(type == 2){
                notNull = true;
                message = getString(R.string.durec_allow_float_window_permission_guide,
                        getString(R.string.app_name));
            }else if(type == 1){
                notNull = true;
                message = getString(R.string.durec_allow_notification_permission_guide,
                        getString(R.string.app_name));
            }
        }
        return notNull;
    }

    @Override
    public String getActivityAlias2() {
        return "requestPermissionFailureActivity";
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for non-Activity contexts, which Android needs in order
     * to start an activity from them.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, RequestPermissionFailureActivity.class);
        intent.putExtra("type", type);
        if(!(context instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void showFailureDialog(Context context){
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(null);
        View view = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        ((ImageView)view.findViewById(R.id.emoji_icon))
                .setImageResource(R.drawable.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.emoji_message)).setText(message);
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // A dismiss listener is used rather than a cancel listener, so the button's dismiss() and
        // an outside touch (cancelling also dismisses) both lead to finish().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
