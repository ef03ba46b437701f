/*
 * Builds configured but not yet shown dialog builders for the two audio-permission prompts.
 * Callers attach their own listeners, then build and show the dialog themselves. One click
 * listener serves both buttons of each dialog, so it must tell them apart by its `which` argument.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.DialogInterface;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;

/**
 * 创建提示用户授予权限的对话框。
 */

public class PermissionDialogs {

    /**
     * 创建麦克风权限对话框的构造器。
     */
    public static CustomDialog.Builder createMicrophoneDialog(Context context,
                                                              DialogInterface.OnClickListener onClickListener,
                                                              DialogInterface.OnCancelListener onCancelListener){
        // Uses the same title as the audio-unavailable dialog. Only this builder turns on the
        // close button.
        CustomDialog.Builder builder = new CustomDialog.Builder(context)
                .setTitle(R.string.durec_audio_unavailable_dialog_title)
                .setMessage(R.string.durec_no_microphone_permission_prompt)
                .setPositiveButton(R.string.durec_turn_it_on, onClickListener)
                .setNegativeButton(R.string.durec_common_cancel, onClickListener)
                .setCloseButtonVisible(true)
                .setCancelable(true)
                .setOnCancelListener(onCancelListener);
        return builder;
    }

    /**
     * 创建音频不可用的对话框的构造器。
     */
    public static CustomDialog.Builder createAudioUnavailableDialog(Context context,
                                                                    DialogInterface.OnClickListener onClickListener,
                                                                    DialogInterface.OnCancelListener onCancelListener){
        // setCloseButtonVisible is not called here. The user leaves this dialog through one of the
        // buttons or by cancelling it, and cancelling reaches onCancelListener.
        CustomDialog.Builder builder = new CustomDialog.Builder(context)
                .setTitle(R.string.durec_audio_unavailable_dialog_title)
                .setMessage(R.string.durec_audio_unavailable_dialog_message)
                .setPositiveButton(R.string.durec_audio_unavailable_dialog_pos_btn, onClickListener)
                .setNegativeButton(R.string.durec_common_cancel, onClickListener)
                .setCancelable(true)
                .setOnCancelListener(onCancelListener);
        return builder;
    }
}
