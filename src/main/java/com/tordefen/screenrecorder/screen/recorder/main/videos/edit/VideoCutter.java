/*
 * Runs a video edit through a VideoEditor and turns its listener events into progress UI, toasts,
 * analytics and a result callback. cutVideo must run on the main thread. It shows the progress
 * view and starts the edit. After that, either a non-zero start result or one of the listener's
 * outcome handlers hides the view, shows a toast and reports the outcome through TrimReport. On
 * success, the output inherits the source file's metadata and attach info, is registered as a
 * video record and opens the result screen.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.tordefen.screenrecorder.screen.recorder.media.MediaCutter;
import com.tordefen.screenrecorder.screen.recorder.media.metadata.FileMetadata;
import com.tordefen.screenrecorder.screen.recorder.media.util.ExceptionUtil;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

public class VideoCutter {

    /**
     * A success ends with onSuccess only. A cancel, an error or a failed start ends with
     * onFinished only, so a callback never receives both.
     */
    public interface CutCallback {
        void onSuccess();

        void onFinished();
    }

    /**
     * Throws IllegalThreadStateException when called off the main thread, before any UI is shown.
     * progressView and callback may be null. editor and info are used without a null check.
     */
    public static void cutVideo(final Context context, final String path,
                                final VideoEditInfo info, VideoEditor editor, final VideoEditProgressView progressView, final CutCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalThreadStateException("Please call me in UI thread!");
        }

        if (progressView != null) {
            progressView.show();
        }

        final int result = editor.runEdit(info, new MediaCutter.CutListener() {
            // Holds the start timestamp for this call, set in onStart. Each outcome handler
            // subtracts it to get the elapsed milliseconds sent with reportTrimSaveTime.
            private long startTime = 0;

            @Override
            public void onStart() {
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onSuccess(String destPath, long duration) {
                if (progressView != null) {
                    progressView.hide();
                }

                // Metadata is copied from the source path before the output is registered. Attach
                // info is then cleared, copied from path to destPath under three key prefixes, and
                // flushed once after all three copies.
                FileMetadata.copy(path, destPath);
                FileAttachInfoManager.clearAll();
                FileAttachInfoManager.copyInfo(path, destPath, "attach_classname_");
                FileAttachInfoManager.copyInfo(path, destPath, "attach_pkgname_");
                FileAttachInfoManager.copyInfo(path, destPath, "attach_appname_");
                FileAttachInfoManager.flush();

                // The watermark flag is false when no watermark is set, so a null field never
                // throws here.
                RecordFileManager.addVideoRecord(context, destPath, info.watermark != null && info.watermark.enabled, false);

                TrimReport.reportSaveVideoSuccess();
                TrimReport.reportTrimSaveTime(System.currentTimeMillis() - startTime, "success");

                // The toast, the result screen and onSuccess run only while the context is a live
                // Activity. Otherwise the callback hears neither onSuccess nor onFinished.
                if (context instanceof Activity && !((Activity) context).isDestroyed()) {
                    ToastUtils.showLong(context, R.string.durec_cut_toast_success);
                    DuVideoEditResultActivity.start(context, destPath, 0);
                    notifySuccess(callback);
                }
            }

            @Override
            public void onCancel() {
                TrimReport.reportSaveVideoCancel();
                TrimReport.reportTrimSaveTime(System.currentTimeMillis() - startTime, "cancel");

                if (progressView != null) {
                    progressView.hide();
                }
                notifyFailure(callback);
            }

            @Override
            public void onError(Exception e) {
                TrimReport.reportSaveVideoFail();
                TrimReport.reportTrimSaveTime(System.currentTimeMillis() - startTime, "fail");

                if (progressView != null) {
                    progressView.hide();
                }
                // An out-of-space exception gets the dedicated no-space message; any other
                // exception gets the generic failure toast.
                if (e instanceof ExceptionUtil.OutOfSpaceException) {
                    ToastUtils.showLong(R.string.durec_cut_video_no_space);
                } else {
                    ToastUtils.showLong(R.string.durec_common_video_fail);
                }
                notifyFailure(callback);
            }

            @Override
            public void onProgress(int i) {
                // The progress value i is forwarded to the view unchanged.
                if (progressView != null) {
                    progressView.setProgress(i);
                }
            }
        });
        // A non-zero result means the edit could not be started
        if (result != 0) {
            // This path reports the failure but sends no trim_save_time, because the listener's
            // timer never started.
            TrimReport.reportSaveVideoFail();
            if (progressView != null) {
                progressView.hide();
            }
            // Codes 3 and 5 show the same no-space message as an OutOfSpaceException, and 4 shows
            // the maximum file size tip. Any other non-zero code shows the generic failure toast.
            if (result == 3 || result == 5) {
                ToastUtils.showLong(R.string.durec_cut_video_no_space);
            } else if (result == 4) {
                ToastUtils.showLong(R.string.durec_cut_video_max_file_size_tip);
            } else {
                ToastUtils.showLong(R.string.durec_common_video_fail);
            }
            notifyFailure(callback);
        }
    }

    private static void notifySuccess(CutCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Despite the name, it calls onFinished, which cancel, error and failed-start paths all use.
     */
    private static void notifyFailure(CutCallback callback) {
        if (callback != null) {
            callback.onFinished();
        }
    }
}
