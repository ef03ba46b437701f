package com.tordefen.screenrecorder.screen.recorder.media.mp4.common;

/**
 * A class that enables the reading of multi-bit integers.
 * <p/>
 * Exposes byte array &shy;&mdash;&shy; {@link #data} &shy;&mdash;&shy; for direct use in performance sensitive
 * applications.
 */
public final class BitReader {

    public byte[] data;

    private int limit;
    private int bitPos;
    private int bytePos;

    public BitReader() {
        // Do nothing
    }

    /**
     * @see #BitReader(byte[], int)
     */
    public BitReader(byte[] data) {
        this(data, data.length);
    }

    /**
     * Constructs an instance that reads from the {@code data} array, while treating it as if it had length {@code
     * limit}.
     *
     * @param data  The data array.
     * @param limit The limit for reads from the data array.
     */
    public BitReader(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /**
     * Returns the number of bits that remain in the input.
     */
    public int bitsLeft() {
        // Counts from the current bit. Example: limit 4, bytePos 1, bitPos 3 gives 3 * 8 - 3 = 21
        // bits.
        return (limit - bytePos) * 8 - bitPos;
    }

    /**
     * Skips the specified number of bits in the input.
     *
     * @param numBits number of bits to skip
     */
    public void skipBits(int numBits) {
        // Whole bytes go to bytePos and the remainder to bitPos. A bitPos past 7 carries into the
        // next byte: bitPos 6 plus 5 bits gives bytePos + 1 and bitPos 3.
        bytePos += (numBits / 8);
        bitPos += numBits % 8;

        if (bitPos > 7) {
            bytePos++;
            bitPos -= 8;
        }
        isValidPosition();
    }

    /**
     * Reads 1 bit.
     *
     * @return {@code true} if the read bit is of value 1, {@code false} otherwise.
     */
    public boolean readBoolean() {
        return readBits(1) == 1;
    }

    /**
     * The same as {@link #readBits(int)} with {@code numBits=1}.
     */
    public int readBit() {
        return readBits(1);
    }

    /**
     * Reads up to 32 bits.
     *
     * @param numBits The number of bits to read (up to 32).
     * @return An integer whose bits [0..numBits-1] are filled with the read bits.
     */
    public int readBits(int numBits) {
        int result = 0;
        if (numBits == 0) {
            return result;
        }
        int bytesToRead = numBits / 8;
        for (int i = 0; i < bytesToRead; i++) {
            int b;
            if (bitPos != 0) {
                // When bitPos is not 0, each output byte spans two input bytes: the high bits come
                // from the current byte and the low bits from the next. So data[bytePos + 1] must
                // exist.
                b = (data[bytePos] & 0xFF) << bitPos | (((data[bytePos + 1] & 0xFF) >>> 8 - bitPos));
            } else {
                b = data[bytePos];
            }
            // numBits is lowered before the shift, so the first byte read ends up in the highest
            // bits of the result (most significant bit first).
            numBits -= 8;
            result |= (b & 0xFF) << numBits;
            bytePos++;
        }
        if (numBits > 0) {
            int nextBit = bitPos + numBits;
            // Keeps only the low numBits bits of the tail. Example: 3 remaining bits give a mask
            // of 0x07.
            byte writeMask = (byte) (0xFF >> (8 - numBits));
            // The tail crosses a byte boundary, so bits from two bytes are joined.
            if (nextBit > 8) { // Over-read one byte
                result |= ((data[bytePos] & 0xFF) << nextBit - 8 | ((data[bytePos + 1] & 0xFF) >> 16 - nextBit))
                        & writeMask;
                bytePos++;
            } else {
                result |= ((data[bytePos] & 0xFF) >> 8 - nextBit) & writeMask;
                if (nextBit == 8) {
                    bytePos++;
                }
            }
            // nextBit 8 wraps to bit 0 of the byte already stepped to above.
            bitPos = nextBit % 8;
        }
        isValidPosition();
        return result;
    }

    /**
     * Peeks at the next bits in the bit stream without changing the reading position.
     *
     * @param numBits The number of bits to peek.
     */
    public int peekBits(int numBits) {
        // Saves both parts of the position so the read can be undone afterwards.
        int curPos = bytePos;
        int oldBitPos = bitPos;
        int result = readBits(numBits);
        bytePos = curPos;
        bitPos = oldBitPos;
        return result;
    }

    /**
     * Reads an unsigned Exp-Golomb-coded integer.
     */
    public int readUnsignedExpGolomb() {
        return readExpGolombValue();
    }

    /**
     * Reads a signed Exp-Golomb-coded integer.
     */
    public int readSignedExpGolomb() {
        int codeNum = readExpGolombValue();
        // Maps 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
        int sign = ((codeNum % 2) == 0) ? -1 : 1;
        return sign * ((codeNum + 1) / 2);
    }

    /**
     * Counts the zero bits up to the first 1, then reads that many more bits. Example: 00101 gives
     * length 2 and postfix 1, so 3 + 1 = 4.
     */
    private int readExpGolombValue() {
        int length = 0;
        while (!readBoolean()) {
            length++;
        }
        int postfix = 0;
        if (length > 0) {
            postfix = readBits(length);
        }
        return (1 << length) - 1 + postfix;
    }

    /**
     * A position may equal limit only at bit 0, which is the exact end of the input.
     */
    private boolean isValidPosition() {
        return (bytePos >= 0
                && bitPos >= 0
                && bitPos < 8
                && (bytePos < limit || (bytePos == limit && bitPos == 0)));
    }

}
