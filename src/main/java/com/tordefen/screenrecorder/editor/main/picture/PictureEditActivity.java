/*
 * Opens a picture for editing, lets the user toggle between a mosaic tool and a crop tool, and
 * writes the result as a new JPEG. onCreate resolves the file path from the launching intent and
 * finishes if no file exists there; otherwise it binds views and starts InitCropTask in the
 * background with the loading view shown. The mode field drives which tool view is enabled, and
 * entering crop mode builds a CropHandler once from the mosaic view's on-screen image rectangle.
 * Tapping save shows an interstitial, and saving starts only from onAdClosed. The save takes the
 * mosaic bitmap, maps the on-screen crop frame back to bitmap pixels if a CropHandler exists, and
 * hands the work to background tasks that report back through UI-thread posts.
 */
package com.tordefen.screenrecorder.editor.main.picture;

import android.content.ContentResolver;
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

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.ad.AppConfig;
import com.tordefen.screenrecorder.editor.ad.InterstitialAdManager;
import com.tordefen.screenrecorder.editor.report.analytics.Analytics;
import com.tordefen.screenrecorder.editor.utils.BitmapUtils;
import com.tordefen.screenrecorder.editor.utils.FileUtils;
import com.tordefen.screenrecorder.editor.utils.Logger;
import com.tordefen.screenrecorder.editor.utils.thread.TaskExecutor;
import com.tordefen.screenrecorder.editor.main.storage.StoragePaths;
import com.tordefen.screenrecorder.editor.main.picture.crop.CropHandler;
import com.tordefen.screenrecorder.editor.main.picture.crop.CropImageView;
import com.tordefen.screenrecorder.editor.main.picture.picker.PreviewLauncher;
import com.tordefen.screenrecorder.editor.main.picture.ui.MosaicView;
import com.tordefen.screenrecorder.editor.ui.CommonDialog;
import com.tordefen.screenrecorder.editor.ui.ToastUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PictureEditActivity extends BaseActivity implements View.OnClickListener,
        InterstitialAdManager.OnAdInterstitialListener {
    static final String TAG = PictureEditActivity.class.getSimpleName();
    private static final int FUNCTION_NONE = 0;
    private static final int FUNCTION_MOSAIC = 1;
    private static final int FUNCTION_CROPPING = 2;
    String filePath;
    /**
     * One of FUNCTION_NONE, FUNCTION_MOSAIC or FUNCTION_CROPPING; an internal launch can preset it
     * through the "function" extra.
     */
    private int mode = FUNCTION_NONE;
    private ImageView backButton;
    ImageView saveButton;
    CropImageView cropImageView;
    CropHandler cropHelper;
    MosaicView mosaicImageView;
    View mosaicsView, cropView;
    /**
     * Offsets added to the image rectangle in setupCropArea, and subtracted again in saveImage to
     * get back to image-relative coordinates; both stay 0 until a crop area is built.
     */
    private int marginHorizontal;
    private int marginTop;
    View loadingView;
    /**
     * Set when a save starts so that a repeated onAdClosed cannot start a second save while one is
     * running.
     */
    boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_picture_edit);
        readIntent();
        // finish() is called before the toast, and the return keeps bindViews from touching views
        // for a file that is not there.
        if (!FileUtils.exists(filePath)) {
            finish();
            ToastUtil.show(R.string.durec_picture_not_found);
            return;
        }
        bindViews();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getType();
            // An intent with no image MIME type is an internal launch that carries "function" and
            // "path". An image-typed intent takes its path from the data URI (a content URI's file
            // from its provider's _data column) and leaves mode at FUNCTION_NONE.
            if (TextUtils.isEmpty(type) || !type.contains("image")) {
                mode = intent.getIntExtra("function", FUNCTION_NONE);
                filePath = intent.getStringExtra("path");
            } else {
                Uri uri = intent.getData();
                if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    filePath = FileHelper.getPathFromUri(this, uri);
                } else if (uri != null) {
                    filePath = uri.getPath();
                }
            }
        }
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.durec_back);
        backButton.setOnClickListener(this);
        saveButton = (ImageView) findViewById(R.id.durec_picture_edit_save);
        saveButton.setOnClickListener(this);
        mosaicsView = findViewById(R.id.durec_picture_edit_mosaics_view);
        mosaicsView.setOnClickListener(this);
        cropView = findViewById(R.id.durec_picture_edit_crop_view);
        cropView.setOnClickListener(this);
        loadingView = findViewById(R.id.durec_loading_view);
        cropImageView = (CropImageView) findViewById(R.id.durec_picture_crop_view);
        mosaicImageView = (MosaicView) findViewById(R.id.durec_picture_mosaic_view);
        mosaicImageView.setOnImageDisplayRectChangedListener(new ImageDisplayRectListener(this));
        loadingView.setVisibility(View.VISIBLE);
        TaskExecutor.runInBackground(new InitCropTask(this));
    }

    /**
     * Applies the current mode to the views; only the cropping branch also makes sure a
     * CropHandler exists.
     */
    void updateMode() {
        switch (mode) {
            case FUNCTION_MOSAIC:
                showMosaicMode();
                break;
            case FUNCTION_CROPPING:
                showCropMode();
                initCropHelper();
                break;
            default:
                showNoneMode();
                break;
        }
    }

    private void showMosaicMode() {
        mosaicsView.setSelected(true);
        cropView.setSelected(false);
        mosaicImageView.setEnabled(true);
        cropImageView.setEnabled(false);
    }

    private void showCropMode() {
        mosaicsView.setSelected(false);
        cropView.setSelected(true);
        mosaicImageView.clear();
        mosaicImageView.setEnabled(false);
        cropImageView.setEnabled(true);
        cropImageView.setVisibility(View.VISIBLE);
    }

    private void showNoneMode() {
        mosaicsView.setSelected(false);
        cropView.setSelected(false);
        mosaicImageView.clear();
        mosaicImageView.setEnabled(false);
        cropImageView.setEnabled(false);
    }

    /**
     * Builds the crop handler only on the first entry into crop mode. If the mosaic view has no
     * display rect yet, setupCropArea leaves cropHelper null, so a later entry tries again.
     */
    void initCropHelper() {
        if (cropHelper == null) {
            setupCropArea(mosaicImageView.getImageDisplayRect());
            cropImageView.invalidate();
        }
    }

    /**
     * outerRect is the displayed image shifted by the layout margins. Because deltaX and deltaY
     * come out as 0, innerRect starts equal to outerRect, so the crop frame first covers the whole
     * image.
     */
    private void setupCropArea(Rect imageRect) {
        if (imageRect == null) {
            return;
        }
        cropHelper = new CropHandler(cropImageView);

        marginHorizontal = getResources().getDimensionPixelSize(R.dimen.durec_picture_edit_margin_horizontal);
        marginTop = getResources().getDimensionPixelSize(R.dimen.durec_picture_edit_margin_top);
        int width = imageRect.width();
        int height = imageRect.height();
        int deltaX = width - width;
        int deltaY = height - height;
        int left = imageRect.left + deltaX / 2 + marginHorizontal;
        int top = imageRect.top + deltaY / 2 + marginTop;
        int right = left + width;
        int bottom = top + height;
        RectF innerRect = new RectF(left, top, right, bottom);
        Rect outerRect = new Rect(imageRect.left + marginHorizontal, imageRect.top + marginTop,
                imageRect.right + marginHorizontal, imageRect.bottom + marginTop);
        cropHelper.init(outerRect, innerRect, false);
        cropImageView.setCropHandler(cropHelper);
    }

    /**
     * Saving is tied to the interstitial closing, so save-button taps reach saveImage only through
     * the ad manager's callback.
     */
    @Override
    public void onAdClosed() {
        saveImage();
        trackSave();
    }

    private void saveImage() {
        if (saving) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        saving = true;

        // Both editing views are disabled so that the mosaic and the crop frame cannot change
        // while the bitmap and crop rectangle are read.
        mosaicImageView.setEnabled(false);
        cropImageView.setEnabled(false);

        Bitmap bitmap = mosaicImageView.getMosaicBitmap();
        String savePath = createOutputPath();
        // With no CropHandler the whole mosaic bitmap is saved. Once crop mode has built one,
        // every later save takes the crop path, even after the user has switched back to another
        // mode.
        if (cropHelper == null) {
            TaskExecutor.runInBackground(new SaveWithoutCropTask(this, savePath, bitmap));
        } else {
            Rect usedArea = mosaicImageView.getImageDisplayRect();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Screen-to-bitmap scale per axis. For example, a 540x960 display rect at (0,100) over
            // a 1080x1920 bitmap gives 0.5, and with margins 20 and 40 a crop left of 120 maps to
            // (120-0-20)/0.5 = 200 bitmap pixels.
            float scaleX = usedArea.width() / (float) bitmapWidth;
            float scaleY = usedArea.height() / (float) bitmapHeight;
            Rect innerRect = cropHelper.getCropRect();
            // Each crop edge first drops the display origin and the margins added in
            // setupCropArea, then divides by the scale. The int cast truncates toward zero.
            int left = (int) ((innerRect.left - usedArea.left - marginHorizontal) / scaleX);
            int top = (int) ((innerRect.top - usedArea.top - marginTop) / scaleY);
            int right = (int) ((innerRect.right - usedArea.left - marginHorizontal) / scaleX);
            int bottom = (int) ((innerRect.bottom - usedArea.top - marginTop) / scaleY);
            Rect cropRect = new Rect(left, top, right, bottom);
            TaskExecutor.runInBackground(new SaveWithCropTask(this, bitmap, cropRect, bitmapWidth, bitmapHeight, savePath));
        }
    }

    /**
     * Re-encodes the bitmap as a quality-100 JPEG in memory because BitmapRegionDecoder reads from
     * a stream. It then decodes only the requested area and returns null on any caught failure.
     */
    private Bitmap cropBitmap(Bitmap bitmap, Rect area, int outWidth, int outHeight) {
        Bitmap result = null;
        InputStream is = null;
        try {
            // 实例化BitmapRegionDecoder
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            is = new ByteArrayInputStream(baos.toByteArray());
            BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, false);

            int imageWidth = bitmapRegionDecoder.getWidth();
            int imageHeight = bitmapRegionDecoder.getHeight();
            try {
                // An area outside the decoded image makes decodeRegion throw
                // IllegalArgumentException. That is logged below and result stays null.
                result = bitmapRegionDecoder.decodeRegion(area, new BitmapFactory.Options());
                // The region is scaled only when it is larger than the requested output on either
                // axis. For example, a 400x300 area with a 200x150 output is scaled by 0.5 on both
                // axes, while a smaller area is returned at its own size.
                if (result != null && (area.width() > outWidth || area.height() > outHeight)) {
                    Matrix matrix = new Matrix();
                    matrix.postScale((float) outWidth / (float) area.width(), (float) outHeight / (float) area.height());
                    Bitmap scaled = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                    // createBitmap can return its source unchanged, so the decoded region is
                    // recycled only when a separate scaled copy was made.
                    if (scaled != result) {
                        recycleBitmap(result);
                    }
                    result = scaled;
                }
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "Rectangle " + area + " is outside of the image ("
                        + imageWidth + "," + imageHeight + ")");
            } finally {
                // The decoder is released whether or not the region decode succeeded.
                bitmapRegionDecoder.recycle();
            }
        } catch (IOException e) {
            Logger.error(TAG, "Error cropping image: " + e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OOM cropping image: " + e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Close inputStream IOException: " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Runs off the UI thread. A null bitmap, such as a failed crop, counts as a failure without
     * writing anything. An empty path returned by saveBitmap also counts as a failure. The bitmap
     * is recycled after the write attempt, so callers must not use it afterwards.
     */
    private void saveBitmapToFile(String filePath, Bitmap bitmap) {
        if (bitmap == null) {
            trackSaveFail();
        } else {
            String savedPicPath = BitmapUtils.saveBitmap(new File(filePath), bitmap, Bitmap.CompressFormat.JPEG, 100);
            if (!TextUtils.isEmpty(savedPicPath)) {
                notifyPictureAdded(filePath);
            } else {
                trackSaveFail();
            }
            recycleBitmap(bitmap);
        }
        // Posted on every outcome, success or failure, after the write attempt.
        TaskExecutor.runOnUiThread(new ResetSavingTask(this));
    }

    /**
     * Receives the requested output path, which saveBitmapToFile passes in, and opens the preview
     * on that single file at position 0 before posting OnPictureAddedTask and logging success.
     */
    private void notifyPictureAdded(String savedPicPath) {
        showToast(R.string.durec_picture_save_success);
        ArrayList<String> list = new ArrayList<>();
        list.add(savedPicPath);
        PreviewLauncher.getInstance().setPaths(list).setPosition(0).setFrom("pictureEdit").start(this);
        TaskExecutor.runOnUiThread(new OnPictureAddedTask(this));
        trackSaveSuccess();
    }

    private void trackSaveFail() {
        showToast(R.string.durec_picture_save_fail);
        trackSaveFailEvent();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Posts the toast to the UI thread so the background save path can call it.
     */
    private void showToast(int resId) {
        TaskExecutor.runOnUiThread(new ShowToastTask(this, resId));
    }

    /**
     * 返回jpg格式图片路径
     */
    private String createOutputPath() {
        // Makes sure the picture directory exists before the path is returned. The name follows
        // the pattern yyyyMMdd_HHmmss_rmedited.jpg, so it has one-second resolution.
        String dirPath = StoragePaths.getPictureDir();
        FileUtils.ensureDir(dirPath);
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = dataFormat.format(new Date(System.currentTimeMillis()));
        return dirPath + File.separator + timestamp + "_rmedited.jpg";
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when mosaic strokes exist or the crop frame is being touched;
        // otherwise back behaves normally.
        if (mosaicImageView.hasMosaic() || cropImageView.isTouching()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setCloseVisible(false);
        dialog.setShowTitle(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View content = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) content.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) content.findViewById(R.id.emoji_message)).setText(R.string.durec_picture_edit_prompt);
        dialog.setContent(content);
        // Confirming goes to ExitConfirmListener; cancelling passes a null listener.
        dialog.setPositiveButton(R.string.durec_common_confirm, new ExitConfirmListener(this));
        dialog.setNegativeButton(R.string.durec_common_cancel, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Each tool button toggles: tapping the active tool returns to FUNCTION_NONE, and tapping
        // the other one switches to it. Leaving a tool logs its cancel event before the click
        // event of the new tool.
        if (v == mosaicsView) {
            if (mode == FUNCTION_CROPPING) {
                trackCropCancel();
            }
            if (mode != FUNCTION_MOSAIC) {
                trackMosaicClick();
            } else if (mode == FUNCTION_MOSAIC) {
                trackMosaicCancel();
            }
            // For example, tapping mosaic while in cropping logs crop_cancel and mosaics_click,
            // then sets FUNCTION_MOSAIC.
            mode = mode != FUNCTION_MOSAIC ? FUNCTION_MOSAIC : FUNCTION_NONE;
            updateMode();
            return;
        }
        if (v == cropView) {
            if (mode == FUNCTION_MOSAIC) {
                trackMosaicCancel();
            }
            if (mode != FUNCTION_CROPPING) {
                trackCropClick();
            } else if (mode == FUNCTION_CROPPING) {
                trackCropCancel();
            }
            mode = mode != FUNCTION_CROPPING ? FUNCTION_CROPPING : FUNCTION_NONE;
            updateMode();
            return;
        }
        // A new InterstitialAdManager is set up from AppConfig on every tap. Its AdMob and FAN
        // limits, switches and unit ids all come from the save-image settings, and saving
        // continues in onAdClosed.
        if (v == saveButton) {
            AppConfig appConfig = AppConfig.getInstance(saveButton.getContext());
            InterstitialAdManager adManager = new InterstitialAdManager(saveButton.getContext(), this);
            adManager.setMaxShowCountAdmob(appConfig.getMaxShowOfDayAdmob());
            adManager.setMaxShowCountFan(appConfig.getMaxShowOfDayFan());
            adManager.setEnableAdmob(appConfig.isLiveAMSaveImage());
            adManager.setEnableFan(appConfig.isLiveFBSaveImage());
            adManager.setAdmobUnitId(appConfig.getAMSaveImage());
            adManager.setFanUnitId(appConfig.getFBSaveImage());
            adManager.show();
            return;
        }
        if (v == backButton) {
            // Routes the toolbar back button through the same unsaved-edit check as the system
            // back key.
            onBackPressed();
            return;
        }
    }

    private void trackSave() {
        Analytics.getInstance().trackEvent("image_edit", "save_image", "edit");
    }

    private void trackSaveSuccess() {
        Analytics.getInstance().trackEvent("image_edit", "save_image_success", "edit");
    }

    private void trackSaveFailEvent() {
        Analytics.getInstance().trackEvent("image_edit", "save_image_fail", "edit");
    }

    /**
     * Not called in this file.
     */
    void trackEditCancel() {
        Analytics.getInstance().trackEvent("image_edit", "edit_cancel", null);
    }

    private void trackMosaicClick() {
        Analytics.getInstance().trackEvent("image_edit", "mosaics_click", null);
    }

    private void trackMosaicCancel() {
        Analytics.getInstance().trackEvent("image_edit", "mosaics_cancel", null);
    }

    private void trackCropClick() {
        Analytics.getInstance().trackEvent("image_edit", "crop_click", null);
    }

    private void trackCropCancel() {
        Analytics.getInstance().trackEvent("image_edit", "crop_cancel", null);
    }

    @Override
    public String getPageTitle() {
        // Fixed page title string used for this screen.
        return "图片编辑页面";
    }

}
