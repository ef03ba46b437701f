/*
 * Indexes length-prefixed H.264 NAL units in a raw file as track samples, and builds an avcC-style
 * decoder configuration record from the format's csd-0 and csd-1. readSample reads a 4-byte
 * big-endian length and then the NAL body into a buffer that starts with an Annex B start code. It
 * records one sample of nalLen + 4 bytes per NAL, with timestamps one frame duration apart. The
 * configuration is built once in the constructor and sets both avcDecoderConfig and
 * codecSpecificSize.
 */
package com.tordefen.screenrecorder.screen.recorder.media.track;

import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.source.FileSource;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.nio.ByteBuffer;

public class AvcTrack extends BaseTrack {

    private long presentationTimeUs = 0;
    private long frameDurationUs;
    private long maxFrameSize;
    private byte[] nalBuffer;
    private byte[] avcDecoderConfig;
    private int codecSpecificSize = 0;

    public AvcTrack(MediaFormat format)  {
        super(format);
        buildAvcDecoderConfig(format);
        int frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        // At 30 fps this is 33333 µs. A frame rate of 0 throws ArithmeticException.
        frameDurationUs = 1000000L / frameRate;
        // This is only used as the upper bound in isSyncSample. For example, 1280 x 720 gives
        // 1382400.
        maxFrameSize = getWidth() * getHeight() * 3 / 2;
    }

    @Override
    public long readSample(FileSource source, int bufferSize) {
        long start = source.getPosition();

        byte[] headerBuffer = new byte[4];
        if (source.read(headerBuffer, 0, 4) > 0) {
            int nalLen = readBigEndianInt(headerBuffer);
            MediaLog.info("avtr", "nalLen:" + nalLen);
            // Rejects negative lengths, lengths where nalLen + 4 would overflow, and lengths past
            // the end of the file. The 4 prefix bytes already read are still counted in the return
            // value, so the caller moves past them.
            if (nalLen < 0 || nalLen > Integer.MAX_VALUE - 4
                    || nalLen > source.getSize() - source.getPosition()) {
                return source.getPosition() - start;
            }
            if (nalBuffer == null || nalBuffer.length < nalLen + 4) {
                nalBuffer = new byte[nalLen + 4];
            }
            // The start code takes the place of the length prefix in the buffer, and the recorded
            // sample size still counts the 4 prefix bytes.
            nalBuffer[0] = 0x00;
            nalBuffer[1] = 0x00;
            nalBuffer[2] = 0x00;
            nalBuffer[3] = 0x01;
            // A short read adds no sample, but the position still advances by whatever was read.
            if (source.read(nalBuffer, 4, nalLen) == nalLen) {
                // The low five bits of the first NAL byte give its type. Type 5 is an IDR slice.
                boolean sync = nalLen > 0 && (nalBuffer[4] & 0x1F) == 5;
                addSample(start, nalLen + 4, presentationTimeUs, sync);
                presentationTimeUs += frameDurationUs;
            }
        }

        return source.getPosition() - start;
    }

    @Override
    public boolean isSyncSample(byte[] header) {
        int size = readBigEndianInt(header);
        // Accepts a header when its length is at most maxFrameSize, the NAL type is at most 21 and
        // the first byte is zero. The header needs at least 5 bytes.
        if (size <= maxFrameSize && (header[4] & 0x1F) <= 21 && header[0] == 0x00) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getCodecSpecificData() {
        return avcDecoderConfig;
    }

    @Override
    public int getCodecSpecificSize() {
        return codecSpecificSize;
    }

    private void buildAvcDecoderConfig(MediaFormat format) {
            /*
              unsigned int(8) configurationVersion = 1;
              unsigned int(8) AVCProfileIndication;
              unsigned int(8) profile_compatibility;
              unsigned int(8) AVCLevelIndication;
              bit(6) reserved = ‘111111’b;
              unsigned int(2) lengthSizeMinusOne;
              bit(3) reserved = ‘111’b;
              unsigned int(5) numOfSequenceParameterSets;
              for (i = 0; i< numOfSequenceParameterSets; i++) {
                  unsigned int(16) sequenceParameterSetLength ;
                  bit(8*sequenceParameterSetLength) sequenceParameterSetNALUnit;
              }
              unsigned int(8) numOfPictureParameterSets;
              for (i = 0; i<numOfPictureParameterSets; i++) {
                  unsigned int(16) pictureParameterSetLength;
                  bit(8*pictureParameterSetLength) pictureParameterSetNALUnit;
              }
            */
        ByteBuffer byteBuffer0 = format.getByteBuffer("csd-0");
        ByteBuffer byteBuffer1 = format.getByteBuffer("csd-1");
        byte[] csd0 = new byte[byteBuffer0.remaining()];
        byteBuffer0.mark();
        byteBuffer0.get(csd0);
        byteBuffer0.reset();
        byte[] csd1 = new byte[byteBuffer1.remaining()];
        byteBuffer1.mark();
        byteBuffer1.get(csd1);
        byteBuffer1.reset();

        // The buffer has a fixed size of 1024 bytes. The record's real length is
        // codecSpecificSize, not the array length.
        int bufferSize = 1024;
        avcDecoderConfig = new byte[bufferSize];
        // Bytes 1 to 3 are defaults that the first SPS overwrites. Byte 4, 0xFF, sets the six
        // reserved bits and lengthSizeMinusOne = 3, meaning 4-byte NAL lengths.
        avcDecoderConfig[0] = 1;
        avcDecoderConfig[1] = 100;
        avcDecoderConfig[2] = 0;
        avcDecoderConfig[3] = 13;
        avcDecoderConfig[4] = (byte) 0xFF;

        int numOfSequenceParameterSets = 0;
        int i = 0;
        int startIdx = 0;
        // SPS entries begin at offset 6, after byte 5, which holds the SPS count and is written
        // after the loop.
        int paramStartOffset = 6;
        // if startcode is at 00 00 00 01
        while (true) {
            // Each 00 00 00 01 found after the first one ends the parameter set between startIdx
            // and i. Once fewer than 4 bytes are left, i jumps to the end to close the last set.
            // Because startIdx is 0 until a start code is seen, bytes before the first start code
            // are never copied. For 00 00 00 01 followed by 10 SPS bytes, one entry of size 10 is
            // copied from index 4.
            if (i < csd0.length - 4) {
                if ((csd0[i] & 0xff) != 0 || (csd0[i + 1] & 0xff) != 0 || (csd0[i + 2] & 0xff) != 0 || (csd0[i + 3] & 0xff) != 1) {
                    i++;
                    continue;
                }
            }
            if (i >= csd0.length - 4) {
                i = csd0.length;
            }
            if (startIdx > 0) {
                numOfSequenceParameterSets++;
                int paramSize = i - startIdx;
                avcDecoderConfig[paramStartOffset++] = (byte) (paramSize >> 8);
                avcDecoderConfig[paramStartOffset++] = (byte) (paramSize & 0xFF);
                System.arraycopy(csd0, startIdx, avcDecoderConfig, paramStartOffset, paramSize);
                if (numOfSequenceParameterSets == 1 && paramSize >= 4) {
                    // Profile, compatibility and level come from SPS bytes 1 to 3, which follow
                    // the NAL header byte. They are taken only from the first SPS, and only if it
                    // has at least 4 bytes.
                    avcDecoderConfig[1] = csd0[startIdx + 1];
                    avcDecoderConfig[2] = csd0[startIdx + 2];
                    avcDecoderConfig[3] = csd0[startIdx + 3];
                }
                paramStartOffset += paramSize;
            }
            i += 4;
            startIdx = i;

            if (i >= csd0.length) {
                break;
            }
        }
        MediaLog.info("avtr", "csd0 contains " + numOfSequenceParameterSets + " params");
        // The low five bits hold the count and the top three are reserved ones, so one SPS gives
        // 0xE1.
        avcDecoderConfig[5] = (byte) (numOfSequenceParameterSets | 0xE0);

        int pictureParameterSet = 0;
        // one byte is reserved for numOfPictureParameterSets
        int ppsCountOffset = paramStartOffset++;
        startIdx = 0;
        i = 0;
        while (true) {
            if (i < csd1.length - 4) {
                if ((csd1[i] & 0xff) != 0 || (csd1[i + 1] & 0xff) != 0 || (csd1[i + 2] & 0xff) != 0 || (csd1[i + 3] & 0xff) != 1) {
                    i++;
                    continue;

                }
            }
            if (i >= csd1.length - 4) {
                i = csd1.length;
            }
            if (startIdx > 0) {
                pictureParameterSet++;
                int paramSize = i - startIdx;
                avcDecoderConfig[paramStartOffset++] = (byte) (paramSize >> 8);
                avcDecoderConfig[paramStartOffset++] = (byte) (paramSize & 0xFF);
                System.arraycopy(csd1, startIdx, avcDecoderConfig, paramStartOffset, paramSize);
                paramStartOffset += paramSize;
            }
            i += 4;
            startIdx = i;

            if (i >= csd1.length) {
                break;
            }
        }
        // For one 10-byte SPS and one 4-byte PPS, the count byte sits at 6 + 2 + 10 = 18, and
        // codecSpecificSize is 19 + 2 + 4 = 25.
        avcDecoderConfig[ppsCountOffset] = (byte) pictureParameterSet;
        codecSpecificSize = paramStartOffset;
    }
}
