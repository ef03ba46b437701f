/*
 * Obtains a ready audio recorder for the caller, keeps it in one shared static field, and reports
 * the outcome through AudioRecordCallback on the UI thread. Work starts on a background thread
 * that first releases any earlier recorder and then checks the record-audio permission. If the
 * check passes, a new recorder is created, and the result is success or failure code 0. If the
 * check fails, a dialog activity is opened and the recorder is tried again once the dialog exists.
 * Only when that retry fails is the microphone prompt shown, and its buttons and cancel lead to
 * onDismiss or to failure codes 2 and 1.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.DialogInterface;

import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordFactory;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordWrapper;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * Checks the permission for recording audio and prepares the audio record,
 * prompting the user with a dialog when the permission is missing.
 */
public class AudioPermissionHelper {

    /**
     * The one recorder shared by all requests. It is replaced and released under the class lock,
     * and getAudioRecord returns it as it stands, which may be null.
     */
    private static AudioRecordWrapper recorder;

    /**
     * The notify helpers post every callback to the UI thread. When the caller passes a null
     * callback, nothing is posted.
     */
    public interface AudioRecordCallback {
        void onSuccess();

        /**
         * @param code 0 - the audio record could not be created, 1 - the prompt was cancelled,
         *             2 - the permission helper failed after the prompt was confirmed
         */
        void onFailure(int code);

        /**
         * Fires when the prompt's positive button is pressed and the provider then reports the
         * permission granted. No recorder exists at that point, because the failed retry left the
         * shared field null.
         */
        void onDismiss();
    }

    /**
     * Package-level entry to the analytics event sent when the microphone prompt is shown.
     */
    static void reportPromptShown() {
        logPromptShown();
    }

    /**
     * Package-level entry to the analytics event sent when the prompt's positive button is
     * pressed.
     */
    static void reportPromptConfirmed() {
        logPromptConfirmed();
    }

    /**
     * Passing null sources makes createAudioRecord use the sample-rate overload instead of a
     * source list.
     */
    public static void requestAudioPermission(final Context context, final AudioRecordCallback callback) {
        requestAudioPermissionWithSources(null, context, callback);
    }

    public static void requestAudioPermissionWithSources(final int[] sources, final Context context, final AudioRecordCallback callback) {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Releasing first means an earlier recorder never survives into a new request,
                // even when the permission check that follows fails.
                releaseAudioRecord();
                // Passes only if every layer of PermissionChecker passes and the
                // PermissionHelperProvider check also passes.
                if (PermissionChecker.checkPermissionWithDeviceModel(context, "android.permission.RECORD_AUDIO")) {
                    if (replaceAudioRecord(sources) != null) {
                        notifySuccess(callback);
                    } else {
                        // The permission looked granted but the factory returned null, so failure
                        // code 0 is reported and no prompt is shown.
                        notifyFailure(callback, 0);
                    }
                } else {
                    // Runs once the dialog activity has built the dialog. The dialog is not
                    // visible yet, so the retry below can still avoid showing it.
                    final DialogActivity.DialogCreatedCallback dialogCallback = new DialogActivity.DialogCreatedCallback() {
                        @Override
                        public void onDialogCreated(final CustomDialog dialog) {
                            // A positive provider delay blocks this thread for that many
                            // milliseconds before the retry. An interrupt only prints the trace
                            // and does not stop the retry.
                            long delay = PermissionHelperProvider.getInstance().getDelay();
                            if (delay > 0) {
                                try {
                                    Thread.sleep(delay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Try again after the dialog activity is up; only show the prompt if it still fails
                            if (replaceAudioRecord(sources) != null) {
                                // The "dialog_act" quit broadcast is sent before success is
                                // reported, so the dialog activity closes and its dialog is never
                                // shown.
                                AffinityActivity.broadcastQuit("dialog_act");
                                notifySuccess(callback);
                            } else {
                                // Showing the dialog must happen on the UI thread. The shown event
                                // is logged right away from this thread, not after the dialog
                                // appears.
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.show();
                                    }
                                });
                                reportPromptShown();
                            }
                        }
                    };
                    // The builder's listeners only come into play if the dialog is shown later,
                    // that is, only on the retry-failed path.
                    DialogActivity.show(context, createPermissionDialog(context, callback),
                            false, true, dialogCallback, "无录音权限提示对话框");
                }
            }
        });
    }

    /**
     * On the positive button, the dialog is dismissed, then a fresh provider check chooses between
     * onDismiss and failure code 2. The confirm event is logged in both cases.
     */
    private static CustomDialog.Builder createPermissionDialog(final Context context, final AudioRecordCallback callback) {
        return PermissionDialogs.createMicrophoneDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    if (PermissionHelperProvider.getInstance().isPermissionGranted(context, android.Manifest.permission.RECORD_AUDIO)) {
                        notifyDismissed(callback);
                    } else {
                        notifyFailure(callback, 2);
                    }
                    reportPromptConfirmed();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // The negative button cancels the dialog rather than reporting directly. Code
                    // 1 comes from the cancel listener passed below.
                    dialog.cancel();
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyFailure(callback, 1);
            }
        });
    }

    /**
     * Shares the class lock with replaceAudioRecord. It can be called repeatedly, and after the
     * first call it does nothing.
     */
    public static synchronized void releaseAudioRecord() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private static void logPromptShown() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", "noaudioperm_show", null);
    }

    private static void logPromptConfirmed() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", "noaudioperm_ok", null);
    }

    /**
     * Builds "<reason>_<k>_<l>", where reason 1 gives "refuse", 2 gives "failopen" and anything
     * else, including 0, gives "other". For example, code 2 yields "failopen_" followed by the two
     * values. An error with the message "start audio failed 2" is also sent.
     */
    private static void reportFailure(int reason) {
        String info = String.format("%s_%s_%s", reason == 1 ? "refuse" : reason == 2 ? "failopen" : "other",
                com.dianxinos.DXStatService.a.a_2.k(DuRecorderApplication.getAppContext()),
                com.dianxinos.DXStatService.a.a_2.l(DuRecorderApplication.getAppContext()));
        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", "record_audio_fail", info);
        ReportHelper.getInstance().reportError(new RuntimeException("start audio failed " + reason));
    }

    /**
     * The release and the new assignment happen as one step under the class lock. If creation
     * fails, the field ends up null.
     */
    private static synchronized AudioRecordWrapper replaceAudioRecord(int[] sources) {
        releaseAudioRecord();
        recorder = createAudioRecord(sources);
        return recorder;
    }

    /**
     * A non-empty sources array picks the overload that takes a source list plus a fixed int
     * array. A null or empty array falls back to the MediaRecordParams sample rate. Both paths
     * pass the same 2048 and true arguments.
     */
    private static AudioRecordWrapper createAudioRecord(int[] sources) {
        AudioRecordWrapper recorder = null;
        if (sources != null && sources.length > 0) {
            recorder = AudioRecordFactory.createAudioRecord(sources, new int[]{1, 2},
                    2048, true);
        } else {
            recorder = AudioRecordFactory.createAudioRecord(MediaRecordParams.getAudioSampleRate(),
                    1, 2048, true);
        }
        return recorder;
    }

    /**
     * Returns null before any success, after releaseAudioRecord, or after a failed creation.
     */
    public static AudioRecordWrapper getAudioRecord() {
        return recorder;
    }

    private static void notifySuccess(final AudioRecordCallback callback) {
        if (callback != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    private static void notifyFailure(final AudioRecordCallback callback, final int code) {
        if (callback != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(code);
                }
            });
        }
        // The failure report runs on the calling thread, even when the callback is null.
        reportFailure(code);
    }

    private static void notifyDismissed(final AudioRecordCallback callback) {
        if (callback != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onDismiss();
                }
            });
        }
    }
}
