package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.model.ImageStitchModel;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the stitch: the visible rows of every picture, scaled to one width, one under the other,
 * as a JPEG in the edit folder; the result then opens in the preview.
 */
final class SubmitClickListener implements View.OnClickListener {
    // widest output and largest pixel count, so the stitched bitmap fits in memory
    private static final int MAX_WIDTH = 1440;
    private static final long MAX_PIXELS = 40L * 1000 * 1000;

    private final PictureCompositionActivity activity;

    SubmitClickListener(PictureCompositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.editState.saving) {
            return;
        }
        activity.editState.saving = true;
        activity.trackSaveImage();
        activity.loadingView.setVisibility(View.VISIBLE);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final String path = save();
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.editState.saving = false;
                        activity.loadingView.setVisibility(View.GONE);
                        if (path == null) {
                            activity.trackSaveImageFail();
                            ToastUtils.show(R.string.durec_picture_save_fail);
                            return;
                        }
                        activity.trackSaveImageSuccess();
                        ToastUtils.show(R.string.durec_picture_save_success);
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(path);
                        MediaPreviewBuilder.create().setPaths(paths).setCurrentItem(0).setFrom("stitch").start(activity);
                        activity.finish();
                    }
                });
            }
        });
    }

    private String save() {
        ImageStitchModel model = activity.stitchModel;
        if (model.size() == 0) {
            return null;
        }
        int width = 0;
        for (ImageStitchModel.Entry entry : model.getEntries()) {
            width = Math.max(width, entry.width);
        }
        width = Math.min(width, MAX_WIDTH);
        long height = 0;
        for (ImageStitchModel.Entry entry : model.getEntries()) {
            height += Math.round((double) entry.getVisibleHeight() * width / entry.width);
        }
        if (height * width > MAX_PIXELS) {
            double shrink = Math.sqrt((double) MAX_PIXELS / (height * width));
            width = (int) (width * shrink);
            height = 0;
            for (ImageStitchModel.Entry entry : model.getEntries()) {
                height += Math.round((double) entry.getVisibleHeight() * width / entry.width);
            }
        }
        Bitmap result;
        try {
            result = Bitmap.createBitmap(width, (int) height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        int top = 0;
        for (ImageStitchModel.Entry entry : model.getEntries()) {
            int partHeight = (int) Math.round((double) entry.getVisibleHeight() * width / entry.width);
            Bitmap part = decodeVisible(entry, width);
            if (part != null) {
                canvas.drawBitmap(part, null, new Rect(0, top, width, top + partHeight), null);
                part.recycle();
            }
            top += partHeight;
        }
        String path;
        try {
            String dir = StoragePaths.RecordMasterEditDirs.getEditDir();
            FileHelper.ensureDirectory(dir);
            path = dir + File.separator + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_stitched.jpg";
        } catch (StoragePaths.StorageDirException e) {
            result.recycle();
            return null;
        }
        String saved = BitmapUtils.saveBitmap(new File(path), result, Bitmap.CompressFormat.JPEG, 100);
        result.recycle();
        if (saved == null || saved.isEmpty()) {
            return null;
        }
        RecordFileManager.addImageRecord(activity, path, false);
        return path;
    }

    /** Decodes the visible rows of a picture, subsampled to about the output width. */
    private Bitmap decodeVisible(ImageStitchModel.Entry entry, int width) {
        BitmapRegionDecoder decoder = null;
        try {
            decoder = BitmapRegionDecoder.newInstance(entry.path, false);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (entry.width / (options.inSampleSize * 2) >= width) {
                options.inSampleSize *= 2;
            }
            return decoder.decodeRegion(new Rect(0, entry.cutTop, entry.width, entry.height - entry.cutBottom), options);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (decoder != null) {
                decoder.recycle();
            }
        }
    }
}
