/*
 * Guesses a media file's container or codec from its first 12 bytes. detectFormat reads them
 * through readHeader, which gives up when the path is empty or missing, or the file is too short.
 * It then tries isDash, isAac and isMp3 in that order and returns the first match as "dash", "aac"
 * or "mp3", else "unknown". The three checks are public and take any byte array, so a caller
 * holding a header can test it directly.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileTypeDetector {
    public static String detectFormat(String filePath) {
        final byte[] headerData = new byte[12];
        String format = "unknown";
        if (readHeader(filePath, headerData)) {
            // Order matters only if two checks could both accept one header. For example, MP3
            // frame bytes FF FA give FA & F6 = F2, so isAac rejects them and isMp3 then matches.
            if (isDash(headerData)) {
                format = "dash";
            } else if (isAac(headerData)) {
                format = "aac";
            } else if (isMp3(headerData)) {
                format = "mp3";
            }
        }

        return format;
    }

    public static boolean isDash(byte[] header) {
        // Bytes 4 to 11 must spell "ftypdash"; bytes 0 to 3, which hold the box size, are not
        // checked.
        if (header.length >= 12) {
            final byte[] dashSign = "ftypdash".getBytes();
            for (int i = 4; i < 12; i++) {
                if (dashSign[i - 4] != header[i]) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public static boolean isAac(byte[] header) {
        if (header.length >= 2) {
            // ADTS sync is FF followed by a byte whose top four bits are set and whose layer bits
            // are zero. The mask ignores the version and protection bits, so F1 and F9 both pass.
            if ((header[0] & 0xff) == 255 && (header[1] & 0xf6) == 240) {
                return true;
            } else if (header.length >= 4) {
                final byte[] copy = Arrays.copyOf(header, 4);
                final byte[] extendedHead = "ADIF".getBytes();
                return Arrays.equals(copy, extendedHead);
            }
        }

        return false;
    }

    public static boolean isMp3(byte[] header) {
        if (header.length >= 3) {
            final byte[] copy = Arrays.copyOf(header, 3);
            final byte[] head = "ID3".getBytes();
            if (Arrays.equals(copy, head)) {
                return true;
            } else {
                // With no ID3 tag, FF followed by FA or FB marks an MPEG-1 Layer III frame; mask
                // FE drops the protection bit.
                return (header[0] & 0xff) == 255 && (header[1] & 0xfe) == 250;
            }
        }

        return false;
    }

    private static boolean readHeader(String filePath, byte[] headerData) {
        if (!fileExists(filePath) || headerData == null || headerData.length == 0) {
            return false;
        }

        boolean ret = false;
        File file = new File(filePath);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Success needs one read to fill the whole array; a file under 12 bytes or a short
            // read yields false.
            if (in.read(headerData) == headerData.length) {
                ret = true;
            }
        } catch (IOException ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return ret;
    }

    private static boolean fileExists(String filePath) {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }
}
