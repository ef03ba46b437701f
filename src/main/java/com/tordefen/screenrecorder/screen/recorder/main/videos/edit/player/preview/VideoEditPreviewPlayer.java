/*
 * Preview variant of the edit player that inflates a preview layout and places a
 * VideoEditPreviewController in its controller container. Tapping the container pauses all
 * playback if playing, and otherwise calls syncSections. The controller is hidden and shown
 * together with the base fade. The back and save setters dereference the controller, so they work
 * only after createMediaController has run.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.BaseVideoEditController;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;

public class VideoEditPreviewPlayer extends VideoEditPlayer2 {

    private VideoEditPreviewController controller;

    public VideoEditPreviewPlayer(Context context) {
        super(context);
    }

    public VideoEditPreviewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditPreviewPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        View.inflate(getContext(), R.layout.durec_video_edit_preview_player, this);
    }

    @Override
    protected BaseVideoEditController createMediaController() {
        ViewGroup controllerContainer = findViewById(R.id.edit_preview_player_controller_container);
        // Acts on ACTION_DOWN only and returns false, so the touch is not consumed and the view's
        // normal touch handling still runs.
        controllerContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isPlaying()) {
                        pauseAll();
                    } else {
                        syncSections();
                    }
                }
                return false;
            }
        });
        // With a non-null root, inflate attaches the layout to controllerContainer and returns
        // that container. findViewById then locates the controller inside it before the cast.
        controller = (VideoEditPreviewController) LayoutInflater.from(getContext()).inflate(R.layout.durec_video_edit_preview_player_controller,
                controllerContainer).findViewById(R.id.edit_video_preview_controller);
        return controller;
    }

    public void setOnBackClickListener(OnClickListener l) {
        controller.getBackButton().setOnClickListener(l);
    }

    public void setOnSaveClickListener(OnClickListener l) {
        controller.getSaveButton().setOnClickListener(l);
    }

    public void setSaveButtonVisibility(int visibility) {
        controller.getSaveButton().setVisibility(visibility);
    }

    public void setSaveButtonText(int resId) {
        controller.getSaveButton().setText(getResources().getString(resId));
    }

    @Override
    protected void fadeOut() {
        super.fadeOut();
        // The null check covers fades that run before createMediaController has set controller.
        // INVISIBLE keeps the controller's layout space.
        if (controller != null) {
            controller.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void fadeIn() {
        super.fadeIn();
        if (controller != null) {
            controller.setVisibility(VISIBLE);
        }
    }

}
