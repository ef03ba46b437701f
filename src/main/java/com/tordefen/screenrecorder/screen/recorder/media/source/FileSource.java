/*
 * Wraps a read-only RandomAccessFile and keeps its own byte position alongside the file pointer,
 * so callers can read, skip, peek without consuming, and seek. The constructor opens the file and
 * records its length once. The track readers use the position and size to work out how many bytes
 * each sample took up and how much data remains. I/O errors are printed rather than thrown. A read
 * that hits end of file or fails returns -1 and sets position to size.
 */
package com.tordefen.screenrecorder.screen.recorder.media.source;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSource {

    private RandomAccessFile file;
    private long position;
    private long size;

    public FileSource(String source) {
        try {
            file = new RandomAccessFile(source, "r");
            position = 0;
            size = file.length();
        } catch (Throwable e) {
            // Any failure while opening, including the checked FileNotFoundException, propagates
            // through sneakyThrow without being declared by the constructor.
            throw sneakyThrow(e);
        }
    }

    private void advancePosition(long read) {
        if (read != -1) {
            position += read;
        }
    }

    public int skip(long n) {
        if (n > 0) {
            try {
                // The cast truncates n to int. skipBytes may skip fewer bytes than asked near end
                // of file, and only the count actually skipped is added to position.
                int skipped = file.skipBytes((int) n);
                if (skipped != -1) {
                    advancePosition(skipped);
                    return skipped;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (n > 0) {
            position = size;
        }
        return -1;
    }

    public int read(byte[] b, int off, int len) {
        try {
            int read = file.read(b, off, len);
            if (read != -1) {
                advancePosition(read);
                return read;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on end of file or on an IOException. Pinning position to size makes callers see
        // the source as exhausted.
        position = size;
        return -1;
    }

    public int peek(byte[] b, int off, int len) {
        try {
            int read = file.read(b, off, len);
            if (read != -1) {
                // Moving the file pointer back to the tracked position leaves the peeked bytes
                // unconsumed, and position itself is never advanced here.
                file.seek(position);
                return read;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void seek(long offset) {
        try {
            file.seek(offset);
            // Position is taken back from the file pointer rather than copied from offset.
            position = file.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long getPosition() {
        return position;
    }

    public long getSize() {
        return size;
    }

    public void close() throws IOException {
        file.close();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
