/*
 * Edits the background music laid over a video: the music's range, its volume, looping, and, when
 * the video has its own audio, that track's volume. The constructor inflates the layout, builds
 * the players and wires the buttons. show() prepares the players off the UI thread and opens the
 * dialog only if preparation succeeds. Preview plays the music and the original audio together and
 * locks the range picker, while a poll task keeps the original audio's speed matched to the clip
 * under its position. Confirm passes the chosen range, volumes and loop flag to the callback; any
 * dismissal stops the players and cancels polling.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.EditTimeUtils;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.AudioVolumePlayer;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.TaskPoller;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.List;

public class BgmEditDialog extends CustomDialog {

    private String musicPath;
    private float musicVolume;
    private boolean loopEnabled;
    private Callback callback;
    private BgmPlayer musicPlayer;
    private View audioItemView;
    private SeekBar musicSeekBar;
    private SeekBar audioSeekBar;
    private DuSwitchButton loopSwitch;
    /**
     * When false, trackPlayer stays null and the original-audio volume row is hidden, so every
     * track-player step is skipped.
     */
    private boolean hasAudioTrack;
    private String audioPath;
    private float audioVolume;
    private AudioVolumePlayer trackPlayer;
    private BGMRangePickView rangePicker;
    /**
     * Length applied to the original audio's preview range while looping is on, counted from
     * defaultRange.first.
     */
    private int rangeLength;
    /**
     * Music range from the range picker; captureRange() refreshes it before each preview and
     * before confirm.
     */
    private Pair<Integer, Integer> selectedRange;
    /**
     * The music item's startTime/endTime, used in preview as the original audio's play range and
     * start position.
     */
    private Pair<Integer, Integer> defaultRange;
    private List<VideoEditInfo.MusicClip> clips;
    private TaskPoller scheduler = new TaskPoller();
    /**
     * Runs every 200 ms after a 200 ms delay while the original audio previews. Returning true
     * once the track player is gone or stopped ends the task, so pausing by any route stops it.
     * Otherwise it looks up the speed of the clip at the current position and applies it, so
     * preview follows clip speed changes.
     */
    private final TaskPoller.PollTask playbackTask =
            new TaskPoller.PollTask(200, 200) {
                @Override
                public boolean checkCompleted(Object value) {
                    AudioVolumePlayer player = trackPlayer;
                    if (player == null || !player.isPlaying()) {
                        return true;
                    }
                    long pos = player.getPosition();
                    float speed = EditTimeUtils.getSpeedAt(pos, clips);
                    player.setSpeed(speed);
                    return false;
                }
            };

    /**
     * The confirmed volumes are slider progress divided by 100, so they range from 0.0 to 2.0.
     */
    public interface Callback {
        void onLoadFailed();

        void onConfirmed(float audioVolume, float musicVolume,
                         boolean loopEnabled, Pair<Integer, Integer> range);

        void onDismissed(boolean loopEnabled);
    }

    /**
     * bindViews runs before the button listeners are set, and it creates the players that those
     * listeners and the dismiss listener use.
     */
    public BgmEditDialog(final Context context, String audioPath, float audioVolume,
                         List<VideoEditInfo.MusicClip> clips,
                         boolean hasAudioTrack, int rangeLength, VideoEditInfo.MusicItem music, Callback callback) {
        super(context);
        this.audioPath = audioPath;
        this.audioVolume = audioVolume;
        this.clips = clips;
        this.hasAudioTrack = hasAudioTrack;
        this.rangeLength = rangeLength;
        this.musicPath = music.path;
        // The int casts drop any fractional part of the stored times.
        this.defaultRange = new Pair<>((int) music.startTime, (int) music.endTime);
        this.selectedRange = new Pair<>((int) music.rangeStart, (int) music.rangeEnd);
        this.musicVolume = music.volume;
        this.loopEnabled = music.loop;
        this.callback = callback;
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.durec_bgm_edit_dialog_width));
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.durec_bgm_edit_dialog, null);
        customView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCustomView(customView);
        bindViews(customView);
        setTitle(R.string.durec_background_music);
        setCloseButtonVisible(true);
        setCanceledOnTouchOutside(true);
        setNegativeButton(R.string.durec_common_preview,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without an original track only the music player is toggled and no poll
                        // task is scheduled.
                        if (trackPlayer != null) {
                            // Either player still playing counts as a preview in progress, so one
                            // press stops both.
                            if (trackPlayer.isPlaying() || musicPlayer.isPlaying()) {
                                trackPlayer.pause();
                                musicPlayer.pause();
                                ((CustomDialog) dialog).setNegativeButtonText(R.string.durec_common_preview);
                                rangePicker.setEnabled(true);
                                scheduler.cancel(playbackTask);
                            } else {
                                // Takes the picker's latest range before playback so preview uses
                                // what the user sees.
                                captureRange();
                                if (loopEnabled) {
                                    // With looping on, the original audio plays rangeLength from
                                    // the trim start. For example, startTime 1000 and rangeLength
                                    // 5000 give 1000..6000.
                                    trackPlayer.setRange(new Pair<>(defaultRange.first, defaultRange.first + rangeLength));
                                } else {
                                    trackPlayer.setRange(defaultRange);
                                }
                                // The original audio starts at the trim start, while the music
                                // starts at 0 within its applied range.
                                trackPlayer.seekTo(defaultRange.first);
                                trackPlayer.start();
                                if (selectedRange != null) {
                                    musicPlayer.applyRange(selectedRange);
                                }
                                musicPlayer.seekTo(0);
                                musicPlayer.start();
                                ((CustomDialog) dialog).setNegativeButtonText(R.string.durec_common_stop);
                                TrimReport.reportMusicPreview();
                                // The picker stays disabled during preview so the range cannot
                                // change under playback.
                                rangePicker.setEnabled(false);
                                scheduler.schedule(playbackTask);
                            }
                        } else {
                            if (musicPlayer.isPlaying()) {
                                musicPlayer.pause();
                                ((CustomDialog) dialog).setNegativeButtonText(R.string.durec_common_preview);
                                rangePicker.setEnabled(true);
                            } else {
                                captureRange();
                                if (selectedRange != null) {
                                    musicPlayer.applyRange(selectedRange);
                                }
                                musicPlayer.seekTo(0);
                                musicPlayer.start();
                                ((CustomDialog) dialog).setNegativeButtonText(R.string.durec_common_stop);
                                TrimReport.reportMusicPreview();
                                rangePicker.setEnabled(false);
                            }
                        }
                    }
                });
        setPositiveButton(R.string.durec_common_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        captureRange();
                        // An empty or reversed range keeps the dialog open; for example 3000..3000
                        // gives 0 and shows the limit prompt instead of confirming.
                        int duration = selectedRange.second - selectedRange.first;
                        if (duration <= 0) {
                            ToastUtils.showLong(R.string.durec_music_duration_limit_prompt);
                            return;
                        }
                        // The audio volume is only read from its slider when the track exists;
                        // otherwise the value passed in is returned unchanged. Progress 150 gives
                        // 1.5.
                        if (hasAudioTrack) {
                            BgmEditDialog.this.audioVolume = (float) audioSeekBar.getProgress() / 100;
                            musicVolume = (float) musicSeekBar.getProgress() / 100;
                        } else {
                            musicVolume = (float) musicSeekBar.getProgress() / 100;
                        }
                        if (callback != null) {
                            callback.onConfirmed(BgmEditDialog.this.audioVolume, musicVolume, loopEnabled, selectedRange);
                        }
                        // Dismissing fires the dismiss listener, so onDismissed always follows
                        // onConfirmed.
                        dismiss();
                    }
                });
        // Runs for every dismissal, whether by confirm, close button, outside touch or a track
        // player error.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                musicPlayer.stop();
                if (trackPlayer != null) {
                    trackPlayer.release();
                }
                if (callback != null) {
                    callback.onDismissed(loopEnabled);
                }
                if (scheduler != null) {
                    scheduler.cancel(playbackTask);
                }
            }
        });
    }

    /**
     * Both sliders use a 0..200 scale, so volume 1.0 sits at the midpoint and initial progress is
     * volume times 100, truncated (0.755 becomes 75).
     */
    private void bindViews(View customView) {
        audioItemView = customView.findViewById(R.id.bgm_audio_item);
        musicSeekBar = customView.findViewById(R.id.bgm_music_seekbar);
        audioSeekBar = customView.findViewById(R.id.bgm_audio_seekbar);
        loopSwitch = customView.findViewById(R.id.bgm_loop_switch);
        loopSwitch.setChecked(loopEnabled);
        rangePicker = customView.findViewById(R.id.bgm_range_panel);
        initPlayer();
        initTrackPlayer();
        musicSeekBar.setMax(200);
        musicSeekBar.setProgress((int) (musicVolume * 100));
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The picker gets the same volume as the music player.
                musicPlayer.setVolume((float) progress / 100);
                rangePicker.setAudioVolume((float) progress / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimReport.reportMusicMove();
            }
        });
        audioSeekBar.setMax(200);
        audioSeekBar.setProgress((int) (audioVolume * 100));
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only reachable when the track exists, since this row is hidden otherwise.
                trackPlayer.setVolume((float) progress / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimReport.reportVolumeMove("music");
            }
        });
        loopSwitch.setOnCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean checked) {
                // Stored so preview chooses the looping range and both callbacks report the
                // current setting.
                loopEnabled = checked;
                musicPlayer.setLooping(checked);
            }
        });
        // Restores the saved range on the picker when the music item carries one.
        rangePicker.setDataSource(musicPath);
        rangePicker.setAudioVolume(musicVolume);
        if (selectedRange != null) {
            rangePicker.setRange(selectedRange);
        }
    }

    private void initPlayer() {
        musicPlayer = new BgmPlayer();
        musicPlayer.setVolume(musicVolume);
        musicPlayer.setLooping(loopEnabled);
        // When the music finishes, preview is ended for both players.
        musicPlayer.setOnCompletionListener(new BgmPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(BgmPlayer player) {
                resetPlayback();
            }
        });
    }

    /**
     * Called from player completion callbacks, which may not run on the UI thread, so the button
     * and picker updates are posted there. Pausing both players means one finishing ends the whole
     * preview; the poll task then finishes itself because the track is no longer playing.
     */
    private void resetPlayback() {
        if (musicPlayer.isPlaying()) musicPlayer.pause();
        if (trackPlayer != null && trackPlayer.isPlaying()) {
            trackPlayer.pause();
        }
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setNegativeButtonText(R.string.durec_common_preview);
                rangePicker.setEnabled(true);
            }
        });
    }

    private void initTrackPlayer() {
        if (hasAudioTrack) {
            trackPlayer = new AudioVolumePlayer();
            // When the original audio finishes, preview is ended for both players.
            trackPlayer.setCompletionListener(new AudioVolumePlayer.CompletionListener() {
                @Override
                public void onCompletion(AudioVolumePlayer player) {
                    resetPlayback();
                }
            });
            // A playback error reports onLoadFailed and closes the dialog on the UI thread.
            trackPlayer.setErrorListener(new AudioVolumePlayer.ErrorListener() {
                @Override
                public void onError(AudioVolumePlayer player, Exception e) {
                    ThreadUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoadFailed();
                            }
                            dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Preparation runs on a new thread named "BGM Thread" so file loading does not block the UI.
     * The track player's prepare() is evaluated before the && with the earlier result, so both
     * players are prepared even if the music fails, and either failure counts as failed.
     */
    @Override
    public void show() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                musicPlayer.setPath(musicPath);
                if (selectedRange != null) {
                    musicPlayer.applyRange(selectedRange);
                }
                musicPlayer.setVolume(musicVolume);
                boolean prepared = musicPlayer.prepare();
                if (trackPlayer != null) {
                    trackPlayer.setSource(audioPath);
                    trackPlayer.setVolume(audioVolume);
                    prepared = trackPlayer.prepare() && prepared;
                }
                // On failure the dialog is never shown. The players are stopped and onLoadFailed
                // is posted.
                if (!prepared) {
                    // On failure the dialog is never shown; the players are stopped and
                    // onLoadFailed is reported on the UI thread.
                    ThreadUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            musicPlayer.stop();
                            if (trackPlayer != null) {
                                trackPlayer.release();
                            }
                            if (callback != null) {
                                callback.onLoadFailed();
                            }
                        }
                    });
                } else {
                    ThreadUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The original-audio row is shown or hidden just before the dialog
                            // appears.
                            setAudioItemVisible(hasAudioTrack);
                            BgmEditDialog.super.show();
                        }
                    });
                }
            }
        }, "BGM Thread").start();
    }

    private void captureRange() {
        selectedRange = rangePicker.getRange();
    }

    private void setAudioItemVisible(boolean visible) {
        if (visible) {
            audioItemView.setVisibility(View.VISIBLE);
        } else {
            audioItemView.setVisibility(View.GONE);
        }
    }


    /**
     * Lets the owner end a preview from outside; the poll task ends itself on its next check once
     * the track is paused.
     */
    public void stopPreview() {
        if (trackPlayer != null) {
            trackPlayer.pause();
        }
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
        setNegativeButtonText(R.string.durec_common_preview);
        rangePicker.setEnabled(true);
    }
}
