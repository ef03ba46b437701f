package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the camera app into a new file under DCIM/Camera. The file is entered in the
 * media store first, so the camera gets a content URI to write to.
 */
public class CameraCapture {
    private static final String KEY_PATH = "camera_capture_path";
    private static final String KEY_TIME = "camera_capture_time";

    private final Context context;
    private String path;
    private long captureTime;

    public CameraCapture(Context context) {
        this.context = context.getApplicationContext();
    }

    public Intent createIntent() throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Cannot add " + file + " to the media store");
        }
        path = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /** Records the capture time (seconds, like the media store's date added) and rescans the file. */
    public void onCaptured() {
        captureTime = System.currentTimeMillis() / 1000;
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    public String getPath() {
        return path;
    }

    public long getCaptureTime() {
        return captureTime;
    }

    public void saveInstanceState(Bundle outState) {
        if (outState != null && path != null) {
            outState.putString(KEY_PATH, path);
            outState.putLong(KEY_TIME, captureTime);
        }
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PATH)) {
            path = savedInstanceState.getString(KEY_PATH);
            captureTime = savedInstanceState.getLong(KEY_TIME);
        }
    }
}
