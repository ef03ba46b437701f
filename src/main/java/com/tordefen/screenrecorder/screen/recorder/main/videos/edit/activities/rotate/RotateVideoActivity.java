/*
 * Lets the user turn the video being edited in 90-degree steps and writes the result into the
 * shared edit state. Rotation and crop are kept in fields while editing: each rotate tap asks the
 * player for a new crop rectangle, and a size listener keeps the view width and height current.
 * Preview and save both copy the fields into a VideoEditInfo through applyEditState. Saving then
 * drops the background, re-lays captions and drops intro/outro clips, all checked against the last
 * reported view size, before storing the info in EditInfoHolder.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.rotate;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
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

/**
 * Activity used to rotate video.
 */
public class RotateVideoActivity extends BaseVideoEditActivity implements View.OnClickListener{

    /**
     * Renderers enabled on this screen's player; openPreview appends "RotateRender" to a copy of
     * this array, so only the preview gets the rotate renderer.
     */
    private final String[] renderNames = new String[]{
            "CropRender"
    };

    private View rotateButton;
    private View previewButton;

    /**
     * Updated by the player's view-size listener; stays 0 until the first callback, and the save
     * checks use whatever the last callback set.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    private VideoEditInfo editState;
    /**
     * Always one of 0, 90, 180 or 270, because onClick wraps it back to 0 at 360.
     */
    private int rotation = 0;//0,90,180,270
    /**
     * Null until a stored crop exists or the rotate button is tapped; a non-null value is pushed
     * to the player and written back on apply.
     */
    private RectF cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity in its own onCreate, so the layout
        // and listeners are skipped in that case.
        if (isFinishing()) return;
        setToolLayout(R.layout.durec_video_edit_rotate_video_layout);
        initButtons();
        trackVideoViewSize();

        editState = EditInfoHolder.getEditInfo();
        // An existing rotation is restored; otherwise an empty RotateInfo is attached so
        // hasChanges reads a stored value rather than null.
        if (editState.rotateInfo != null) {
            rotation = editState.rotateInfo.rotation;
        } else {
            editState.rotateInfo = new VideoEditInfo.RotateInfo();
        }

        if(editState.cropInfo != null && editState.cropInfo.rect != null) {
            // Copied so that rotating here does not alter the stored crop until applyEditState
            // copies it back.
            cropRect = new RectF(editState.cropInfo.rect);
        }
    }

    @Override
    protected void attachPlayer(VideoEditPlayer player) {
        player.enableRenderers(renderNames);
    }

    private void initButtons() {
        rotateButton = findViewById(R.id.rotate_btn);
        rotateButton.setOnClickListener(this);
        previewButton = findViewById(R.id.preview_btn);
        previewButton.setOnClickListener(this);
    }

    private void trackVideoViewSize() {
        getPlayer().addViewSizeListener(new DuExoGLVideoView.VideoViewSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                videoWidth = width;
                videoHeight = height;
            }
        });
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // Called with the restored rotation and its result discarded; the stored crop rectangle is
        // set only after this call.
        player.getVideoRect(rotation, true);
        if(cropRect != null)
            player.setCropRect(cropRect);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rotate_btn:
                rotation += 90;
                if(rotation >= 360) {
                    rotation = 0;
                }
                // The crop is recomputed for each new angle, so a tap from 270 gives 0 and a
                // rectangle for the unrotated frame.
                cropRect = getPlayer().getVideoRect(rotation, false);
                TrimReport.reportRotateClick();
                break;
            case R.id.preview_btn:
                openPreview();
                break;
        }
    }

    private void openPreview() {
        // The preview gets the holder's current info with this screen's rotation and crop applied,
        // but none of the background, caption or intro/outro adjustments made on save.
        VideoEditInfo videos = EditInfoHolder.getEditInfo();
        applyEditState(videos);
        String[] renderNames = Arrays.copyOf(this.renderNames,
                this.renderNames.length + 1);
        renderNames[this.renderNames.length] = "RotateRender";
        // Request code 1 is the one onActivityResult checks, so confirming in the preview saves
        // and closes this screen.
        VideoEditPreviewActivity.launch(this, videos, renderNames,
                1, "rotate",
                14);
        TrimReport.reportPreviewVideo("rotate");
    }

    @Override
    protected void onSaveClicked(){
        saveAndFinish();
        TrimReport.reportConfirmVideo("rotate_edit");
    }

    private void saveAndFinish(){
        // Only a changed angle triggers the write; if the user taps back round to the stored
        // angle, the recomputed crop is not saved either.
        if(hasChanges()) {
            applyEditState(editState);
            dropBackgroundIfWide();
            layoutCaptions();
            dropMismatchedIntroOutro();
            EditInfoHolder.setEditInfo(editState);
        }
        finish();
    }

    private void applyEditState(VideoEditInfo editInfo) {
        if(rotation == 0) {
            // A zero rotation removes the entry entirely instead of storing 0.
            editInfo.rotateInfo = null;
        } else {
            if (editInfo.rotateInfo == null) {
                editInfo.rotateInfo = new VideoEditInfo.RotateInfo();
            }
            editInfo.rotateInfo.rotation = rotation;
        }

        // Without a stored crop there is nothing to turn with the video.
        if(cropRect != null && editInfo.cropInfo != null && editInfo.cropInfo.rect != null) {
            editInfo.cropInfo.rect.set(cropRect);
        }
    }

    private void dropMismatchedIntroOutro() {
        if (editState.introOutroInfo != null) {
            VideoEditInfo.ClipInfo intro = editState.introOutroInfo.intro;
            VideoEditInfo.ClipInfo outro = editState.introOutroInfo.outro;
            if (intro != null || outro != null) {
                final boolean isVertical;
                // When both clips are present, the intro's orientation decides.
                if (intro != null) {
                    isVertical = intro.vertical;
                } else {
                    isVertical = outro.vertical;
                }
                boolean error = false;
                if (editState.background != null) {
                    // With a background kept, any vertical intro or outro is rejected.
                    error = isVertical;
                } else {
                    // Flags an error when exactly one of these holds: the clip is vertical, or
                    // the view is taller than wide. For example, a 1280x720 view with a vertical
                    // intro gives an error.
                    error = isVertical ^ (videoWidth < videoHeight);
                }
                if (error) {
                    // The dropped intro/outro is handed to IntroOutroManager before it is cleared
                    // from the edit state.
                    IntroOutroManager.getInstance().setCurrentInfo(editState.introOutroInfo);
                    editState.introOutroInfo = null;
                    ToastUtils.showLong(R.string.durec_edit_intro_and_outro_invalid);
                }
            }
        }
    }

    private void dropBackgroundIfWide() {
        // Runs before dropMismatchedIntroOutro, which treats a present background differently. The
        // background is dropped only when the view is wider than tall, so a square view keeps it.
        if(editState.background != null && videoWidth > videoHeight) {
            editState.background = null;
            ToastUtils.showLong(R.string.durec_remove_background_warn);
        }
    }

    private void layoutCaptions() {
        // Captions are re-laid against the view size reported after rotation, for example 720x1280
        // after turning a landscape video.
        if (editState.captionInfo != null && editState.captionInfo.captions != null && !editState.captionInfo.captions.isEmpty()) {
            CaptionTextUtils.layoutCaptions(this, editState.captionInfo.captions,
                    videoWidth, videoHeight);
        }
    }

    @Override
    protected boolean hasChanges(){
        // Example: a stored 90 with the user now at 0 counts as a change; with no stored entry,
        // any non-zero angle does.
        return editState.rotateInfo == null ? rotation != 0 : editState.rotateInfo.rotation != rotation;
    }

    @Override
    protected int getTitleResId() {
        return R.string.durec_common_rotate;
    }

    @Override
    protected int getSaveButtonTextResId() {
        return R.string.durec_common_ok;
    }

    @Override
    public String getActivityAlias2() {
        return "视频旋转页面";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                // Any other result from the preview leaves this screen open with its unsaved
                // rotation.
                saveAndFinish();
            }
        }
    }

    public static void start(Context context, String filePath) {
        Intent intent = new Intent(context, RotateVideoActivity.class);
        intent.putExtra("extra_video_path", filePath);
        // NEW_TASK lets a non-activity context launch this screen; CLEAR_TOP brings an existing
        // instance in the task to the front instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
