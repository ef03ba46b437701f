/*
 * Plays one audio file or URI through a single shared MediaPlayer. In listener mode it starts
 * playback once prepared and reports each lifecycle step to a PlayerListener; in callback mode it
 * only prepares and reports success or failure once to a ResultCallback. prepareAndPlay marks the
 * state PREPARED, records the path and checks the track format on a background thread. Back on the
 * UI thread it hands the path to setDataSourceAndPrepare, whose asynchronous prepare ends in the
 * prepared, error or completion listener. Each step acts only while isCurrentPath still matches,
 * so a stop() or a newer path drops stale work, and every failure goes through notifyError.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.widget;

import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayer {
    private static AudioPlayer instance;

    /**
     * Creates the shared player on first call under the class lock; every caller then works with
     * the same MediaPlayer, state and listeners.
     */
    public static AudioPlayer getInstance() {
        synchronized (AudioPlayer.class) {
            if (instance == null) {
                instance = new AudioPlayer();
            }
        }

        return instance;
    }

    public enum PlayerState {
        /**
         * Set when preparation of a path begins, not when it finishes; data source setup and
         * auto-start go ahead only in this state.
         */
        PREPARED,
        PLAYING,
        STOP,
        COMPLETED,
        ERROR,
        NONE
    }

    private MediaPlayer mediaPlayer;

    /**
     * True: start playback once prepared and report through listener. False: only prepare and
     * report success through callback.
     */
    private boolean autoPlay = true;

    /**
     * Path being prepared or played; null once it completes, fails, is released or replaced.
     * Background results are dropped unless it still matches.
     */
    private String currentPath;

    private PlayerState state = PlayerState.NONE;

    private PlayerListener listener;

    private ResultCallback callback;

    public interface ResultCallback {
        /**
         * Play result callback
         */
        void onResult(boolean succ, String msg);
    }

    public interface PlayerListener {
        /**
         * Start prepare
         */
        void onPrepare();

        /**
         * Error
         */
        void onError(String msg, int errorCode);

        /**
         * Start play
         */
        void onStart();

        /**
         * Stop play
         */
        void onStop();

        /**
         * Complete play
         */
        void onComplete();
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starts only if state is still PREPARED, so a stop() that arrived during the
            // asynchronous prepare (state STOP) keeps the player silent.
            if (autoPlay) {
                if (state == PlayerState.PREPARED) {
                    try {
                        mediaPlayer.start();
                        state = PlayerState.PLAYING;
                        if (listener != null) {
                            listener.onStart();
                        }
                    } catch (IllegalStateException e) {
                        notifyError("ERROR_START_ILLEGALSTATE", 5);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onResult(true, "");
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            currentPath = null;
            notifyError(what + "_" + extra, 9);
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clearing the path lets a later prepareAndPlay of the same path start again instead
            // of taking the branch that stops a repeated path.
            currentPath = null;
            state = PlayerState.COMPLETED;
            if (listener != null) {
                listener.onComplete();
            }
        }
    };

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    /**
     * Whether is the current music
     */
    public boolean isCurrentPath(String path) {
        // The state check keeps a stopped, failed or completed path from matching, even though
        // TextUtils.equals treats two nulls as equal.
        return mediaPlayer != null && (state == PlayerState.PREPARED || state == PlayerState.PLAYING)
                && TextUtils.equals(path, currentPath);
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Plays the sound and notifies the execution result
     *
     * @param path     music file url or path
     */
    public void playWithCallback(String path, ResultCallback listener) {
        // Clears the path so prepareAndPlay skips its same-path branch, and drops the listener so
        // only the callback hears (true, "") or (false, message).
        stop();

        currentPath = null;
        this.listener = null;
        autoPlay = false;
        callback = listener;
        prepareAndPlay(path);
    }

    /**
     * Plays the sound
     */
    public void playWithListener(String path, PlayerListener listener) {
        // Same path still preparing or playing: keep it and only switch the listener. Otherwise
        // stop it and drop any earlier callback.
        if (!isCurrentPath(path)) {
            stop();
            callback = null;
        }

        autoPlay = true;
        this.listener = listener;
    }

    /**
     * Prepare ready for playing
     */
    public void prepareAndPlay(final String path) {
        // Init player
        if (mediaPlayer == null) {
            initPlayer();
        }

        // With autoPlay on, a request for the active path acts as a toggle: prepareAndPlay("a")
        // twice stops "a" on the second call and starts nothing. A different path is stopped and
        // replaced.
        if (currentPath != null) {
            stop();
            if (autoPlay && TextUtils.equals(path, currentPath)) {
                currentPath = null;
                return;
            }
        }

        // Set before the background check so that isCurrentPath matches this path when the result
        // comes back.
        state = PlayerState.PREPARED;
        if (listener != null) {
            listener.onPrepare();
        }

        currentPath = path;

        // The format check runs off the UI thread; its result is handled on the UI thread only if
        // isCurrentPath still holds.
        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                // Validate format
                final String finalPath = path;
                final int formatResult = validateFormat(finalPath);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (formatResult != 0) {
                            if (isCurrentPath(finalPath)) {
                                // A failing plain http URI is reported as a download failure (code
                                // 8) whatever the check returned; https falls through to the
                                // format codes.
                                if (Uri.parse(finalPath).getScheme() != null && TextUtils.equals(Uri.parse(finalPath).getScheme().toLowerCase(), "http")) {
                                    notifyError("ERROR_FAILED_DOWNLOAD_MUSIC", 8);
                                } else {
                                    if (formatResult == 1) {
                                        notifyError("ERROR_NO_AUDIO_FORMAT", 10);
                                    } else if (formatResult == 2) {
                                        notifyError("ERROR_DURATION_IS_ZERO", 10);
                                    } else {
                                        notifyError("ERROR_CHANNEL_COUNT_ERROR", 10);
                                    }
                                }
                                currentPath = null;
                            }
                        } else if (isCurrentPath(finalPath)) {
                            setDataSourceAndPrepare(finalPath);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns 0 when the first track has 1 or 2 channels and a positive duration; 1 when there is
     * no format, 3 for other channel counts, 2 for zero or missing duration. Channels are checked
     * first, so a format with neither key gives 3.
     */
    private int validateFormat(String path) {
        MediaFormat audioFormat = MediaUtil.getTrackFormats(path)[0];
        if (audioFormat == null) {
            return 1;
        } else {
            int channelCount = MediaFormatUtil.getIntOrDefault(audioFormat,
                    MediaFormat.KEY_CHANNEL_COUNT, 0);
            if (channelCount <= 0 || channelCount > 2) {
                return 3;
            }
            long durationUS = MediaFormatUtil.getLongOrDefault(audioFormat, MediaFormat.KEY_DURATION, 0L);
            if (durationUS <= 0) {
                return 2;
            }
        }

        return 0;
    }

    private void setDataSourceAndPrepare(String path) {
        if (mediaPlayer == null) {
            notifyError("ERROR_PLAYER_IS_NULL", 2);
            return;
        }

        // Runs only while still PREPARED; reset returns the player to idle so a new data source
        // can be set after earlier use.
        if (mediaPlayer != null && state == PlayerState.PREPARED) {
            mediaPlayer.reset();
        } else {
            return;
        }

        Uri uri = Uri.parse(path);
        // Paths with a scheme (content, file, http and so on) and empty paths go through the Uri
        // overload; bare filesystem paths are opened as a file descriptor.
        if (!TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(path)) {
            try {
                mediaPlayer.setDataSource(DuRecorderApplication.getAppContext(), uri);
                currentPath = path;
            } catch (IOException e) {
                notifyError("ERROR_IOEXCEPTION", 0);
                return;
            } catch (IllegalArgumentException | IllegalStateException e) {
                notifyError("ERROR_SETDATASOURCE_ILLEGALSTATE", 6);
                return;
            }
        } else {
            File f = new File(path);
            try {
                FileInputStream fis = new FileInputStream(f);
                try {
                    FileDescriptor fd = fis.getFD();
                    mediaPlayer.setDataSource(fd);
                } finally {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns, so the stream is closed here on every path.
                    fis.close();
                }
                currentPath = path;
            } catch (FileNotFoundException e) {
                notifyError("ERROR_FILENOTFOUND", 1);
                return;
            } catch (IOException e) {
                notifyError("ERROR_IOEXCEPTION", 0);
                return;
            } catch (IllegalArgumentException | IllegalStateException e) {
                notifyError("ERROR_SETDATASOURCE_ILLEGALSTATE", 6);
                return;
            }
        }

        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            notifyError("ERROR_PREPARE_ILLEGALSTATE", 4);
        }
    }

    /**
     * Stop playing
     */
    public void stop() {
        if (mediaPlayer != null) {
            // MediaPlayer.stop is called only while playing, but state becomes STOP regardless,
            // which also blocks a pending auto-start. If stop throws, onStop is not sent.
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    notifyError("ERROR_STOP_ILLEGALSTATE", 7);
                    return;
                }
            }

            state = PlayerState.STOP;
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    /**
     * Call to release resources
     */
    public void release() {
        if (mediaPlayer != null) {
            stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentPath = null;
        }

        callback = null;
        listener = null;
    }

    /**
     * Sets ERROR and reports the message and code to the listener and the failure to the callback,
     * whichever are set.
     */
    private void notifyError(String errorMsg, int code) {
        Logger.info("AudioPlayer", "error msg:"+errorMsg+", code:"+code);
        state = PlayerState.ERROR;
        if (listener != null) {
            listener.onError(errorMsg, code);
        }

        if (callback != null) {
            callback.onResult(false, errorMsg);
        }
    }

}
