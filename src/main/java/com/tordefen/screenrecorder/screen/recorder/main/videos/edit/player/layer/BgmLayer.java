/*
 * Layer that drives a BgmPlayer from the video player's events. Progress ticks advance the music,
 * completion stops it, and state changes pause it and later seek it back to the video position.
 * Playback errors show a toast, stop the music and pause the player. Project changes copy the
 * music settings into the video volume and the BgmPlayer's item list. The progress, completion and
 * state listeners do nothing while the layer is disabled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.BgmPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.List;

/**
 * Layer for playing bgm
 *
 */
public class BgmLayer extends Layer {
    // bgm player
    private final BgmPlayer bgmPlayer;
    // Current play state, as the raw state number reported by the player
    private int playState = 1;

    public BgmLayer(VideoEditPlayer2 player) {
        super(player);
        bgmPlayer = new BgmPlayer();
        // Listen play errors.
        bgmPlayer.setErrorListener(new com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer.OnErrorListener() {
            @Override
            public void onError(com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer player, Exception exception) {
                // The toast, the stop and the pauseAll call are posted to the UI thread rather
                // than run in the callback's thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(R.string.durec_play_audio_error);
                        bgmPlayer.stopPlayback();
                        BgmLayer.this.player.pauseAll();
                    }
                });
            }
        });
        // Listen progress to update bgm position.
        player.addProgressListener(new VideoEditPlayer2.OnProgressListener() {
            @Override
            public void onProgress(int position, int duration) {
                // Music only advances while the video plays and the last reported state is 4;
                // playState starts at 1, so nothing is driven until the state listener has
                // reported 4.
                if (enabled && (BgmLayer.this.player.isVideoPlaying() && playState == 4)) {
                    bgmPlayer.updatePosition(position);
                }
            }
        });
        // Listen completion to stop bgm.
        player.addCompletionListener(new ExoPlayerWrapper.CompletionListener() {
            @Override
            public void onCompletion(ExoPlayerWrapper mp) {
                if (enabled) {
                    bgmPlayer.stopPlayback();
                }
            }
        });
        // Listen player state to pause bgm when seek or buffering.
        player.addStateListener(new ExoPlayerWrapper.PlayerStateListener() {
            // Set when state 3 is seen and cleared when state 4 follows, so the seek happens once
            // per such pair.
            private boolean pendingStart = false;

            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int reason) {
                if (enabled) {
                    // Stored for the progress listener's check.
                    playState = playbackState;
                    if (!playWhenReady) {
                        bgmPlayer.pausePlayback();
                    }
                    if (playbackState == 3) {
                        pendingStart = true;
                        bgmPlayer.pausePlayback();
                    }
                    if (pendingStart && playbackState == 4) {
                        pendingStart = false;
                        // The preceding pause left the bgm PAUSED, so seekTo only repositions it;
                        // the next progress tick's updatePosition resumes it from PAUSED.
                        bgmPlayer.seekTo(BgmLayer.this.player.getCurrentPosition());
                    }
                }
            }
        });

    }

    @Override
    protected void onProjectChanged(VideoEditInfo project) {
        syncPlayer();
    }

    @Override
    protected void onRefresh() {
        // Stops the music; the item list is kept, so the next progress tick can rebuild a player.
        bgmPlayer.stopPlayback();
    }

    // Sync bgm state with video player
    private void syncPlayer() {
        if (!this.enabled) {
            return;
        }
        VideoEditInfo.MusicInfo bgm = this.project.musicInfo;
        if (bgm == null) {
            bgmPlayer.stopPlayback();
            // With no music info, the video volume is restored to full.
            player.setVolume(1.0f);
            bgmPlayer.setAudioClips((List<VideoEditInfo.MusicItem>) null);
        } else {
            // The video's own volume is taken from the music info.
            player.setVolume(bgm.volume);
            if (bgm.items == null) {
                bgmPlayer.stopPlayback();
            } else {
                bgmPlayer.setProject(this.project);
            }
            // Also clears the current item, so the next update searches the new list.
            bgmPlayer.setAudioClips(bgm.items);
        }
    }
}
