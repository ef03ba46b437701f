/*
 * Lets the user edit a picture with mosaic, brush and crop tools, then save the result as a new
 * JPEG and open it in a preview. Startup resolves the source path from the intent off the UI
 * thread, checks that the file exists, then binds the views and loads the image into the
 * MosaicView in the background. The tool buttons switch the shared function field, and
 * updateModeUi applies it to MosaicView and CropImageView. Saving takes the mosaic bitmap on the
 * UI thread, crops it in the background when a CropRectController exists, writes it, copies attach
 * info to the new file and finishes. Most user actions also send an analytics event through
 * ReportHelper.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.picture.crop.CropImageView;
import com.tordefen.screenrecorder.screen.recorder.main.picture.crop.CropRectController;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.ui.MosaicView;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PictureEditActivity extends BaseActivity implements View.OnClickListener {
    // 0: none, 1: mosaics, 2: crop, 3: brush
    private int function = 1;
    /**
     * Source image path, set by readIntent; after a save it is also the key that attach info is
     * copied from.
     */
    private String picPath;

    private View loadingView;
    private TextView saveButton;
    private ImageView backButton;
    private View mosaicsButton;
    private View cropButton;
    private View brushButton;
    private MosaicView mosaicView;
    private View resetButton;
    private CropImageView cropImageView;

    private boolean saving = false;

    /**
     * Built lazily by ensureCropper. A non-null value means a crop will be applied on save;
     * resetEdit sets it back to null.
     */
    private CropRectController cropController;
    /**
     * Assigned only in initCropper, so it is valid whenever cropController is non-null, which is
     * the only case in which cropBitmap reads it.
     */
    private int imageMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_picture_edit);
        // Resolving a content URI may query a provider, so readIntent runs in the background; the
        // existence check and view setup are posted back to the UI thread.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                readIntent();
                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or unresolved source closes the screen before any view is
                        // bound, which is why onBackPressed tolerates null views.
                        if (!FileHelper.fileExists(picPath)) {
                            finish();
                            ToastUtils.show(R.string.durec_picture_not_found);
                        } else {
                            initViews();
                        }
                    }
                });
            }
        });
    }

    /**
     * Supports two entry routes: an external intent whose MIME type contains "image" and which
     * carries a file or content URI, or an internal launch through start() with "path" and
     * "function" extras.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getType();
            if (!TextUtils.isEmpty(type) && type.contains("image")) {
                Uri data = intent.getData();
                if (data != null) {
                    // File URIs give their path directly, while content URIs are resolved through
                    // FileHelper; any other scheme leaves picPath null.
                    if (TextUtils.equals(data.getScheme(), ContentResolver.SCHEME_FILE)) {
                        picPath = data.getPath();
                    } else if (TextUtils.equals(data.getScheme(), ContentResolver.SCHEME_CONTENT)) {
                        picPath = FileHelper.getPathFromUri(this, data);
                    }
                }
                // The event is sent even when no path could be resolved, in which case it records
                // a null path.
                ReportHelper.getInstance().reportEvent("image_edit", "open_img_editor_from_ext", "type=" + type + ", path=" + picPath);
            } else {
                function = intent.getIntExtra("function", 0);
                picPath = intent.getStringExtra("path");
            }
        }
    }

    private void initViews() {
        // initTitleBar must run first because it binds saveButton, and the loading callback below
        // enables that button.
        initTitleBar();
        mosaicsButton = findViewById(R.id.durec_picture_edit_mosaics_view);
        mosaicsButton.setOnClickListener(this);

        cropButton = findViewById(R.id.durec_picture_edit_crop_view);
        cropButton.setOnClickListener(this);

        brushButton = findViewById(R.id.durec_picture_edit_brush_view);
        brushButton.setOnClickListener(this);

        resetButton = findViewById(R.id.durec_picture_edit_reset_view);
        resetButton.setOnClickListener(this);

        loadingView = findViewById(R.id.durec_loading_view);
        cropImageView = findViewById(R.id.durec_picture_crop_view);
        mosaicView = findViewById(R.id.durec_picture_mosaic_view);
        // When the displayed image rect moves, an existing crop controller is thrown away and
        // rebuilt against the new rect so the crop frame follows the image. If no controller
        // exists yet, nothing happens until crop mode asks for one.
        mosaicView.setOnImageDisplayRectChangedListener(new MosaicView.OnImageDisplayRectChangedListener() {
            @Override
            public void onImageDisplayRectChanged(Rect rect) {
                if (cropController != null) {
                    cropController = null;
                    ensureCropper();
                    updateModeUi();
                }
            }
        });

        // The loading view covers the screen while setSrcPath decodes the image in the background;
        // the tool, reset and save buttons are enabled only after that finishes.
        loadingView.setVisibility(View.VISIBLE);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // With an empty path the loading view is never hidden and the buttons are never
                // enabled here.
                if (TextUtils.isEmpty(picPath)) {
                    Logger.debug("peay", "mPicPath is null");
                } else {
                    mosaicView.setSrcPath(picPath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            mosaicsButton.setEnabled(true);
                            cropButton.setEnabled(true);
                            brushButton.setEnabled(true);
                            resetButton.setEnabled(true);
                            saveButton.setEnabled(true);
                            // Applies the starting function from the intent, for example 2 opens
                            // straight into crop mode.
                            updateModeUi();
                        }
                    });
                }
            }
        });
    }

    private void initTitleBar() {
        TextView titleView = findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_common_edit);
        backButton = findViewById(R.id.durec_back);
        backButton.setOnClickListener(this);
        saveButton = findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
    }

    /**
     * Each tool button first reports a cancel for the tool that is active, then toggles: tapping
     * the active tool returns to function 0, and tapping another tool switches to it. For example,
     * with function 1, tapping crop sends mosaics_cancel, sets function 2 and sends crop_click.
     */
    @Override
    public void onClick(View v) {
        if (v == mosaicsButton) {
            if (function == 1) {
                reportMosaicsCancel();
            } else if (function == 2) {
                reportCropCancel();
            } else if (function == 3) {
                reportDrawCancel();
            }

            if (function != 1) {
                function = 1;
                reportMosaicsClick();
            } else {
                function = 0;
            }
            updateModeUi();
        } else if (v == cropButton) {
            if (function == 1) {
                reportMosaicsCancel();
            } else if (function == 2) {
                reportCropCancel();
            } else if (function == 3) {
                reportDrawCancel();
            }

            if (function != 2) {
                function = 2;
                reportCropClick();
            } else {
                function = 0;
            }
            updateModeUi();
        } else if (v == brushButton) {
            if (function == 1) {
                reportMosaicsCancel();
            } else if (function == 2) {
                reportCropCancel();
            } else if (function == 3) {
                reportDrawCancel();
            }

            if (function != 3) {
                function = 3;
                reportDrawClick();
            } else {
                function = 0;
            }
            updateModeUi();
        } else if (v == resetButton) {
            // With no tool active, reset runs only if there is something to undo: edits, a changed
            // display, a visible crop overlay or a crop. With a tool active it always runs, and
            // reportResetClick is sent in both cases.
            if (function == 0) {
                if (mosaicView.hasEdits() || mosaicView.isDisplayChanged() ||
                        cropImageView.getVisibility() == View.VISIBLE || cropImageView.hasCrop()) {
                    resetEdit();
                }
            } else {
                resetEdit();
            }
            reportResetClick();
        } else if (v == saveButton) {
            saveImage();
            reportSave();
        } else if (v == backButton) {
            onBackPressed();
        }
    }

    /**
     * Crop mode is shown before ensureCropper, so the crop view is visible and linked to
     * mosaicView by the time the controller is built from the current display rect.
     */
    private void updateModeUi() {
        if (function == 2) {
            showCropMode();
            ensureCropper();
        } else if (function == 1) {
            showMosaicMode();
        } else if (function == 3) {
            showBrushMode();
        } else {
            showNoneMode();
        }
    }

    private void showMosaicMode() {
        mosaicsButton.setSelected(true);
        cropButton.setSelected(false);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.MosaicMode.PATH);
        cropImageView.setEnabled(false);
    }

    private void showBrushMode() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(false);
        brushButton.setSelected(true);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.MosaicMode.BRUSH);
        cropImageView.setEnabled(false);
    }

    /**
     * The mosaic view stays enabled with MosaicMode.NONE so it keeps reporting its display rect,
     * while the crop view takes the touches.
     */
    private void showCropMode() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(true);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.MosaicMode.NONE);
        cropImageView.setEnabled(true);
        cropImageView.setVisibility(View.VISIBLE);
        cropImageView.setMosaicView(mosaicView);
    }

    /**
     * Like the mosaic and brush modes, this disables the crop view without hiding it, so a crop
     * overlay stays visible once shown until resetMosaicView hides it.
     */
    private void showNoneMode() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(false);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.MosaicMode.NONE);
        cropImageView.setEnabled(false);
    }

    private void resetMosaicView() {
        mosaicView.resetDisplay();
        cropImageView.setVisibility(View.GONE);
        showNoneMode();
    }

    /**
     * Clears strokes and any crop, drops the controller so the next crop mode rebuilds it, and
     * returns to function 0 with a reset display.
     */
    private void resetEdit() {
        mosaicView.clearEdits();
        if (cropController != null) {
            cropImageView.clearCrop();
            cropController = null;
        }
        function = 0;
        resetMosaicView();
    }

    /**
     * If the mosaic view has no display rect yet, initCropper does nothing and cropController
     * stays null, so a save made then skips cropping.
     */
    private void ensureCropper() {
        if (cropController == null) {
            initCropper(mosaicView.getImageDisplayRect());
        }
    }

    /**
     * The crop bounds are the image display rect shifted right and down by imageMargin at the same
     * size, since (w - w) / 2 and (h - h) / 2 are zero. For example, a rect from (0, 200) at
     * 1080x600 with a margin of 16 gives bounds from (16, 216) to (1096, 816). The drawing area is
     * mosaicView's size offset by the same margin.
     */
    private void initCropper(Rect imageRect) {
        if (imageRect != null) {
            cropController = new CropRectController(cropImageView);
            imageMargin = getResources().getDimensionPixelSize(R.dimen.durec_picture_edit_image_margin);
            int w = imageRect.width();
            int h = imageRect.height();
            int left = imageRect.left + (w - w) / 2 + imageMargin;
            int top = imageRect.top + (h - h) / 2 + imageMargin;
            RectF imageBounds = new RectF(left, top, left + w, top + h);
            Rect drawRect = new Rect(imageMargin, imageMargin, imageMargin + mosaicView.getWidth(), imageMargin + mosaicView.getHeight());
            cropController.setup(drawRect, imageBounds, false);
            cropImageView.setCropController(cropController);
        }
    }

    /**
     * The saving flag blocks a second save while one is running. The bitmap and output path are
     * taken on the UI thread, and only the cropping and encoding go to the background.
     */
    private void saveImage() {
        if (!saving) {
            setSaving(true);
            final Bitmap bmp = mosaicView.getMosaicBitmap();
            final String path = createOutputPath();
            if (bmp != null && path != null) {
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The uncropped bitmap is recycled once the crop is decoded; a null crop
                        // result reaches saveBitmapToFile and is reported as a failure.
                        if (cropController != null) {
                            Bitmap cropBmp = cropBitmap(bmp);
                            recycleBitmap(bmp);
                            saveBitmapToFile(path, cropBmp);
                        } else {
                            saveBitmapToFile(path, bmp);
                        }
                    }
                });
            } else {
                setSaving(false);
                onSaveFail();
            }
        }
    }

    /**
     * When restoring, the crop view is re-enabled only in crop mode, which matches what
     * updateModeUi set up before the save.
     */
    private void setSaving(boolean saving) {
        if (saving) {
            loadingView.setVisibility(View.VISIBLE);
            mosaicView.setEnabled(false);
            cropImageView.setEnabled(false);
            resetButton.setEnabled(false);
            this.saving = true;
        } else {
            loadingView.setVisibility(View.GONE);
            mosaicView.setEnabled(true);
            cropImageView.setEnabled(function == 2);
            resetButton.setEnabled(true);
            this.saving = false;
        }
    }

    /**
     * Maps the crop rect from view coordinates to bitmap pixels. The scale is displayed size over
     * bitmap size, and the margin added in initCropper is subtracted again. For example, with a
     * bitmap 1080 wide shown 540 wide from x = 20, a margin of 16 and a crop left of 100: scaleW =
     * 0.5 and left = (100 - 20 - 16) / 0.5 = 128. The int casts truncate toward zero.
     */
    private Bitmap cropBitmap(Bitmap source) {
        RectF zoomRect = mosaicView.getImageZoomRect();
        int dstW = source.getWidth();
        int dstH = source.getHeight();
        float scaleW = zoomRect.width() / dstW;
        float scaleH = zoomRect.height() / dstH;

        Rect cropRect = cropController.getCropRect();
        int left = (int) ((cropRect.left - zoomRect.left - imageMargin) / scaleW);
        int top = (int) ((cropRect.top - zoomRect.top - imageMargin) / scaleH);
        int right = (int) ((cropRect.right - zoomRect.left - imageMargin) / scaleW);
        int bottom = (int) ((cropRect.bottom - zoomRect.top - imageMargin) / scaleH);
        cropRect = new Rect(left, top, right, bottom);
        return decodeRegion(source, cropRect, dstW, dstH);
    }

    /**
     * Re-encodes the bitmap as a quality-100 JPEG in memory so that BitmapRegionDecoder can read
     * it, then decodes only the crop region. Returns null when the stream fails or the rect lies
     * outside the image.
     */
    private Bitmap decodeRegion(Bitmap source, Rect cropRect, int dstW, int dstH) {
        InputStream inputStream = null;
        Bitmap result = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            source.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            inputStream = new ByteArrayInputStream(stream.toByteArray());
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            try {
                result = decoder.decodeRegion(cropRect, new BitmapFactory.Options());
                if (result != null) {
                    // A region larger than the source on either axis is scaled by dstW / width and
                    // dstH / height, each axis on its own. For example, a 2160x3840 region on a
                    // 1080x1920 source is scaled by 0.5 on both axes.
                    if (cropRect.width() > dstW || cropRect.height() > dstH) {
                        Matrix matrix = new Matrix();
                        float scaleW = dstW / (float) cropRect.width();
                        float scaleH = dstH / (float) cropRect.height();
                        matrix.postScale(scaleW, scaleH);
                        Bitmap scaled = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                        // createBitmap can return its input unchanged, so the decoded region is
                        // recycled only when a new bitmap was made.
                        if (scaled != result) {
                            recycleBitmap(result);
                        }
                        result = scaled;
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger.debug("peay", "Rectangle " + cropRect + " is outside of the image (" + width + "," + height + ")");
            } finally {
                // Releases the decoder's native memory whether or not decoding succeeded.
                decoder.recycle();
            }

        } catch (IOException e) {
            Logger.errorWithError("peay", "Error cropping image: " + e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            // Whatever region was decoded before the failure is still returned
            Logger.errorWithError("peay", "OOM cropping image: " + e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.errorWithError("peay", "Close inputStream IOException: " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Runs on the background thread. Success is decided by BitmapUtils.saveBitmap returning a
     * non-empty string, and the bitmap is recycled after writing in both outcomes.
     */
    private void saveBitmapToFile(String path, Bitmap srcBmp) {
        if (srcBmp != null && path != null) {
            String result = BitmapUtils.saveBitmap(new File(path), srcBmp, Bitmap.CompressFormat.JPEG, 100);
            if (!TextUtils.isEmpty(result)) {
                onSaveSuccess(path);
            } else {
                onSaveFail();
            }
            recycleBitmap(srcBmp);
        } else {
            onSaveFail();
        }
        // The saving state is cleared on every path, but posted, because views must be touched on
        // the UI thread.
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setSaving(false);
            }
        });

        // Copies the class name, package name and app name attach info from the source to the new
        // file under three key prefixes, then flushes. This runs after a failure too.
        FileAttachInfoManager.clearAll();
        FileAttachInfoManager.copyInfo(picPath, path, "attach_classname_");
        FileAttachInfoManager.copyInfo(picPath, path, "attach_pkgname_");
        FileAttachInfoManager.copyInfo(picPath, path, "attach_appname_");
        FileAttachInfoManager.flush();
    }

    /**
     * Opens the preview on the single saved file, then posts finish so this editor closes behind
     * it, and adds the file to the image records.
     */
    private void onSaveSuccess(final String path) {
        showToast(R.string.durec_picture_save_success);
        final ArrayList<String> srcData = new ArrayList<>();
        srcData.add(path);
        MediaPreviewBuilder.create().setPaths(srcData).setCurrentItem(0).setFrom("pictureEdit").start(PictureEditActivity.this);
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        reportSaveSuccess();
        RecordFileManager.addImageRecord(this, path, false);
    }

    private void onSaveFail() {
        showToast(R.string.durec_picture_save_fail);
        reportSaveFail();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Toasts are posted because the save callbacks call this from the background thread.
     */
    private void showToast(final int resId) {
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PictureEditActivity.this, getString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Names the output from the current time as yyyyMMdd_HHmmss followed by "_rmedited.jpg" in the
     * edit directory, so two saves within the same second get the same name. Returns null if the
     * directory cannot be obtained, which makes saveImage report a failure.
     */
    private String createOutputPath() {
        String filePath = null;
        try {
            String editDir = StoragePaths.RecordMasterEditDirs.getEditDir();
            FileHelper.ensureDirectory(editDir);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String data = sdf.format(new Date(System.currentTimeMillis()));
            filePath = editDir + File.separator + data + "_rmedited.jpg";
        } catch (StoragePaths.StorageDirException e) {
        }
        return filePath;
    }

    @Override
    public void onBackPressed() {
        // Views may still be unbound when back is pressed before initViews runs, hence the null
        // checks. Leaving asks for confirmation only when there are edits or a crop.
        if ((mosaicView != null && mosaicView.hasEdits()) || (cropImageView != null && cropImageView.hasCrop())) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The confirm button closes the editor and reports the cancel; the cancel button has no
     * listener of its own, and touching outside also closes the dialog.
     */
    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitlePanelVisible(false);
        dialog.setCloseButtonVisible(false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.durec_common_task_dialog_conteont, null);
        ((ImageView)contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_exit_prompt);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)contentView.findViewById(R.id.emoji_message)).setText(R.string.durec_picture_edit_prompt);
        dialog.setCustomView(contentView);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                reportEditCancel();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public String getActivityAlias2() {
        return "图片编辑页面";
    }

    /**
     * NEW_TASK allows launching from a non-Activity context, and CLEAR_TOP removes activities
     * above an existing instance of this editor. The function argument takes the same codes as the
     * function field.
     */
    public static void start(Context context, String path, int function) {
        Intent intent = new Intent(context, PictureEditActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("function", function);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The save event is sent for every tap, before the background save has an outcome, while
     * success and failure are reported separately.
     */
    private void reportSave() {
        ReportHelper.getInstance().reportEvent("image_edit", "save_image", "edit");
    }

    private void reportSaveSuccess() {
        ReportHelper.getInstance().reportEvent("image_edit", "save_image_success", "edit");
    }

    private void reportSaveFail() {
        ReportHelper.getInstance().reportEvent("image_edit", "save_image_fail", "edit");
    }

    /**
     * Sent only from the exit dialog's confirm button, not when leaving without edits.
     */
    private void reportEditCancel() {
        ReportHelper.getInstance().reportEvent("image_edit", "edit_cancel", null);
    }

    /**
     * The click and cancel events for the three tools are paired by onClick, so each switch
     * between tools sends one cancel and one click.
     */
    private void reportMosaicsClick() {
        ReportHelper.getInstance().reportEvent("image_edit", "mosaics_click", null);
    }

    private void reportMosaicsCancel() {
        ReportHelper.getInstance().reportEvent("image_edit", "mosaics_cancel", null);
    }

    private void reportCropClick() {
        ReportHelper.getInstance().reportEvent("image_edit", "crop_click", null);
    }

    private void reportCropCancel() {
        ReportHelper.getInstance().reportEvent("image_edit", "crop_cancel", null);
    }

    private void reportDrawClick() {
        ReportHelper.getInstance().reportEvent("image_edit", "drawpic_click", null);
    }

    private void reportDrawCancel() {
        ReportHelper.getInstance().reportEvent("image_edit", "drawpic_cancel", null);
    }

    /**
     * Sent for every reset tap, including taps in function 0 that find nothing to undo.
     */
    private void reportResetClick() {
        ReportHelper.getInstance().reportEvent("image_edit", "reset_click", null);
    }
}
