/*
 * Plays one background audio file through an AudioVolumePlayer, limited to a millisecond window
 * and optionally looping. Callers set the path, range, volume and looping, then call prepare.
 * prepare builds a fresh player, clamps the window to the real duration and replays any seek asked
 * for earlier. A state field decides which later calls to start, pause, seekTo and stop take
 * effect, and the player's completion and error callbacks update that state before the caller's
 * listeners run.
 */
package com.tordefen.screenrecorder.screen.recorder.main.player.bgm;

import android.text.TextUtils;
import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.media.audio2.AudioVolumePlayer;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

/**
 * A media player to play background music.
 */
public class BgmPlayer {

    public interface OnCompletionListener {
        void onCompletion(BgmPlayer mp);
    }

    public interface OnErrorListener {
        void onError(BgmPlayer mp, Exception error);
    }

    private static final String TAG = "BGMPlayer";

    /**
     * IDLE means there is no usable player: before prepare, after a failed prepare, or after stop.
     * COMPLETE is entered at the end of playback, or by seeking past the end without looping.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_COMPLETE = 4;

    private int state = STATE_IDLE;
    private String path;
    private AudioVolumePlayer player;
    private Pair<Integer, Integer> range;
    private float volume = 1.0f;
    private boolean looping;
    /**
     * Seek asked for while no player was ready; prepare replays it, and 0 counts as nothing
     * pending.
     */
    private int seekPosition;

    private OnCompletionListener completionCallback;
    private OnErrorListener errorCallback;

    /**
     * When looping, start() is allowed from COMPLETE, so playback resumes instead of the caller
     * being told it finished.
     */
    private AudioVolumePlayer.CompletionListener playerCompletionListener = new AudioVolumePlayer.CompletionListener() {
        @Override
        public void onCompletion(AudioVolumePlayer mp) {
            state = STATE_COMPLETE;
            if (looping) {
                start();
            } else {
                if (completionCallback != null) {
                    completionCallback.onCompletion(BgmPlayer.this);
                }
            }
        }
    };

    private AudioVolumePlayer.ErrorListener playerErrorListener = new AudioVolumePlayer.ErrorListener() {
        @Override
        public void onError(AudioVolumePlayer mp, Exception error) {
            // The player is released first, so the state is already IDLE when the caller's
            // listener runs, and a new prepare is needed.
            stop();
            if (errorCallback != null) {
                errorCallback.onError(BgmPlayer.this, error);
            }
        }
    };

    private String stateName(int state) {
        switch (state) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_READY:
                return "STATE_READY";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_PAUSED:
                return "STATE_PAUSED";
            case STATE_COMPLETE:
                return "STATE_COMPLETE";
            default:
                return "STATE_UNKNOWN";
        }
    }

    public void setPath(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("The path is null!");
        }
        this.path = path;
    }

    public void setRange(int bgmBegin, int bgmEnd) {
        applyRange(new Pair<>(bgmBegin, bgmEnd));
    }

    /**
     * Before a player exists, the raw pair is kept and prepare clamps it later. Afterwards it is
     * clamped at once and pushed to the player. A null range is ignored.
     */
    public void applyRange(Pair<Integer, Integer> range) {
        if (range == null) return;
        if (state == STATE_IDLE || player == null) {
            this.range = range;
            return;
        }
        this.range = clampRange(range.first, range.second, player.getDuration());
        player.setRange(this.range);
    }

    /**
     * Start is clamped to [0, duration] and end to [start, duration]; a negative end means up to
     * the end. With duration 10000, (-500, 20000) gives (0, 10000) and (3000, 1000) gives (3000,
     * 3000).
     */
    private Pair<Integer, Integer> clampRange(int start, int end, int duration) {
        int s = Math.min(Math.max(start, 0), duration);
        int e = end >= 0 ? Math.min(Math.max(s, end), duration) : duration;
        return new Pair<>(s, e);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Any earlier player is released and replaced, so prepare can run again after stop or to load
     * a new path. It returns false and stays IDLE when the player fails to prepare.
     */
    public boolean prepare() {
        Logger.info(TAG, "prepare BGMPlayer");
        if (player != null) {
            player.release();
        }

        player = new AudioVolumePlayer();
        player.setSource(path);
        player.setVolume(volume);

        if (player.prepare()) {
            int duration = player.getDuration();
            if (range == null) {
                range = new Pair<>(0, duration);
            }
            range = clampRange(range.first, range.second, duration);
            player.setRange(range);
            player.setCompletionListener(playerCompletionListener);
            player.setErrorListener(playerErrorListener);
            state = STATE_READY;
            // READY must be set before this call, because seekTo in IDLE would only store the
            // position again.
            if (seekPosition != 0) {
                seekTo(seekPosition);
            }
            return true;
        } else {
            state = STATE_IDLE;
            return false;
        }
    }

    public void start() {
        Logger.info(TAG, "start when state is " + stateName(state));
        if (state == STATE_IDLE || player == null) {
            return;
        }

        if (state == STATE_COMPLETE && !looping) {
            Logger.info(TAG, "start when state is STATE_COMPLETE in no loop mode");
            return;
        }

        player.start();
        state = STATE_PLAYING;
    }

    public void stop() {
        Logger.info(TAG, "stop when state is " + stateName(state));
        if (player != null) {
            state = STATE_IDLE;
            player.setCompletionListener(null);
            player.release();
            player = null;
        }
    }

    public void pause() {
        Logger.info(TAG, "pause when state is " + stateName(state));
        if (state == STATE_IDLE || player == null) {
            return;
        }

        // COMPLETE is kept so that a later start without looping is still refused; only seekTo
        // moves it back to PAUSED.
        if (state != STATE_COMPLETE) {
            state = STATE_PAUSED;
        }
        player.pause();
    }

    public boolean isPlaying() {
        return player != null && state == STATE_PLAYING;
    }

    /**
     * Once a range exists this is the window length, not the file length; after a successful
     * prepare a range always exists.
     */
    public int getDuration() {
        if (player == null) return 0;
        return range != null ? range.second - range.first : player.getDuration();
    }

    /**
     * Positions are relative to the window begin. Before prepare, or after stop, the position is
     * saved and -1 returned. Otherwise it returns the absolute position sought, the window length
     * when a non-looping seek passes the end, or -1 for an empty window.
     */
    public int seekTo(int position) {
        Logger.info(TAG, "seek to " + position + " ms when state is " + stateName(state));
        if (state == STATE_IDLE) {
            seekPosition = position;
            return -1;
        }
        if (player == null) {
            seekPosition = position;
            return -1;
        }

        seekPosition = 0;
        int duration = getDuration();
        if (duration <= 0) {
            Logger.info(TAG, "seek when duration <= 0");
            return -1;
        }
        if (position > duration && !looping) {
            player.pause();
            state = STATE_COMPLETE;
            return duration;
        }

        if (state == STATE_COMPLETE) {
            state = STATE_PAUSED;
        }
        // Wraps into the window: with range (2000, 7000) the duration is 5000, so seekTo(12000)
        // while looping seeks to 2000 + 2000 = 4000. A position of exactly 5000 lands back on
        // 2000.
        position = range.first + position % duration;
        player.seekTo(position);
        return position;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionCallback = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorCallback = listener;
    }
}
