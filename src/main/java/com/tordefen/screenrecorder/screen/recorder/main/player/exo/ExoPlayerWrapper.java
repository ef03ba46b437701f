package com.tordefen.screenrecorder.screen.recorder.main.player.exo;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * Player behind DuExoGLVideoView. It reports ExoPlayer's playback states (idle, preparing,
 * buffering, ready, ended) and its play-when-ready model, and plays through MediaPlayer.
 */
public class ExoPlayerWrapper {

    public interface OnPreparedListener {
        void onPrepared(ExoPlayerWrapper player);
    }

    public interface CompletionListener {
        void onCompletion(ExoPlayerWrapper player);
    }

    public interface OnErrorListener {
        boolean onError(ExoPlayerWrapper player, Exception e);
    }

    public interface InfoListener {
        void onInfo(ExoPlayerWrapper player, int what, int extra);
    }

    public interface InternalErrorListener {
        void onInternalError(ExoPlayerWrapper player, Exception e);
    }

    public interface BufferListener {
        void onBufferedPercentageChanged(ExoPlayerWrapper player, int percent);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(ExoPlayerWrapper player, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface OnRenderedListener {
        void onRenderedToSurface();
    }

    public interface PlayerStateListener {
        void onStateChanged(boolean playWhenReady, int playbackState, int prevPlaybackState);
    }

    private final Context context;
    private MediaPlayer mediaPlayer;
    private Uri uri;
    private String path;
    private Surface surface;
    private int playbackState = ExoPlayer.STATE_IDLE;
    private boolean playWhenReady;
    private boolean reportSeek;
    private int bufferedPercentage;
    private float volume = 1.0f;

    private OnPreparedListener preparedListener;
    private CompletionListener completionListener;
    private OnErrorListener errorListener;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    private BufferListener bufferListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnRenderedListener renderedListener;
    private PlayerStateListener stateListener;

    public ExoPlayerWrapper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The content type and DRM callback are kept for the ExoPlayer form; MediaPlayer needs neither. */
    public void openUri(Uri uri, int contentType, MediaDrmCallback drmCallback) {
        this.uri = uri;
        this.path = null;
    }

    public void openPath(String path, int contentType, MediaDrmCallback drmCallback) {
        this.path = path;
        this.uri = Uri.parse(path);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setOnInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setOnBufferedPercentageChangedListener(BufferListener listener) {
        bufferListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    public void setOnRenderedToSurfaceListener(OnRenderedListener listener) {
        renderedListener = listener;
    }

    public void setOnStateChangedListener(PlayerStateListener listener) {
        stateListener = listener;
    }

    /** Starts an asynchronous prepare; onPrepared follows on this thread's looper. */
    public void prepare() {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(ExoPlayer.STATE_READY);
                if (preparedListener != null) {
                    preparedListener.onPrepared(ExoPlayerWrapper.this);
                }
                if (playWhenReady && mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(ExoPlayer.STATE_ENDED);
                if (completionListener != null) {
                    completionListener.onCompletion(ExoPlayerWrapper.this);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(new Exception("MediaPlayer error what=" + what + " extra=" + extra));
                return true;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (sizeListener != null && width > 0 && height > 0) {
                    sizeListener.onVideoSizeChanged(ExoPlayerWrapper.this, width, height, 0, 1.0f);
                }
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferedPercentage = percent;
                if (bufferListener != null) {
                    bufferListener.onBufferedPercentageChanged(ExoPlayerWrapper.this, percent);
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && renderedListener != null) {
                    renderedListener.onRenderedToSurface();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setState(ExoPlayer.STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setState(ExoPlayer.STATE_READY);
                }
                if (infoListener != null) {
                    infoListener.onInfo(ExoPlayerWrapper.this, what, extra);
                }
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (reportSeek) {
                    reportSeek = false;
                    setState(ExoPlayer.STATE_READY);
                }
                if (renderedListener != null) {
                    renderedListener.onRenderedToSurface();
                }
            }
        });
        try {
            if (!TextUtils.isEmpty(path) && !path.contains("://")) {
                mediaPlayer.setDataSource(path);
            } else {
                mediaPlayer.setDataSource(context, uri);
            }
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setVolume(volume, volume);
            setState(ExoPlayer.STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (internalErrorListener != null) {
                internalErrorListener.onInternalError(this, e);
            }
            reportError(e);
        }
    }

    private void reportError(Exception e) {
        setState(ExoPlayer.STATE_IDLE);
        if (errorListener != null) {
            errorListener.onError(this, e);
        }
    }

    private void setState(int state) {
        int prev = playbackState;
        playbackState = state;
        if (prev != state && stateListener != null) {
            stateListener.onStateChanged(playWhenReady, state, prev);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public int getPlaybackState() {
        return playbackState;
    }

    private boolean isPrepared() {
        return mediaPlayer != null && playbackState != ExoPlayer.STATE_IDLE
                && playbackState != ExoPlayer.STATE_PREPARING;
    }

    /** Playing means ready, or buffering (as in a seek), with play wanted, as ExoPlayer's controls show it. */
    public boolean isPlaying() {
        return playWhenReady && (playbackState == ExoPlayer.STATE_READY || playbackState == ExoPlayer.STATE_BUFFERING);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        boolean changed = this.playWhenReady != playWhenReady;
        this.playWhenReady = playWhenReady;
        if (isPlaying()) {
            mediaPlayer.start();
        } else if (isPrepared() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (changed && stateListener != null) {
            stateListener.onStateChanged(playWhenReady, playbackState, playbackState);
        }
    }

    public void seekTo(long positionMs) {
        seekTo(positionMs, true);
    }

    /**
     * With enableSeekCallback the seek is reported as buffering until it completes; a seek after
     * the end brings the player back to ready.
     */
    public void seekTo(long positionMs, boolean enableSeekCallback) {
        if (!isPrepared()) {
            return;
        }
        if (playbackState == ExoPlayer.STATE_ENDED) {
            setState(ExoPlayer.STATE_READY);
            if (playWhenReady) {
                mediaPlayer.start();
            }
        }
        reportSeek = enableSeekCallback;
        if (enableSeekCallback) {
            setState(ExoPlayer.STATE_BUFFERING);
        }
        int position = (int) Math.max(0, Math.min(positionMs, Integer.MAX_VALUE));
        if (Build.VERSION.SDK_INT >= 26) {
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(position);
        }
    }

    public long getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferedPercentage() {
        if (path != null && !path.contains("://")) {
            return 100;
        }
        return bufferedPercentage;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** A speed change on a paused player must not start it, so the pause is restored. */
    public void setPlaybackSpeed(float speed) {
        if (isPrepared() && Build.VERSION.SDK_INT >= 23 && speed > 0) {
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                mediaPlayer.setPlaybackParams(params.setSpeed(speed));
                if (!isPlaying() && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                if (internalErrorListener != null) {
                    internalErrorListener.onInternalError(this, e);
                }
            }
        }
    }

    public void stop() {
        if (isPrepared()) {
            mediaPlayer.stop();
        }
        setState(ExoPlayer.STATE_IDLE);
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playbackState = ExoPlayer.STATE_IDLE;
    }
}
