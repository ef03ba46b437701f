/*
 * Screen for choosing a crop region over the playing video, kept as a rectangle of fractions from
 * 0 to 1 of the video view size. onCreate loads the shared edit state from EditInfoHolder and
 * copies its crop into cropRect. The player's size callback turns those fractions into overlay
 * pixels, and drag callbacks turn pixels back into fractions. Saving writes the crop, then adjusts
 * the background, captions, intro and outro to the new cropped size before storing the state.
 * Preview writes the crop first.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.crop.CropImageView;
import com.tordefen.screenrecorder.screen.recorder.main.picture.crop.CropRectController;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.CaptionTextUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

import java.util.Arrays;

public class CropVideoActivity extends BaseVideoEditActivity implements View.OnClickListener {

  private VideoEditInfo editState;

  private RectF cropRect;
  private CropImageView cropImageView;
  private TextView previewButton;
  /**
   * Renderers active while cropping; only the preview adds CropRender.
   */
  private final String[] renderNames = new String[]{"RotateRender"};

  /**
   * Pixel size of the video view from the player's size callback; it stays zero until the first
   * callback, which updateCropRatio checks for.
   */
  private int videoWidth = 0;
  private int videoHeight = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!isFinishing()) {
      setToolLayout(R.layout.durec_video_edit_crop_video_layout);
      initCropView();

      attachCropView();

      editState = EditInfoHolder.getEditInfo();

      // A full-frame default keeps cropInfo.rect non-null for hasChanges. cropRect is a separate
      // copy, so drags change the state only when saved.
      if (editState.cropInfo == null) {
        editState.cropInfo = new VideoEditInfo.CropInfo();
        editState.cropInfo.rect = new RectF(0, 0, 1, 1);
      }
      cropRect = new RectF(editState.cropInfo.rect);
    }
  }

  @Override
  protected void attachPlayer(VideoEditPlayer player) {
    player.enableRenderers(renderNames);
  }

  private void initCropView() {
    previewButton = findViewById(R.id.crop_preview_btn);
    previewButton.setOnClickListener(this);
    cropImageView = new CropImageView(this);
    cropImageView.setOnCropImageViewListener(new CropImageView.OnCropImageViewListener() {
      @Override
      public void onCropMoved() {
        updateCropRatio(cropImageView.getCropRect());
        TrimReport.reportCropMove();
      }

      @Override
      public void onCropAdjusted() {
        updateCropRatio(cropImageView.getCropRect());
        TrimReport.reportCropAdjust();
      }

      @Override
      public void onAspectChanging(float oldAspect, float newAspect) {

      }

      @Override
      public void onAspectChanged(float oldAspect, float newAspect) {

      }
    });
  }

  private void attachCropView() {
    VideoEditPlayer player = getPlayer();
    player.addViewSizeListener(new DuExoGLVideoView.VideoViewSizeListener() {
      @Override
      public void onSizeChanged(int width, int height) {
        // Runs on every resize, so the overlay keeps the video view's size and is rebuilt from the
        // current fractions; e.g. cropRect (0.25, 0, 0.75, 1) on a 1080 by 1920 view becomes (270,
        // 0, 810, 1920).
        videoWidth = width;
        videoHeight = height;
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(width, height);
        cropImageView.setLayoutParams(layoutParams);

        RectF virtualRect = new RectF(cropRect.left * width, cropRect.top *height, cropRect.right * width,
            cropRect.bottom * height);
        setCropRegion(new Rect(0, 0, width, height), virtualRect);
      }
    });
    player.addOverlayView(cropImageView);
  }

  @Override
  protected void onPlayerPrepared(VideoEditPlayer player) {
    player.updateOverlayLayout(false);
  }

  private void setCropRegion(Rect sourceRect, RectF virtualRect) {
    // The whole view is passed as the outer bounds and the scaled crop as the inner box, again on
    // each resize.
    cropImageView.reset();
    cropImageView.setBounds(sourceRect, virtualRect);
    cropImageView.setHandleLocation(CropRectController.HandleLocation.In);
    cropImageView.setLimitSize(true);
  }

  private void updateCropRatio(Rect newCrop) {
    // Before the first size callback the size is zero and the division would give infinity or NaN,
    // so drags are ignored. Example: a left edge at 270 px on a 1080 px view stores 0.25.
    if (videoWidth <= 0 || videoHeight <= 0) {
      return;
    }
    cropRect.left = newCrop.left * 1.0f / videoWidth;
    cropRect.right = newCrop.right * 1.0f / videoWidth;
    cropRect.top = newCrop.top * 1.0f / videoHeight;
    cropRect.bottom = newCrop.bottom * 1.0f / videoHeight;
  }

  @Override
  public void onClick(View v) {
    if (v == previewButton) {
      openPreview();
    }
  }

  private void openPreview() {
    VideoEditInfo state = EditInfoHolder.getEditInfo();
    saveCropToState(state);
    // The preview gets one more renderer than the editor, so its playback applies the saved crop.
    String[] extendRenderNames = Arrays.copyOf(renderNames, renderNames.length + 1);
    extendRenderNames[renderNames.length] = "CropRender";
    VideoEditPreviewActivity.launch(this, state, extendRenderNames, 1, "crop", 14);
    TrimReport.reportPreviewVideo("crop");
  }

  @Override
  protected void onSaveClicked() {
    saveAndFinish();
    TrimReport.reportConfirmVideo("crop_edit");
  }

  private void saveAndFinish() {
    if (hasChanges()) {
      // The order matters. The crop is saved first, dropBackgroundIfWide may then drop the background, and
      // only after that does dropMismatchedIntroOutro read background to judge the orientation.
      saveCropToState(editState);
      dropBackgroundIfWide();
      layoutCaptions();

      dropMismatchedIntroOutro();
      EditInfoHolder.setEditInfo(editState);
    }
    finish();
  }

  private void saveCropToState(VideoEditInfo state) {
    // A full-frame rect is stored as null, so an untouched crop means no crop. Exact compares hold
    // because full-frame edges give exactly 0 and 1; otherwise an existing rect object is reused.
    if (cropRect.left == 0 && cropRect.right == 1
        && cropRect.top == 0 && cropRect.bottom == 1) {
      state.cropInfo = null;
    } else {
      if (state.cropInfo == null) {
        state.cropInfo = new VideoEditInfo.CropInfo();
        state.cropInfo.rect = new RectF(cropRect);
      } else if (state.cropInfo.rect == null) {
        state.cropInfo.rect = new RectF(cropRect);
      } else {
        state.cropInfo.rect.set(cropRect);
      }
    }
  }

  private void dropMismatchedIntroOutro() {
    if (editState.introOutroInfo != null) {
      VideoEditInfo.ClipInfo videoStart = editState.introOutroInfo.intro;
      VideoEditInfo.ClipInfo videoEnd = editState.introOutroInfo.outro;
      if (videoStart != null || videoEnd != null) {
        boolean isPortraitIntroVidoe = false;
        // The intro's orientation decides when both clips exist; the outro is read only when there
        // is no intro.
        if (videoStart != null) {
          isPortraitIntroVidoe = videoStart.vertical;
        } else {
          isPortraitIntroVidoe = videoEnd.vertical;
        }
        boolean isVerticalNow = false;
        // While a background is still set, the output counts as not vertical; otherwise it is
        // vertical when the cropped pixel width is below the cropped height.
        if (editState.background != null) {
          isVerticalNow = false;
        } else {
          isVerticalNow = (int) (cropRect.width() * videoWidth) < (int) (cropRect.height() * videoHeight);
        }

        // XOR clears the clips only when the orientations differ; e.g. a crop 0.5 wide on a 1080
        // by 1920 view gives 540 < 1920, which is vertical, so a landscape intro is handed to
        // IntroOutroManager and dropped.
        boolean clearIntroAndOutro = isVerticalNow ^ isPortraitIntroVidoe;
        if (clearIntroAndOutro) {
          IntroOutroManager.getInstance().setCurrentInfo(editState.introOutroInfo);
          editState.introOutroInfo = null;
          ToastUtils.showLong(R.string.durec_edit_intro_and_outro_invalid);
        }
      }
    }
  }

  private void dropBackgroundIfWide() {
    // Only a strictly wider crop drops the background, so a square crop keeps it; e.g. a full crop
    // of a 1920 by 1080 view gives 1920 > 1080 and removes it.
    if (editState.background != null) {
      //横屏没有背景
      if ((int) (cropRect.width() * videoWidth) > (int) (cropRect.height() * videoHeight)) {
        editState.background = null;
        ToastUtils.showLong(R.string.durec_remove_background_warn);
      }
    }
  }

  private void layoutCaptions() {
    if (editState.captionInfo != null && editState.captionInfo.captions != null
        && !editState.captionInfo.captions.isEmpty()) {
      // Captions are laid out against the cropped pixel size, not the full view.
      int width = (int) (cropRect.width() * videoWidth);
      int height = (int) (cropRect.height() * videoHeight);
      CaptionTextUtils.layoutCaptions(this, editState.captionInfo.captions, width, height);
    }
  }

  @Override
  protected boolean hasChanges() {
    // Relies on onCreate having filled cropInfo.rect. RectF equality compares the four edges, so
    // dragging a handle back to its exact start counts as unchanged.
    return cropRect != null && !cropRect.equals(editState.cropInfo.rect);
  }
  @Override
  protected int getTitleResId() {
    return R.string.durec_common_crop;
  }

  @Override
  protected int getSaveButtonTextResId() {
    return R.string.durec_common_ok;
  }

  @Override
  public String getActivityAlias2() {
    return "视频裁切页面";
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 matches the preview launch, so a confirmed preview saves the same way the
    // save button does.
    if (requestCode == 1 && resultCode == RESULT_OK) {
      saveAndFinish();
    }
  }

  public static void launch(Context context, String videoPath) {
    Intent initIntent = new Intent(context, CropVideoActivity.class);
    initIntent.putExtra("extra_video_path", videoPath);
    // CLEAR_TOP closes activities above an existing instance of this screen in the task, and
    // NEW_TASK lets a non-activity context start it.
    initIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(initIntent);
  }
}
