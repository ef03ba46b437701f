package com.tordefen.screenrecorder.screen.recorder.media.mp4.common;

import java.nio.charset.Charset;

/**
 * Reads big-endian values from data and advances position. Only setPosition and skipBytes check
 * against limit. The read methods are bounded only by the array length and throw
 * ArrayIndexOutOfBoundsException past it.
 */
public final class ByteReader {

    public byte[] data;

    private int position;
    private int limit;

    /**
     * Leaves data null and limit 0 until a caller assigns them.
     */
    public ByteReader() {
        // Do nothing.
    }

    /**
     * The limit is always the full length of the new array.
     */
    public ByteReader(int limit) {
        data = new byte[limit];
        this.limit = data.length;
    }

    /**
     * Returns the number of bytes yet to be read.
     */
    public int remaining() {
        return (limit - position);
    }

    /**
     * Returns the current reader position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets the reader's position.
     *
     * @param position Position from where data should be read.
     */
    public void setPosition(int position) {
        // position == limit is allowed and means nothing is left to read.
        if (position < 0 || position > limit) {
            throw new IllegalArgumentException("The new position is neither in nor at the end of the array");
        }
        this.position = position;
    }

    /**
     * Skips {@code bytes} bytes.
     *
     * @param bytes The number of bytes to skip.
     */
    public void skipBytes(int bytes) {
        // A negative count moves backwards, provided the result stays within 0..limit.
        setPosition(position + bytes);
    }

    /**
     * Reads the next {@code length} bytes into {@code buffer}, and increases the position by {@code length}.
     *
     * @param buffer       The array into which the read data should be written.
     * @param bufferOffset The offset at which the read data should be written.
     * @param length       The number of bytes to read.
     */
    public void readBytes(byte[] buffer, int bufferOffset, int length) {
        System.arraycopy(data, position, buffer, bufferOffset, length);
        position += length;
    }

    /**
     * Reads the next 1 byte as an unsigned interger.
     *
     * @return The next byte parsed as an unsigned integer.
     */
    public int readUnsignedByte() {
        // The mask yields 0..255 rather than a sign-extended byte.
        return data[position++] & 0xFF;
    }

    /**
     * Reads the next 2 bytes as an unsigned interger, and increases the position by 2.
     *
     * @return The next 2 bytes parsed as an unsigned integer.
     */
    public int readUnsignedShort() {
        // The first byte is the high byte.
        return (data[position++] & 0xFF) << 8
                | (data[position++] & 0xFF);
    }

    /**
     * Reads the next 2 bytes as an signed interger, and increases the position by 2.
     *
     * @return The next 2 bytes parsed as an signed integer.
     */
    public short readShort() {
        // The cast to short restores the sign. Example: FF FE gives -2.
        return (short) (((data[position++] & 0xFF) << 8)
                | (data[position++] & 0xFF));
    }

    /**
     * Reads an unsigned integer, and increases the position by 4.
     *
     * @return The next 4 bytes parsed as an unsigned integer.
     */
    public long readUnsignedInt() {
        // Masking with 0xFFL keeps the arithmetic in long, so FF FF FF FF gives 4294967295 rather
        // than -1.
        return (data[position++] & 0xFFL) << 24
                | (data[position++] & 0xFFL) << 16
                | (data[position++] & 0xFFL) << 8
                | (data[position++] & 0xFFL);
    }

    /**
     * Reads an signed integer, and increases the position by 4.
     *
     * @return The next 4 bytes parsed as a signed integer.
     */
    public int readInt() {
        // A first byte of 0x80 or more yields a negative int.
        return (data[position++] & 0xFF) << 24
                | (data[position++] & 0xFF) << 16
                | (data[position++] & 0xFF) << 8
                | (data[position++] & 0xFF);
    }

    /**
     * Reads the next 8 bytes as a signed interger, and increases the position by 8.
     *
     * @return The next 8 bytes parsed as a signed integer.
     */
    public long readLong() {
        return (data[position++] & 0xFFL) << 56
                | (data[position++] & 0xFFL) << 48
                | (data[position++] & 0xFFL) << 40
                | (data[position++] & 0xFFL) << 32
                | (data[position++] & 0xFFL) << 24
                | (data[position++] & 0xFFL) << 16
                | (data[position++] & 0xFFL) << 8
                | (data[position++] & 0xFFL);
    }

    /**
     * Reads the next 2 bytes as an unsigned interger, and skip 2 bytes.
     *
     * @return The next 2 bytes parsed as an unsigned integer.
     */
    public int readShortThenSkip() {
        // Advances position by 4 in total but returns only the first two bytes.
        int value = (data[position++] & 0xFF) << 8 | (data[position++] & 0xFF);
        position += 2;
        return value;
    }

    /**
     * Reads a non-negative integer from next 4 bytes.
     *
     * @return The non-negative integer from the next 4 bytes.
     * @throws IllegalStateException If the top bit of the read integer is not zero.
     */
    public int readNonNegativeInt() {
        // Any value of 2^31 or more read as unsigned comes out negative here and throws.
        int value = readInt();
        if (value < 0) {
            throw new IllegalStateException("Top bit not zero: " + value);
        }
        return value;
    }

    /**
     * Reads a non-negative integer from next 8 bytes.
     *
     * @return The non-negative integer from the next 8 bytes.
     * @throws IllegalStateException If the top bit of the read long is not zero.
     */
    public long readNonNegativeLong() {
        long value = readLong();
        if (value < 0) {
            throw new IllegalStateException("Top bit not zero: " + value);
        }
        return value;
    }

    /**
     * Reads the next {@code length} bytes as a {@link String} in the default charset.
     *
     * @param length The number of bytes to read.
     */
    public String readString(int length) {
        // The result depends on the platform default charset.
        return readString(length, Charset.defaultCharset());
    }

    /**
     * Reads the next {@code length} bytes as a {@link String} in {@code charset}.
     *
     * @param length  The number of bytes to read
     * @param charset The charset to use when decoding the bytes.
     */
    public String readString(int length, Charset charset) {
        String value = new String(data, position, length, charset);
        position += length;
        return value;
    }

}
