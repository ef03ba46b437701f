package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.graphics.BitmapFactory;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the size of each picture to stitch off the UI thread; pictures that cannot be read are
 * left out. The stitch editor is then shown, or closed when no picture is left.
 */
final class LoadImagesTask implements Runnable {
    private final PictureCompositionActivity activity;
    private final List<String> paths;

    LoadImagesTask(PictureCompositionActivity activity, List<String> paths) {
        this.activity = activity;
        this.paths = new ArrayList<>(paths);
    }

    @Override
    public void run() {
        final List<String> readable = new ArrayList<>();
        for (String path : paths) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                readable.add(path);
                activity.stitchModel.add(path, options.outWidth, options.outHeight);
            }
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                if (readable.isEmpty()) {
                    ToastUtils.show(R.string.durec_picture_not_found);
                    activity.finish();
                    return;
                }
                activity.imagePaths.addAll(readable);
                activity.setupViews();
            }
        });
    }
}
