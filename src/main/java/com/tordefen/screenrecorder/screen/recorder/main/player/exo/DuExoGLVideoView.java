/*
 * Plays a video through ExoPlayerWrapper onto a Surface that a GLRenderer draws inside a
 * GLSurfaceView, and exposes playback as a MediaController.MediaPlayerControl. A player is built
 * only once both a source and the renderer's Surface exist, so whichever of the two arrives last
 * triggers preparePlayer, and destroying the GL surface releases the player again. Seek, speed and
 * play or pause requests made before the player is ready are kept in fields and replayed by the
 * prepared handler. Video size, rotation and an optional display rectangle together decide the
 * view's aspect ratio and the region the renderer draws, while a black cover view hides the frame
 * until the first size report.
 */
package com.tordefen.screenrecorder.screen.recorder.main.player.exo;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;

public class DuExoGLVideoView extends AspectRatioFrameLayout implements SurfaceHolder.Callback, MediaController.MediaPlayerControl {
    private GLSurfaceView glView;
    private GLRenderer renderer;
    private MediaController mediaController;
    private Surface surface;
    private FrameLayout container;
    /**
     * Region of the frame to show, or null for the whole frame; when cropToFill is true it holds
     * coordinates in a unit frame (0 to 1) that getRotatedRect scales by the video size, otherwise
     * it holds pixel coordinates.
     */
    private RectF displayRect;
    private boolean cropToFill;
    /**
     * The latest requested angle; appliedRotation is the angle that displayRect and the renderer
     * currently match, and rotateRect converts between the two.
     */
    private int rotation = 0;
    private int appliedRotation = 0;
    private View coverView;

    private GLRenderer.RendererCallback rendererCallback = new GLRenderer.RendererCallback() {
        @Override
        public void onSurfaceAvailable(Surface surface) {
            DuExoGLVideoView.this.surface = surface;
            // post queues preparePlayer on the view's own message queue instead of running it
            // inside the renderer callback.
            post(new Runnable() {
                @Override
                public void run() {
                    preparePlayer();
                }
            });
        }

        @Override
        public void onFrameAvailable() {
            // With RENDERMODE_WHEN_DIRTY the GL view draws only on request, so each new frame must
            // ask for a render or the picture would stay frozen.
            glView.requestRender();
        }
    };
    /**
     * A non-empty path makes preparePlayer open the source by path; otherwise it opens videoUri.
     */
    private String videoPath;
    private Uri videoUri;
    private int contentType;
    private MediaDrmCallback drmCallback;
    /**
     * Speed waiting for the player to be ready; 1.0 means nothing is pending.
     */
    private float playbackSpeed;
    /**
     * Seek target in milliseconds held until the player is ready; 0 means no seek is pending.
     */
    private int pendingSeekMs;
    private ExoPlayerWrapper player;
    /**
     * Last play or pause intent, passed to setPlayWhenReady when the player is prepared.
     */
    private boolean wantPlaying;
    private VideoViewSizeListener sizeChangedListener;
    private ExoPlayerWrapper.CompletionListener completionListener;
    private ExoPlayerWrapper.OnPreparedListener preparedListener;
    private ExoPlayerWrapper.OnErrorListener errorListener;
    private ExoPlayerWrapper.InfoListener infoListener;
    private ExoPlayerWrapper.InternalErrorListener internalErrorListener;
    private ExoPlayerWrapper.BufferListener bufferListener;
    private ExoPlayerWrapper.OnVideoSizeChangedListener sizeListener;
    private ExoPlayerWrapper.OnRenderedListener renderedListener;
    private ExoPlayerWrapper.PlayerStateListener stateListener;

    private ExoPlayerWrapper.OnPreparedListener preparedHandler = new ExoPlayerWrapper.OnPreparedListener() {
        @Override
        public void onPrepared(ExoPlayerWrapper player) {
            if (preparedListener != null) {
                preparedListener.onPrepared(player);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            // Replays what was requested before readiness, in this order: pending seek, pending
            // speed, then the play or pause intent.
            int seekToPosition = pendingSeekMs;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            float playbackSpeed = DuExoGLVideoView.this.playbackSpeed;
            if (playbackSpeed != 1.0f) {
                setPlaybackSpeed(playbackSpeed);
            }
            DuExoGLVideoView.this.player.setPlayWhenReady(wantPlaying);
        }
    };
    private ExoPlayerWrapper.CompletionListener completionHandler = new ExoPlayerWrapper.CompletionListener() {
        @Override
        public void onCompletion(ExoPlayerWrapper wrapper) {
            // pause also clears wantPlaying, and the controls are shown before the client hears
            // about the completion.
            pause();
            showControls();
            if (completionListener != null) {
                completionListener.onCompletion(wrapper);
            }
        }
    };
    /**
     * -1 until the first size report; every size-dependent method checks for values above 0 before
     * using them.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    private ExoPlayerWrapper.OnVideoSizeChangedListener sizeHandler = new ExoPlayerWrapper.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(ExoPlayerWrapper wrapper, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // The renderer gets the size first; setDisplayRect then recomputes at appliedRotation,
            // and applyRotation with force true reapplies the stored angle without turning
            // displayRect a second time.
            videoWidth = width;
            videoHeight = height;
            renderer.setVideoSize(width, height);
            coverView.setVisibility(GONE);
            setDisplayRect(displayRect, cropToFill);
            applyRotation(rotation, true);
            if (sizeListener != null) {
                sizeListener.onVideoSizeChanged(wrapper, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
        }
    };
    private ExoPlayerWrapper.OnErrorListener errorHandler = new ExoPlayerWrapper.OnErrorListener() {
        @Override
        public boolean onError(ExoPlayerWrapper wrapper, Exception e) {
            showControls();
            if (errorListener == null || !errorListener.onError(player, e)) {
                if (DuExoGLVideoView.this.getWindowToken() != null) {
                    new CustomDialog.Builder(getContext())
                            .setMessage(android.R.string.VideoView_error_text_unknown)
                            .setPositiveButton(android.R.string.VideoView_error_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (completionListener != null) {
                                                completionListener.onCompletion(player);
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
            }
            return true;
        }
    };

    public DuExoGLVideoView(Context context) {
        this(context, null);
    }

    public DuExoGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layering: the container holding the GL view is added first and the black cover last, so
        // the cover draws on top until the video size is known.
        container = new FrameLayout(context);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        glView = new GLSurfaceView(context);
        glView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        container.addView(glView);
        addView(container);
        // GL ES 2 with 8-bit RGBA, 16-bit depth and no stencil; the translucent holder format lets
        // the surface carry alpha.
        glView.setEGLContextClientVersion(2);
        // This view gets the surface callbacks; surfaceDestroyed releases the player and
        // surfaceChanged reports the surface size.
        glView.getHolder().addCallback(this);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setupRenderer();
        // black cover, hidden once the video size is known
        coverView = new View(context);
        coverView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverView.setBackgroundColor(Color.BLACK);
        addView(coverView);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus lets onKeyDown receive media keys.
        requestFocus();
    }

    private void setupRenderer() {
        renderer = new GLRenderer(rendererCallback);
        glView.setRenderer(renderer);
        // setRenderMode must follow setRenderer, which GLSurfaceView requires before the render
        // mode is changed.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public View getView() {
        return this;
    }

    public void setVideoPath(String path) {
        openPath(path, -1, null);
    }

    /**
     * Keeps the raw path so preparePlayer opens by path; the parsed Uri is still stored, and it is
     * what preparePlayer checks for a source.
     */
    public void openPath(String path, int contentType, MediaDrmCallback drmCallback) {
        this.videoPath = path;
        openUri(Uri.parse(path), contentType, drmCallback);
    }

    public void setVideoURI(Uri uri) {
        // Clearing the path makes preparePlayer open the Uri instead of a path left from an
        // earlier call.
        this.videoPath = null;
        openUri(uri, -1, null);
    }

    /**
     * Resets all per-video state so nothing from the previous video is replayed. If the GL Surface
     * does not exist yet, preparePlayer does nothing and the renderer callback prepares the player
     * later.
     */
    public void openUri(Uri uri, int contentType, MediaDrmCallback drmCallback) {
        this.videoUri = uri;
        this.contentType = contentType;
        this.drmCallback = drmCallback;
        this.pendingSeekMs = 0;
        this.playbackSpeed = 1.0f;
        this.wantPlaying = false;
        this.appliedRotation = 0;
        this.rotation = 0;
        preparePlayer();
        requestLayout();
        invalidate();
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    /**
     * Wires up only when both a player and a controller exist, which is why preparePlayer calls it
     * again. The anchor is the parent when it is a View. The controller stays disabled until the
     * player is ready, and the prepared handler enables it.
     */
    private void attachMediaController() {
        if (player != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ?
                    (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isPlayerReady());
        }
    }

    public void setOnPreparedListener(ExoPlayerWrapper.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(ExoPlayerWrapper.CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(ExoPlayerWrapper.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(ExoPlayerWrapper.InfoListener listener) {
        infoListener = listener;
    }

    public void setOnInternalErrorListener(ExoPlayerWrapper.InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setOnBufferedPercentageChangedListener(
            ExoPlayerWrapper.BufferListener listener) {
        bufferListener = listener;
    }

    public void setOnStateChangedListener(ExoPlayerWrapper.PlayerStateListener listener) {
        stateListener = listener;
    }

    public void setOnVideoSizeChangedListener(ExoPlayerWrapper.OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    public void setOnRenderedToSurfaceListener(ExoPlayerWrapper.OnRenderedListener listener) {
        renderedListener = listener;
    }

    public void prepare() {
        preparePlayer();
    }

    public void release() {
        releasePlayer();
    }

    @Override
    public void start() {
        // Seeks to 0 only when playback has ended or is at its very end; otherwise playback
        // resumes where it is.
        seekAndPlay(0);
    }

    /**
     * Starts playback, first seeking to the given position when playback has ended or is at its very end.
     */
    public void seekAndPlay(long seekPosition) {
        if (isPlayerReady()) {
            if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                player.seekTo(seekPosition);
            } else {
                // Example: duration 10000 ms and position 9950 give 0.995 > 0.99 and a gap of 50 <
                // 100, so it seeks; at 9850 the gap is 150 and playback resumes in place.
                long duration = player.getDuration();
                long currPos = player.getCurrentPosition();
                if ((1f * currPos / duration) > 0.99f
                        && duration - currPos < 100) {
                    player.seekTo(seekPosition);
                }
            }
            player.setPlayWhenReady(true);
        }
        // Recorded even when the player is not ready, so the prepared handler starts playback
        // later.
        wantPlaying = true;
    }

    @Override
    public void pause() {
        if (isPlayerReady()) {
            player.setPlayWhenReady(false);
        }
        wantPlaying = false;
    }

    @Override
    public int getDuration() {
        // -1 until the player is ready, and getCurrentPosition returns 0 until then.
        return isPlayerReady() ? (int) player.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isPlayerReady() ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int seekPosition) {
        seekToPosition(seekPosition, true);
    }

    /**
     * Before readiness only the target is stored, and the prepared handler replays it through
     * seekTo, so a stored seek always runs with the callback enabled whatever enableSeekCallback
     * was.
     */
    public void seekToPosition(int seekPosition, boolean enableSeekCallback) {
        if (isPlayerReady()) {
            player.seekTo(seekPosition, enableSeekCallback);
            pendingSeekMs = 0;
        } else {
            pendingSeekMs = seekPosition;
        }
    }

    /**
     * A player counts as ready once it is past IDLE and PREPARING, so buffering, ready and ended
     * all count.
     */
    private boolean isPlayerReady() {
        return player != null
                && player.getPlaybackState() != ExoPlayer.STATE_IDLE
                && player.getPlaybackState() != ExoPlayer.STATE_PREPARING;
    }

    @Override
    public boolean isPlaying() {
        return isPlayerReady() && player.isPlaying();
    }

    public void setVolume(float volume) {
        // Applied only to an existing player and not stored, so a volume set before preparePlayer
        // runs, or before a new player is built, is not applied to that player.
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public void setPlaybackSpeed(float speed) {
        if (isPlayerReady()) {
            player.setPlaybackSpeed(speed);
            // Once the speed is applied, the stored value goes back to 1.0 so the prepared handler
            // does not apply it again; openUri also resets it to 1.0.
            playbackSpeed = 1.0f;
        } else {
            playbackSpeed = speed;
        }
    }

    /**
     * Accepts only 0, 90, 180 and 270 and throws otherwise. The angle is stored even while the
     * video size is unknown, and null is returned until the size handler applies it later. w and h
     * are the video size as seen after the turn, e.g. 1920x1080 at 90 gives 1080x1920. Without
     * force, displayRect is first turned from appliedRotation to the new angle.
     */
    public RectF applyRotation(int rotation, boolean force) {
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            this.rotation = rotation;
            if (videoWidth > 0 && videoHeight > 0) {
                int w = (rotation == 0 || rotation == 180 ? videoWidth : videoHeight);
                int h = (rotation == 0 || rotation == 180 ? videoHeight : videoWidth);
                if (!force) {
                    rotateRect(appliedRotation, rotation);
                }
                RectF rect = getRotatedRect(rotation);
                // The aspect ratio uses the rotated rect's integer width and height when they are
                // positive, and w and h otherwise.
                setAspectRatio(1.0f * ((rect != null && (int) rect.width() > 0 ? (int) rect.width() : w))
                        / ((rect != null && (int) rect.height() > 0 ? (int) rect.height() : h)));
                renderer.setRotation(rotation);
                renderer.setDisplayRect(rect);
                appliedRotation = rotation;
                // Returns the stored displayRect, not the scaled rect given to the renderer.
                return displayRect;
            }
            return null;
        } else {
            throw new IllegalArgumentException("Unsupported angle: " + rotation);
        }
    }

    /**
     * With cropToFill, scales the unit-frame displayRect to pixels of the frame at that angle,
     * e.g. (0.25,0,0.75,1) at 0 on 1920x1080 gives (480,0,1440,1080); otherwise it returns
     * displayRect itself, which may be null.
     */
    private RectF getRotatedRect(int nRotation) {
        int w = (nRotation == 0 || nRotation == 180 ? videoWidth : videoHeight);
        int h = (nRotation == 0 || nRotation == 180 ? videoHeight : videoWidth);
        return cropToFill && displayRect != null ?
                new RectF(displayRect.left * w, displayRect.top * h,
                        displayRect.right * w, displayRect.bottom * h) :
                displayRect;
    }

    /**
     * Turns displayRect by the angle between the two rotations, brought into 0 to 359, inside the
     * frame as it was before the turn. w and h are 1 for the unit frame of cropToFill. Example for
     * 90 with w=100, h=50 and rect (10,5,30,15): left = 50-5-10 = 35 and top = 10, giving
     * (35,10,45,30) inside the turned 50x100 frame.
     */
    private RectF rotateRect(int curRotation, int newRotation) {
        int rotation = newRotation - curRotation;
        if (rotation < 0) {
            rotation += 360;
        }
        if (displayRect != null && rotation != 0) {
            int w = cropToFill ? 1 : (curRotation == 0 || curRotation == 180) ?
                    videoWidth : videoHeight;
            int h = cropToFill ? 1 : (curRotation == 0 || curRotation == 180) ?
                    videoHeight : videoWidth;
            RectF rect = new RectF(displayRect);
            float oldLeft = rect.left, oldTop = rect.top;
            float distX = rect.width(), distY = rect.height();
            if (rotation == 90) {
                rect.left = h - oldTop - distY;
                rect.top = oldLeft;
                rect.right = rect.left + distY;
                rect.bottom = rect.top + distX;
            } else if (rotation == 180) {
                rect.left = w - oldLeft - distX;
                rect.top = h - oldTop - distY;
                rect.right = rect.left + distX;
                rect.bottom = rect.top + distY;
            } else if (rotation == 270) {
                rect.left = oldTop;
                rect.top = w - oldLeft - distX;
                rect.right = rect.left + distY;
                rect.bottom = rect.top + distX;
            }
            displayRect = rect;
            return displayRect;
        }
        return displayRect;
    }

    public void setDisplayRect(RectF rect, boolean cropToFill) {
        // A null or empty rect clears cropping and restores the plain video aspect at
        // appliedRotation, and cropToFill is left unchanged in that case. Otherwise the rect and
        // flag are stored, and once the size is known the rotated rect goes to the renderer and
        // sets the aspect ratio.
        if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
            displayRect = null;
            if (videoWidth > 0 && videoHeight > 0) {
                int w = (appliedRotation == 0 || appliedRotation == 180 ?
                        videoWidth : videoHeight);
                int h = (appliedRotation == 0 || appliedRotation == 180 ?
                        videoHeight : videoWidth);
                setAspectRatio(1.0f * w / h);
                renderer.setDisplayRect(null);
            }
        } else {
            displayRect = rect;
            this.cropToFill = cropToFill;
            if (videoWidth > 0 && videoHeight > 0) {
                RectF rotRect = getRotatedRect(appliedRotation);
                setAspectRatio(1.0f * rotRect.width() / rotRect.height());
                renderer.setDisplayRect(rotRect);
            }
        }
    }

    @Override
    public int getBufferPercentage() {
        return player != null ? player.getBufferedPercentage() : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // -1 means no audio session id is reported to the controller.
        return -1;
    }

    public void setZOrderMediaOverlay(boolean zOrderMediaOverlay) {
        glView.setZOrderMediaOverlay(zOrderMediaOverlay);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN toggles the controls; returning false leaves the gesture unconsumed, so
        // its later events are not delivered here.
        if (isPlayerReady() && ev.getAction() == MotionEvent.ACTION_DOWN) {
            toggleControls();
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Any trackball event toggles the controls, unlike touch, which reacts only to
        // ACTION_DOWN.
        if (isPlayerReady()) {
            toggleControls();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys always go to the default handling; other keys are
        // handled here only when the player is ready and a controller is set.
        boolean isKeyToIgnore = keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (isPlayerReady() && isKeyToIgnore && mediaController != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (player.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!player.isPlaying()) {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (player.isPlaying()) {
                    pause();
                    mediaController.show();
                }
                return true;
            } else {
                // Any other key only toggles the controls and still reaches super.
                toggleControls();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void preparePlayer() {
        // A no-op until both a source and a Surface exist. Any old player is released first, so
        // each run builds a fresh one. Client listeners for info, internal error, buffer, state
        // and rendering are passed straight through, while prepared, completion, size and error go
        // through this view's handlers. A listener set after this runs reaches only the next
        // player.
        if (videoUri != null && surface != null) {
            releasePlayer();
            AudioManager audioManager = (AudioManager) getContext()
                    .getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Music audio focus is requested for each player and given up in releasePlayer.
            audioManager
                    .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player = new ExoPlayerWrapper(getContext());
            if (TextUtils.isEmpty(videoPath))
                player.openUri(videoUri, contentType, drmCallback);
            else
                player.openPath(videoPath, contentType, drmCallback);
            player.setOnCompletionListener(completionHandler);
            player.setOnPreparedListener(preparedHandler);
            player.setOnVideoSizeChangedListener(sizeHandler);
            player.setOnErrorListener(errorHandler);
            player.setOnInfoListener(infoListener);
            player.setOnInternalErrorListener(internalErrorListener);
            player.setOnBufferedPercentageChangedListener(bufferListener);
            player.setOnStateChangedListener(stateListener);
            player.setOnRenderedToSurfaceListener(renderedListener);
            player.prepare();
            player.setSurface(surface);
            attachMediaController();
        }
    }

    /**
     * Does nothing without a player. Clearing the field makes isPlayerReady false until the next
     * preparePlayer.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            AudioManager audioManager = (AudioManager) getContext()
                    .getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the renderer is released here; the player is released in surfaceDestroyed.
        renderer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reports the GL surface size in pixels, not the video size.
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaController != null) {
            mediaController.hide();
        }
        // The cover stays visible until the next size report hides it. Pending seek, speed and
        // play fields are kept, so they are replayed when a new player is prepared.
        coverView.setVisibility(VISIBLE);
        releasePlayer();
    }

    public interface VideoViewSizeListener {

        void onSizeChanged(int width, int height);
    }

    private void toggleControls() {
        if (mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                showControls();
            }
        }
    }

    private void showControls() {
        if (mediaController != null) {
            // A timeout of 0 keeps the controller up until hide is called.
            mediaController.show(0);
        }
    }

    public void setOnVideoViewSizeChangedListener(VideoViewSizeListener listener) {
        sizeChangedListener = listener;
    }
}
