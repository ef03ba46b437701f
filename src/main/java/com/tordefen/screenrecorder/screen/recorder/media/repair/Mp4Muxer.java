/*
 * Rebuilds a playable MP4 file from the raw sample data of an unfinalized recording and track
 * tables that were collected earlier. start hands the work to a MuxTask on its own thread. Its run
 * method evens out the audio and video durations, then writes three boxes in order: ftyp, a moov
 * box built from each BaseTrack's tables, and an mdat box holding the bytes copied from the
 * original file after videoLength. Every box goes through beginBox and endBox, which share a stack
 * of open box start positions, so each begin needs exactly one end in nesting order. Chunk offset
 * tables are reserved while moov is written and filled once the start of mdat is known.
 */
package com.tordefen.screenrecorder.screen.recorder.media.repair;

import com.tordefen.screenrecorder.screen.recorder.media.source.FileSource;
import com.tordefen.screenrecorder.screen.recorder.media.track.BaseTrack;
import com.tordefen.screenrecorder.screen.recorder.media.util.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Class which repairs an unfinalized encoded video and creates a properly playable version.
 */
class Mp4Muxer {


    /**
     * The task started most recently; start replaces it, so stop and a later start only signal
     * this one.
     */
    private MuxTask task;

    /**
     * Callbacks normally arrive on the "mp4mux" thread; onFinished for a constructor failure runs
     * on the thread that called start.
     */
    public interface MuxListener {
        void onProgress(Mp4Muxer muxer, int percent);

        /**
         * exception is null when every write step finished without throwing.
         */
        void onFinished(Mp4Muxer muxer, Exception exception);
    }

    /**
     * Starts muxing the given tracks into a new file on a background thread, cancelling any running task.
     *
     * @param tracks      the tracks to write into the output file
     * @param metadata    key/value pairs written into the meta box, may be null
     * @param dataPath    the path of the original unfinalized file
     * @param videoLength the position in the original file to seek to before reading sample data
     * @param fileOut     the path to write the final video to
     * @param listener    receives progress and completion, may be null
     */
    public void start(List<BaseTrack> tracks, Map<String, String> metadata, String dataPath, long videoLength, String fileOut, MuxListener listener) {
        // The MuxTask constructor opens and seeks the source, so an unreadable file fails here and
        // is reported at once instead of through the worker thread.
        try {
            // Cancelling only clears the old task's running flag. Its thread keeps going until it
            // next checks that flag inside writeMdat, so the old and new tasks can briefly run
            // together.
            if (task != null) {
                task.cancel();
            }
            task = new MuxTask(tracks, metadata, dataPath, videoLength, fileOut, listener);
            new Thread(task, "mp4mux").start();
        } catch (IOException e) {
            if (listener != null) {
                listener.onFinished(Mp4Muxer.this, e);
            }
        }
    }

    /**
     * Sends the same signal as the cancel in start; the task field is kept, so calling stop twice
     * just clears an already cleared flag.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Holds all state for one mux run; a new instance is created per start, so two runs never
     * share offsets, counters or the box stack.
     */
    private class MuxTask implements Runnable {
        /**
         * Written by cancel on the caller's thread and read by the worker inside writeMdat;
         * volatile makes the change visible across threads.
         */
        volatile boolean running = true;

        /**
         * Positioned at videoLength by the constructor. writeMdat copies everything from there to
         * the end, and computeWorkTotal measures that same remaining range.
         */
        FileSource dataSource;

        List<BaseTrack> tracks;
        Map<String, String> metadata;

        String outputPath;

        MuxListener listener;

        /**
         * workDone counts finished steps, and reportProgress turns it into a percent of workTotal,
         * which is fixed before writing starts.
         */
        private int workDone = 0;
        private int workTotal = 0;

        /**
         * File positions of each track's reserved stco entries. writeStco adds them in track order
         * and patchChunkOffsets reads them back by index, so entry i must belong to tracks.get(i).
         */
        private List<Long> chunkOffsets = new ArrayList<>(2);

        // start positions of the boxes that are still open
        private Stack<Long> boxStack = new Stack<>();

        /**
         * Throws IOException if the source cannot be opened or seeked. In that case no thread is
         * started for this task.
         */
        MuxTask(List<BaseTrack> tracks, Map<String, String> metadata, String dataPath, long videoLength, String outputPath, MuxListener listener) throws IOException {
            dataSource = new FileSource(dataPath);
            dataSource.seek(videoLength);
            this.tracks = tracks;
            this.metadata = metadata;
            this.outputPath = outputPath;
            this.listener = listener;
        }

        void cancel() {
            running = false;
        }

        /**
         * Failures are swallowed because this runs in run's finally block, where the result of the
         * mux is already decided.
         */
        private void closeDataSource() {
            try {
                dataSource.close();
            } catch (Exception ignored) {
            }
        }


        /**
         * If the list has more than one track of a kind, the last one wins. When audio outlasts
         * video and the video has at least two samples, the video stts is rewritten as two
         * entries. Example: audio lasts 10,000,000 us, video has 301 samples at timescale 90000.
         * Then 10,000,000 / 300 = 33333 us; times 90000 gives 2,999,970,000; adding 500,000 and
         * dividing by 1,000,000 gives 3000 ticks for each of the other 300 samples.
         */
        private void equalizeDurations() {
            BaseTrack audioTrack = null, videoTrack = null;
            for (BaseTrack track : tracks) {
                if (!track.isAudio()) {
                    videoTrack = track;
                } else {
                    audioTrack = track;
                }
            }
            if (videoTrack != null && audioTrack != null) {
                long videoDurationUs = videoTrack.getLastSampleTime();
                long audioDurationUs = audioTrack.getLastSampleTime();
                if (audioDurationUs > videoDurationUs && videoTrack.getSamples().size() > 1) {
                    // video is shorter than audio: spread its samples evenly over the audio duration.
                    int videoSampleCount = videoTrack.getSamples().size();
                    videoTrack.getSampleDeltas().clear();
                    videoTrack.getSampleDeltas().add(new int[]{1, 0}); // the first sample gets a delta of 0
                    videoTrack.getSampleDeltas().add(new int[]{videoSampleCount - 1,
                            (int) ((audioDurationUs / (videoSampleCount - 1) * videoTrack.getTimescale() + 500000) / 1000000) // rounding division
                    });
                    // Raising the last sample time makes tkhd, mdhd and mvhd report the audio
                    // length for the video track as well.
                    videoTrack.setLastSampleTime(audioDurationUs);
                }
            }
        }

        /**
         * Example: two tracks and about 5 MB left in the source give roughly 8 + 5 = 13 steps.
         * writeMdat adds one step per 1 MB block it copies.
         */
        private void computeWorkTotal() {
            workTotal = (int) (tracks.size() * 4   // up to 4 progress steps for the tables of each track
                    + Math.ceil((dataSource.getSize() - dataSource.getPosition()) / (1024 * 1024))); // 1 item of work for each 1MB of data source size
        }

        @Override
        public void run() {

            RandomAccessFile out = null;
            Exception error = null;

            try {
                // Durations must be fixed before any header is written, because tkhd, mdhd, mvhd
                // and stts all read them.
                equalizeDurations();
                computeWorkTotal();
                // Any existing file or directory at the output path is removed first. Opening a
                // RandomAccessFile in "rw" mode does not truncate, so stale bytes would otherwise
                // remain past the new end.
                FileHelper.deleteRecursively(new File(outputPath));
                out = new RandomAccessFile(outputPath, "rw");

                // write ftyp box
                writeFtyp(out);

                // write moov box
                writeMoov(out, tracks, metadata);

                // write mdat box
                writeMdat(out, dataSource);

            } catch (Exception e) {
                // The first exception stops the remaining steps and is passed on to onFinished.
                error = e;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                    }
                }
                // Output and source are closed before the listener hears the result, so a listener
                // may open the new file right away.
                closeDataSource();
                if (listener != null) {
                    listener.onFinished(Mp4Muxer.this, error);
                }
            }
        }

        /**
         * The box is always 24 bytes: an 8-byte header followed by four 4-byte fields.
         */
        private void writeFtyp(RandomAccessFile out) throws IOException {
            beginBox(out, "ftyp");
            out.writeBytes("mp42"); // major brand
            out.writeInt(0x00000000); // minor
            out.writeBytes("isom"); // compatible brands (isom)
            out.writeBytes("mp42"); // compatible brands (mp42)
            endBox(out);
        }

        /**
         * The movie duration is the longest last sample time of any track. Track IDs are numbered
         * from 1 in list order. patchChunkOffsets runs after the last trak and before moov closes;
         * at that point the file pointer sits exactly where the mdat header will begin.
         */
        private void writeMoov(RandomAccessFile out, List<BaseTrack> tracks, Map<String, String> metadata) throws IOException {
            beginBox(out, "moov");
            // get duration
            long durationUs = 0;
            for (BaseTrack track : tracks) {
                durationUs = track.getLastSampleTime() > durationUs ? track.getLastSampleTime() : durationUs;
            }
            writeMeta(out, metadata);
            writeMvhd(out, durationUs, tracks);
            for (int i = 0; i < tracks.size(); i++) {
                writeTrak(out, i + 1, tracks.get(i));
            }
            // This call must follow every writeTrak so that all reserved positions exist. It
            // returns the pointer to the same spot, so endBox measures moov correctly.
            patchChunkOffsets(out, tracks);
            endBox(out);
        }

        /**
         * Null or empty metadata writes nothing, so the moov box then has no meta box at all.
         */
        private void writeMeta(RandomAccessFile out, Map<String, String> metadata) throws IOException {
            if (metadata == null || metadata.isEmpty()) return;
            beginBox(out, "meta");
            writeHdlr(out);
            writeKeys(out, metadata);
            writeIlst(out, metadata);
            endBox(out);
        }

        /**
         * The mdta handler type marks this meta box as holding keyed metadata, which is read
         * through the keys and ilst boxes that follow.
         */
        private void writeHdlr(RandomAccessFile out) throws IOException {
            beginBox(out, "hdlr");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(0x00000000); // component type(not used)
            out.writeBytes("mdta"); // Media metadata handler
            out.writeInt(0x00000000);
            out.writeInt(0x00000000);
            out.writeInt(0x00000000);
            out.write(0x00); // name
            endBox(out);
        }

        /**
         * Each key becomes its own mdta box inside keys. The entry count written first matches the
         * number of boxes, because both come from the same map.
         */
        private void writeKeys(RandomAccessFile out, Map<String, String> metadata) throws IOException {
            beginBox(out, "keys");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(metadata.size());
            for (String key : metadata.keySet()) {
                beginBox(out, "mdta");
                out.writeBytes(key);
                endBox(out);
            }
            endBox(out);
        }

        /**
         * Each item's box type is a 1-based index into keys rather than four letters. For that
         * reason its header is pushed by hand instead of through beginBox, which takes a string;
         * endBox still closes it. Values are paired with keys only by position, so keySet and
         * values must visit the map in the same order.
         */
        private void writeIlst(RandomAccessFile out, Map<String, String> metadata) throws IOException {
            beginBox(out, "ilst");
            int keyIndex = 1;
            for (String value : metadata.values()) {
                boxStack.push(out.getFilePointer());
                out.writeInt(0x00000000); // boxLength
                out.writeInt(keyIndex++); // 1-based key index as box type
                beginBox(out, "data");
                // Flags value 1 marks the payload as UTF-8 text, which matches the encoding used
                // below.
                out.writeInt(0x00000001); // version and flags
                out.writeInt(0x00000000); // reserved
                // The value bytes have no terminator or length prefix; the data box size written
                // by endBox tells readers where they end.
                out.write(value.getBytes(StandardCharsets.UTF_8));
                endBox(out);
                endBox(out);
            }
            endBox(out);
        }

        /**
         * With a timescale of 1000 the duration is in milliseconds, rounded half up. Example:
         * 1,234,567 us gives (1,234,567,000 + 500,000) / 1,000,000 = 1235.067, which truncates to
         * 1235.
         */
        private void writeMvhd(RandomAccessFile out, long durationUs, List<BaseTrack> tracks) throws IOException {
            int creationDate = (int) (System.currentTimeMillis() / 1000);
            beginBox(out, "mvhd");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(creationDate); // creation date
            out.writeInt(creationDate); // modification date
            out.writeInt(1000); // timescale
            out.writeInt((int) ((durationUs * 1000 + 500000.0) / 1000000.0)); // duration in timescale units
            out.writeInt(0x00010000); // preferred rate
            out.writeShort(0x0100); // preferred volume
            out.writeShort(0x0000); // reserved;
            out.writeInt(0x00000000); // 8-byte reserved
            out.writeInt(0x00000000);
            writeMatrix(out, 0); // display matrix
            out.writeInt(0x00000000); // preview time
            out.writeInt(0x00000000); // preview duration
            out.writeInt(0x00000000); // poster time
            out.writeInt(0x00000000); // selection time
            out.writeInt(0x00000000); // selection duration
            out.writeInt(0x00000000); // current time
            // This is one past the IDs 1..n that writeMoov hands to the tracks.
            out.writeInt(tracks.size() + 1); // next track ID
            endBox(out);
        }

        /**
         * The trak, mdia and minf boxes nest in that order and are closed in reverse. The media
         * header type, smhd or vmhd, follows the track kind.
         */
        private void writeTrak(RandomAccessFile out, int trackId, BaseTrack track) throws IOException {
            int creationDate = (int) (System.currentTimeMillis() / 1000);
            beginBox(out, "trak");
            writeTkhd(out, creationDate, trackId, track);
            beginBox(out, "mdia");
            writeMdhd(out, creationDate, track);
            writeMediaHandler(out, track);
            beginBox(out, "minf");
            if (track.isAudio()) {
                writeSmhd(out);
            } else {
                writeVmhd(out);
            }
            writeDinf(out);
            writeStbl(out, track);
            endBox(out); // minf box
            endBox(out); // mdia box
            endBox(out); // trak box
        }

        /**
         * Flags 7 mark the track as enabled, in the movie and in the preview. Duration uses mvhd's
         * timescale of 1000. Width and height are 16.16 fixed point; for example 1280 becomes
         * 0x05000000.
         */
        private void writeTkhd(RandomAccessFile out, int creationDate, int trackId, BaseTrack track) throws IOException {
            beginBox(out, "tkhd");
            out.writeInt(0x00000007); // version and flags
            out.writeInt(creationDate); // creation date
            out.writeInt(creationDate); // modification date
            out.writeInt(trackId); // track ID
            out.writeInt(0x00000000); // reserved
            out.writeInt((int) ((track.getLastSampleTime() * 1000 + 500000.0) / 1000000.0)); // duration in timescale units
            out.writeInt(0x00000000); // reserved
            out.writeInt(0x00000000);
            out.writeShort(0x0000); // layer
            out.writeShort(0x0000); // alternate group
            out.writeShort(track.isAudio() ? 0x0100 : 0x0000); // volume
            out.writeShort(0x0000); // reserved
            writeMatrix(out, 0); // matrix
            if (track.isAudio()) {
                out.writeInt(0x00000000);
                out.writeInt(0x00000000);
            } else {
                out.writeInt(track.getWidth() << 16);
                out.writeInt(track.getHeight() << 16);
            }
            endBox(out);
        }

        /**
         * Duration is in the track's own timescale. Example: 2,000,000 us at 44100 gives
         * (88,200,000,000 + 500,000) / 1,000,000 = 88200.5, which truncates to 88200.
         */
        private void writeMdhd(RandomAccessFile out, int creationDate, BaseTrack track) throws IOException {
            long trackDurationUs = track.getLastSampleTime();
            beginBox(out, "mdhd");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(creationDate); // creation date
            out.writeInt(creationDate); // modification date
            out.writeInt(track.getTimescale()); // timescale
            out.writeInt((int) ((trackDurationUs * track.getTimescale() + 500000.0) / 1000000.0)); // duration in timescale units
            out.writeShort(0x0000); // language
            out.writeShort(0x0000); // quality
            endBox(out);
        }

        /**
         * The sub-type soun or vide tells players which kind of media the track holds. The name
         * has no length prefix and ends where the box ends.
         */
        private void writeMediaHandler(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "hdlr");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(0x00000000); // component type
            out.writeBytes(track.isAudio() ? "soun" : "vide"); // component sub-type
            out.writeInt(0x00000000); // manufacturer
            out.writeInt(0x00000000); // component flags
            out.writeInt(0x00000000); // component flags mask
            out.writeBytes(track.isAudio() ? "SoundHandle\n" : "VideoHandle\n"); // component name
            endBox(out);
        }

        /**
         * Sound media header with a centered balance of 0.
         */
        private void writeSmhd(RandomAccessFile out) throws IOException {
            beginBox(out, "smhd");
            out.writeInt(0x00000000); // version and flags
            out.writeShort(0x0000); // balance
            out.writeShort(0x0000); // reserved
            endBox(out);
        }

        /**
         * The standard requires flags value 1 in vmhd; graphics mode 0 means copy.
         */
        private void writeVmhd(RandomAccessFile out) throws IOException {
            beginBox(out, "vmhd");
            out.writeInt(0x00000001); // version and flags
            out.writeShort(0x0000); // graphics mode
            out.writeShort(0x0000); // red color
            out.writeShort(0x0000); // green color
            out.writeShort(0x0000); // blue color
            endBox(out);
        }

        /**
         * A single url entry with flag 1 states that the media data lives in this same file, so no
         * location string follows.
         */
        private void writeDinf(RandomAccessFile out) throws IOException {
            beginBox(out, "dinf");
            beginBox(out, "dref");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(1); // number of entries

            // url box
            beginBox(out, "url ");
            out.writeInt(0x1); // version and flags
            endBox(out); // url box

            endBox(out); // dref box
            endBox(out); // dinf box
        }

        /**
         * Tables are written in the order stsd, stts, stss, stsz, stsc, stco. Audio gets no stss,
         * which readers take to mean every sample is a sync sample.
         */
        private void writeStbl(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "stbl");

            // stsd box
            beginBox(out, "stsd");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(1); // number of descriptions
            if (track.isAudio()) {
                writeMp4a(out, track);
            } else {
                writeAvc1(out, track);
            }
            endBox(out);

            writeStts(out, track);
            if (!track.isAudio()) {
                writeStss(out, track);
            }
            writeStsz(out, track);
            writeStsc(out, track);
            writeStco(out, track);

            endBox(out);
        }

        /**
         * This only reserves space: one 4-byte entry per sample, since stsc puts each sample in
         * its own chunk. The position of the first entry is recorded for patchChunkOffsets.
         * Seeking past the current end does not grow the file until a later write lands beyond it,
         * and endBox still counts the gap in the box size.
         */
        private void writeStco(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "stco");
            out.writeInt(0x00000000);
            List<BaseTrack.Sample> samples = track.getSamples();
            out.writeInt(samples.size());
            long position = out.getFilePointer();
            chunkOffsets.add(position);
            // advance position to be after chunk offset numbers.
            out.seek(position + samples.size() * 4);
            endBox(out);
        }

        /**
         * For each track, this seeks to its reserved area and fills one 32-bit big-endian entry
         * per sample. Each entry is the sample's timeUs field plus mdatDataStart, cast to int.
         */
        private void patchChunkOffsets(RandomAccessFile out, List<BaseTrack> tracks) throws IOException {
            long currentPosition = out.getFilePointer();
            long mdatDataStart = currentPosition + 8; // write the offsets relative to the first byte after mdat box header
            byte[] intBuffer = null;
            for (int i = 0; i < tracks.size(); i++) {
                out.seek(chunkOffsets.get(i));
                List<BaseTrack.Sample> samples = tracks.get(i).getSamples();
                if (intBuffer == null || intBuffer.length < samples.size() * 4) {
                    intBuffer = new byte[samples.size() * 4];
                }
                for (int j = 0; j < samples.size(); j++) {
                    writeIntBigEndian((int) (samples.get(j).timeUs + mdatDataStart), intBuffer, j * 4);
                }
                out.write(intBuffer);
            }
            // return to current position
            out.seek(currentPosition);
            chunkOffsets.clear();
            // Counts one progress step per track, which is the last of the up to four steps per
            // track.
            workDone += tracks.size();
            reportProgress();
        }

        /**
         * A single entry states that every chunk, from chunk 1 on, holds one sample using
         * description 1. The chunk count therefore equals the sample count, which is what stco
         * reserves for.
         */
        private void writeStsc(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "stsc");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(1); // number of entries (1)
            // first chunk
            out.writeInt(1); // first chunk number
            out.writeInt(1); // samples per chunk
            out.writeInt(1); // sample description index
            endBox(out);
        }

        /**
         * A default size of 0 forces a per-sample size table. The sizes are packed into one buffer
         * and written with a single call.
         */
        private void writeStsz(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "stsz");
            out.writeInt(0x00000000); // version and flags
            out.writeInt(0x00000000); // default size if all samples are same size, 0 otherwise
            List<BaseTrack.Sample> samples = track.getSamples();
            out.writeInt(samples.size());
            byte[] intBuffer = new byte[samples.size() * 4];
            for (int i = 0; i < samples.size(); i++) {
                writeIntBigEndian(samples.get(i).size, intBuffer, i * 4);
            }
            out.write(intBuffer);
            endBox(out);
            workDone++;
            reportProgress();
        }

        /**
         * Throws when fewer than 4 bytes remain after pos. Example: 0x01020304 is stored as 01 02
         * 03 04, the same byte order RandomAccessFile.writeInt uses.
         */
        void writeIntBigEndian(int value, byte[] data, int pos) {
            if (data.length - pos < 4) {
                throw new IllegalArgumentException("data.length < 4");
            }
            data[pos] = (byte) ((value & 0xff000000) >> 24);
            data[pos + 1] = (byte) ((value & 0x00ff0000) >> 16);
            data[pos + 2] = (byte) ((value & 0x0000ff00) >> 8);
            data[pos + 3] = (byte) (value & 0x000000ff);
        }

        /**
         * Sample numbers are written unchanged, so getSyncSampleNumbers must supply the 1-based
         * numbering that stss uses.
         */
        private void writeStss(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "stss");
            out.writeInt(0x00000000); // version and flags

            List<Integer> sampleNumbers = track.getSyncSampleNumbers();
            out.writeInt(sampleNumbers.size());
            byte[] intBuffer = new byte[sampleNumbers.size() * 4];
            for (int i = 0; i < sampleNumbers.size(); i++) {
                writeIntBigEndian(sampleNumbers.get(i), intBuffer, i * 4);
            }
            out.write(intBuffer);
            endBox(out);
            workDone++;
            reportProgress();
        }

        /**
         * Each entry is a pair of sample count and delta, taken unchanged from the track, so the
         * rewrite done by equalizeDurations appears here.
         */
        private void writeStts(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "stts");
            out.writeInt(0x00000000); // version and flags

            List<int[]> sampleDeltas = track.getSampleDeltas();
            out.writeInt(sampleDeltas.size());
            byte[] intBuffer = new byte[sampleDeltas.size() * 4 * 2];
            for (int i = 0; i < sampleDeltas.size(); i++) {
                writeIntBigEndian(sampleDeltas.get(i)[0], intBuffer, i * 8);
                writeIntBigEndian(sampleDeltas.get(i)[1], intBuffer, i * 8 + 4);
            }
            out.write(intBuffer);
            endBox(out);
            workDone++;
            reportProgress();
        }

        /**
         * The sample rate is 16.16 fixed point, so 44100 becomes 44100 << 16. Rates must stay
         * below 65536 to fit the 16-bit integer part. Sample size is fixed at 16 bits.
         */
        private void writeMp4a(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "mp4a");

            out.writeInt(0x00000000); // reserved
            out.writeShort(0x0000); // reserved
            out.writeShort(0x0001); // data reference index
            out.writeInt(0x00000000); // reserved
            out.writeInt(0x00000000);
            out.writeShort(track.getChannelCount());
            out.writeShort(16); // sample size
            out.writeShort(0x0000); // pre-defined
            out.writeShort(0x0000); // reserved
            out.writeInt(track.getSampleRate() << 16);

            writeEsds(out, track);

            endBox(out);
        }

        /**
         * The descriptor lengths follow from the bytes after each length byte. The ES descriptor
         * holds 3 bytes, a 15-byte decoder config, 2 + esdsSize bytes of decoder info and a 3-byte
         * tail, which totals 23 + esdsSize. Each length is a single byte, so these sizes fit only
         * while 23 + esdsSize stays below 128.
         */
        private void writeEsds(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "esds");

            byte[] esdsData = track.getCodecSpecificData();
            int esdsSize = track.getCodecSpecificSize();
            out.writeInt(0x00000000); // version and flags

            out.writeByte(0x03); // ES Descriptor tag
            out.writeByte(23 + esdsSize);
            out.writeShort(0x0000); // ES ID
            out.writeByte(0x00); // stream priority

            out.writeByte(0x04); // DecoderConfigDescriptor tag
            out.writeByte(15 + esdsSize);
            out.writeByte(0x40); // object type indicator(MPEG4 Audio)
            out.writeByte(0x15); // stream type and flags
            out.writeShort(0x0003); // buffer size
            out.writeByte(0x00);
            out.writeInt(96000); // max bitrate
            out.writeInt(96000); // average bitrate

            out.writeByte(0x05); // DecoderSpecificInfo tag
            out.writeByte(esdsSize);
            out.write(esdsData, 0, esdsSize);

            byte[] tail = {
                    0x06, // SLConfigDescriptor tag
                    0x01,
                    0x02
            };
            out.write(tail, 0, tail.length);
            endBox(out);
        }

        /**
         * Width and height are written as 16-bit values here. 0x00480000 is 72 dpi in 16.16 fixed
         * point. The compression name field is a zero length byte followed by padding spaces, and
         * depth 0x0018 means 24-bit color.
         */
        private void writeAvc1(RandomAccessFile out, BaseTrack track) throws IOException {
            beginBox(out, "avc1");

            out.writeInt(0x00000000); // reserved
            out.writeShort(0x0000); // reserved
            out.writeShort(0x0001); // data reference index
            out.writeShort(0x0000); // pre-defined
            out.writeShort(0x0000); // reserved

            out.writeInt(0x00000000); // pre-defined
            out.writeInt(0x00000000);
            out.writeInt(0x00000000);

            out.writeShort(track.getWidth());
            out.writeShort(track.getHeight());

            out.writeInt(0x00480000); // horizontal resolution
            out.writeInt(0x00480000); // vertical resolution

            out.writeInt(0x00000000); // reserved
            out.writeShort(0x0001); // frame count
            out.writeByte(0x00); // compression name length (0)
            out.writeBytes("                               "); // compression name
            out.writeShort(0x0018); // compression depth
            out.writeShort(0xFFFF); // pre-defined

            writeAvcC(out, track);

            // The pasp box declares a pixel aspect ratio of 1:1, meaning square pixels.
            beginBox(out, "pasp");
            out.writeInt(0x00010000); // h spacing
            out.writeInt(0x00010000); // v spacing
            endBox(out); // pasp

            endBox(out); // avc1
        }

        /**
         * In an avcC record, the low two bits of byte 4 hold the NAL length size minus one.
         * Setting them to 3 declares 4-byte length prefixes. The array returned by the track is
         * changed in place before it is written.
         */
        private void writeAvcC(RandomAccessFile out, BaseTrack track) throws IOException {
            byte[] avccData = track.getCodecSpecificData();
            int avccSize = track.getCodecSpecificSize();
            // set NAL Unit length to 4
            avccData[4] &= 0xFC;
            avccData[4] |= 0x03;
            beginBox(out, "avcC");
            out.write(avccData, 0, avccSize);
            endBox(out);
        }

        /**
         * Copies in 1 MB blocks and reports one progress step per block. The loop ends when read
         * returns 0 or less. The cancel flag is checked after each block is read and before it is
         * written.
         */
        private void writeMdat(RandomAccessFile out, FileSource source) throws IOException {
            int bytesRead;
            beginBox(out, "mdat");

            byte[] buf = new byte[1024 * 1024];
            while ((bytesRead = source.read(buf, 0, buf.length)) > 0) {
                if (!running) {
                    return;
                }
                out.write(buf, 0, bytesRead);
                workDone++;
                reportProgress();
            }
            endBox(out);
        }

        // Remembers where the box starts and writes a size placeholder and the box type;
        // endBox fills in the real size.
        private void beginBox(RandomAccessFile out, String boxType) throws IOException {
            // The box type must be exactly four ASCII characters, because writeBytes keeps only
            // the low byte of each char.
            MediaLog.info("mw", "beginBox " + boxType);
            boxStack.push(out.getFilePointer());
            out.writeInt(0x00000000); // boxLength
            out.writeBytes(boxType); // boxType
        }

        /**
         * The size counts from the box start, including its 8-byte header, up to the current
         * pointer. An empty stack makes this a no-op. Example: a box begun at 100 with the pointer
         * now at 124 gets 24 written at 100, and the pointer returns to 124.
         */
        private void endBox(RandomAccessFile out) throws IOException {
            if (boxStack.isEmpty()) return;
            long position = out.getFilePointer();
            long chunkBoxStart = boxStack.pop();
            out.seek(chunkBoxStart);
            out.writeInt((int) (position - chunkBoxStart)); // box length
            out.seek(position);
        }

        /**
         * Writes the 3x3 matrix row by row as a, b, u / c, d, v / x, y, w. a, b, c, d, x and y are
         * 16.16 fixed point, while u, v and w are 2.30, so 0x40000000 is 1.0. Only rotation 0 is
         * used in this class; any angle outside 0, 90, 180 and 270 throws.
         */
        private void writeMatrix(RandomAccessFile out, int rotation) throws IOException {
            int a, b, c, d, u, v, x, y, w;
            switch (rotation) {
                case 0:
                    a = 0x00010000;
                    b = 0;
                    u = 0;
                    c = 0;
                    d = 0x00010000;
                    v = 0;
                    x = 0;
                    y = 0;
                    w = 0x40000000;
                    break;
                case 90:
                    a = 0;
                    b = 0x00010000;
                    u = 0;
                    c = 0xFFFF0000;
                    d = 0;
                    v = 0;
                    x = 0;
                    y = 0;
                    w = 0x40000000;
                    break;
                case 180:
                    a = 0xFFFF0000;
                    b = 0;
                    u = 0;
                    c = 0;
                    d = 0xFFFF0000;
                    v = 0;
                    x = 0;
                    y = 0;
                    w = 0x40000000;
                    break;
                case 270:
                    a = 0;
                    b = 0xFFFF0000;
                    u = 0;
                    c = 0x00010000;
                    d = 0;
                    v = 0;
                    x = 0;
                    y = 0;
                    w = 0x40000000;
                    break;
                default:
                    throw new IOException("Should never reach this unknown rotation");
            }
            out.writeInt(a);
            out.writeInt(b);
            out.writeInt(u);
            out.writeInt(c);
            out.writeInt(d);
            out.writeInt(v);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(w);
        }

        /**
         * Example: 5 of 13 steps gives 500 / 13 = 38 percent. The result is capped at 100 in case
         * more steps finish than were estimated.
         */
        private void reportProgress() {
            if (listener != null) {
                listener.onProgress(Mp4Muxer.this, Math.min(workDone * 100 / workTotal, 100));
            }
        }
    }

}
