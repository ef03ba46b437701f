/*
 * Keeps one underlying bgm player in step with the video position. updatePosition finds the music
 * item covering the position, rebuilds the underlying player when that item changes, and starts it
 * once prepared. The state moves to IDLE on creation, PREPARED after a successful prepare, then
 * PLAYING and PAUSED; stopPlayback drops the player and current item and resets to STOPED. seekTo
 * turns video time into bgm time through the project's output-time mapping, and errors from the
 * underlying player go to the listener given to setErrorListener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo.MusicItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.EditTimeUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

/**
 * Plays background music clips in step with the video position. Only one player.bgm.BgmPlayer exists at a
 * time, and it is dropped and rebuilt whenever the clip changes.
 */
public class BgmPlayer {
    // The current state of player.
    private PlayState state = PlayState.STOPED;

    // The source.
    private VideoEditInfo project;

    // The audio clips.
    private List<MusicItem> audioClips;
    // The current running clip.
    private MusicItem currentClip;
    private com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer mediaPlayer;
    private com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer.OnErrorListener errorListener;

    public void setProject(VideoEditInfo project) {
        this.project = project;
    }

    public void setAudioClips(List<VideoEditInfo.MusicItem> audioClips) {
        this.audioClips = audioClips;
        // Clearing the current item makes the next update search the new list and build a fresh
        // player, since isSameClip is false when either side is null.
        currentClip = null;
    }

    private void updateClip(int position) {
        if (audioClips == null || audioClips.size() == 0) {
            stopPlayback();
            return;
        }

        MusicItem newClip = findClip(audioClips, position);
        // isSameClip compares only start and end times, so another item with the same span keeps
        // the running player and its settings.
        if (ClipUtils.isSameClip(currentClip, newClip)) {
            return;
        }

        // stopPlayback sets mediaPlayer to null, so the check below always builds a new player for
        // the new item.
        stopPlayback();
        // With no item at this position, or an item without a path, the music stays stopped until
        // a later position falls inside an item.
        if (newClip == null || newClip.path == null) {
            return;
        }
        currentClip = newClip;
        if (mediaPlayer == null) {
            createPlayer(currentClip.path);
            // applyClip only acts in IDLE, which createPlayer has just set, so it must come after
            // creation and before prepare moves the state on.
            applyClip(currentClip);
            // A failed prepare tears the player down to STOPED, so the startPlayback that follows
            // logs and does nothing.
            if (!mediaPlayer.prepare()) {
                stopPlayback();
            } else {
                state = PlayState.PREPARED;
            }
        }
    }

    /**
     * Called on each progress tick; when the item is unchanged, updateClip returns early and
     * startPlayback only resumes from PREPARED or PAUSED, logging and returning if already
     * PLAYING.
     */
    public void updatePosition(int position) {
        updateClip(position);
        startPlayback();
    }

    private MusicItem findClip(List<MusicItem> clips, int position) {
        // While the position stays inside the current item, it is reused without scanning the
        // list.
        if (!ClipUtils.isTimeInClip(currentClip, position)) {
            return ClipUtils.findClipAt(clips, position);
        }
        return currentClip;
    }

    private void applyClip(MusicItem clip) {
        // Clip settings are only applied to a newly created, idle player.
        if (mediaPlayer == null || state != PlayState.IDLE) {
            return;
        }
        mediaPlayer.setRange((int) clip.rangeStart, (int) clip.rangeEnd);
        mediaPlayer.setLooping(clip.loop);
        mediaPlayer.setVolume(clip.volume);
    }

    public boolean isPlaying() {
        return state == PlayState.PLAYING;
    }

    private void createPlayer(String path) {
        mediaPlayer = new com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer();
        mediaPlayer.setPath(path);
        mediaPlayer.setOnErrorListener(new com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer.OnErrorListener() {
            @Override
            public void onError(com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer player, Exception exception) {
                if (errorListener != null) {
                    errorListener.onError(player, exception);
                }
            }
        });
        state = PlayState.IDLE;
    }

    public void setErrorListener(com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    private void startPlayback() {
        if (mediaPlayer == null || (state != PlayState.PREPARED && state != PlayState.PAUSED)) {
            Logger.info("VideoEditBGMPlayer", "BGMPlayer state is not PREPARED!");
            return;
        }

        mediaPlayer.start();
        state = PlayState.PLAYING;
    }

    public void pausePlayback() {
        if (mediaPlayer == null || state != PlayState.PLAYING) {
            Logger.info("VideoEditBGMPlayer", "Failed to pause,BGMPlayer state is not PLAYING!");
            return;
        }
        mediaPlayer.pause();
        state = PlayState.PAUSED;
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        state = PlayState.STOPED;
        mediaPlayer = null;
        currentClip = null;
    }

    public void seekTo(int position) {
        if (!ClipUtils.isTimeInClip(currentClip, position)) {
            updateClip(position);
        }
        // No item covers the position, so the player and current item are torn down.
        if (currentClip == null || mediaPlayer == null) {
            stopPlayback();
            return;
        }

        // Offset into the item in output time, e.g. with an identity mapping, an item starting at
        // 5000 and video at 7500 seeks the bgm to 2500.
        int audioPosition = (int) toAudioPosition(position) - (int) toAudioPosition(currentClip.startTime);
        // Paused before seeking and restarted only if the state is PLAYING; the state field is not
        // changed, so a paused player stays paused.
        mediaPlayer.pause();
        mediaPlayer.seekTo(audioPosition);
        if (isPlaying()) {
            mediaPlayer.start();
        }
    }

    // Map the time in source to playing position in bgm clip.
    private long toAudioPosition(long sourcePosition) {
        long pos = EditTimeUtils.toOutputTime(project, sourcePosition);
        // Negative mapped times are clamped to 0.
        return pos >= 0 ? pos : 0;
    }

    private enum PlayState {
        IDLE, PREPARED, PLAYING, PAUSED, STOPED, ERROR
    }
}
