/*
 * Merges several picked videos into one new MP4 and shows progress while the merge runs. launch
 * passes the selection in an intent extra, and onCreate checks it and builds the progress view.
 * handleSelection then either warns about differing frame sizes or goes straight to mergeVideos,
 * which feeds the files to a VideoStitcher whose listener drives progress, success and failure.
 * The current selection stays in videoItems, so the success path can record attach info for the
 * sources and the picker can reopen with them. Failures and cancelled warnings reopen the picker,
 * and its result either restarts the same flow or closes the activity.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.merge;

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
import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureToolsFragment;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.tordefen.screenrecorder.screen.recorder.media.VideoStitcher;
import com.tordefen.screenrecorder.screen.recorder.media.metadata.FileMetadata;
import com.tordefen.screenrecorder.screen.recorder.media.util.ExceptionUtil;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MergeActivity extends BaseActivity {

    private VideoEditProgressView progressView;

    /**
     * Created on the first merge and then reused, so a reselection from the picker does not add a
     * second stitcher or listener.
     */
    private VideoStitcher merger;
    /**
     * Current selection. Each handleSelection call replaces it, and it is read again on success
     * and when the picker is reopened.
     */
    private ArrayList<VideoItem> videoItems;


    /**
     * Set when the stitcher reports that it started. -1 means it has not started yet, and timing
     * reports then send -1 instead of a duration.
     */
    private long startTime = -1;

    /**
     * Progress calls go through VideoEditProgressView, which moves them onto the main thread when
     * they arrive from another thread.
     */
    private VideoStitcher.StitchListener mergeListener = new VideoStitcher.StitchListener() {
        @Override
        public void onStarted() {
            startTime = System.currentTimeMillis();
            progressView.setProgress(0);
        }

        @Override
        public void onSuccess(final String outPath, long duration) {
            progressView.setProgress(100);

            // Reads the output file's last-modified time and writes it into that file's metadata.
            restoreTimestamp(outPath);

            //保存附加信息
            List<String> stringList = new ArrayList<>();

            // Source paths are taken in selection order from videoItems, the same list that was
            // given to the stitcher.
            for (VideoItem videoItem : videoItems) {
                stringList.add(videoItem.getPath());
            }

            FileAttachInfoManager.clearAll();
            FileAttachInfoManager.putInfoList(stringList, outPath, "attach_classname_");
            FileAttachInfoManager.putInfoList(stringList, outPath, "attach_pkgname_");
            FileAttachInfoManager.putInfoList(stringList, outPath, "attach_appname_");
            FileAttachInfoManager.flush();

            RecordFileManager.addVideoRecord(getApplicationContext(), outPath, false, false);
            finish();

            ToastUtils.showLong(getApplicationContext(), R.string.durec_cut_toast_success);
            reportEventWithFlag("save_video_suc", null, true);
            reportTiming("success", System.currentTimeMillis() - startTime);
            // Opens the result screen for the new file. The activity has already called finish, so
            // it does not stay behind that screen.
            DuVideoEditResultActivity.start(MergeActivity.this, outPath, 0);
        }

        // Reported as a cancel: the activity closes, and if the stitcher never started, the time
        // is sent as -1.
        @Override
        public void onFinished() {
            finish();
            reportTiming("cancel",
                    startTime > 0 ? System.currentTimeMillis() - startTime : -1);
        }

        // Every failure goes to handleError, which picks the message by exception type and reopens
        // the picker.
        @Override
        public void onError(Exception e) {
            if (e instanceof ExceptionUtil.UnsupportedFileException) {
                handleError(e);
            } else {
                handleError(e);
            }
        }

        @Override
        public void onProgress(int progress) {
            progressView.setProgress(progress);
        }
    };

    static void restoreTimestamp(String outPath) {
        applyTimestamp(outPath);
    }

    public static void launch(Context context, ArrayList<VideoItem> videoItems) {
        Intent starter = new Intent(context, MergeActivity.class);
        starter.putParcelableArrayListExtra("extra_video_paths", videoItems);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty list closes the activity at once, which also keeps hasDifferentSizes
        // from throwing.
        ArrayList<VideoItem> videoItems = getIntent().getParcelableArrayListExtra("extra_video_paths");
        if (videoItems == null || videoItems.isEmpty()) {
            finish();
            return;
        }
        progressView = new VideoEditProgressView(this);
        setContentView(progressView);
        initProgressView();
        handleSelection(videoItems);
    }

    private void initProgressView() {
        // The cancel event is reported even when no stitcher has been created yet.
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (merger != null) {
                    merger.cancel();
                }
                reportEvent("save_video_cancel", null);
            }
        });
        progressView.setProgress(0);
        progressView.setProgressText(R.string.durec_share_saving);
    }

    private void handleSelection(final ArrayList<VideoItem> videoItems) {
        // Hidden while the size check and any warning dialog run; mergeVideos shows it again.
        progressView.hide();
        this.videoItems = videoItems;

        if (hasDifferentSizes(videoItems)) {
            showSizeWarning(videoItems);
        } else {
            mergeVideos(videoItems);
        }
    }

    /**
     * Returns true as soon as an item's width or height differs from the reference taken from
     * earlier items. A reference that is zero or negative is replaced by the next item's value, so
     * unknown leading sizes are skipped. For example, 0x0 then 1280x720 gives false, but 1280x720
     * then 0x0 gives true, as does 1280x720 then 720x1280. Throws on a null or empty list.
     */
    private boolean hasDifferentSizes(List<VideoItem> pathList) {
        if (pathList == null || pathList.isEmpty()) {
            throw new IllegalArgumentException("path list is empty!");
        }
        int lastWidth = -1;
        int lastHeight = -1;
        for (VideoItem item : pathList) {
            int width = item.getWidth();
            int height = item.getHeight();
            if (lastWidth <= 0) {
                lastWidth = width;
            }
            if (lastHeight <= 0) {
                lastHeight = height;
            }
            if (lastWidth != width || lastHeight != height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Confirming merges the same list anyway. Cancelling the dialog instead reopens the picker and
     * passes the list to it.
     */
    private void showSizeWarning(final ArrayList<VideoItem> videoItems) {

        View messageView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        messageView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) messageView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_video_merge_size_different_dialog_icon);
        ((TextView) messageView.findViewById(R.id.emoji_message)).setText(R.string.durec_video_size_different_dialog_msg);
        messageView.setPadding(
                messageView.getPaddingLeft(),
                0, /*remove this top padding*/
                messageView.getPaddingRight(),
                messageView.getPaddingBottom()
        );

        new CustomDialog.Builder(this)
                .setCustomView(messageView).setCloseButtonVisible(true)
                .setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mergeVideos(videoItems);
                        dialog.dismiss();

                        reportEvent("merge_confirm", null);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                openVideoPicker();

                reportEvent("merge_cancel", null);
            }
        }).show4();

        reportEvent("merge_dialog_show", null);
    }

    /**
     * Builds one stitcher source per item in selection order, each with the same fixed settings
     * apart from the path, and starts writing to a new time-named file. A storage-directory
     * failure is handled before the stitcher is created or the progress view is shown.
     */
    private void mergeVideos(ArrayList<VideoItem> videoItems) {
        String outputPath;
        try {
            outputPath = getOutputPath();
        } catch (StoragePaths.StorageDirException e) {
            handleError(e);
            return;
        }

        if (merger == null) {
            merger = new VideoStitcher();
            merger.setListener(mergeListener);
        }

        progressView.show();

        List<VideoStitcher.Source> sources =
                new ArrayList<>(videoItems.size());

        for (VideoItem item : videoItems) {
            VideoStitcher.Source source =
                    new VideoStitcher.Source(
                            item.getPath(),
                            -1, -1,
                            1.0f,
                            0,
                            null,
                            false,
                            null);
            sources.add(source);
        }

        // Reset so that a failure reported before onStarted, such as the not-found result below,
        // sends -1 as its time rather than a time left over from an earlier run.
        startTime = -1;

        int error = merger.start(outputPath, sources);

        // 1 means a source file could not be found
        if (error == 1) {
            handleError(new FileNotFoundException("File not found"));
        }
    }

    /**
     * Names the file from the current time to the second, plus _edited.mp4, inside the video edit
     * directory, so the name changes at most once per second.
     */
    private String getOutputPath() throws StoragePaths.StorageDirException {
        String outputDir = StoragePaths.VideoEditDirs.getVideoEditDir();
        String outputFileName = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date(System.currentTimeMillis())) + "_edited.mp4";
        return outputDir + File.separator + outputFileName;
    }

    /**
     * Chooses the toast by exception type and sends a crash report only for unsupported files and
     * unmatched types. It then reopens the picker so the user can change the selection.
     * Storage-directory errors show the same no-space message as OutOfSpaceException.
     */
    private void handleError(Exception e) {
        if (e instanceof ExceptionUtil.UnsupportedFileException) {
            ToastUtils.showLong(getApplicationContext(), R.string.durec_merge_video_fail_by_not_available);
            ReportHelper.getInstance().reportCrash("merge error: ", e);
        } else if (e instanceof ExceptionUtil.OutOfSpaceException) {
            ToastUtils.showLong(R.string.durec_cut_video_no_space);
        } else if (e instanceof FileNotFoundException) {
            ToastUtils.showLong(getApplicationContext(), R.string.durec_video_not_found);
        } else if (e instanceof StoragePaths.StorageDirException) {
            ToastUtils.showLong(R.string.durec_cut_video_no_space);
        } else {
            ToastUtils.showLong(getApplicationContext(), R.string.durec_common_video_fail);
            ReportHelper.getInstance().reportCrash("merge error: ", e);
        }

        openVideoPicker();

        reportEventWithFlag("save_video_fail", e != null ? e.getMessage() : "", true);
        reportTiming("fail", startTime > 0 ? System.currentTimeMillis() - startTime : -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (merger != null) {
            merger.cancel();
        }
    }

    /**
     * Copies the file's own last-modified time into its metadata. A failed write is only printed,
     * so the success handling continues.
     */
    private static void applyTimestamp(String file) {
        File from = new File(file);
        FileMetadata metadata = new FileMetadata();
        metadata.setLastModified(from.lastModified());
        try {
            FileMetadata.writeMetadata(from, metadata, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 4 ties the result to onActivityResult. The current selection is passed along,
     * and camera and GIF entries are turned off.
     */
    private void openVideoPicker() {
        PictureToolsFragment.collectVideoPicker()
                .setShowCamera(false)
                .setShowGif(false)
                .setOriginalMedias(videoItems)
                .startForResult(this, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 4 with a non-empty list restarts the flow. Any other
        // result, including a cancelled picker, closes the activity.
        if (RESULT_OK == resultCode && requestCode == 4 && data != null) {
            ArrayList<VideoItem> list = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (list != null && list.size() > 0) {
                handleSelection(list);
                return;
            }
        }
        finish();
    }

    /**
     * All events share the merge_details category. This helper passes false as the final flag,
     * while reportEventWithFlag lets the caller set it.
     */
    private void reportEvent(String resultType, String result) {
        ReportHelper.getInstance().reportEvent("merge_details", resultType, result, false);

    }

    private void reportEventWithFlag(String resultType, String result, boolean flag) {
        ReportHelper.getInstance().reportEvent("merge_details", resultType, result, flag);

    }

    private void reportTiming(String resultType, long timeCost) {
        ReportHelper.getInstance().reportTimedEvent("merge_details", "merge_save_time", resultType, timeCost);

    }

    @Override
    public String getActivityAlias2() {
        return "视频拼接页";
    }
}
