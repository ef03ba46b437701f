/*
 * Plays several time ranges of one source video as a single continuous timeline. loadSnippets
 * turns each (start, end) pair into a SnippetRange mapping a timeline span, playStart to playEnd,
 * onto a source span, sourceStart to sourceEnd, and totalDuration is the sum of their lengths.
 * seekTo and startPlayback translate timeline positions into source positions and restrict the
 * media to one range through setPlayRange. On each tick checkSegmentBoundary maps the source
 * position back onto the timeline and, near a range's end, jumps to the next range or pauses after
 * the last one, with playPosition, rangeStart and rangeEnd as the state these methods share.
 */
package com.tordefen.screenrecorder.editor.main.videos.trim;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import com.tordefen.screenrecorder.editor.main.player.BaseMediaPlayer;
import com.tordefen.screenrecorder.editor.main.player.PlayState;
import com.tordefen.screenrecorder.editor.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PreviewVideoPlayer extends BaseMediaPlayer {
    /**
     * SnippetRange objects in timeline order; each one's index equals its position in this list,
     * which seekTo and checkSegmentBoundary rely on.
     */
    private List snippetRanges = new ArrayList();
    protected int totalDuration = 0;
    protected int playPosition = 0;
    /**
     * -1 means no play range has been set yet; setPlayRange fills both bounds.
     */
    private int rangeStart = -1;
    private int rangeEnd = -1;

    public PreviewVideoPlayer(Context context) {
        super(context);
    }

    public PreviewVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSnippetsTime(ArrayList snippetsTime) {
        loadSnippets(snippetsTime);
        // The controller's maximum is the stitched length, not the length of the source video.
        this.mediaController.setMaxProgress(this.totalDuration);
    }

    private void loadSnippets(List snippetsTime) {
        // A null or empty list leaves the earlier ranges and duration untouched.
        if (snippetsTime != null && snippetsTime.size() != 0) {
            this.snippetRanges.clear();
            this.totalDuration = 0;
            int index = 0;
            int playStart = 0;
            for (Object item : snippetsTime) {
                Pair snip = (Pair) item;
                // Ranges of zero or negative length are skipped and take no index, so indices stay
                // contiguous; for example, pairs (1000,4000), (6000,6000) and (9000,11000) give
                // range 0 at timeline 0 to 3000, range 1 at 3000 to 5000, and totalDuration 5000.
                int snipDurtion = ((Integer) snip.second).intValue() - ((Integer) snip.first).intValue();
                if (snipDurtion > 0) {
                    SnippetRange range = new SnippetRange(this);
                    range.playStart = playStart;
                    playStart += snipDurtion;
                    range.playEnd = playStart;
                    range.sourceStart = ((Integer) snip.first).intValue();
                    range.sourceEnd = ((Integer) snip.second).intValue();
                    range.index = index++;
                    this.snippetRanges.add(range);
                    this.totalDuration += snipDurtion;
                }
            }
        }
    }

    @Override
    public int getDuration() {
        return totalDuration;
    }

    protected int findSegmentIndex(int position) {
        // Positions outside 0 to totalDuration are treated as 0; the result is the index of the
        // first range whose timeline span contains the position, or -1.
        if (position < 0 || position > this.totalDuration) {
            position = 0;
        }

        for (Object item : this.snippetRanges) {
            SnippetRange r = (SnippetRange) item;
            if (r.containsPlayPosition(position)) {
                return r.index;
            }
        }
        return -1;
    }

    @Override
    protected void seekTo(int position) {
        int playItem = this.findSegmentIndex(position);
        if (playItem >= 0 && playItem < this.snippetRanges.size()) {
            SnippetRange r = (SnippetRange)this.snippetRanges.get(playItem);
            // With the example ranges, seeking to timeline 4000 finds range 1 and gives 9000 +
            // 4000 - 3000 = 10000 in the source.
            int seekValue = r.sourceStart + position - r.playStart;
            this.setPlayRange(seekValue, r.sourceStart, r.sourceEnd);
            this.playPosition = position;
            this.updateProgress();
        }
    }

    @Override
    protected void updateProgress() {
        // While the user drags the seek bar, the controller keeps showing the drag's time instead.
        if(!this.dragging) {
            this.mediaController.setTime(this.playPosition, this.totalDuration);
        }
    }

    @Override
    protected void onPlayTick() {
        this.checkSegmentBoundary();
    }

    // Jumps to the next snippet once playback reaches the end of the current one.
    private void checkSegmentBoundary() {
        // Does nothing during a drag, so the seek bar is not moved under the user's finger.
        if(!this.dragging) {
            int currentIndex = this.findSegmentIndex(this.playPosition);
            if(currentIndex >= 0 && currentIndex < this.snippetRanges.size()) {
                boolean overEdge = false;
                // Looks 500 ms ahead on the timeline; if that lands in a different range, the
                // current one is about to end.
                int nextIndex = this.findSegmentIndex(this.playPosition + 500);
                SnippetRange segment = (SnippetRange)this.snippetRanges.get(currentIndex);
                int currentPosition = this.getCurrentPosition();
                // With a play range set, a source position before it is clamped to its start, and
                // one within 200 ms of its end counts as past the edge.
                if(this.rangeStart != -1 && this.rangeEnd != -1) {
                    if(currentPosition < this.rangeStart) {
                        currentPosition = this.rangeStart;
                        overEdge = false;
                    } else if(currentPosition + 200 > this.rangeEnd) {
                        currentPosition = this.rangeEnd;
                        overEdge = true;
                    } else {
                        overEdge = !segment.containsSourcePosition(currentPosition + 200);
                    }
                } else {
                    overEdge = !segment.containsSourcePosition(currentPosition + 200);
                }

                if(nextIndex < this.snippetRanges.size() && nextIndex >= 0 && currentIndex != nextIndex) {
                    Logger.log("PreviewVideoPlayer", "Intersect by difference index.");
                    overEdge = true;
                }

                int startPosition;
                // Past the edge, the next range is loaded and played from its source start with
                // the timeline set to its playStart; after the last range, playback pauses with
                // the timeline at totalDuration.
                if(overEdge) {
                    startPosition = currentIndex + 1;
                    if(startPosition < this.snippetRanges.size()) {
                        SnippetRange seekStart1 = (SnippetRange)this.snippetRanges.get(startPosition);
                        int seekStart = seekStart1.sourceStart;
                        int seekEnd = seekStart1.sourceEnd;
                        this.videoView.pause();
                        this.setPlayRange(seekStart, seekStart, seekEnd);
                        this.videoView.start();
                        this.state = 2;
                        this.mediaController.setProgress(seekStart1.playStart, 0);
                        this.playPosition = seekStart1.playStart;
                    } else {
                        this.videoView.pause();
                        this.playPosition = this.totalDuration;
                        this.pausePlayback();
                        this.mediaController.setProgress(this.totalDuration, 0);
                    }
                } else {
                    startPosition = segment.playStart;
                    // Maps the source position back to the timeline, for example source 10000 in
                    // range 1 gives 10000 - 9000 + 3000 = 4000.
                    int interval = currentPosition - segment.sourceStart + startPosition;
                    this.mediaController.setProgress(interval, 0);
                    this.playPosition = interval;
                }

            }
        }
    }

    @Override
    public void pausePlayback() {
        this.state = 3;
        this.handler.removeMessages(2);
        this.handler.removeMessages(1);
        this.onPaused();
        this.mediaController.setPlayState(PlayState.PAUSE);
        // The controller is set to the position where playback stopped on the timeline.
        this.mediaController.setTime(this.playPosition, this.totalDuration);
        this.mediaController.setProgress(this.playPosition, this.videoView.getBufferPercentage());
    }

    @Override
    public void startPlayback() {
        if (this.snippetRanges != null && this.snippetRanges.size() != 0) {
            // Starting within 200 ms of the end, or at 0 or below, restarts from timeline 0 at the
            // first range's source start; any other position resumes where it is.
            if (this.playPosition + 200 >= this.totalDuration || this.playPosition <= 0) {
                this.playPosition = 0;
                this.mediaController.setTime(this.playPosition, this.totalDuration);
                this.mediaController.setProgress(this.playPosition, 0);
                SnippetRange segment = (SnippetRange) this.snippetRanges.get(0);
                int start = segment.sourceStart;
                this.setPlayRange(start, start, segment.sourceEnd);
            }
            super.startPlayback();
        } else {
            super.startPlayback();
        }
    }

    /**
     * Stores the range used by checkSegmentBoundary and clamps current into it before seeking, for
     * example current 8000 with range 9000 to 11000 seeks to 9000.
     */
    private void setPlayRange(int current, int start, int end) {
        this.rangeStart = start;
        this.rangeEnd = end;
        if(current < this.rangeStart) {
            current = this.rangeStart;
        } else if(current > this.rangeEnd) {
            current = this.rangeEnd;
        }

        this.seekMedia(current);
    }
}
