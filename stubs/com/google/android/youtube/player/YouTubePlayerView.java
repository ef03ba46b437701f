// Stand-in for the YouTube Android Player API's YouTubePlayerView (no registry serves that
// library, and the real one plays through the YouTube app). This view draws no video: its player
// keeps the load, play, pause and seek state and the playing clock, and reports them through the
// same listeners in the same order as the real player would. The view is a black area, 16:9 of its
// width when its height is left to it.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** The real player draws the video: a height left to it is a video's 16:9 of its width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = resolveSize(MeasureSpec.getSize(widthMeasureSpec) * 9 / 16, heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // the real player's video view joins this view as it starts, so it is laid out again
                requestLayout();
                listener.onInitializationSuccess(YouTubePlayerView.this, new LocalPlayer(YouTubePlayerView.this, handler), false);
            }
        });
    }

    private static class LocalPlayer implements YouTubePlayer {
        private final YouTubePlayerView view;
        private final Handler handler;
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private String videoId;
        private boolean playing;
        private boolean released;
        private int positionMs;
        private long playStartedAt;

        LocalPlayer(YouTubePlayerView view, Handler handler) {
            this.view = view;
            this.handler = handler;
        }

        /** The real player loads into its laid-out view: a load is reported once the view is laid out. */
        private void whenLaidOut(final Runnable load) {
            if (view.isLaidOut()) {
                handler.post(load);
                return;
            }
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    handler.post(load);
                }
            });
        }

        private void checkReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        @Override
        public void loadVideo(final String id) {
            checkReleased();
            videoId = id;
            positionMs = 0;
            playing = false;
            whenLaidOut(new Runnable() {
                @Override
                public void run() {
                    if (released || !TextUtils.equals(videoId, id)) {
                        return;
                    }
                    if (stateListener != null) {
                        stateListener.onLoading();
                    }
                    if (TextUtils.isEmpty(id)) {
                        if (stateListener != null) {
                            stateListener.onError(ErrorReason.NOT_PLAYABLE);
                        }
                        return;
                    }
                    if (stateListener != null) {
                        stateListener.onLoaded(id);
                    }
                    play();
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                }
            });
        }

        @Override
        public void play() {
            checkReleased();
            if (videoId == null || playing) {
                return;
            }
            playing = true;
            playStartedAt = SystemClock.elapsedRealtime();
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void pause() {
            checkReleased();
            if (!playing) {
                return;
            }
            positionMs = getCurrentTimeMillis();
            playing = false;
            if (playbackListener != null) {
                playbackListener.onPaused();
            }
        }

        @Override
        public boolean isPlaying() {
            checkReleased();
            return playing;
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            checkReleased();
            positionMs = Math.max(0, milliSeconds);
            playStartedAt = SystemClock.elapsedRealtime();
            if (playbackListener != null) {
                playbackListener.onSeekTo(positionMs);
            }
        }

        @Override
        public int getCurrentTimeMillis() {
            checkReleased();
            if (!playing) {
                return positionMs;
            }
            return positionMs + (int) (SystemClock.elapsedRealtime() - playStartedAt);
        }

        @Override
        public int getDurationMillis() {
            checkReleased();
            // No stream is fetched, so the length of the video is unknown.
            return 0;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            checkReleased();
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void release() {
            if (!released) {
                playing = false;
                released = true;
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
