package com.tordefen.screenrecorder.screen.recorder.main.gif.encoder;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a: setSize, setDelay, setRepeat and setQuality first, then start, one
 * addFrame per frame, and finish (or cancel). Each frame gets its own 256-colour table, built
 * from the most frequent colours of the frame; quality is the pixel step used when counting
 * them (1 counts every pixel, larger is faster and coarser).
 */
public class GifEncoder {
    private int width;
    private int height;
    private int delayCs;
    private int repeat = -1;
    private int quality = 10;
    private OutputStream out;
    private boolean closeStream;
    private boolean started;
    private boolean firstFrame;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Delay between frames in milliseconds; GIF stores it in hundredths of a second.
     */
    public void setDelay(int delayMillis) {
        delayCs = Math.round(delayMillis / 10f);
    }

    /**
     * 0 loops forever, a positive value plays that many extra times, -1 plays once.
     */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setQuality(int quality) {
        this.quality = Math.max(1, quality);
    }

    public synchronized boolean start(String path) {
        try {
            return start(new BufferedOutputStream(new FileOutputStream(path)), true);
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean start(OutputStream outputStream) {
        return start(outputStream, false);
    }

    private boolean start(OutputStream outputStream, boolean owned) {
        if (outputStream == null) {
            return false;
        }
        out = outputStream;
        closeStream = owned;
        try {
            writeAscii("GIF89a");
            started = true;
            firstFrame = true;
            return true;
        } catch (IOException e) {
            started = false;
            return false;
        }
    }

    public synchronized void addFrame(Bitmap bitmap) throws GifEncodeException {
        if (!started) {
            throw new GifEncodeException("encoder not started");
        }
        if (bitmap == null) {
            throw new GifEncodeException("frame is null");
        }
        try {
            if (firstFrame) {
                if (width <= 0 || height <= 0) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
                writeScreenDescriptor();
                if (repeat >= 0) {
                    writeLoopExtension();
                }
                firstFrame = false;
            }
            Bitmap frame = bitmap;
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            int[] argb = new int[width * height];
            frame.getPixels(argb, 0, width, 0, 0, width, height);
            if (frame != bitmap) {
                frame.recycle();
            }
            int[] palette = buildPalette(argb);
            byte[] indexed = mapPixels(argb, palette);
            writeFrame(palette, indexed);
        } catch (IOException e) {
            throw new GifEncodeException("write failed", e);
        } catch (OutOfMemoryError e) {
            throw new GifEncodeException("out of memory", e);
        }
    }

    /**
     * Writes the trailer and closes a file opened by start(path). Returns false when nothing was
     * started or the write failed.
     */
    public synchronized boolean finish() {
        if (!started) {
            return false;
        }
        boolean ok = true;
        try {
            if (firstFrame) {
                writeScreenDescriptor();
            }
            out.write(0x3B);
            out.flush();
        } catch (IOException e) {
            ok = false;
        }
        close();
        return ok;
    }

    /**
     * Stops without writing the trailer.
     */
    public synchronized void cancel() {
        if (started) {
            close();
        }
    }

    private void close() {
        started = false;
        if (closeStream) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        out = null;
    }

    // ---------------------------------------------------------------- colours

    /**
     * Counts colours in 4-bit-per-channel buckets and returns the mean colour of the 256 fullest
     * buckets as 0xRRGGBB.
     */
    private int[] buildPalette(int[] argb) {
        long[] sumR = new long[4096];
        long[] sumG = new long[4096];
        long[] sumB = new long[4096];
        int[] count = new int[4096];
        for (int i = 0; i < argb.length; i += quality) {
            int c = argb[i];
            int bucket = bucketOf(c);
            count[bucket]++;
            sumR[bucket] += (c >> 16) & 0xFF;
            sumG[bucket] += (c >> 8) & 0xFF;
            sumB[bucket] += c & 0xFF;
        }
        Integer[] order = new Integer[4096];
        for (int i = 0; i < 4096; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> count[b] - count[a]);
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++) {
            int bucket = order[i];
            int n = count[bucket];
            if (n == 0) {
                palette[i] = palette[0];
                continue;
            }
            palette[i] = (int) (sumR[bucket] / n) << 16 | (int) (sumG[bucket] / n) << 8 | (int) (sumB[bucket] / n);
        }
        return palette;
    }

    private static int bucketOf(int c) {
        return ((c >> 20) & 0xF) << 8 | ((c >> 12) & 0xF) << 4 | ((c >> 4) & 0xF);
    }

    private byte[] mapPixels(int[] argb, int[] palette) {
        int[] nearest = new int[4096];
        Arrays.fill(nearest, -1);
        byte[] indexed = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int bucket = bucketOf(argb[i]);
            int index = nearest[bucket];
            if (index < 0) {
                index = nearestIndex(palette, argb[i]);
                nearest[bucket] = index;
            }
            indexed[i] = (byte) index;
        }
        return indexed;
    }

    private static int nearestIndex(int[] palette, int c) {
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int p = palette[i];
            int dr = r - ((p >> 16) & 0xFF);
            int dg = g - ((p >> 8) & 0xFF);
            int db = b - (p & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- blocks

    private void writeScreenDescriptor() throws IOException {
        writeShort(width);
        writeShort(height);
        out.write(0x70); // no global colour table, 8-bit colour resolution
        out.write(0);
        out.write(0);
    }

    private void writeLoopExtension() throws IOException {
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        writeAscii("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private void writeFrame(int[] palette, byte[] indexed) throws IOException {
        // graphic control extension: no disposal, no transparency
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        out.write(0);
        writeShort(delayCs);
        out.write(0);
        out.write(0);
        // image descriptor with a local 256-colour table
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0x80 | 7);
        for (int p : palette) {
            out.write((p >> 16) & 0xFF);
            out.write((p >> 8) & 0xFF);
            out.write(p & 0xFF);
        }
        writeLzw(indexed);
    }

    private static final int HASH_SIZE = 5003;

    /**
     * LZW with 8-bit roots as GIF defines it: codes grow from 9 to 12 bits, and a clear code
     * restarts the table when it is full.
     */
    private void writeLzw(byte[] pixels) throws IOException {
        final int clearCode = 256;
        final int endCode = 257;
        out.write(8);
        SubBlockWriter writer = new SubBlockWriter(out);
        int[] keys = new int[HASH_SIZE];
        int[] codes = new int[HASH_SIZE];
        Arrays.fill(keys, -1);
        int codeSize = 9;
        int nextCode = endCode + 1;
        writer.writeCode(clearCode, codeSize);
        int prefix = pixels.length > 0 ? pixels[0] & 0xFF : 0;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xFF;
            int key = prefix << 8 | k;
            int slot = (key % HASH_SIZE + HASH_SIZE) % HASH_SIZE;
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = (slot + 1) % HASH_SIZE;
            }
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            writer.writeCode(prefix, codeSize);
            if (nextCode == 4096) {
                writer.writeCode(clearCode, codeSize);
                Arrays.fill(keys, -1);
                nextCode = endCode + 1;
                codeSize = 9;
            } else {
                if (nextCode >= (1 << codeSize)) {
                    codeSize++;
                }
                keys[slot] = key;
                codes[slot] = nextCode++;
            }
            prefix = k;
        }
        writer.writeCode(prefix, codeSize);
        writer.writeCode(endCode, codeSize);
        writer.finish();
        out.write(0);
    }

    /**
     * Packs codes LSB first and writes them in data sub-blocks of at most 255 bytes.
     */
    private static class SubBlockWriter {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int blockLength;
        private int bits;
        private int bitCount;

        SubBlockWriter(OutputStream out) {
            this.out = out;
        }

        void writeCode(int code, int size) throws IOException {
            bits |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                writeByte(bits & 0xFF);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        private void writeByte(int b) throws IOException {
            block[blockLength++] = (byte) b;
            if (blockLength == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }

        void finish() throws IOException {
            if (bitCount > 0) {
                writeByte(bits & 0xFF);
                bits = 0;
                bitCount = 0;
            }
            flushBlock();
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeAscii(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }
}
