/*
 * Rebuilds the sample lists of a broken MP4 recording on a background thread, for one video track
 * and an optional audio track built from the given formats. The worker first tries to take sample
 * tables from the file's own metadata through the extractor. If that yields none, it walks the
 * top-level atoms, skips everything but mdat, and scans the mdat payload sample by sample using
 * each track's sync check. Progress is reported as 0, 10, 15 and 20 during the table stage, then
 * from 20 to 100 in proportion to the file position while scanning. Starting a new repair signals
 * the previous worker to stop.
 */
package com.tordefen.screenrecorder.screen.recorder.media.repair;

import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.extractor.MediaInfoExtractor;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Atom;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.ByteReader;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Mp4Util;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Track;
import com.tordefen.screenrecorder.screen.recorder.media.source.FileSource;
import com.tordefen.screenrecorder.screen.recorder.media.source.SourceException;
import com.tordefen.screenrecorder.screen.recorder.media.track.AacTrack;
import com.tordefen.screenrecorder.screen.recorder.media.track.AvcTrack;
import com.tordefen.screenrecorder.screen.recorder.media.track.BaseTrack;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Repairer {

    private Worker worker;

    /**
     * The Worker constructor opens the file, so an IOException is reported synchronously on the
     * caller's thread, with null tracks and position 0, and no thread is started.
     */
    public void repair(String brokenFile, MediaFormat audioFormat, MediaFormat videoFormat, Listener listener) {
        try {
            if (worker != null) {
                worker.stop();
            }
            worker = new Worker(brokenFile, audioFormat, videoFormat, listener);
            new Thread(worker, "brokenMp4Parse").start();
        } catch (IOException e) {
            if (listener != null)
                listener.onComplete(Repairer.this, e, null, 0);
        }
    }

    /**
     * Only clears the running flag. The atom scan checks it between atoms and between mdat
     * samples, and completion is still reported with whatever samples were collected.
     */
    public void cancel() {
        if (worker != null) {
            worker.stop();
        }
    }

    private class Worker implements Runnable {

        private String path;
        private FileSource dataSource;
        List<BaseTrack> tracks = new ArrayList<>(2);

        /**
         * Holds a 16-byte buffer: an 8-byte standard header followed by an optional 8-byte
         * extended size. headerSize counts the filled bytes, and 0 means the next header has not
         * been read yet.
         */
        private ByteReader headerReader;
        private int headerSize;
        private long atomSize;
        private int atomType;
        /**
         * Volatile because stop is called from another thread while run polls the flag on the
         * worker thread.
         */
        private volatile boolean running = true;
        private Listener listener;

        private int lastProgress = -1;
        /**
         * Despite its name, this holds a file byte offset where sample data starts, taken from the
         * extractor or from the mdat payload start. It is passed to each track as its time offset
         * and to the listener.
         */
        private long duration = 0;

        Worker(String path, MediaFormat audioFormat, MediaFormat videoFormat, Listener listener) throws IOException {
            this.path = path;
            this.dataSource = new FileSource(path);
            this.headerReader = new ByteReader(16);
            this.headerReader.setPosition(0);
            this.headerSize = 0;
            this.listener = listener;
            // The video track is always present and audio only when a format is given.
            // loadSampleTable tells them apart with isAudio.
            tracks.add(new AvcTrack(videoFormat));
            if (audioFormat != null) {
                tracks.add(new AacTrack(audioFormat));
            }
        }

        void stop() {
            this.running = false;
        }

        @Override
        public void run() {
            try {
                notifyProgress(0);
                // The atom scan runs only when no track received a sample table from the metadata.
                if (loadSampleTable(path)) {
                    MediaLog.info("bmp", "got sample table from the broken video.");
                } else {
                    MediaLog.info("bmp", "build sample table from the broken video.");
                    readAtoms();
                }

                // remove those track that has no samples
                for (int i = tracks.size() - 1; i >= 0; i--) {
                    if (tracks.get(i).getSamples().isEmpty()) {
                        tracks.remove(i);
                    }
                }

                if (tracks.isEmpty()) {
                    notifyError(new SourceException("Repair mp4 file error, empty data"));
                } else {
                    notifyError(null);
                }
            } catch (Exception e) {
                // atomType is the last header read, so the message names the atom being parsed
                // when the failure happened. During the table stage it is still 0.
                notifyError(new SourceException("Repair mp4 file error when parsing atom "
                        + atomType + " " + Atom.AtomType.getName(atomType), e));
            } finally {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void notifyError(Exception e) {
            if (listener != null)
                if (e != null) {
                    listener.onComplete(Repairer.this, e, null, 0);
                } else {
                    listener.onComplete(Repairer.this, null, tracks, duration);
                }
        }

        /**
         * Skips repeated values, so consecutive samples that map to the same percentage produce
         * one callback.
         */
        private void notifyProgress(int progress) {
            if (lastProgress != progress) {
                lastProgress = progress;
                if (listener != null)
                    listener.onProgress(Repairer.this, progress);
            }
        }

        private void readAtoms() {
            // Ends at end of file, when readAtomHeader reads nothing, or after stop.
            while (running && readAtomHeader()) {
                readAtom(tracks);
                // Resetting headerSize makes the next readAtomHeader read a fresh 8-byte header
                // instead of reusing the current one.
                headerSize = 0;
            }
        }

        private boolean readAtomHeader() {
            // Read the standard length atom header.
            if (headerSize == 0) {
                if (dataSource.read(headerReader.data, 0, 8) <= 0) {
                    return false;
                }
                headerSize = 8;
                headerReader.setPosition(0);
                atomSize = headerReader.readUnsignedInt();
                atomType = headerReader.readInt();
            }

            // A size of 1 means a 64-bit size follows the type. The reader sits at offset 8 after
            // readInt, so readNonNegativeLong takes the 8 bytes just read. headerSize becomes 16,
            // so a 64-bit size of 1000016 gives a payload of 1000000.
            if (atomSize == 1L) {
                // Read the extended length atom header.
                dataSource.read(headerReader.data, headerSize, 8);
                headerSize += 8;
                atomSize = headerReader.readNonNegativeLong();
            }

            MediaLog.info("bmp", "atom: " + Atom.AtomType.getName(atomType));
            return true;
        }

        private void readAtom(List<BaseTrack> tracks) {
            // atomSize includes the header, so the payload is atomSize minus 8 or 16.
            // A size of 0 means the atom extends to the end of the file.
            long atomPayloadSize = atomSize == 0
                    ? dataSource.getSize() - dataSource.getPosition()
                    : atomSize - headerSize;
            // Only mdat holds sample bytes. Every other atom's payload is skipped.
            if (atomType != Mp4Util.fourCcToInt("mdat")) {
                // skip the other atoms those we do not read
                dataSource.skip(atomPayloadSize);
            } else {
                readMdatSamples(tracks, atomPayloadSize);
            }
        }


        private void readMdatSamples(List<BaseTrack> tracks, long atomPayloadSize) {
            // The source is now at the first mdat payload byte, which becomes both the data start
            // and each track's offset.
            duration = dataSource.getPosition();

            for (BaseTrack track : tracks) {
                track.setTimeOffset(duration);
            }

            // These bytes are peeked, not consumed, so every track's isSyncSample inspects the
            // head of the next sample and the chosen track still reads it from the same position.
            byte[] sampleData = new byte[6];
            long readSize = 0;
            while (running && readSize < atomPayloadSize) {
                MediaLog.info("bmp", "readSize:" + readSize + " atomPayloadSize:" + atomPayloadSize);

                if (listener != null) {
                    notifyProgress((int) (80d * dataSource.getPosition() / this.dataSource.getSize()) + 20);
                }
                if (dataSource.peek(sampleData, 0, sampleData.length) <= 0) {
                    break;
                }
                // Caps a single sample read at the payload left and at 800000 bytes. For example,
                // with 300000 bytes left the limit is 300000.
                int maxReadSize = (int) Math.min(atomPayloadSize - readSize, 800000L);
                boolean finished = true;
                // The first track that recognises the bytes and reads a positive count wins. The
                // loop then breaks, so the next pass peeks afresh.
                for (BaseTrack track : tracks) {
                    if (!track.isSyncSample(sampleData)) {
                        continue;
                    }
                    long bytes = track.readSample(this.dataSource, maxReadSize);
                    if (bytes > 0) {
                        finished = false;
                        readSize += bytes;
                        break;
                    }
                }
                // No track recognised or read the bytes, for example at truncated or unknown data,
                // so scanning of this mdat stops.
                if (finished) {
                    MediaLog.info("bmp", "Reach an unexpected end in " + this.dataSource.getPosition() + "/" + this.dataSource.getSize() + ".");
                    break;
                }
            }
            MediaLog.info("bmp", "Seek to the end of mdat atom.");
            // Seeks to the payload end however far the scan got, so readAtoms continues at the
            // next atom header. duration holds the payload start here.
            dataSource.seek(duration + atomPayloadSize);
            MediaLog.info("bmp", "oooooooooooooooooo");
        }


        /**
         * Returns true when at least one track got a non-empty table. An audio channel count or
         * sample rate that differs from the given format returns false before any table is set.
         * Any exception also returns false, and the finally reports 20 on every exit.
         */
        private boolean loadSampleTable(String path) {
            boolean hasSampleTable = false;
            try {
                MediaInfoExtractor extractor = new MediaInfoExtractor();
                extractor.setDataSource(path);
                BaseTrack audio = null;
                BaseTrack video = null;
                duration = extractor.getDataStartPosition();
                for (BaseTrack track : tracks) {
                    track.setTimeOffset(duration);
                    if (track.isAudio()) {
                        audio = track;
                    } else {
                        video = track;
                    }
                }

                notifyProgress(10);
                if (audio != null) {
                    Track track = extractor.getAudioTrack();
                    if (track != null) {
                        MediaFormat base = audio.getFormat();
                        if (base.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != track.format.channelCount
                                || base.getInteger(MediaFormat.KEY_SAMPLE_RATE) != track.format.sampleRate) {
                            return false;
                        }
                        if (track.sampleTable.sampleCount > 0) {
                            audio.setSampleTable(track.sampleTable);
                            hasSampleTable = true;
                        }
                    }
                }

                notifyProgress(15);

                if (video != null) {
                    Track track = extractor.getVideoTrack();
                    if (track != null) {
                        if (track.sampleTable.sampleCount > 0) {
                            video.setSampleTable(track.sampleTable);
                            hasSampleTable = true;
                        }
                    }
                }

            } catch (Exception e) {
                hasSampleTable = false;
            } finally {
                notifyProgress(20);
            }
            return hasSampleTable;
        }
    }

    /**
     * onComplete receives either an exception with null tracks and 0, or a null exception with the
     * non-empty tracks and the data start offset. Callbacks run on the worker thread, except for
     * the constructor's IOException from repair.
     */
    public interface Listener {
        void onProgress(Repairer repairer, int progress);

        void onComplete(Repairer repairer, Exception exception, List<BaseTrack> tracks, long posBeforeBodyData);
    }
}
