package com.tordefen.screenrecorder.screen.recorder.media.h264.sps;

import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.BitReader;

import java.nio.ByteBuffer;

/**
 * Parses the sequence parameter set of an H.264 stream (ITU-T H.264, 7.3.2.1.1 and E.1.1), as
 * found in an encoder's "csd-0": an SPS NAL unit, with or without an Annex B start code.
 */
public final class AvcConfigParser {

    private AvcConfigParser() {
    }

    public static SeqParamSet parse(ByteBuffer csd) {
        ByteBuffer src = csd.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        int offset = 0;
        // skip an Annex B start code (00 00 01 or 00 00 00 01)
        while (offset + 2 < bytes.length && bytes[offset] == 0 && bytes[offset + 1] == 0) {
            if (bytes[offset + 2] == 1) {
                offset += 3;
                break;
            }
            offset++;
        }
        if (offset >= bytes.length || (bytes[offset] & 0x1f) != 7) {
            throw new IllegalArgumentException("not an SPS NAL unit");
        }
        byte[] rbsp = unescape(bytes, offset + 1, bytes.length);
        BitReader r = new BitReader(rbsp);
        SeqParamSet sps = new SeqParamSet();
        sps.profileIdc = r.readBits(8);
        sps.constraintSetFlags = r.readBits(8);
        sps.levelIdc = r.readBits(8);
        sps.spsId = r.readUnsignedExpGolomb();
        sps.chromaFormatIdc = 1;
        int p = sps.profileIdc;
        if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118
                || p == 128 || p == 138 || p == 139 || p == 134 || p == 135) {
            sps.chromaFormatIdc = r.readUnsignedExpGolomb();
            if (sps.chromaFormatIdc == 3) {
                sps.residualColorTransformFlag = r.readBit();
            }
            sps.bitDepthLuma = r.readUnsignedExpGolomb() + 8;
            sps.bitDepthChroma = r.readUnsignedExpGolomb() + 8;
            sps.transformBypass = r.readBit();
            sps.scalingMatrixPresent = r.readBoolean();
            if (sps.scalingMatrixPresent) {
                int lists = sps.chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    if (r.readBoolean()) {
                        readScalingList(r, i < 6 ? sps.scalingMatrix4[i] : sps.scalingMatrix8[(i - 6) % 6], i < 6 ? 16 : 64);
                    }
                }
            }
        } else {
            sps.bitDepthLuma = 8;
            sps.bitDepthChroma = 8;
        }
        sps.log2MaxFrameNum = r.readUnsignedExpGolomb() + 4;
        sps.pocType = r.readUnsignedExpGolomb();
        if (sps.pocType == 0) {
            sps.log2MaxPocLsb = r.readUnsignedExpGolomb() + 4;
        } else if (sps.pocType == 1) {
            sps.deltaPicOrderAlwaysZeroFlag = r.readBit();
            sps.offsetForNonRefPic = r.readSignedExpGolomb();
            sps.offsetForTopToBottomField = r.readSignedExpGolomb();
            sps.pocCycleLength = r.readUnsignedExpGolomb();
            sps.offsetForRefFrame = new short[sps.pocCycleLength];
            for (int i = 0; i < sps.pocCycleLength; i++) {
                sps.offsetForRefFrame[i] = (short) r.readSignedExpGolomb();
            }
        }
        sps.refFrameCount = r.readUnsignedExpGolomb();
        sps.gapsInFrameNumAllowedFlag = r.readBit();
        sps.mbWidth = r.readUnsignedExpGolomb() + 1;
        sps.mbHeight = r.readUnsignedExpGolomb() + 1;
        sps.frameMbsOnlyFlag = r.readBit();
        if (sps.frameMbsOnlyFlag == 0) {
            sps.mbAff = r.readBit();
        }
        sps.direct8x8InferenceFlag = r.readBit();
        sps.cropFlag = r.readBoolean();
        if (sps.cropFlag) {
            sps.cropLeft = r.readUnsignedExpGolomb();
            sps.cropRight = r.readUnsignedExpGolomb();
            sps.cropTop = r.readUnsignedExpGolomb();
            sps.cropBottom = r.readUnsignedExpGolomb();
        }
        sps.vuiParametersPresentFlag = r.readBoolean();
        if (sps.vuiParametersPresentFlag) {
            sps.vui = readVui(r);
        }
        return sps;
    }

    private static void readScalingList(BitReader r, byte[] list, int size) {
        int last = 8;
        int next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                next = (last + r.readSignedExpGolomb() + 256) % 256;
            }
            int value = next == 0 ? last : next;
            if (j < list.length) {
                list[j] = (byte) value;
            }
            last = value;
        }
    }

    private static SeqParamSet.Vui readVui(BitReader r) {
        SeqParamSet.Vui vui = new SeqParamSet.Vui();
        vui.sar = new SeqParamSet.AVRational();
        if (r.readBoolean()) { // aspect_ratio_info_present_flag
            int idc = r.readBits(8);
            if (idc == 255) { // Extended_SAR
                vui.sar.num = r.readBits(16);
                vui.sar.den = r.readBits(16);
            } else if (idc < ASPECT_RATIOS.length) {
                vui.sar.num = ASPECT_RATIOS[idc][0];
                vui.sar.den = ASPECT_RATIOS[idc][1];
            }
        }
        if (r.readBoolean()) { // overscan_info_present_flag
            r.readBit(); // overscan_appropriate_flag
        }
        vui.videoSignalTypePresentFlag = r.readBoolean();
        if (vui.videoSignalTypePresentFlag) {
            r.readBits(3); // video_format
            vui.fullRange = r.readBit();
            vui.colourDescriptionPresentFlag = r.readBoolean();
            if (vui.colourDescriptionPresentFlag) {
                vui.colorPrimaries = r.readBits(8);
                vui.colorTrc = r.readBits(8);
                vui.colorSpace = r.readBits(8);
            }
        }
        vui.chromaLocationInfoPresentFlag = r.readBoolean();
        if (vui.chromaLocationInfoPresentFlag) {
            vui.chromaSampleLocation = r.readUnsignedExpGolomb();
            r.readUnsignedExpGolomb(); // chroma_sample_loc_type_bottom_field
        }
        vui.timingInfoPresentFlag = r.readBoolean();
        if (vui.timingInfoPresentFlag) {
            vui.numUnitsInTick = readUnsigned32(r);
            vui.timeScale = readUnsigned32(r);
            vui.fixedFrameRateFlag = r.readBoolean();
        }
        vui.nalHrdParametersPresentFlag = r.readBoolean();
        if (vui.nalHrdParametersPresentFlag) {
            readHrd(r, vui);
        }
        vui.vclHrdParametersPresentFlag = r.readBoolean();
        if (vui.vclHrdParametersPresentFlag) {
            readHrd(r, vui);
        }
        if (vui.nalHrdParametersPresentFlag || vui.vclHrdParametersPresentFlag) {
            r.readBit(); // low_delay_hrd_flag
        }
        vui.picStructPresentFlag = r.readBit();
        vui.bitstreamRestrictionFlag = r.readBoolean();
        if (vui.bitstreamRestrictionFlag) {
            r.readBit(); // motion_vectors_over_pic_boundaries_flag
            r.readUnsignedExpGolomb(); // max_bytes_per_pic_denom
            r.readUnsignedExpGolomb(); // max_bits_per_mb_denom
            r.readUnsignedExpGolomb(); // log2_max_mv_length_horizontal
            r.readUnsignedExpGolomb(); // log2_max_mv_length_vertical
            vui.numReorderFrames = r.readUnsignedExpGolomb();
            r.readUnsignedExpGolomb(); // max_dec_frame_buffering
        }
        return vui;
    }

    private static void readHrd(BitReader r, SeqParamSet.Vui vui) {
        vui.cpbCount = r.readUnsignedExpGolomb() + 1;
        vui.bitRateScale = r.readBits(4);
        vui.cpbSizeScale = r.readBits(4);
        vui.bitRateValueMinus1 = new int[vui.cpbCount];
        vui.cpbSizeValueMinus1 = new int[vui.cpbCount];
        vui.cbrFlag = new boolean[vui.cpbCount];
        for (int i = 0; i < vui.cpbCount; i++) {
            vui.bitRateValueMinus1[i] = r.readUnsignedExpGolomb();
            vui.cpbSizeValueMinus1[i] = r.readUnsignedExpGolomb();
            vui.cbrFlag[i] = r.readBoolean();
        }
        vui.initialCpbRemovalDelayLength = r.readBits(5) + 1;
        vui.cpbRemovalDelayLength = r.readBits(5) + 1;
        vui.dpbOutputDelayLength = r.readBits(5) + 1;
        vui.timeOffsetLength = r.readBits(5);
    }

    private static int readUnsigned32(BitReader r) {
        return (r.readBits(16) << 16) | r.readBits(16);
    }

    /** Removes the emulation-prevention bytes (00 00 03 becomes 00 00). */
    private static byte[] unescape(byte[] data, int from, int to) {
        byte[] out = new byte[to - from];
        int length = 0;
        int zeros = 0;
        for (int i = from; i < to; i++) {
            byte b = data[i];
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            out[length++] = b;
            zeros = b == 0 ? zeros + 1 : 0;
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }

    /** Sample aspect ratios of aspect_ratio_idc 0 to 16 (Table E-1). */
    private static final int[][] ASPECT_RATIOS = {
            {0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
            {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}
    };
}
