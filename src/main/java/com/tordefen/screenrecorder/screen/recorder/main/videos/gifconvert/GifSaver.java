/*
 * Turns a range of a video file into a GIF by wiring a GifConverter to a progress view and a
 * caller's SaveCallback. saveGif checks the source file and builds a timestamped output path in
 * the GIF directory. It then sets up the converter and starts it. The converter's onReady starts
 * encoding. Progress, cancel, finish and failure are posted to the main thread before they touch
 * the views or the callback. Each outcome hides the progress view and then reports to the caller.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GifSaver {

    public interface SaveCallback {
        void onSuccess();
        void onCancel();
        void onError();
    }

    public static void saveGif (final Context context, String videoPath,
                         Pair<Long, Long> range, final GifConverter converter,
                         final VideoEditProgressView progressView,
                         final SaveCallback callback) {

        // A missing source calls onError before the progress view is shown, so nothing needs
        // hiding in this case.
        if (!FileHelper.fileExists(videoPath)) {
            ToastUtils.showLong(R.string.durec_video_not_found);
            callback.onError();
            return;
        }

        progressView.show();
        final String outputPath = generatePath();
        // generatePath returns null when the GIF directory cannot be resolved; the save stops here
        // with onError.
        if ( TextUtils.isEmpty(outputPath) ) {
            progressView.hide();
            callback.onError();
            return;
        }
        converter.setSourcePath(videoPath);
        // The source, encoder output and range must all be set before startConversion, which comes
        // last, after the callback is attached.
        converter.initEncoder(outputPath);
        converter.setRange(range.first, range.second);
        converter.setCallback(new GifConverter.ConvertCallback() {
            @Override
            public void onReady () {
                // Encoding starts only after the converter says it is ready, not directly from
                // saveGif.
                converter.startEncoding();
            }

            @Override
            public void onProgress (final int ratio) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(ratio);
                    }
                });
            }

            @Override
            public void onCancelled () {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(0);
                        progressView.hide();
                        callback.onCancel();
                    }
                });
                // Cancel and success reports are sent from the callback's own thread, without
                // waiting for the main-thread runnable.
                TrimReport.reportSaveGifCancel();
            }

            @Override
            public void onFinished () {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The GIF is recorded as an image before callback.onSuccess runs, and the
                        // result screen is opened after it.
                        RecordFileManager.addImageRecord(context,
                                outputPath, false);
                        progressView.setProgress(0);
                        progressView.hide();
                        callback.onSuccess();
                        DuVideoEditResultActivity.start(context, outputPath, 4);
                    }
                });
                TrimReport.reportSaveGifSuccess();
            }

            @Override
            public void onFailed () {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(0);
                        progressView.hide();
                        ToastUtils.showLong(R.string.durec_failed_save_gif);
                        callback.onError();
                    }
                });
            }
        });
        converter.startConversion();
    }

    /**
     * The name is the GIF directory plus a seconds-precision timestamp and a .gif suffix; on
     * StorageDirException the failure is reported and null is returned.
     */
    private static String generatePath () {
        String saveName = null;
        try {
            String saveDir = StoragePaths.RecordMasterEditDirs.getGifDir();
            String timeTag = new SimpleDateFormat("yyyyMMdd_HHmmss").format(
                    new Date(System.currentTimeMillis()));
            saveName = saveDir + File.separator + timeTag + ".gif";
        } catch (StoragePaths.StorageDirException e) {
            ReportHelper.getInstance().reportCrash("getGifSavedPath failed", e);
        }
        return saveName;
    }
}
