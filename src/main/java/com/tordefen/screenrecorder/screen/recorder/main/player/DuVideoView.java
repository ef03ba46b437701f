package com.tordefen.screenrecorder.screen.recorder.main.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that reports playback errors with a readable message and remembers whether the video
 * has played to its end.
 */
public class DuVideoView extends VideoView {

    public interface ErrorListener {
        boolean onError(MediaPlayer mediaPlayer, int what, int extra, String msg);
    }

    private boolean completed;
    private MediaPlayer.OnCompletionListener completionListener;

    public DuVideoView(Context context) {
        this(context, null);
    }

    public DuVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = true;
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setErrorListener(final ErrorListener listener) {
        setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(mp, what, extra, describe(what, extra));
            }
        });
    }

    private static String describe(int what, int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "io";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "malformed";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "unsupported";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "timed_out";
            default:
                return what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "server_died" : "unknown";
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void start() {
        completed = false;
        super.start();
    }

    @Override
    public void seekTo(int msec) {
        completed = false;
        super.seekTo(msec);
    }
}
