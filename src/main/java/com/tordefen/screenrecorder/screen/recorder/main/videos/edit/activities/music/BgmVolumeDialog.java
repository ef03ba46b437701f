/*
 * Sets the volume of one audio file, with a preview. show() prepares the player on a worker thread
 * and displays the dialog only if that succeeds; otherwise the owner gets onLoadFailed. The slider
 * changes playback volume live; confirm reports the slider value and dismisses, and every
 * dismissal releases the player and calls onClosed.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.AudioVolumePlayer;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class BgmVolumeDialog extends CustomDialog {

    /**
     * Volume on a 0.0..2.0 scale, matching slider progress divided by 100.
     */
    private float volume;
    private String audioPath;
    private Callback owner;
    private AudioVolumePlayer trackPlayer;
    private SeekBar seekBar;

    public interface Callback {
        void onLoadFailed();

        void onClosed();

        void onVolumeChanged(float volume);
    }

    /**
     * bindViews creates the player here, before the button and dismiss listeners that use it are
     * attached.
     */
    public BgmVolumeDialog(Context context, String audioPath, float volume, final Callback owner) {
        super(context);
        this.audioPath = audioPath;
        this.owner = owner;
        this.volume = volume;
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.durec_volume_dialog, null);
        customView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindViews(customView);
        setCustomView(customView);
        setTitle(R.string.durec_common_volume);
        setCloseButtonVisible(true);
        setCancelable(true);
        setNegativeButton(R.string.durec_common_preview, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each preview restarts from the beginning rather than resuming.
                if (!trackPlayer.isPlaying()) {
                    setNegativeButtonText(R.string.durec_common_stop);
                    trackPlayer.seekTo(0L);
                    trackPlayer.start();
                    TrimReport.reportVolumePreview();
                } else {
                    setNegativeButtonText(R.string.durec_common_preview);
                    trackPlayer.pause();
                }
            }
        });
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Progress 120 gives a volume of 1.2.
                BgmVolumeDialog.this.volume = (float) seekBar.getProgress() / 100;
                if (owner != null) {
                    owner.onVolumeChanged(BgmVolumeDialog.this.volume);
                }
                // Dismissing triggers the dismiss listener, so onClosed follows onVolumeChanged.
                dismiss();
                TrimReport.reportVolumeSave();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every dismissal, so the player is released however the dialog closes.
                trackPlayer.release();
                if (owner != null) {
                    owner.onClosed();
                }
            }
        });
        setCanceledOnTouchOutside(true);
    }

    private void bindViews(View customView) {
        trackPlayer = new AudioVolumePlayer();
        // The completion callback may arrive off the UI thread, so the button text is reset
        // through a posted runnable.
        trackPlayer.setCompletionListener(new AudioVolumePlayer.CompletionListener() {
            @Override
            public void onCompletion(AudioVolumePlayer player) {
                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNegativeButtonText(R.string.durec_common_preview);
                    }
                });
            }
        });
        trackPlayer.setErrorListener(new AudioVolumePlayer.ErrorListener() {
            @Override
            public void onError(final AudioVolumePlayer player, Exception e) {
                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        player.release();
                        ToastUtils.show(R.string.durec_play_audio_error);
                        setNegativeButtonText(R.string.durec_common_preview);
                    }
                });
            }
        });
        seekBar = customView.findViewById(R.id.seekbar);
        // A 0..200 scale lets the volume reach twice the original level; a volume of 0.5 starts at
        // progress 50.
        seekBar.setMax(200);
        seekBar.setProgress((int) (volume * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                trackPlayer.setVolume((float) progress / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimReport.reportVolumeMove("volume");
            }
        });
    }

    @Override
    public void show() {
        // Unlike the success path, the failure callback is invoked directly on the worker thread.
        // The volume is applied after prepare succeeds and before the dialog is shown.
        ThreadUtils.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                trackPlayer.setSource(audioPath);
                if (!trackPlayer.prepare()) {
                    if (owner != null) {
                        owner.onLoadFailed();
                    }
                } else {
                    trackPlayer.setVolume(volume);
                    ThreadUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BgmVolumeDialog.super.show();
                        }
                    });

                }
            }
        });
    }
}
