// Stand-in for ExoPlayer r1's com.google.android.exoplayer.ExoPlayer (r1 is served by no registry
// reachable here): only the playback state constants that the project reads. Playback itself is
// done by the project's ExoPlayerWrapper on android.media.MediaPlayer.
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
