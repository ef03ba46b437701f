/*
 * Muxes up to one video and one audio MediaSource into an MP4 through Android's MediaMuxer. It
 * writes first to a temporary ".rec" file and renames it to the output path only when the
 * recording completes. Callers set the output path, add sources, call prepare and then start. Each
 * source then requests a track through sourceListener, and the muxer starts only once every added
 * source has done so, which wakes any sample threads waiting for it. Samples go from pullSample to
 * a source and come back through onSample into writeSample, which requires rising timestamps per
 * track and reports progress. When the last started track stops, the muxer is stopped and the file
 * is either saved or deleted; most shared state is guarded by this object's monitor.
 */
package com.tordefen.screenrecorder.screen.recorder.media.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen.GLScreenEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.util.ExceptionUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;


@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";

    private MediaMuxer muxer;
    private String outputPath;

    /**
     * Counts tracks that have requested a format. tryStartMuxer raises it and onSourceStopped
     * lowers it, so reaching trackCount starts the muxer and falling to zero finishes the file.
     */
    private int startedCount;
    /**
     * Number of onEnded callbacks, compared with startedCount in onSourceEnded.
     */
    private int endedCount;
    /**
     * Number of added sources, 0 to 2, recomputed in addSource.
     */
    private int trackCount;
    /**
     * Tracks that have written their first sample. Pausing, saving and temp-file deletion all
     * compare it with trackCount.
     */
    private int trackReadyCount = 0;
    private boolean muxerStarted;
    /**
     * Presentation time in microseconds of each track's first written sample, or -1 until then;
     * elapsed progress is measured from it.
     */
    private long firstVideoPts = -1;
    private long firstAudioPts = -1;
    /**
     * Last reported elapsed milliseconds per track. onProgress fires only when this value changes,
     * and the larger of the two is passed as the saved duration.
     */
    private long videoElapsedMs = -1;
    private long audioElapsedMs = -1;
    /**
     * Set by pause even when the pause itself has to be deferred.
     */
    private volatile boolean paused;
    private boolean audioOn = true;
    private boolean cancelled = false;
    private boolean errored = false;
    /**
     * Set when pause arrives before every track has written a sample; writeSample completes the
     * pause once they all have.
     */
    private boolean pausePending = false;
    /**
     * Last written timestamp per track in microseconds; checkTimestamp rejects any earlier one.
     */
    private long lastAudioTsUs = -1;
    private long lastVideoTsUs = -1;
    /**
     * True when the first error came from a failed write rather than from a source, which still
     * lets onSourceStopped save the file.
     */
    private boolean muxError = false;
    private final Object lock = new Object();
    private MediaSource videoSource;
    private MediaSource audioSource;
    private MediaMuxerListener listener;
    /**
     * Set by stop so that onSample threads waiting for the muxer give up.
     */
    private boolean released;
    /**
     * Temporary file the muxer writes to, built by generateTmpPath.
     */
    private String tmpPath;

    private List<MediaBuffer> pendingSamples = new ArrayList<MediaBuffer>();

    public MediaMuxerWrapper(MediaMuxerListener listener) {
        if (listener == null)
            throw new NullPointerException("MediaMuxerListener is null");
        startedCount = 0;
        trackCount = 0;
        muxerStarted = false;
        this.listener = listener;
    }

    /**
     * Must follow setOutputPath and addSource. Resets the per-run flags, prepares the video source
     * and then, only if that worked, the audio source, and creates a muxer on a fresh temporary
     * file. Returns false, with no muxer, when no source was added or a source failed to prepare.
     */
    public boolean prepare() {
        if (TextUtils.isEmpty(outputPath)) {
            throw new IllegalStateException("You must set path first!");
        }

        // A muxer left from an earlier prepare is released so a new one can be created.
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        trackReadyCount = 0;
        muxerStarted = false;
        released = false;
        cancelled = false;
        errored = false;
        muxError = false;

        boolean hasSource = false;
        if (videoSource != null) {
            hasSource = true;
        }
        if (audioSource != null) {
            hasSource = true;
        }

        // Starting from hasSource makes prepare fail when neither source was added.
        boolean sourcePrepared = hasSource;
        if (videoSource != null) {
            sourcePrepared = videoSource.prepare();
        }
        if (sourcePrepared && audioSource != null) {
            sourcePrepared = audioSource.prepare();
        }
        if (sourcePrepared) {
            tmpPath = generateTmpPath(outputPath);
            MediaLog.info(TAG, "tmp path: "+tmpPath);
            File recordingFile = new File( tmpPath);
            FileHelper.ensureDirectory(recordingFile.getParent());
            // Removes any stale file at the same temp path before the muxer opens it.
            FileHelper.deleteRecursively(recordingFile);
            try {
                muxer = new MediaMuxer(tmpPath,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (java.io.IOException e) {
                // rethrown unchanged, though prepare() does not declare it
                throw MediaMuxerWrapper.<RuntimeException>sneakyThrow(e);
            }
        } else {
            MediaLog.info(TAG, "prepare sources failed");
        }

        return sourcePrepared;
    }

    /**
     * Builds the temp path in a hidden ".recording" folder beside the output file and encodes the
     * source settings into the name, which parseTrackInfo reads back. For example,
     * "/sdcard/Movies/a.mp4" with 1280x720 video at 30 fps and 44100 Hz stereo audio gives
     * "/sdcard/Movies/.recording/a_vi_1280_720_30_au_44100_2.rec".
     */
    private String generateTmpPath(String path) {
        String info = "";
        if (videoSource != null) {
            info += "_vi_" + videoSource.getWidth()
                    + "_" + videoSource.getHeight()
                    + "_" + videoSource.getFrameRate();
        }
        if (audioSource != null) {
            info += "_au_" + audioSource.getSampleRate()
                    + "_" + audioSource.getChannelCount();
        }

        File recordingFile = new File( path);
        String dir = recordingFile.getParent() + File.separator + ".recording";
        FileHelper.ensureDirectory(dir);

        String file = recordingFile.getName();
        // Cutting four characters relies on setOutputPath having required the ".mp4" suffix.
        String tmpFile = file.substring(0, file.length() - ".mp4".length())+info+".rec";
        return dir + File.separator + tmpFile;
    }

    /**
     * Recovers source settings from a name made by generateTmpPath as {width, height, frame rate,
     * sample rate, channel count}. A group that is absent or lacks its exact field count stays -1,
     * so "a_vi_1280_720_30_au_44100_2.rec" gives {1280, 720, 30, 44100, 2} and "a_au_44100_2.rec"
     * gives {-1, -1, -1, 44100, 2}. Returns null when the suffix or both markers are missing, no
     * group parses, or a field is not numeric.
     */
    public static int[] parseTrackInfo(String tmpPath) {
        int[] trackInfo = null;
        if (TextUtils.isEmpty(tmpPath) || !tmpPath.endsWith(".rec")) {
            return trackInfo;
        }
        tmpPath = new File(tmpPath).getName();
        int viIdx = tmpPath.indexOf("_vi_");
        int auIdx = tmpPath.indexOf("_au_");
        if (viIdx < 0 && auIdx < 0) {
            return trackInfo;
        }
        try {
            // The markers were located before the suffix was cut, so viIdx and auIdx stay valid.
            tmpPath = tmpPath.substring(0, tmpPath.length() - ".rec".length());
            if (viIdx >= 0) {
                // The video fields end where the audio marker begins, if there is one.
                String[] vi = tmpPath.substring(viIdx+"_vi_".length(),
                        auIdx>=0 ? auIdx : tmpPath.length()).split("_");
                if (vi.length == 3) {
                    trackInfo = new int[]{-1,-1,-1,-1,-1};
                    trackInfo[0] = Integer.parseInt(vi[0]);
                    trackInfo[1] = Integer.parseInt(vi[1]);
                    trackInfo[2] = Integer.parseInt(vi[2]);
                }
            }
            if (auIdx >= 0) {
                String[] au = tmpPath.substring(auIdx+"_au_".length()).split("_");
                if (au.length == 2) {
                    if (trackInfo == null) trackInfo = new int[]{-1,-1,-1,-1,-1};
                    trackInfo[3] = Integer.parseInt(au[0]);
                    trackInfo[4] = Integer.parseInt(au[1]);
                }
            }
        } catch (Exception e) {
            trackInfo = null;
        }
        return trackInfo;
    }

    private void deleteTmpFile() {
        if (!TextUtils.isEmpty(tmpPath)) {
            FileHelper.deleteRecursively(new File(tmpPath));
        }
    }

    /**
     * Requires prepare. Beginning a source may call onFormatRequested on this same thread, which
     * re-enters this monitor to add tracks and possibly start the muxer before onStarted is
     * reported.
     */
    public synchronized void start() {
        if (muxer == null) {
            throw new IllegalStateException("You must prepare first!");
        }
        if (videoSource != null) {
            videoSource.begin();
        }
        if (audioSource != null) {
            audioSource.begin();
        }

        listener.onStarted();
    }

    /**
     * Marks the wrapper released so waiting onSample calls return, then stops both sources. Their
     * onStopped or onError callbacks drive the muxer shutdown and the save. The sources are
     * dropped, so a new run needs addSource again.
     */
    public synchronized void stop() {
        released = true;

        if (videoSource != null) {
            videoSource.stop();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.stop();
            audioSource = null;
        }
    }

    /**
     * The flag must be set before stop so that onSourceStopped deletes the temp file instead of
     * saving it.
     */
    public void cancel() {
        cancelled = true;
        stop();
    }

    public synchronized boolean isMuxerStarted() {
        return muxerStarted;
    }

    /**
     * paused is set at once, but the sources are paused and onPaused is sent only after every
     * track has written its first sample. Otherwise pausePending is left for writeSample to finish
     * the pause; for example, with two tracks and only video written, trackReadyCount is 1, so the
     * pause waits.
     */
    public synchronized void pause() {
        paused = true;

        if (trackReadyCount != trackCount) {
            // need to wait until all tracks have written
            MediaLog.info(TAG, "need to wait until all tracks have written before pause");
            pausePending = true;
        } else {
            pausePending = false;
            if (videoSource != null) {
                videoSource.pause();
            }
            if (audioSource != null) {
                audioSource.pause();
            }
            listener.onPaused();
        }
    }

    /**
     * Also cancels a pause that is still pending.
     */
    public synchronized void resume() {
        if (videoSource != null) {
            videoSource.resume();
        }
        if (audioSource != null) {
            audioSource.resume();
        }

        paused = false;
        pausePending = false;
        listener.onResumed();
    }

    public synchronized void setSourceOption(int option) {
        if (videoSource != null) {
            videoSource.setOption(option);
        }
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * The value is stored and reapplied by tryStartMuxer once the muxer starts.
     */
    public synchronized void setAudioOn(boolean audioOn) {
        MediaLog.info(TAG, "setAudioON " + audioOn);
        this.audioOn = audioOn;
        if (audioSource != null) {
            if (audioOn) {
                audioSource.unmute();
            } else {
                audioSource.mute();
            }
        }
    }

    /**
     * Asks the matching source to fill the buffer; with no such source, the buffer is handed back
     * at once through notifyListener.
     */
    public synchronized void pullSample(boolean audio, MediaBuffer buffer) {
        if (audio) {
            if (audioSource != null) {
                audioSource.requestSample(buffer);
            } else {
                buffer.notifyListener();
            }
        } else {
            if (videoSource != null) {
                videoSource.requestSample(buffer);
            } else {
                buffer.notifyListener();
            }
        }
    }

    /**
     * The ".mp4" suffix is required because generateTmpPath strips it.
     */
    public void setOutputPath(String path) {
        if (TextUtils.isEmpty(path) || !path.endsWith(".mp4")) {
            throw new IllegalArgumentException("The path cannot be null and must end with .mp4");
        }
        outputPath = path;
    }

    /**
     * Allows at most one video and one audio source. Must be called before prepare, since prepare
     * and the track count depend on the sources.
     */
    public void addSource(MediaSource source) {
        if (source == null) {
            throw new IllegalArgumentException("source cannot be null");
        }
        if (!source.isAudio()) {
            if (videoSource != null) {
                throw new IllegalStateException("Video source already added.");
            }
            videoSource = source;
            videoSource.setListener(sourceListener);
        } else if (source.isAudio()) {
            if (audioSource != null) {
                throw new IllegalStateException("Audio source already added.");
            }
            audioSource = source;
            audioSource.setListener(sourceListener);
        } else {
            throw new IllegalArgumentException("unsupported source");
        }
        // trackCount is the number of format requests the muxer waits for before it starts.
        trackCount = (videoSource==null ? 0 : 1)+(audioSource == null ? 0 : 1);
    }

    /**
     * Receives the callbacks of both sources; it is set as their listener in addSource.
     */
    private MediaSource.MediaSourceListener sourceListener = new MediaSource.MediaSourceListener() {

        @Override
        public int onFormatRequested(MediaSource owner, boolean audio, MediaFormat format) {
            // The rotation hint goes to the muxer only for video and only for 0, 90, 180 or 270
            // degrees. It must be set before the muxer starts, which this call precedes.
            if (!audio && format.containsKey(MediaFormat.KEY_ROTATION)) {
                synchronized (MediaMuxerWrapper.this) {
                    if (muxer != null) {
                        int orientation = format.getInteger(MediaFormat.KEY_ROTATION);
                        if (orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270) {
                            muxer.setOrientationHint(orientation);
                        }
                    }
                }
            }
            // Each format request adds one track and counts one started source; the returned index
            // is what the source stamps on its buffers.
            int trackIndex = addTrack(format);
            tryStartMuxer();
            return trackIndex;
        }

        @Override
        public void onFormatChanged(MediaSource owner, boolean audio, MediaFormat format) {

        }

        @Override
        public void onStarted(MediaSource owner, boolean audio) {

        }

        @Override
        public void onError(MediaSource owner, boolean audio, Exception error) {
            // After the error is reported, a running muxer treats it as this track stopping;
            // before the muxer starts, the source is simply dropped.
            MediaLog.info(TAG, "onError "+audio);
            muxError = false;
            reportError(error);
            if (muxerStarted) {
                onSourceStopped();
            } else {
                releaseSource(audio);
            }
        }

        @Override
        public void onStopped(MediaSource owner, boolean audio) {
            MediaLog.info(TAG, "onStop "+audio);
            // Once the muxer runs, each stop counts down toward finishing the file. Before that,
            // the source is dropped, and the run ends when both sources are gone.
            if (muxerStarted) {
                onSourceStopped();
            } else {
                releaseSource(audio);
            }
        }

        @Override
        public void onEnded(MediaSource owner, boolean audio) {
            onSourceEnded();
        }

        @Override
        public void onSample(MediaSource owner, boolean audio, MediaBuffer buffer) {
            // Samples that arrive before the muxer starts block their thread on this object's
            // monitor, rechecking every 100 ms until tryStartMuxer's notifyAll or stop. An
            // interrupt ends the wait, and if the muxer still has not started, the sample is
            // dropped and its buffer returned.
            if (!muxerStarted) {
                synchronized (MediaMuxerWrapper.this) {
                    while (!released && !muxerStarted) {
                        MediaLog.info(TAG, "wait muxer ready isaudio:"+audio);
                        try {
                            MediaMuxerWrapper.this.wait(100);
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                    if (!muxerStarted) {
                        buffer.notifyListener();
                        return;
                    }
                }
            }

            writePendingSample(buffer);
        }
    };

    /**
     * Runs once per format request. With two tracks, the first call makes startedCount 1 and
     * returns false; the second makes it 2, starts the muxer and returns true. Without a muxer the
     * flag stays false, but waiting sample threads are still woken.
     */
    private synchronized boolean tryStartMuxer() {
        MediaLog.info(TAG, "start:");
        startedCount++;

        if ((trackCount > 0) && (startedCount == trackCount)) {
            if (muxer != null) {
                muxer.start();
                muxerStarted = true;
            }

            // wake up sources waiting for the muxer to start
            notifyAll();
            MediaLog.info(TAG, "MediaMuxer started:");
            // Applies the stored mute state to the audio source now that the muxer is running.
            setAudioOn(audioOn);
        }

        return muxerStarted;
    }

    /**
     * Runs for each stopping track once the muxer is running, and finishes the file when the count
     * reaches zero. The muxer is stopped and released, with failures only logged; a cancelled run
     * then deletes the temp file. A run with no error, or whose first error was a write failure,
     * is saved if every track wrote a sample and deleted otherwise; a run whose first error came
     * from a source is neither saved nor reported here.
     */
    private synchronized void onSourceStopped() {
        MediaLog.info(TAG, "stop:mStartedCount=" + startedCount);
        startedCount--;

        if ((trackCount > 0) && (startedCount <= 0)) {
            if (muxer != null) {
                try {
                    MediaLog.info(TAG, "stop release!!!!!!");
                    muxer.stop();
                } catch (Exception e) {
                    MediaLog.error(TAG, "failed stopping muxer", e);
                } finally {
                    try {
                        muxer.release();
                    } catch (Exception e) {
                        MediaLog.error(TAG, "failed releasing muxer", e);
                    }

                    muxer = null;
                }
            }

            if (muxerStarted) {
                if (cancelled) {
                    MediaLog.info(TAG, "MediaMuxer cancelled:");
                    cleanup();
                } else if (!errored || muxError) {
                    MediaLog.info(TAG, "stop notify "+trackReadyCount+" "+trackCount+" "+muxError);
                    if (trackReadyCount == trackCount) {
                        // Any existing output file is removed so the rename can take its place.
                        FileHelper.deleteRecursively(new File(outputPath));
                        if (FileHelper.renameFile(tmpPath, outputPath)) {
                            listener.onSaved(outputPath, Math.max(videoElapsedMs, audioElapsedMs));
                            deleteTmpFile();
                            if (trackCount > 1) {
                                // First timestamps are in microseconds, so a gap above 2,000,000
                                // means the tracks started more than two seconds apart.
                                if (Math.abs(firstVideoPts-firstAudioPts) > 2000000) {
                                    Logger.logError(new ExceptionUtil.AVSyncException(
                                            "a("+(firstAudioPts/1000)+") v("+(firstVideoPts/1000)+") sync failed."));
                                }
                            }
                        } else {
                            // A failed rename is reported as an error naming both paths and saying
                            // whether the temp file still exists.
                            reportError(new IOException("save file failed. "+outputPath +" <tmp file("+tmpPath+
                                    ")"+(new File(tmpPath).exists()? "" : " not")+" exists>"));
                        }
                    } else {
                        cleanup();
                    }
                    MediaLog.info(TAG, "MediaMuxer stopped:");
                }
                muxerStarted = false;
            } else {
                cleanup();
            }
        }
    }

    /**
     * Used when a source stops or fails before the muxer has started. Once both sources are gone,
     * the never-started muxer is only released, the temp file is deleted and onStopped is sent.
     */
    private synchronized void releaseSource(boolean audio) {
        if (!audio) {
            videoSource = null;
        } else {
            audioSource = null;
        }

        if (videoSource == null && audioSource == null) {
            MediaLog.info(TAG, "softStop release!!!!!!");
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    MediaLog.error(TAG, "failed release muxer", e);
                } finally {
                    muxer = null;
                }
            }
            if (TextUtils.isEmpty(tmpPath)) Logger.logError("test softStop", new RuntimeException("tmp path is null"));
            muxerStarted = false;
            cleanup();
        }
    }

    /**
     * Must run before the muxer starts; returns the muxer's track index, or 0 when there is no
     * muxer.
     */
    private synchronized int addTrack(MediaFormat format) {
        // should be called before muxer.start()
        if (muxerStarted) {
            throw new IllegalStateException("muxer already started");
        }
        final int trackIx = (muxer != null) ? muxer.addTrack(format) : 0;
        MediaLog.info(TAG, "addTrack:trackNum=" + trackCount + ",trackIx=" + trackIx + ",format=" + format);

        return trackIx;
    }

    /**
     * Writes only while the muxer runs and no error has been reported. A timestamp earlier than
     * the track's last one throws from checkTimestamp and is handled in the catch as a write
     * error; a track index that matches neither source is skipped.
     */
    private synchronized void writeSample(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        try {
            if (muxerStarted && muxer != null && !errored) {
                if (checkTimestamp(track, info.presentationTimeUs)) {
                    muxer.writeSampleData(track, buffer, info);
                }

                if (videoSource != null && track == videoSource.getTrackIndex()) {
                    if (firstVideoPts == -1) {
                        firstVideoPts = info.presentationTimeUs;
                        // A track's first sample marks it ready, which unblocks a pending pause
                        // and allows the file to be saved.
                        trackReadyCount++;
                        MediaLog.info(TAG, "first video pts:"+(firstVideoPts/1000));
                    }
                    lastVideoTsUs = info.presentationTimeUs;
                    // Elapsed time is measured from the track's first sample: a pts of 3,500,000
                    // µs after a first pts of 1,000,000 µs gives 2500 ms.
                    long elapsedMs = (info.presentationTimeUs-firstVideoPts)/1000;
                    if (elapsedMs != videoElapsedMs) {
                        videoElapsedMs = elapsedMs;
                        listener.onProgress(elapsedMs, false);
                    }
                } else if (audioSource != null && track == audioSource.getTrackIndex()) {
                    if (firstAudioPts == -1) {
                        firstAudioPts = info.presentationTimeUs;
                        trackReadyCount++;
                        MediaLog.info(TAG, "first audio pts:"+(firstAudioPts/1000));
                    }
                    lastAudioTsUs = info.presentationTimeUs;
                    long elapsedMs = (info.presentationTimeUs-firstAudioPts)/1000;
                    if (elapsedMs != audioElapsedMs) {
                        audioElapsedMs = elapsedMs;
                        listener.onProgress(elapsedMs, true);
                    }
                }

                // Completes a pause that pause() deferred, now that every track has written; this
                // thread already holds the monitor, so the nested synchronized call proceeds.
                if (pausePending && trackReadyCount == trackCount) {
                    pause();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            String msg = "mux error";
            if (videoSource != null && track == videoSource.getTrackIndex()) {
                msg = "video mux error: " + muxerStarted + " " + info.presentationTimeUs
                        + " " + info.flags + " " + lastVideoTsUs;
                Log.i(TAG, msg);
            } else if (audioSource != null && track == audioSource.getTrackIndex()){
                msg = "audio mux error: " + muxerStarted + " " + info.presentationTimeUs
                        + " " + info.flags + " " + lastAudioTsUs;
                Log.i(TAG, msg);
            }
            // muxError is set only when this is the first error, so a write failure that follows a
            // source error does not make the run savable.
            if (!errored) {
                muxError = true;
            }
            reportError(new Exception(msg, e));
        }
    }

    /**
     * Returns false for a track that belongs to neither source and true otherwise. Equal
     * timestamps pass; an earlier one throws.
     */
    private boolean checkTimestamp(int track, long ts) {
        if (videoSource != null && track == videoSource.getTrackIndex()) {
            if (ts < lastVideoTsUs) {
                throw new IllegalArgumentException("timestampUs " + ts + " < lastTimestampUs " + lastVideoTsUs
                        + " for Video track");
            }
        } else if (audioSource != null && track == audioSource.getTrackIndex()) {
            if (ts < lastAudioTsUs) {
                throw new IllegalArgumentException("timestampUs " + ts + " < lastTimestampUs " + lastAudioTsUs
                        + " for Audio track");
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Deletes the temp file and reports the run as stopped without saving it.
     */
    private void cleanup() {
        deleteTmpFile();
        listener.onStopped();
    }

    /**
     * Only the first error is handled. If some track has not yet written a sample, the temp file
     * is deleted, since onSourceStopped could not save it anyway. Otherwise the file is kept so
     * that a run ended by a write failure can still be saved, and an interrupted screen recording
     * is logged with its elapsed time.
     */
    private void reportError(Exception e) {
        if (!errored) {
            errored = true;
            if (trackReadyCount != trackCount) {
                deleteTmpFile();
            } else if (videoSource != null && videoSource instanceof GLScreenEncoder) {
                Logger.logError(new ExceptionUtil.InterruptedException("screen record interrupted by error at "+videoElapsedMs, e));
            }
            listener.onError(e);
        }
    }

    /**
     * onAllEnded fires when as many sources have ended as have started.
     */
    private synchronized void onSourceEnded() {
        endedCount++;
        if (startedCount > 0 && endedCount == startedCount) {
            listener.onAllEnded();
        }
    }

    /**
     * The buffer is returned to its listener after the write attempt, whether or not the sample
     * was written.
     */
    private void writePendingSample(MediaBuffer buffer) {
        writeSample(
                buffer.trackIndex,
                buffer.data, buffer.info);

        buffer.notifyListener();
    }

    /**
     * interface for notify user of events from mediamuxerwrapper
     */
    public interface MediaMuxerListener {
        public void onStarted();
        /**
         * ms is the elapsed time since that track's first written sample.
         */
        public void onProgress(long ms, boolean isAudio);
        public void onError(Exception error);
        /**
         * totalMs is the longer of the video and audio elapsed times.
         */
        public void onSaved(String path, long totalMs);
        public void onStopped();
        public void onPaused();
        public void onResumed();
        public void onAllEnded();
    }

    /**
     * T is inferred as RuntimeException at the call site, so Java's checked-exception rules
     * require no throws clause. The cast is unchecked and erased at run time, so the original
     * exception object is thrown as is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
