/*
 * Editor player view that supplies its own layout. It builds its controller by inflating the
 * controller layout into a container and picking out the VideoEditController. It keeps that
 * controller so the full-screen button can be shown, hidden and given a click listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;

public class VideoEditPlayer extends VideoEditPlayer2 {
    private VideoEditController controller;

    public VideoEditPlayer(Context context) {
        super(context);
    }

    public VideoEditPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflateLayout() {
        inflate(getContext(), R.layout.durec_video_edit_player, this);
    }

    @Override
    protected BaseVideoEditController createMediaController() {
        ViewGroup controllerContainer = findViewById(R.id.edit_player_controller_container);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a root returns the container, so findViewById searches the freshly
        // attached layout; the cast requires that id to be a VideoEditController.
        controller = (VideoEditController) inflater.inflate(R.layout.durec_video_edit_player_controller, controllerContainer)
                .findViewById(R.id.edit_video_render_controller);
        return controller;
    }

    public void updateOverlayLayout(boolean showFullScreen) {
        // controller stays null until createMediaController runs, so these calls do nothing before
        // then.
        if (controller != null) {
            controller.setFullScreenVisible(showFullScreen);
        }
    }

    public void setOnShowFullScreenClickListener(OnClickListener onShowFullScreenClickListener) {
        if (controller != null) {
            controller.getFullScreenButton().setOnClickListener(onShowFullScreenClickListener);
        }
    }
}
