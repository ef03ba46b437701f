/*
 * Layer that draws the caption covering the current play position in an overlay view. Drawing
 * waits on two things the constructor's listeners record: a first frame has been rendered, and the
 * video view has a non-zero size. A project change installs the overlay and a single progress
 * listener that redraws on each tick. Refresh removes the overlay and waits for the next first
 * render.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import com.tordefen.screenrecorder.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo.CaptionItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo.ProjectCaptions;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.CaptionTextView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.trim.TrimHelper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

/**
 * Layer for showing captions over the video.
 */
public class SubtitleLayer extends Layer {
    private List<CaptionItem> captions;
    private CaptionTextView captionView;
    private CaptionItem currentCaption;
    private VideoEditPlayer2.OnProgressListener progressListener;

    private boolean videoReady = false;
    /**
     * Width and height from the size listener; both stay 0 until its first callback.
     */
    private int[] viewSize = new int[2];

    public SubtitleLayer(VideoEditPlayer2 player) {
        super(player);
        player.addViewSizeListener(new DuExoGLVideoView.VideoViewSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                viewSize[0] = width;
                viewSize[1] = height;
            }
        });
        player.addRenderedListener(new ExoPlayerWrapper.OnRenderedListener() {
            @Override
            public void onRenderedToSurface() {
                // Only the first render after construction or refresh draws immediately; later
                // renders leave drawing to progress ticks.
                if (!videoReady) {
                    videoReady = true;
                    showCaptionAt(player.getCurrentPosition(), captions);
                }
            }
        });
    }

    @Override
    protected void onProjectChanged(VideoEditInfo project) {
        if (enabled) {
            // Clearing the cached caption forces a search of the new list.
            currentCaption = null;
            ProjectCaptions newCaptions = project.captionInfo;
            if (newCaptions != null && newCaptions.captions != null) {
                captions = newCaptions.captions;
                if (captionView == null) {
                    captionView = new CaptionTextView(player.getContext());
                    player.addOverlayView(captionView);
                }
                // Registered once and reads the captions field, so later project changes apply
                // without re-registering; after the overlay is removed, it keeps firing but
                // showCaptionAt returns early.
                if (progressListener == null) {
                    progressListener = new VideoEditPlayer2.OnProgressListener() {
                        @Override
                        public void onProgress(int position, int duration) {
                            showCaptionAt(position, captions);
                        }
                    };
                    player.addProgressListener(progressListener);
                }
                showCaptionAt(player.getCurrentPosition(), captions);
            } else {
                if (captionView != null) {
                    player.removeOverlayView(captionView);
                    captionView = null;
                }
            }
        }
    }

    private void showCaptionAt(int time, List<CaptionItem> captions) {
        if (captionView == null) {
            return;
        }

        if (!videoReady) {
            Logger.info("SubtitleRender", "draw subtitle before player rendered.");
            return;
        }
        if (viewSize[0] == 0 || viewSize[1] == 0) {
            Logger.info("SubtitleRender", "failed to get video view size.");
            return;
        }

        // The cached caption is reused while time stays within its inclusive bounds; otherwise the
        // list is searched again.
        if (currentCaption == null || time < currentCaption.startTime || time > currentCaption.endTime) {
            currentCaption = findCaptionAt(time, captions);
        }

        // Hide too brief captions.
        if (currentCaption != null && project != null) {
            // Span of the caption once clamped to the trimmed play time. If the clamping leaves
            // both ends as given, 2000 to 2600 gives 600 and is hidden, while 2000 to 3000 gives
            // 1000 and is shown.
            long totalTime = player.getDuration();
            long playTime = TrimHelper.mapTime(project, totalTime);
            long startTime = TrimHelper.clampTime(project, currentCaption.startTime, playTime);
            long endTime = TrimHelper.clampTime(project, currentCaption.endTime, playTime);
            long playDuration = endTime - startTime;
            if (playDuration < 1000) {
                // Dropping the cache means the next tick searches again rather than reusing the
                // hidden caption.
                currentCaption = null;
            }
        }

        // For update current time.
        captionView.setItem(currentCaption);
    }

    private CaptionItem findCaptionAt(int time, List<CaptionItem> captions) {
        if (captions == null) {
            return null;
        }

        for (CaptionItem caption : captions) {
            // Bounds are inclusive, and the first match wins when captions overlap.
            if (time >= caption.startTime && time <= caption.endTime) {
                return caption;
            }
        }
        return null;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Resetting this makes the next first render draw the caption again; the progress listener
        // stays registered.
        videoReady = false;
        if (captionView != null) {
            player.removeOverlayView(captionView);
            captionView = null;
        }
    }
}
