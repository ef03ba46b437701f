/*
 * Stores a text description inside an existing file by appending a trailer at its end. The trailer
 * holds the UTF-8 bytes, then their length as a 4-byte big-endian int, then a fixed 4-byte magic
 * int. readDescription finds the trailer by reading backwards from the file end, and
 * clearDescription locates it the same way. All three public methods wrap any failure, including
 * checked IOExceptions, and rethrow it unchanged through sneakyThrow.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * 写入数据格式:文件尾部（描述内容 + 描述内容的长度 + 验证码)
 */
public class FileDecorator {

    /**
     * Example: appending "abc" to a 1000-byte file writes the text at bytes 1000–1002, the length
     * 3 at 1003–1006 and the magic at 1007–1010, giving an 1011-byte file. A null or empty
     * description only logs a warning. clearDescription does not shrink the file, so with
     * overwrite set the new trailer still goes after the old one. readDescription then finds the
     * new one, because it reads only the last bytes.
     */
    public static void appendDescription(File raw, String description, boolean overwrite) {

        try {

            // These checks run inside the try block, so the exceptions they throw leave through
            // sneakyThrow unchanged.
            if (raw == null || !raw.exists()) {

                throw new IllegalArgumentException("File is not exist");
            }

            if (!raw.canRead() || !raw.canWrite()) {

                throw new IllegalStateException("Permission denied when writing file");
            }

            if (!TextUtils.isEmpty(description)) {

                byte[] descBytes = null;

                try {

                    descBytes = description.getBytes("UTF-8");

                } catch (UnsupportedEncodingException e) {

                }

                RandomAccessFile sink = new RandomAccessFile(raw, "rw");
                try {

                if (overwrite) {

                    // The sink is passed with closeAfter false so it stays open for the append
                    // that follows. On a file shorter than 4 bytes, the seek inside
                    // clearDescription throws and the whole append fails.
                    clearDescription(raw, sink, false);
                }

                int lenBytes = descBytes.length;

                // 文件大小
                final long intactFileLength = raw.length();

                // 将写入指针移到文件尾部
                sink.seek(intactFileLength);

                // write content
                sink.write(descBytes);

                // write content length
                sink.writeInt(lenBytes);

                // write content identify
                sink.writeInt(FILE_MAGIC);

                } finally {
                    closeQuietly(sink);
                }

            } else {

                MediaLog.warn("AcmeFileDecorater", "'Description' is empty, have not append any thing to file");
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null when the magic is absent or the stored length does not fit. Example: for a
     * 100-byte file with a stored length of 12, the magic is at bytes 96–99, the length at 92–95
     * and the text at 80–91.
     */
    public static String readDescription(File raw) {

        try {

            if (raw == null || !raw.exists()) {

                throw new IllegalArgumentException("file is not exist");
            }

            if (!raw.canRead()) {

                throw new IllegalStateException("Permission denied when reading file");
            }


            RandomAccessFile stream = new RandomAccessFile(raw, "r");
            try {

            /* 指针移动到文件的末尾 */
            long fileSize = raw.length();
            // A file shorter than 4 bytes makes this seek negative; RandomAccessFile throws an
            // IOException, which is rethrown unchecked.
            stream.seek(fileSize - 4);
            /* identify */
            int magic = stream.readInt();

            if (magic != FILE_MAGIC) {

                MediaLog.warn("AcmeFileDecorater", "This file is either not Acme File or have not description info");

                closeQuietly(stream);

                return null;

            } else {
                /* reading description content length */
                stream.seek(fileSize - 8);
                int contentLength = stream.readInt();

                // The text must fit in front of the 8-byte tail, which keeps the seek to its start
                // non-negative.
                if (contentLength < 0 || contentLength > fileSize - 8) {

                    MediaLog.warn("AcmeFileDecorater", "Description length is out of range: " + contentLength);

                    closeQuietly(stream);

                    return null;
                }

                stream.seek(fileSize - 8 - contentLength);
                byte[] content = new byte[contentLength];
                stream.read(content);

                closeQuietly(stream);

                // Decoded with the same charset that appendDescription encodes with.
                return new String(content, "UTF-8");
            }
            } finally {
                closeQuietly(stream);
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Expects sink opened read-write on target. Checks magic and count as readDescription does,
     * then writes a zero at the first description byte without changing the file length. sink
     * is closed only on that path and only when closeAfter is set.
     */
    public static void clearDescription(File target, RandomAccessFile sink, boolean closeAfter) {
        try {
            if (target == null || !target.exists()) {

                throw new IllegalArgumentException("file is not exist");
            }

            if (!target.canRead()) {

                throw new IllegalStateException("Permission denied when writing file");
            }

            final long fileSize = target.length();

            // As in readDescription, a file shorter than 4 bytes makes this seek throw.
            sink.seek(fileSize - 4);
            /* identify */
            int magic = sink.readInt();

            if (magic != FILE_MAGIC) {

                MediaLog.warn("AcmeFileDecorater", "Don't detect Acme file description data, nothing need to clear.");

            } else {
                /* reading description content length */
                sink.seek(fileSize - 8);
                int contentLength = sink.readInt();

                // Uses the same bound as readDescription. Returning here leaves the sink open even
                // when closeAfter is set.
                if (contentLength < 0 || contentLength > fileSize - 8) {

                    MediaLog.warn("AcmeFileDecorater", "Description length is out of range, nothing need to clear.");

                    return;
                }

                sink.seek(fileSize - 8 - contentLength);

                sink.writeByte(0);

                if (closeAfter) {
                    closeQuietly(sink);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Close failures are printed rather than thrown, so a close inside finally cannot replace an
     * exception already on its way out.
     */
    private static void closeQuietly(Closeable closeable) {

        if (closeable != null) {

            try {

                closeable.close();

            } catch (Throwable e) {

                e.printStackTrace();
            }
        }
    }

    // rethrows checked I/O exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails and the original throwable
        // propagates as is. Returning RuntimeException lets callers write "throw sneakyThrow(t)",
        // so the compiler sees the branch end there.
        throw (T) thrown;
    }

    /**
     * Marks the last four bytes of a file that carries a description trailer.
     */
    private static final int FILE_MAGIC = 938477123;
}
