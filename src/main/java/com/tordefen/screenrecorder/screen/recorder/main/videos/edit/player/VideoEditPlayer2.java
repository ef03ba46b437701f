/*
 * Wraps a GL video view in a preview player that plays an edited video as up to three sections in
 * a row: an optional intro, the main video and an optional outro. Trim, cut and speed edits from
 * the project are applied only when their bits are set in a flag mask, and they change how a
 * source playback position maps to progress on the seek bar and back. Player callbacks are
 * received once and passed on to lists of outside listeners. Seek bar events pass through a chain
 * of listeners: the first splits bar progress into the sections, the next converts main-section
 * progress to a source position, and the last seeks. The project must be set after the flags, and
 * a section seek made before the duration is known is parked until the video is prepared.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerController;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroTemplateContainer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.BackgroundLayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.BgmLayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.CropLayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.EditTimeUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.Layer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.RotationLayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.SubtitleLayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.WaterMarkRender;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.timer.PlaybackTimer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.timer.TimelineSection;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VideoEditPlayer2 extends PlayerController {

    /**
     * Inner container around the video; it is sized to 16:9 when a background view is shown and
     * otherwise matches its parent.
     */
    private View videoViewContainer;
    protected BaseVideoEditController mediaController;
    /**
     * Outer panel that holds the video; it is letterboxed to 16:9 or 9:16 while intro or outro
     * templates are present.
     */
    private FrameLayout videoViewPanel;
    private FrameLayout overlayContainer;
    private FrameLayout backgroundContainer;
    /**
     * View size is measured once, on the first layout that gives positive values; -1 means not yet
     * measured, and updateLayoutSize does nothing until both values are set.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * Chooses the 9:16 panel shape instead of 16:9; it comes from the intro template, or from the
     * outro template when there is no intro.
     */
    private boolean portrait = false;

    private DuExoGLVideoView videoView;
    private IntroOutroTemplateContainer introOutroContainer;
    /**
     * Section timers; the bar's total is the sum of their durations, and the main section is
     * always set by the constructor.
     */
    private PlaybackTimer introSection;
    private PlaybackTimer videoSection;
    private PlaybackTimer outroSection;
    /**
     * Section seek requested before the video duration is known;
     * it is applied once the video is prepared while edit info is set.
     */
    private int pendingSeekPosition = -1;
    private VideoEditInfo videoEditInfo;

    /**
     * Main-section range of the seek bar, after trim, cut or speed are applied; setMax adds the
     * intro and outro durations on top of it.
     */
    private int maxProgress;
    private SeekBar.OnSeekBarChangeListener userSeekBarListener;

    private ExoPlayerWrapper.OnPreparedListener prepareListener = new ExoPlayerWrapper.OnPreparedListener() {
        @Override
        public void onPrepared(ExoPlayerWrapper player) {
            Logger.info("VideoRenderPlayer", "prepare");
            // The seek bar is built first because it needs the duration now known. Layers then get
            // the project, and a parked seek runs after that, once section durations are valid.
            // Those durations need the project, so without one the seek stays parked.
            VideoEditInfo info = videoEditInfo;
            if (info != null) {
                initSeekBar(info);
                for (String name : renderers.keySet()) {
                    Layer renderer = renderers.get(name);
                    renderer.setProject(info);
                }
            }
            if (info != null && pendingSeekPosition >= 0) {
                seekInSections(pendingSeekPosition);
                pendingSeekPosition = -1;
            }
            scheduleHide();
            if (preparedListeners != null) {
                for (ExoPlayerWrapper.OnPreparedListener listener : preparedListeners) {
                    listener.onPrepared(player);
                }
            }
        }
    };

    private ExoPlayerWrapper.CompletionListener completionListener = new ExoPlayerWrapper.CompletionListener() {
        @Override
        public void onCompletion(ExoPlayerWrapper player) {
            handleCompletion(player);
        }
    };

    private ExoPlayerWrapper.OnVideoSizeChangedListener videoSizeListener = new ExoPlayerWrapper.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(ExoPlayerWrapper player, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (videoSizeListeners != null) {
                for (ExoPlayerWrapper.OnVideoSizeChangedListener listener : videoSizeListeners) {
                    listener.onVideoSizeChanged(player, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
                }
            }
        }
    };

    private DuExoGLVideoView.VideoViewSizeListener viewSizeListener = new DuExoGLVideoView.VideoViewSizeListener() {
        @Override
        public void onSizeChanged(int width, int height) {
            Logger.info("VideoRenderPlayer", "video view size:" + width + "*" + height);
            if (viewSizeListeners != null) {
                for (DuExoGLVideoView.VideoViewSizeListener listener : viewSizeListeners) {
                    listener.onSizeChanged(width, height);
                }
            }
        }
    };

    /**
     * Every registered listener is called, even after one returns true, because |= does not
     * short-circuit; the result is true if any of them handled the error.
     */
    private ExoPlayerWrapper.OnErrorListener errorListener = new ExoPlayerWrapper.OnErrorListener() {
        @Override
        public boolean onError(ExoPlayerWrapper player, Exception exception) {
            boolean handled = false;
            if (errorListeners != null) {
                for (ExoPlayerWrapper.OnErrorListener listener : errorListeners) {
                    handled |= listener.onError(player, exception);
                }
            }
            return handled;
        }
    };

    private ExoPlayerWrapper.PlayerStateListener stateListener = new ExoPlayerWrapper.PlayerStateListener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState, int prevPlaybackState) {
            if (stateListeners != null) {
                for (ExoPlayerWrapper.PlayerStateListener listener : stateListeners) {
                    listener.onStateChanged(playWhenReady, playbackState, prevPlaybackState);
                }
            }
        }
    };

    private ExoPlayerWrapper.OnRenderedListener renderedListener = new ExoPlayerWrapper.OnRenderedListener() {
        @Override
        public void onRenderedToSurface() {
            if (renderedListeners != null) {
                for (ExoPlayerWrapper.OnRenderedListener listener : renderedListeners) {
                    listener.onRenderedToSurface();
                }
            }
        }
    };

    /**
     * Each add method checks contains before adding, so registering the same listener twice has no
     * effect.
     */
    protected List<ExoPlayerWrapper.PlayerStateListener> stateListeners = new ArrayList<>();
    protected List<ExoPlayerWrapper.OnPreparedListener> preparedListeners = new ArrayList<>();
    protected List<ExoPlayerWrapper.CompletionListener> completionListeners = new ArrayList<>();
    protected List<ExoPlayerWrapper.OnVideoSizeChangedListener> videoSizeListeners = new ArrayList<>();
    protected List<DuExoGLVideoView.VideoViewSizeListener> viewSizeListeners = new ArrayList<>();
    protected List<ExoPlayerWrapper.OnErrorListener> errorListeners = new ArrayList<>();
    protected List<ExoPlayerWrapper.OnRenderedListener> renderedListeners = new ArrayList<>();
    public List<OnProgressListener> progressListeners = new ArrayList<>();
    public List<OnLayoutChangedListener> layoutChangedListeners = new ArrayList<>();
    private int flags = 0;

    /**
     * Gives the playback speed at a source position; its clips are set in initSeekBar and cleared
     * when speed editing is off.
     */
    private PositionMapper speedCalculator = new PositionMapper();
    /**
     * Layers keyed by name; enableRenderers looks them up by these same names.
     */
    private Map<String, Layer> renderers = new HashMap<>();

    public VideoEditPlayer2(Context context) {
        this(context, null);
    }

    public VideoEditPlayer2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditPlayer2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRenderers();
        // inflateLayout and createMediaController are called from this constructor. They run
        // before any subclass field initializers or constructor body, so implementations must not
        // depend on subclass fields.
        inflateLayout();
        bindViews();
        mediaController = createMediaController();
        mediaController.setOnPauseClickListener(new PauseClickListener());
        // Default main section that controls the video view itself: its progress and duration are
        // in bar units (after trim, cut or speed), start plays from the edit start, and reset also
        // releases the video view. setListener ignores its argument, so this section never reports
        // progress or completion through a timer listener.
        setVideoSection(new PlaybackTimer() {
            @Override
            public void setListener(TimerListener listener) {
            }

            @Override
            public void setProgress(int ms) {
                seekToProgress(ms);
            }

            @Override
            public int getDuration() {
                return getMaxProgress();
            }

            @Override
            public int getProgress() {
                return VideoEditPlayer2.this.getProgress();
            }

            @Override
            public void start() {
                seekToStart();
            }

            @Override
            public void pause() {
                pausePlayback();
            }

            @Override
            public void reset() {
                resetPlayback();
            }

            @Override
            public boolean isRunning() {
                return isVideoPlaying();
            }
        });
    }

    /**
     * Replaces the map created by the field initializer with the six named layers, each given this
     * player.
     */
    private void initRenderers() {
        renderers = new HashMap<>();
        renderers.put("CropRender", new CropLayer(this));
        renderers.put("RotateRender", new RotationLayer(this));
        renderers.put("BackgroundRender", new BackgroundLayer(this));
        renderers.put("BGMRender", new BgmLayer(this));
        renderers.put("SubtitleRender", new SubtitleLayer(this));
        renderers.put("WaterMarkRender", new WaterMarkRender(this));
        // When speed editing is on (bit 8), each progress report sets the playback speed from the
        // speed clips at the current source position.
        addProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(int position, int duration) {
                if (hasFlag(8)) {
                    float speed = speedCalculator.getSpeedAt(position);
                    setPlaybackSpeed(speed);
                }
            }
        });
    }

    /**
     * Unknown names are skipped without error; no layer is disabled here, so the enabled set only
     * grows.
     */
    public void enableRenderers(String... names) {
        for (String name : names) {
            Layer renderer = renderers.get(name);
            if (renderer != null) renderer.setEnabled(true);
        }
    }

    /**
     * Needs the layout inflated by inflateLayout first, since every view is looked up by id and
     * the video view's callbacks are wired right away.
     */
    private void bindViews() {
        videoViewPanel = findViewById(R.id.video_view_panel);
        videoViewContainer = findViewById(R.id.video_view_container);
        backgroundContainer = findViewById(R.id.durec_video_bg_container);
        overlayContainer = findViewById(R.id.overlay_container);
        videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(prepareListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnVideoSizeChangedListener(videoSizeListener);
        videoView.setOnVideoViewSizeChangedListener(viewSizeListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnStateChangedListener(stateListener);
        videoView.setOnRenderedToSurfaceListener(renderedListener);
        overlayContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Listeners are told only when the overlay's bounds actually moved or resized, not
                // on every layout pass.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    if (layoutChangedListeners != null) {
                        for (OnLayoutChangedListener listener : layoutChangedListeners) {
                            listener.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                        }
                    }
                }
            }
        });
        introOutroContainer = findViewById(R.id.intro_outro_container);
    }

    protected abstract BaseVideoEditController createMediaController();

    // Public API

    public void setVideoPath(String path) {
        // A null or empty path is ignored, and the current video stays loaded.
        if (!TextUtils.isEmpty(path)) {
            videoView.setVideoPath(path);
        }
    }

    /**
     * Any earlier background view is removed first; passing null hides the container, which also
     * switches the video container and overlay back to full size.
     */
    public void setBackgroundView(View view) {
        backgroundContainer.removeAllViews();
        if (view != null) {
            backgroundContainer.addView(view);
            backgroundContainer.setVisibility(VISIBLE);
        } else {
            backgroundContainer.setVisibility(GONE);
        }
        updateLayoutSize();
    }

    public void setPlaybackSpeed(float speed) {
        videoView.setPlaybackSpeed(speed);
    }

    public void setVolume(float volume) {
        videoView.setVolume(volume);
    }

    public void setCropRect(RectF rect) {
        videoView.setDisplayRect(rect, true);
    }

    public RectF getVideoRect(int rotation) {
        return getVideoRect(rotation, false);
    }

    public RectF getVideoRect(int rotation, boolean scaled) {
        return videoView.applyRotation(rotation, scaled);
    }

    /**
     * Does nothing until a project is set, because the section lengths depend on it.
     */
    public final void syncSections() {
        if (videoEditInfo != null) {
            updateSectionPlayback();
            scheduleHide();
        }
    }

    // Intro, Main, Outro
    private void updateSectionPlayback() {
        // Combines the three sections into one timeline: min is the total elapsed time, next is
        // where the main part starts, max is where the outro starts, and total is the full length.
        // Example with intro 3000, main 10000 and outro 2000: intro at 1000 and main at 0 give min
        // 1000, which is less than next 3000, so the intro resumes at 1000; all three at their
        // ends give min 15000, which is at least total, so everything rewinds.
        int maxDuration = (videoSection != null) ? videoSection.getDuration() : 0;
        if (maxDuration <= 0)
            return;

        int min = 0;
        int next = 0;
        int max = 0;
        int total = 0;
        if (introSection != null) {
            min += introSection.getProgress();
            next += introSection.getDuration();
            max += introSection.getDuration();
            total += introSection.getDuration();
        }

        boolean mainEnded = false;
        if (videoSection != null) {
            int mainProgress = videoSection.getProgress();
            // Main progress is clamped to its duration, and only then is outro progress counted,
            // so an outro position is ignored while the main part is still running.
            if (mainProgress >= videoSection.getDuration()) {
                mainProgress = videoSection.getDuration();
                mainEnded = true;
            }
            min += mainProgress;
            max += videoSection.getDuration();
            total += videoSection.getDuration();
        }

        if (outroSection != null) {
            if (mainEnded)
                min += outroSection.getProgress();
            total += outroSection.getDuration();
        }

        // At or past the end, every section goes back to zero and playback restarts from the intro
        // if there is one, otherwise from the main video.
        if (min >= total) {
            if (introSection != null)
                introSection.setProgress(0);
            if (outroSection != null)
                outroSection.setProgress(0);
            if (videoSection != null)
                videoSection.setProgress(0);

            if (introSection != null) {
                introSection.start();
            } else {
                videoSection.start();
            }
        } else if (min < next) {
            if (introSection != null) {
                introSection.setProgress(min);
                if (!introSection.isRunning())
                    introSection.start();
                mediaController.setPlayState(introSection.isRunning());
            }
        } else if (min > max) {
            if (outroSection != null) {
                outroSection.setProgress(min - max);
                if (!outroSection.isRunning())
                    outroSection.start();
                mediaController.setPlayState(outroSection.isRunning());
            }
        } else {
            // Inside the main range the video is seeked to the edit start and played.
            seekToStart();
        }
    }

    /**
     * Trim wins over cut. With a cut, playback starts after the cut only when the cut begins at 0;
     * for example, a cut from 0 to 3000 gives a start of 3000, and a cut from 5000 to 8000 gives
     * 0.
     */
    private long getPlayStartTime() {
        long startTime = 0;
        VideoEditInfo.TimeRange trimRange = hasFlag(2) ? videoEditInfo.trimRange : null;
        VideoEditInfo.CutRange cutRange = hasFlag(4) ? videoEditInfo.removeMidRange : null;
        if (trimRange != null) {
            startTime = trimRange.start;
        } else if (cutRange != null) {
            startTime = cutRange.start == 0 ? cutRange.end : 0;
        }
        return startTime;
    }

    /**
     * Sets state 2 before the seek; handleCompletion and updateProgress read the inherited state
     * field.
     */
    private void seekToStart() {
        long startTime = getPlayStartTime();
        state = 2;
        videoView.seekAndPlay(startTime);
    }

    public void pauseAll() {
        pauseSections();
        showController(0);
    }

    /**
     * Intro and outro are paused unconditionally, while the main section is paused only if it is
     * running, to avoid pausing the video view when it is already stopped.
     */
    public void pauseSections() {
        if (introSection != null)
            introSection.pause();
        if (outroSection != null)
            outroSection.pause();
        if (videoSection != null && videoSection.isRunning())
            videoSection.pause();
    }

    private void pausePlayback() {
        videoView.pause();
    }

    /**
     * With the constructor's default main section, resetting it also pauses everything, releases
     * the video view and refreshes each layer. Queued handler messages with code 2 are dropped,
     * and intro/outro progress updates are stopped.
     */
    public void release() {
        releaseSections();
        handler.removeMessages(2);
        introOutroContainer.stopProgressUpdates();
    }

    private void releaseSections() {
        if (introSection != null)
            introSection.reset();
        if (outroSection != null)
            outroSection.reset();

        if (videoSection != null)
            videoSection.reset();
    }

    private void resetPlayback() {
        pauseAll();
        videoView.release();
        for (String name : renderers.keySet()) {
            Layer renderer = renderers.get(name);
            renderer.refresh();
        }
    }

    /**
     * Prepares the video again but leaves it paused, then moves every section to time 0; if the
     * duration is still unknown, that seek is parked until the video is prepared.
     */
    public void reset() {
        videoView.prepare();
        videoView.pause();
        seekInSections(0);
        if (introOutroContainer != null)
            introOutroContainer.startProgressUpdates();
        scheduleHide();
    }

    /**
     * Once state is 3, which handleCompletion sets, the position is reported as the full duration
     * so the bar stays at the end.
     */
    public int getCurrentPosition() {
        int position = videoView.getCurrentPosition();
        if (state == 3) {
            position = getDuration();
        }
        return position;
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Counts as playing when any of the three sections is running, so an intro or outro
        // template playing over a paused video still counts as playing.
        return isAnySectionPlaying();
    }

    private boolean isAnySectionPlaying() {
        boolean playing = false;
        if (videoSection != null)
            playing |= videoSection.isRunning();

        if (introSection != null)
            playing |= introSection.isRunning();

        if (outroSection != null)
            playing |= outroSection.isRunning();

        return playing;
    }

    public boolean isVideoPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Takes a source position in ms. A seek after completion moves state from 3 to 4, and
     * handleCompletion then skips the intro/outro bookkeeping for the next completion.
     */
    public void seekTo(int posMs) {
        videoView.seekTo(posMs);
        if (state == 3) {
            state = 4;
        }
        updateProgress();
    }

    /**
     * Converts bar progress of the main section into a source position using the active trim, cut
     * or speed mapping.
     */
    public void seekToProgress(int progress) {
        int posMs = toPlaybackPosition(progress);
        seekTo(posMs);
    }

    /**
     * Takes a position in ms on the joint intro+main+outro timeline and fills the sections in
     * order. Example with intro 3000, main 10000 and outro 2000, and ms 14000: intro is set to
     * 3000 and ms becomes 11000; main is set to 10000 and ms becomes 1000; outro is set to 1000.
     * While the duration is still 0 the value is saved and applied by the prepared callback.
     */
    public void seekInSections(int ms) {
        if (getDuration() <= 0) {
            pendingSeekPosition = ms;
        } else {
            if (introSection != null) {
                if (ms < introSection.getDuration()) {
                    introSection.setProgress(ms);
                    ms = 0;
                } else {
                    introSection.setProgress(introSection.getDuration());
                    ms -= introSection.getDuration();
                }
            }

            // No null check here: the constructor always installs a main section.
            if (ms < videoSection.getDuration()) {
                videoSection.setProgress(ms);
            } else {
                videoSection.setProgress(videoSection.getDuration());
                ms -= videoSection.getDuration();
            }

            if (outroSection != null) {
                if (ms < outroSection.getDuration()) {
                    outroSection.setProgress(ms);
                } else {
                    outroSection.setProgress(outroSection.getDuration());
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Measured only once, on the first layout with a positive size; the height is read from
        // the video_view_root view, not from this view.
        if (viewWidth <= 0 || viewHeight <= 0) {
            viewWidth = getWidth();
            viewHeight = findViewById(R.id.video_view_root).getHeight();
            updateLayoutSize();
        }
    }

    // Update layout size and overlay size
    public void updateLayoutSize() {
        // Example: a 1080x1500 view in landscape gives scale min(1080/16, 1500/9) = 67.5, so the
        // panel is 1080x607; in portrait 9:16 it gives scale min(120, 93.75) = 93.75, so it is
        // 843x1500.
        if (viewWidth <= 0 || viewHeight <= 0)
            return;

        boolean hasBackgroundView = backgroundContainer.getVisibility() == VISIBLE;
        boolean hasIntroOutro = introOutroContainer.hasTemplates();

        ViewGroup.LayoutParams layoutParams = videoViewPanel.getLayoutParams();
        if (hasIntroOutro) {
            int w = portrait ? 9 : 16;
            int h = portrait ? 16 : 9;
            float scale = Math.min(viewWidth * 1.0f / w, viewHeight * 1.0f / h);
            layoutParams.width = (int) (w * scale);
            layoutParams.height = (int) (h * scale);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoViewPanel.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams videoLayoutParams = videoViewContainer.getLayoutParams();
        if (hasBackgroundView) {
            // With templates, the width follows the letterboxed panel; otherwise it is the screen
            // width. The height is 9*w/16 in integer math, so 1080 gives 607.
            int w = hasIntroOutro ? layoutParams.width : DeviceUtils.getScreenWidth(getContext());
            int h = 9 * w / 16;
            videoLayoutParams.width = w;
            videoLayoutParams.height = h;
        } else {
            videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoViewContainer.setLayoutParams(videoLayoutParams);

        // update overlay
        updateOverlayLayout(hasBackgroundView);
    }

    private void updateOverlayLayout(boolean hasBackgroundView) {
        RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlayContainer.getLayoutParams();
        // Without a background the overlay is pinned to the four edges of the video view; with a
        // background those rules are removed, so the overlay is laid out by its other rules
        // instead.
        if (hasBackgroundView) {
            overlayParams.removeRule(RelativeLayout.ALIGN_LEFT);
            overlayParams.removeRule(RelativeLayout.ALIGN_TOP);
            overlayParams.removeRule(RelativeLayout.ALIGN_RIGHT);
            overlayParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
        } else {
            // Overlay follows the bounds of the video view
            overlayParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.video_view);
            overlayParams.addRule(RelativeLayout.ALIGN_TOP, R.id.video_view);
            overlayParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video_view);
            overlayParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_view);
        }
        overlayContainer.setLayoutParams(overlayParams);
    }

    /**
     * Runs on each progress tick. It maps the source position to main-section progress, clamps it
     * to the range 0..total, and then either ends a trimmed clip, skips over a cut range, or
     * updates the bar and notifies progress listeners.
     */
    @Override
    protected void updateProgress() {
        int position = getCurrentPosition();
        int duration = getDuration();
        int percent = videoView.getBufferPercentage();

        if (videoEditInfo == null) {
            Logger.info("VideoRenderPlayer", "setProgress: mRenderInfo is null ");
            return;
        }

        int progress = getProgressFromPosition(position, videoEditInfo);
        int total = getMaxProgressFor(duration, videoEditInfo);
        if (progress < 0)
            progress = 0;

        if (progress >= total)
            progress = total;

        // With trim on, reaching the end of the trim is treated as completion: the video pauses,
        // completion listeners get a null player, and the outro starts if it has not begun, unless
        // state is 4, which is set by a seek after completion.
        if (hasFlag(2) && videoEditInfo.trimRange != null
                && progress == total) {
            if (state != 4) {
                if (outroSection != null && outroSection.getProgress() == 0 && videoSection.isRunning()) {
                    outroSection.start();
                }
            }
            pausePlayback();
            setProgressInfo(progress, total, percent);
            showController(0);
            notifyCompletionListeners(null);
            notifyProgress(getCurrentPosition(), duration);
        } else {
            if (hasFlag(4) && videoEditInfo.removeMidRange != null) {
                VideoEditInfo.CutRange range = videoEditInfo.removeMidRange;
                // A position inside the cut range jumps straight to its end; for a cut from 5000
                // to 8000, position 6000 seeks to 8000. The bar is not updated on this tick, and
                // the next tick maps the new position.
                if (position > range.start && position < range.end) {
                    videoView.seekTo((int) (range.end));
                    if (state == 3) {
                        state = 4;
                    }
                    notifyProgress(getCurrentPosition(), duration);
                    return;
                }
            }
            setProgressInfo(progress, total, percent);
            notifyProgress(position, duration);
        }
    }

    public int getProgress() {
        return getProgressFromPosition(getCurrentPosition(), videoEditInfo);
    }

    /**
     * Sum of main, intro and outro progress. Main progress is in bar units, so this value is on
     * the same scale as the seek bar.
     */
    public int getAllSectionProgress() {
        int progress = getProgress();
        if (introSection != null)
            progress += introSection.getProgress();

        if (outroSection != null)
            progress += outroSection.getProgress();

        Logger.info("VideoRenderPlayer", "getAllSectionProgress:" + progress);
        return progress;
    }

    public int getMaxProgress() {
        int duration = getDuration();
        return getMaxProgressFor(duration, videoEditInfo);
    }

    /**
     * Only one mapping applies, chosen in this order: speed (bit 8), then trim (bit 2), then cut
     * (bit 4). info may be null only when none of these bits is set, since it is read only inside
     * the flag checks.
     */
    private int getProgressFromPosition(int position, VideoEditInfo info) {
        int progress = position;
        VideoEditInfo.TimeRange trimRange = hasFlag(2) ? info.trimRange : null;
        VideoEditInfo.CutRange cutRange = hasFlag(4) ? info.removeMidRange : null;

        if (hasFlag(8)) {
            progress = (int) EditTimeUtils.toOutputTime(info, position);
        } else if (trimRange != null) {
            progress = (int) EditTimeUtils.toOutputTimeInTrim(trimRange, position, null);
        } else if (cutRange != null) {
            progress = (int) EditTimeUtils.toOutputTimeAfterRemoval(cutRange, position, null);
        }
        return progress;
    }

    /**
     * Same order as getProgressFromPosition, but speed also needs speedInfo to be non-null. info
     * is read before any flag check, so it must not be null.
     */
    private int getMaxProgressFor(int duration, VideoEditInfo info) {
        int maxProgress = duration;
        VideoEditInfo.TimeRange trimRange = info.trimRange != null && hasFlag(2) ? info.trimRange : null;
        VideoEditInfo.CutRange cutRange = info.removeMidRange != null && hasFlag(4) ? info.removeMidRange : null;

        if (info.speedInfo != null && hasFlag(8)) {
            maxProgress = (int) EditTimeUtils.toRoundedOutputTime(info, duration);
        } else if (trimRange != null) {
            maxProgress = (int) EditTimeUtils.trimmedDuration(trimRange, null);
        } else if (cutRange != null) {
            maxProgress = (int) EditTimeUtils.roundedOutputAfterRemoval(cutRange, duration, null);
        }
        return maxProgress;
    }

    /**
     * Converts main-section values into bar values on the joint timeline. Example with intro 3000
     * at its end, main 10000 at its end and outro 2000 at 500: progress is 13000 and total is
     * 13000 after the intro; the outro makes total 15000, and since 13000 reaches the outro start
     * (13000), progress becomes 13500.
     */
    private void setProgressInfo(int progress, int total, int percent) {
        if (introSection != null) {
            total += introSection.getDuration();
            progress += introSection.getProgress();
        }
        if (outroSection != null) {
            total += outroSection.getDuration();
            if (progress >= total - outroSection.getDuration()) {
                progress += outroSection.getProgress();
            }
        }
        if (mediaController != null) {
            mediaController.updateProgress(progress, total, percent);
        }
    }

    @Override
    protected void refreshUi() {
        if (mediaController != null) {
            mediaController.setPlayState(isPlaying());
        }
    }

    @Override
    protected View getMediaController() {
        return mediaController;
    }

    /**
     * Intro/outro setup runs only when bit 16 is already set, so setTimeRenderFlags must be called
     * first; with that bit set, info must not be null. The layout is refreshed in every case,
     * because templates and orientation change the panel shape.
     */
    public void setVideoEditPlayerInfo(VideoEditInfo info) {
        this.videoEditInfo = info;
        if (hasFlag(16)) {
            VideoEditInfo.IntroOutroInfo introOutroInfo = videoEditInfo.introOutroInfo;
            introOutroContainer.setPlayerAndInfo(this, introOutroInfo);
            if (introOutroInfo != null) {
                pauseSections();
                if (introOutroInfo.intro != null) {
                    portrait = introOutroInfo.intro.vertical;
                } else if (introOutroInfo.outro != null) {
                    portrait = introOutroInfo.outro.vertical;
                }
            }
            updateProgress();
            refreshUi();
        }
        updateLayoutSize();
    }

    /**
     * Replaces the whole mask; for example, 2|8 = 10 turns on trim and speed and turns off cut and
     * intro/outro.
     */
    public void setTimeRenderFlags(int flags) {
        setFlags(flags);
    }

    public boolean isFlagSet(int flag) {
        return hasFlag(flag);
    }

    /**
     * Repeated completions are ignored while state is 3. Unless the completion follows a seek
     * after an earlier completion (state 4), the intro is marked as finished and the outro starts
     * if it is still at 0, before the video pauses and listeners are told.
     */
    private void handleCompletion(ExoPlayerWrapper player) {
        if (state != 3) {
            if (state != 4) {
                if (introSection != null)
                    introSection.setProgress(introSection.getDuration());

                if (outroSection != null && outroSection.getProgress() == 0)
                    outroSection.start();
            }

            state = 3;
            videoView.pause();
            notifyCompletionListeners(player);
            showController(0);
        }
    }

    /**
     * Inverse of getProgressFromPosition, with the same speed, trim, cut order; it reads
     * videoEditInfo whenever bit 2, 4 or 8 is set.
     */
    private int toPlaybackPosition(int progress) {
        int position = progress;
        VideoEditInfo.TimeRange trimRange = hasFlag(2) ? videoEditInfo.trimRange : null;
        VideoEditInfo.CutRange cutRange = hasFlag(4) ? videoEditInfo.removeMidRange : null;

        if (hasFlag(8)) {
            position = (int) EditTimeUtils.toSourceTime(videoEditInfo, progress);
        } else if (trimRange != null) {
            position = (int) EditTimeUtils.toSourceTimeInTrim(trimRange, progress, null);
        } else if (cutRange != null) {
            position = (int) EditTimeUtils.toSourceTimeAfterRemoval(cutRange, progress, null);
        }
        return position;
    }

    /**
     * Called from the prepared callback, when the duration is known. Bar events go from the
     * controller to SectionSeekBarListener, then to PositionSeekBarListener, then to the listener
     * below, which seeks only when the change came from the user and then passes it on to any
     * listener given through setOnSeekBarChangeListener.
     */
    private void initSeekBar(VideoEditInfo project) {
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                if (fromuser) {
                    seekTo(progress);
                }
                if (userSeekBarListener != null) {
                    userSeekBarListener.onProgressChanged(seekBar, progress, fromuser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showController(0);
                seeking = true;
                // Queued handler messages with code 2 are dropped while the user drags;
                // onStopTrackingTouch schedules the hide again.
                handler.removeMessages(2);
                if (userSeekBarListener != null) {
                    userSeekBarListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Releasing the bar at its maximum keeps the controller visible; anywhere else the
                // hide is scheduled again.
                if (seekBar.getProgress() < seekBar.getMax()) {
                    scheduleHide();
                } else {
                    showController(0);
                }
                if (userSeekBarListener != null) {
                    userSeekBarListener.onStopTrackingTouch(seekBar);
                }
            }
        };

        PositionSeekBarListener positionSeekBarListener = new PositionSeekBarListener(listener);
        SectionSeekBarListener sectionSeekBarListener = new SectionSeekBarListener(positionSeekBarListener);
        mediaController.setOnSeekBarChangeListener(sectionSeekBarListener);

        // Speed is used only when the list has entries and bit 8 is set; otherwise the speed is
        // reset to 1 so a rate from an earlier project does not stay in effect.
        if (project.speedInfo != null && project.speedInfo.speedList != null && !project.speedInfo.speedList.isEmpty() && hasFlag(8)) {
            // Speed
            speedCalculator.setClips(project.speedInfo.speedList);
            maxProgress = (int) EditTimeUtils.toRoundedOutputTime(project, getDuration());
        } else {
            setPlaybackSpeed(1);
            speedCalculator.setClips(null);
            if (project.trimRange != null && hasFlag(2)) {
                // Trim
                maxProgress = (int) EditTimeUtils.trimmedDuration(project.trimRange, null);
            } else if (project.removeMidRange != null && hasFlag(4)) {
                // Cut
                maxProgress = (int) EditTimeUtils.roundedOutputAfterRemoval(project.removeMidRange, getDuration(), null);
            } else {
                // Default
                maxProgress = getDuration();
            }
        }
        // setMax adds the intro and outro durations, so the bar covers the whole joint timeline.
        setMax(maxProgress);
    }

    /**
     * Splits a progress value on the joint bar into the three sections and passes on only the main
     * part. Example with intro 3000, main 10000 and outro 2000: 1500 sets the intro to 1500 and
     * passes 0; 5000 passes 2000; 14000 sets the outro to 1000 and passes 10000.
     */
    class SectionSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        SeekBar.OnSeekBarChangeListener delegate;

        SectionSeekBarListener(SeekBar.OnSeekBarChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (videoSection == null)
                return;

            // map the bar progress onto the intro, main and outro sections
            int duration = videoSection.getDuration();
            // While the main duration is still 0, bar events are dropped, including for any
            // outside seek bar listener.
            if (duration > 0) {
                if (introSection != null || outroSection != null) {
                    int min = 0;
                    int max = (videoSection != null) ? videoSection.getDuration() : 0;
                    if (introSection != null) {
                        min = introSection.getDuration();
                        max += introSection.getDuration();
                    } else {
                        min = 0;
                    }
                    if (progress < min) {
                        // Intro as current section
                        if (introSection != null) {
                            introSection.setProgress(progress);
                        }
                        if (outroSection != null) {
                            outroSection.setProgress(0);
                        }
                        // Section timers are moved on every change, but which section plays is
                        // decided only for changes made by the user: the target section keeps
                        // playing if anything was playing, otherwise everything stays paused.
                        if (fromUser) {
                            if (isAnySectionPlaying()) {
                                activateSection(introSection);
                            } else {
                                pauseSections();
                            }
                        }
                        progress = 0;
                    } else if (progress > max) {
                        // Outro as current section
                        if (introSection != null) {
                            introSection.setProgress(min);
                        }
                        if (outroSection != null) {
                            outroSection.setProgress(progress - max);
                        }
                        if (fromUser) {
                            if (isAnySectionPlaying()) {
                                activateSection(outroSection);
                            } else {
                                pauseSections();
                            }
                        }
                        progress = max -min;
                    } else {
                        // Main as current section
                        if (introSection != null) {
                            introSection.setProgress(min);
                        }
                        if (outroSection != null) {
                            outroSection.setProgress(0);
                        }
                        if (fromUser) {
                            if (isAnySectionPlaying()) {
                                activateSection(videoSection);
                            } else {
                                pauseSections();
                            }
                        }
                        progress = progress - min;
                    }
                    delegate.onProgressChanged(seekBar, progress, fromUser);
                    mediaController.setPlayState(isAnySectionPlaying());
                } else {
                    delegate.onProgressChanged(seekBar, progress, fromUser);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            delegate.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            delegate.onStopTrackingTouch(seekBar);
        }
    }


    /**
     * Toggles playback: pauses every section if any is running, otherwise resumes whichever
     * section the joint position falls in.
     */
    private class PauseClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (isPlaying()) {
                pauseAll();
            } else {
                syncSections();
            }
            refreshUi();
        }
    }

    public void addStateListener(ExoPlayerWrapper.PlayerStateListener listener) {
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public void addPreparedListener(ExoPlayerWrapper.OnPreparedListener listener) {
        if (!preparedListeners.contains(listener))
            preparedListeners.add(listener);
    }

    public void addCompletionListener(ExoPlayerWrapper.CompletionListener listener) {
        if (!completionListeners.contains(listener))
            completionListeners.add(listener);
    }

    private void notifyCompletionListeners(ExoPlayerWrapper player) {
        if (completionListeners != null) {
            for (ExoPlayerWrapper.CompletionListener listener : completionListeners) {
                listener.onCompletion(player);
            }
        }
    }

    public void addViewSizeListener(DuExoGLVideoView.VideoViewSizeListener viewSizeListener) {
        if (!viewSizeListeners.contains(viewSizeListener))
            viewSizeListeners.add(viewSizeListener);
    }

    public void addErrorListener(ExoPlayerWrapper.OnErrorListener listener) {
        if (!errorListeners.contains(listener))
            errorListeners.add(listener);
    }

    public void addRenderedListener(ExoPlayerWrapper.OnRenderedListener listener) {
        if (!renderedListeners.contains(listener))
            renderedListeners.add(listener);
    }

    public void addOverlayView(View view) {
        overlayContainer.addView(view);
    }

    public void removeOverlayView(View view) {
        overlayContainer.removeView(view);
    }

    public void addProgressListener(OnProgressListener listener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    /**
     * Despite the parameter names, callers pass a source position and the source duration.
     */
    private void notifyProgress(int progress, int max) {
        if (progressListeners != null) {
            for (OnProgressListener listener : progressListeners) {
                listener.onProgress(progress, max);
            }
        }
    }

    public void setMediaControllerVisibility(int visibility) {
        mediaController.setVisibility(visibility);
    }

    @Override
    protected int getUpdatePlayTime() {
        return 20;
    }

    protected abstract void inflateLayout();

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.userSeekBarListener = listener;
    }

    public void addLayoutChangedListener(OnLayoutChangedListener listener) {
        if (!layoutChangedListeners.contains(listener))
            layoutChangedListeners.add(listener);
    }

    public interface OnProgressListener {
        void onProgress(int progress, int max);
    }

    public interface OnLayoutChangedListener {
        void onLayoutChanged(View view, int left, int top, int right, int bottom,
                             int oldLeft, int oldTop, int oldRight, int oldBottom);
    }

    private void setFlags(int flags) {
        this.flags = flags;
    }

    // Flag bits: 2 trim, 4 cut, 8 speed, 16 intro/outro
    private boolean hasFlag(int flag) {
        // For a mask with several bits, all of them must be set; for example, hasFlag(6) is true
        // only when both trim and cut are on.
        return (flags & flag) == flag;
    }

    public IntroOutroTemplateContainer getIntroAndOutroContainer() {
        return introOutroContainer;
    }

    public void setVideoSection(PlaybackTimer videoSection) {
        this.videoSection = videoSection;
    }

    /**
     * Clearing the intro detaches the listener from the old section. The new section's progress
     * reports show the bar with main progress 0, and when it completes it pauses and the main
     * section starts. The bar maximum is recomputed so it includes the new duration.
     */
    public void setIntroSection(final TimelineSection section) {
        if (section == null && introSection != null)
            introSection.setListener(null);

        if (section != null)
            section.setListener(new PlaybackTimer.TimerListener() {
                @Override
                public void onProgress(int ms) {
                    // Main progress 0 with the main duration, so setProgressInfo shows only the
                    // intro's own progress.
                    int duration = videoSection != null ? videoSection.getDuration() : 0;
                    setProgressInfo(0, duration, 0);
                }

                @Override
                public void onCompleted() {
                    if (introSection != null)
                        introSection.pause();

                    if (videoSection != null)
                        videoSection.start();
                }
            });

        introSection = section;
        setMax(maxProgress);
    }

    /**
     * Clearing the outro detaches the listener from the old section. While the outro runs the main
     * part is reported as finished, and when it completes it pauses and the play button switches
     * to its paused state.
     */
    public void setOutroSection(final TimelineSection section) {
        if (section == null && outroSection != null)
            outroSection.setListener(null);

        if (section != null)
            section.setListener(new PlaybackTimer.TimerListener() {
                @Override
                public void onProgress(int ms) {
                    int duration = videoSection != null ? videoSection.getDuration() : 0;
                    // Passing the main duration as progress puts the bar at the outro start, so
                    // setProgressInfo adds the outro's own progress.
                    setProgressInfo(duration, duration, 0);
                }

                @Override
                public void onCompleted() {
                    outroSection.pause();
                    mediaController.setPlayState(false);
                }
            });

        outroSection = section;
        setMax(maxProgress);
    }

    /**
     * Starts only the given section and pauses the others. The main section is started or paused
     * only when its running state must change, since each call acts on the video view.
     */
    private void activateSection(PlaybackTimer section) {
        if (introSection != null) {
            if (introSection == section) {
                introSection.start();
            } else {
                introSection.pause();
            }
        }
        if (outroSection != null) {
            if (outroSection == section) {
                outroSection.start();
            } else {
                outroSection.pause();
            }
        }
        if (videoSection != null) {
            if (videoSection == section) {
                if (!videoSection.isRunning())
                    videoSection.start();
            } else if (videoSection.isRunning()) {
                videoSection.pause();
            }
        }
    }

    /**
     * Takes the main-section range and adds the intro and outro lengths; for example, 10000 + 3000
     * + 2000 gives a bar maximum of 15000.
     */
    public void setMax(int max) {
        if (introSection != null)
            max += introSection.getDuration();

        if (outroSection != null)
            max += outroSection.getDuration();

        if (mediaController != null) {
            mediaController.setMax(max);
        }
    }

    // Converts bar progress to a playback position before passing it on
    private class PositionSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        SeekBar.OnSeekBarChangeListener delegate;

        PositionSeekBarListener(SeekBar.OnSeekBarChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Events are dropped until a project is set, because the conversion reads the edit
            // ranges from it.
            if (videoEditInfo != null) {
                int position = toPlaybackPosition(progress);
                delegate.onProgressChanged(seekBar, position, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            delegate.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            delegate.onStopTrackingTouch(seekBar);
        }
    }

}
