/*
 * Holds the fields of an H.264 sequence parameter set as public mutable values, with the nested
 * Vui class for video usability data and AVRational for the sample aspect ratio. equals walks the
 * fields in a fixed order and stops at the first group that differs, logging its name and both
 * values through MediaLog under the tag "sps". Optional sections (cropping, VUI and, inside Vui,
 * colour, chroma location, timing, HRD and bitstream restriction) are compared only when their
 * present flag is set, and the flags themselves are checked first. Levels count as equal when they
 * fall in the same level group. toString dumps nearly every field on one line for logging.
 */
package com.tordefen.screenrecorder.screen.recorder.media.h264.sps;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.util.Arrays;

/**
 * Sequence Parameter Set of h.264.
 */
public class SeqParamSet {
    /**
     * Compared exactly in equals; a profile mismatch and a level-group mismatch share one branch
     * and one log message printed as profile@level.
     */
    public int profileIdc;
    /**
     * In equals this value is matched by group rather than exactly, so 31 and 32 count as the same
     * level while 32 and 40 do not.
     */
    public int levelIdc;
    /**
     * Compared as one int in equals, so any difference in this value fails the comparison before
     * chroma format is looked at.
     */
    public int constraintSetFlags;
    /**
     * Printed by toString but never checked in equals, so two sets that differ only in this id
     * compare equal.
     */
    public int spsId;
    public int chromaFormatIdc;
    public int residualColorTransformFlag;

    /**
     * Compared together with bitDepthChroma in one branch; the log message prints the pair as
     * chroma@luma for each side.
     */
    public int bitDepthLuma;
    public int bitDepthChroma;
    public int transformBypass; // qpprime_y_zero_transform_bypass_flag
    public boolean scalingMatrixPresent; // seq_scaling_matrix_present_flag
    /**
     * Allocated by the field initialisers as six 16-entry rows here and six 64-entry rows below,
     * so they are never null; equals compares only scalingMatrixPresent and not the contents of
     * these rows.
     */
    public byte[][] scalingMatrix4 = new byte[6][16];
    public byte[][] scalingMatrix8 = new byte[6][64];

    public int log2MaxFrameNum;
    public int pocType; // pic_order_cnt_type
    public int log2MaxPocLsb; // log2_max_pic_order_cnt_lsb_minus_4 + 4
    public int deltaPicOrderAlwaysZeroFlag; // delta_pic_order_always_zero_flag

    public int offsetForNonRefPic; // offset_for_non_ref_pic
    public int offsetForTopToBottomField; // offset_for_top_to_bottom_field
    public int pocCycleLength; // poc_cycle_length
    /**
     * Stays null until assigned; Arrays.toString prints "null" for it, and Arrays.equals in equals
     * treats two nulls as equal but null and an empty array as different.
     */
    public short[] offsetForRefFrame;
    public int refFrameCount; // num_ref_frames
    public int gapsInFrameNumAllowedFlag;
    /**
     * toString derives the width as mbWidth * 16, for example 120 macroblocks give 1920, without
     * subtracting the crop offsets.
     */
    public int mbWidth; // pic_width_in_mbs_minus1 + 1
    /**
     * toString derives the height as mbHeight * 16, for example 68 gives 1088, without subtracting
     * the crop offsets or taking frameMbsOnlyFlag into account.
     */
    public int mbHeight; // pic_height_in_map_units_minus1 + 1
    public int frameMbsOnlyFlag;
    public int mbAff;
    /**
     * Not part of the equals comparison; it only appears in toString.
     */
    public int direct8x8InferenceFlag;
    /**
     * The four offsets below are compared in equals only when this flag is set; by then both flags
     * already match, so offsets left over on two sets without cropping are ignored.
     */
    public boolean cropFlag;
    public int cropLeft; // frame_crop_left_offset
    public int cropRight; // frame_crop_right_offset
    public int cropTop; // frame_crop_top_offset
    public int cropBottom; // frame_crop_bottom_offset

    /**
     * equals calls that.vui.equals(this.vui) only when this flag is true on both sides, so any set
     * with this flag true needs a non-null vui.
     */
    public boolean vuiParametersPresentFlag;
    public Vui vui;

    /**
     * Leaves every scalar at zero or false and vui and offsetForRefFrame null; only the two
     * scaling matrices exist after construction, filled with zeros.
     */
    public SeqParamSet() {
        super();
    }

    @Override
    public String toString() {
        // Lists the fields in an order different from their declarations and adds width and height
        // as macroblock counts times 16; vui prints through Vui.toString, or as "null" when unset.
        return "SeqParamSet{"
               + "spsId:" + spsId
               + ", profileIdc:" + profileIdc
               + ", levelIdc:" + levelIdc
               + ", chromaFormatIdc:" + chromaFormatIdc
               + ", transformBypass:" + transformBypass
               + ", log2MaxFrameNum:" + log2MaxFrameNum
               + ", pocType:" + pocType
               + ", log2MaxPocLsb:" + log2MaxPocLsb
               + ", deltaPicOrderAlwaysZeroFlag:" + deltaPicOrderAlwaysZeroFlag
               + ", offsetForNonRefPic:" + offsetForNonRefPic
               + ", offsetForTopToBottomField:" + offsetForTopToBottomField
               + ", pocCycleLength:" + pocCycleLength
               + ", refFrameCount:" + refFrameCount
               + ", gapsInFrameNumAllowedFlag:" + gapsInFrameNumAllowedFlag
               + ", mbWidth:" + mbWidth
               + ", width:" + (mbWidth * 16) // 宽
               + ", mbHeight:" + mbHeight
               + ", height:" + (mbHeight * 16) // 高
               + ", frameMbsOnlyFlag:" + frameMbsOnlyFlag
               + ", mbAff:" + mbAff
               + ", direct8x8InferenceFlag:" + direct8x8InferenceFlag
               + ", cropFlag:" + cropFlag
               + ", crop:[" + cropLeft + "," + cropRight + "," + cropTop + "," + cropBottom + "]"
               + ", vuiParametersPresentFlag:" + vuiParametersPresentFlag
               + ", offsetForRefFrame:" + Arrays.toString(offsetForRefFrame)
               + ", scalingMatrixPresent:" + scalingMatrixPresent
               + ", scalingMatrix4:" + Arrays.deepToString(scalingMatrix4)
               + ", scalingMatrix8:" + Arrays.deepToString(scalingMatrix8)
               + ", bitDepthLuma:" + bitDepthLuma
               + ", bitDepthChroma:" + bitDepthChroma
               + ", residualColorTransformFlag:" + residualColorTransformFlag
               + ", constraintSetFlags:" + constraintSetFlags
               + ", vui:" + vui
               + "}";
    }

    @Override
    public boolean equals(Object o) {
        // Starts true; each mismatch branch below sets it false, and the single result is returned
        // after the whole chain.
        boolean equals = true;

        // A same-reference call returns true without reading any field or logging.
        if (this == o) {
            equals = true;
        } else if (o == null) {
            equals = false;
        } else if (!(o instanceof SeqParamSet)) {
            // instanceof also lets a subclass instance reach the field comparison.
            equals = false;
        } else {
            // The checks form one else-if chain, so only the first differing group is logged and
            // later fields are not examined; direct8x8InferenceFlag and the scaling matrix
            // contents are never compared.
            SeqParamSet that = (SeqParamSet) o;

            // profile
            if (that.profileIdc != this.profileIdc
                || !isSameLevelGroup(that.levelIdc, this.levelIdc)) {
                // Each message below prints the argument's value first and this object's value
                // second, separated by a slash.
                MediaLog.info("sps", "profile@level is different. "
                                     + that.profileIdc + "@" + that.levelIdc + "/" + this.profileIdc + "@" + this.levelIdc);
                equals = false;
            }
            // constraint_set0123_flag
            else if (that.constraintSetFlags != this.constraintSetFlags) {
                MediaLog.info("sps", "constraintSetFlags is different. "
                                     + that.constraintSetFlags + "/" + this.constraintSetFlags);
                equals = false;
            }
            // chroma_format_idc for High Profile
            else if (that.chromaFormatIdc != this.chromaFormatIdc) {
                MediaLog.info("sps", "chromaFormatIdc is different. "
                                     + that.chromaFormatIdc + "/" + this.chromaFormatIdc);
                equals = false;
            }
            // residual_colour_transform_flag for High Profile
            else if (that.residualColorTransformFlag != this.residualColorTransformFlag) {
                MediaLog.info("sps", "residualColorTransformFlag is different. "
                                     + that.residualColorTransformFlag + "/" + this.residualColorTransformFlag);
                equals = false;
            }
            // 公共部分
            else if (that.bitDepthChroma != this.bitDepthChroma // bit_depth_chroma_minus8
                     || that.bitDepthLuma != this.bitDepthLuma) { // bit_depth_luma_minus8
                // Printed as chroma@luma for each side, so "8@8/8@10" means only the luma depth
                // differs.
                MediaLog.info("sps", "bitDepth is different. "
                                     + that.bitDepthChroma + "@" + that.bitDepthLuma + "/" + this.bitDepthChroma + "@" + this.bitDepthLuma);
                equals = false;
            } else if (that.transformBypass != this.transformBypass) { // qpprime_y_zero_transform_bypass_flag
                MediaLog.info("sps", "transformBypass is different. "
                                     + that.transformBypass + "/" + this.transformBypass);
                equals = false;
            } else if (that.scalingMatrixPresent != this.scalingMatrixPresent) { // seq_scaling_matrix_present_flag
                MediaLog.info("sps", "scalingMatrixPresent is different. "
                                     + that.scalingMatrixPresent + "/" + this.scalingMatrixPresent);
                equals = false;
            }
            // 公共部分
            else if (that.log2MaxFrameNum != this.log2MaxFrameNum) {
                // log2MaxFrameNum is checked separately from the picture order count group that
                // follows.
                MediaLog.info("sps", "log2MaxFrameNum is different. "
                                     + that.log2MaxFrameNum + "/" + this.log2MaxFrameNum);
                equals = false;
            } else if (that.pocType != this.pocType
                       || that.log2MaxPocLsb != this.log2MaxPocLsb
                       || that.deltaPicOrderAlwaysZeroFlag != this.deltaPicOrderAlwaysZeroFlag
                       || that.offsetForNonRefPic != this.offsetForNonRefPic
                       || that.offsetForTopToBottomField != this.offsetForTopToBottomField
                       || that.pocCycleLength != this.pocCycleLength
                       || !Arrays.equals(that.offsetForRefFrame, this.offsetForRefFrame)) { // offset_for_ref_frame
                // All seven picture order count values share one condition, but the message prints
                // only pocType, so it can show two identical numbers when a different one of the
                // seven caused the mismatch.
                MediaLog.info("sps", "pocType(...) is different. "
                                     + that.pocType + "/" + this.pocType);
                equals = false;
            } else if (that.refFrameCount != this.refFrameCount) {
                MediaLog.info("sps", "refFrameCount is different. "
                                     + that.refFrameCount + "/" + this.refFrameCount);
                equals = false;
            } else if (that.gapsInFrameNumAllowedFlag != this.gapsInFrameNumAllowedFlag) {
                MediaLog.info("sps", "gapsInFrameNumAllowedFlag is different. "
                                     + that.gapsInFrameNumAllowedFlag + "/" + this.gapsInFrameNumAllowedFlag);
                equals = false;
            } else if (that.frameMbsOnlyFlag != this.frameMbsOnlyFlag) { // frame_mbs_only_flag
                MediaLog.info("sps", "frameMbsOnlyFlag is different. "
                                     + that.frameMbsOnlyFlag + "/" + this.frameMbsOnlyFlag);
                equals = false;
            } else if (that.mbAff != this.mbAff) {
                MediaLog.info("sps", "mbAff is different. "
                                     + that.mbAff + "/" + this.mbAff);
                equals = false;
            } else if (that.mbWidth != this.mbWidth
                       || that.mbHeight != this.mbHeight) { // 宽,高
                MediaLog.info("sps", "width*height is different. "
                                     + that.mbWidth + "*" + that.mbHeight + "/" + this.mbWidth + "*" + this.mbHeight);
                equals = false;
            } else if (that.cropFlag != this.cropFlag) {
                MediaLog.info("sps", "crop flag is different. "
                                     + that.cropFlag + "/" + this.cropFlag);
                equals = false;
            } else if (this.cropFlag
                       && (that.cropLeft != this.cropLeft
                           || that.cropRight != this.cropRight
                           || that.cropTop != this.cropTop
                           || that.cropBottom != this.cropBottom)) { // crop
                // Reached only when both sides have cropping enabled, since the previous branch
                // already proved the flags equal; the message lists left, right, top, bottom for
                // each side.
                MediaLog.info("sps", "crop is different. "
                                     + that.cropLeft + "," + that.cropRight + "," + that.cropTop + "," + that.cropBottom + "/" + this.cropLeft + "," + this.cropRight + "," + this.cropTop + "," + this.cropBottom);
                equals = false;
            } else if (that.vuiParametersPresentFlag != this.vuiParametersPresentFlag) {
                MediaLog.info("sps", "vui flag is different. "
                                     + that.vuiParametersPresentFlag + "/" + this.vuiParametersPresentFlag);
                equals = false;
            } else if (this.vuiParametersPresentFlag
                       && !that.vui.equals(this.vui)) { // vui_parameters
                // Delegates the rest of the comparison to Vui.equals, which does its own logging
                // of the first differing VUI field.
                MediaLog.info("sps", "vui is different. "
                                     + that.vui + "/" + this.vui);
                equals = false;
            }
        }

        // A true result means every compared field matched; it does not mean all fields are
        // identical, because of the level grouping and the fields left out.
        return equals;
    }

    /**
     * Whether two level_idc values are equal or fall into the same level group
     * (9-13, 20-22, 30-32, 40-42, 50-52).
     */
    private static boolean isSameLevelGroup(int level1, int level2) {
        // Exact equality is tested first, so a level outside the five groups, such as 60, matches
        // only itself. Trace for (31, 32): equality fails, both fail isGroupNine and
        // isGroupTwenty, both pass isGroupThirty, so the result is true.
        return level1 == level2
               || (isGroupNine(level1) && isGroupNine(level2))
               || (isGroupTwenty(level1) && isGroupTwenty(level2))
               || (isGroupThirty(level1) && isGroupThirty(level2))
               || (isGroupForty(level1) && isGroupForty(level2))
               || (isGroupFifty(level1) && isGroupFifty(level2));
    }

    /**
     * Accepts 9 through 13 inclusive; 14 and 19 belong to no group.
     */
    private static boolean isGroupNine(int level) {
        return level == 9
               || level == 10
               || level == 11
               || level == 12
               || level == 13;
    }

    /**
     * Accepts only 20, 21 and 22; the thirty, forty and fifty helpers follow the same three-value
     * pattern.
     */
    private static boolean isGroupTwenty(int level) {
        return level == 20
               || level == 21
               || level == 22;
    }

    private static boolean isGroupThirty(int level) {
        return level == 30
               || level == 31
               || level == 32;
    }

    private static boolean isGroupForty(int level) {
        return level == 40
               || level == 41
               || level == 42;
    }

    private static boolean isGroupFifty(int level) {
        return level == 50
               || level == 51
               || level == 52;
    }

    /**
     * Holds the video usability fields; equals compares them in sections, each guarded by its
     * present flag, and stops at the first difference it logs.
     */
    public static class Vui {
        // 宽/高比例(宽,高)
        public AVRational sar;

        /**
         * In equals this flag gates fullRange and the colour description block; when false on both
         * sides those fields are ignored.
         */
        public boolean videoSignalTypePresentFlag;
        // 1表示数据在[0, 255]; 0表示数据在[16,235]
        public int fullRange;
        // 可识别[AV_COLOR_PRIMARIES_*]
        public int colorPrimaries;
        // 可识别[AVColorTransfer*]
        public int colorTrc;
        // 可识别[AVColorSpace*]
        public int colorSpace;

        /**
         * Compared only when videoSignalTypePresentFlag is set, and when true it gates the
         * comparison of colorPrimaries, colorTrc and colorSpace.
         */
        public boolean colourDescriptionPresentFlag;
        public boolean chromaLocationInfoPresentFlag;
        /**
         * Compared only when chromaLocationInfoPresentFlag is set on both sides.
         */
        public int chromaSampleLocation;

        /**
         * Gates numUnitsInTick, timeScale and fixedFrameRateFlag in equals.
         */
        public boolean timingInfoPresentFlag;
        public int numUnitsInTick;
        public int timeScale;
        public boolean fixedFrameRateFlag;

        /**
         * If either HRD flag is set, equals compares the single shared set of scale, length, count
         * and per-CPB array fields below once, not once per flag.
         */
        public boolean nalHrdParametersPresentFlag;
        public boolean vclHrdParametersPresentFlag;

        public int bitRateScale; // bit_rate_scale
        public int cpbSizeScale; // cpb_size_scale
        /**
         * These three arrays may be null; Arrays.toString prints "null", and Arrays.equals matches
         * element by element, so arrays of different lengths differ.
         */
        public int[] bitRateValueMinus1;
        public int[] cpbSizeValueMinus1;
        public boolean[] cbrFlag;
        public int initialCpbRemovalDelayLength; // initial_cpb_removal_delay_length_minus1 + 1
        public int cpbRemovalDelayLength; // cpb_removal_delay_length_minus1 + 1
        public int dpbOutputDelayLength; // dpb_output_delay_length_minus1 + 1
        public int timeOffsetLength;
        public int cpbCount; // cpb_cnt_minus1 + 1

        /**
         * Compared in equals whether or not any HRD flag is set.
         */
        public int picStructPresentFlag;
        public boolean bitstreamRestrictionFlag;
        /**
         * Compared only when bitstreamRestrictionFlag is set on both sides.
         */
        public int numReorderFrames;

        @Override
        public String toString() {
            // Prints every field, including those whose present flag is false, so values in absent
            // sections appear as they are held.
            return "VUI{"
                   + "sar:" + sar
                   + ", videoSignalTypePresentFlag:" + videoSignalTypePresentFlag
                   + ", fullRange:" + fullRange
                   + ", colorPrimaries:" + colorPrimaries
                   + ", colorTrc:" + colorTrc
                   + ", colorSpace:" + colorSpace
                   + ", colourDescriptionPresentFlag:" + colourDescriptionPresentFlag
                   + ", chromaLocationInfoPresentFlag:" + chromaLocationInfoPresentFlag
                   + ", chromaSampleLocation:" + chromaSampleLocation

                   + ", timingInfoPresentFlag:" + timingInfoPresentFlag
                   + ", numUnitsInTick:" + numUnitsInTick
                   + ", timeScale:" + timeScale
                   + ", fixedFrameRateFlag:" + fixedFrameRateFlag

                   + ", nalHrdParametersPresentFlag:" + nalHrdParametersPresentFlag
                   + ", vclHrdParametersPresentFlag:" + vclHrdParametersPresentFlag

                   + ", bitRateScale:" + bitRateScale
                   + ", cpbSizeScale:" + cpbSizeScale
                   + ", bitRateValueMinus1:" + Arrays.toString(bitRateValueMinus1)
                   + ", cpbSizeValueMinus1:" + Arrays.toString(cpbSizeValueMinus1)
                   + ", cbrFlag:" + Arrays.toString(cbrFlag)

                   + ", picStructPresentFlag:" + picStructPresentFlag
                   + ", timeOffsetLength:" + timeOffsetLength
                   + ", cpbCount:" + cpbCount
                   + ", initialCpbRemovalDelayLength:" + initialCpbRemovalDelayLength
                   + ", cpbRemovalDelayLength:" + cpbRemovalDelayLength
                   + ", dpbOutputDelayLength:" + dpbOutputDelayLength

                   + ", bitstreamRestrictionFlag:" + bitstreamRestrictionFlag
                   + ", numReorderFrames:" + numReorderFrames

                   + "}";
        }

        @Override
        public boolean equals(Object o) {
            // Top-level mismatches set this flag and fall through to the final return, while
            // checks inside the optional sections log and return false at once; both paths log the
            // first difference only.
            boolean equals = true;

            if (this == o) {
                equals = true;
            } else if (o == null) {
                equals = false;
            } else if (!(o instanceof Vui)) {
                equals = false;
            } else {
                Vui that = (Vui) o;

                // Two null sar values pass; a null on the argument with a non-null here fails; a
                // non-null on the argument goes to AVRational.equals, which returns false when
                // this.sar is null.
                if ((that.sar == null && this.sar != null) || (that.sar != null && !that.sar.equals(this.sar))) {
                    MediaLog.info("sps", "sar is different. "
                                         + that.sar + "/" + this.sar);
                    equals = false;
                } else if (that.videoSignalTypePresentFlag != this.videoSignalTypePresentFlag) {
                    MediaLog.info("sps", "videoSignalTypePresentFlag is different. "
                                         + that.videoSignalTypePresentFlag + "/" + this.videoSignalTypePresentFlag);
                    equals = false;
                } else {
                    // Only this object's flag is tested because the previous branch already proved
                    // both objects carry the same value; the same holds for each nested flag test
                    // below.
                    if (this.videoSignalTypePresentFlag) {
                        if (that.fullRange != this.fullRange) {
                            MediaLog.info("sps", "fullRange is different. "
                                                 + that.fullRange + "/" + this.fullRange);
                            return false;
                        }
                        // This flag is compared only inside the video signal block, so when that
                        // block is absent, differing colour description flags do not affect the
                        // result.
                        if (that.colourDescriptionPresentFlag != this.colourDescriptionPresentFlag) {
                            MediaLog.info("sps", "colourDescriptionPresentFlag is different. "
                                                 + that.colourDescriptionPresentFlag + "/" + this.colourDescriptionPresentFlag);
                            return false;
                        }
                        if (this.colourDescriptionPresentFlag) {
                            if (that.colorPrimaries != this.colorPrimaries) {
                                MediaLog.info("sps", "colorPrimaries is different. "
                                                     + that.colorPrimaries + "/" + this.colorPrimaries);
                                return false;
                            }
                            if (that.colorTrc != this.colorTrc) {
                                MediaLog.info("sps", "colorTrc is different. "
                                                     + that.colorTrc + "/" + this.colorTrc);
                                return false;
                            }
                            if (that.colorSpace != this.colorSpace) {
                                MediaLog.info("sps", "colorSpace is different. "
                                                     + that.colorSpace + "/" + this.colorSpace);
                                return false;
                            }
                        }
                    }
                    // Runs whether or not the video signal block was present, since that block
                    // only returns early on a mismatch.
                    if (that.chromaLocationInfoPresentFlag != this.chromaLocationInfoPresentFlag) {
                        MediaLog.info("sps", "chromaLocationInfoPresentFlag is different. "
                                             + that.chromaLocationInfoPresentFlag + "/" + this.chromaLocationInfoPresentFlag);
                        equals = false;
                    } else if (this.chromaLocationInfoPresentFlag
                               && that.chromaSampleLocation != this.chromaSampleLocation) {
                        MediaLog.info("sps", "chromaSampleLocation is different. "
                                             + that.chromaSampleLocation + "/" + this.chromaSampleLocation);
                        equals = false;
                    } else if (that.timingInfoPresentFlag != this.timingInfoPresentFlag) {
                        MediaLog.info("sps", "timingInfoPresentFlag is different. "
                                             + that.timingInfoPresentFlag + "/" + this.timingInfoPresentFlag);
                        equals = false;
                    } else {
                        // Timing fields are compared only when both sides have timing info; a
                        // mismatch returns false at once.
                        if (this.timingInfoPresentFlag) {
                            if (that.numUnitsInTick != this.numUnitsInTick) {
                                MediaLog.info("sps", "numUnitsInTick is different. "
                                                     + that.numUnitsInTick + "/" + this.numUnitsInTick);
                                return false;
                            }
                            if (that.timeScale != this.timeScale) {
                                MediaLog.info("sps", "timeScale is different. "
                                                     + that.timeScale + "/" + this.timeScale);
                                return false;
                            }
                            if (that.fixedFrameRateFlag != this.fixedFrameRateFlag) {
                                MediaLog.info("sps", "fixedFrameRateFlag is different. "
                                                     + that.fixedFrameRateFlag + "/" + this.fixedFrameRateFlag);
                                return false;
                            }
                        }
                        // The HRD flags are checked even when timing info is absent on both sides.
                        if (that.nalHrdParametersPresentFlag != this.nalHrdParametersPresentFlag) {
                            MediaLog.info("sps", "nalHrdParametersPresentFlag is different. "
                                                 + that.nalHrdParametersPresentFlag + "/" + this.nalHrdParametersPresentFlag);
                            equals = false;
                        } else if (that.vclHrdParametersPresentFlag != this.vclHrdParametersPresentFlag) {
                            MediaLog.info("sps", "vclHrdParametersPresentFlag is different. "
                                                 + that.vclHrdParametersPresentFlag + "/" + this.vclHrdParametersPresentFlag);
                            equals = false;
                        } else {
                            // One shared block covers both the NAL and VCL cases, so a set with
                            // only NAL HRD and one with only VCL HRD never reach it; the flag
                            // checks above already separate them.
                            if (this.nalHrdParametersPresentFlag
                                || this.vclHrdParametersPresentFlag) {
                                if (that.bitRateScale != this.bitRateScale) {
                                    MediaLog.info("sps", "bitRateScale is different. "
                                                         + that.bitRateScale + "/" + this.bitRateScale);
                                    return false;
                                }
                                if (that.cpbSizeScale != this.cpbSizeScale) {
                                    MediaLog.info("sps", "cpbSizeScale is different. "
                                                         + that.cpbSizeScale + "/" + this.cpbSizeScale);
                                    return false;
                                }
                                if (that.initialCpbRemovalDelayLength != this.initialCpbRemovalDelayLength) {
                                    MediaLog.info("sps", "initialCpbRemovalDelayLength is different. "
                                                         + that.initialCpbRemovalDelayLength + "/" + this.initialCpbRemovalDelayLength);
                                    return false;
                                }
                                if (that.cpbRemovalDelayLength != this.cpbRemovalDelayLength) {
                                    MediaLog.info("sps", "cpbRemovalDelayLength is different. "
                                                         + that.cpbRemovalDelayLength + "/" + this.cpbRemovalDelayLength);
                                    return false;
                                }
                                if (that.dpbOutputDelayLength != this.dpbOutputDelayLength) {
                                    MediaLog.info("sps", "dpbOutputDelayLength is different. "
                                                         + that.dpbOutputDelayLength + "/" + this.dpbOutputDelayLength);
                                    return false;
                                }
                                if (that.timeOffsetLength != this.timeOffsetLength) {
                                    MediaLog.info("sps", "timeOffsetLength is different. "
                                                         + that.timeOffsetLength + "/" + this.timeOffsetLength);
                                    return false;
                                }
                                if (that.cpbCount != this.cpbCount) {
                                    MediaLog.info("sps", "cpbCount is different. "
                                                         + that.cpbCount + "/" + this.cpbCount);
                                    return false;
                                }
                                // The three array messages name the field but not the contents,
                                // unlike the scalar messages above.
                                if (!Arrays.equals(that.bitRateValueMinus1, this.bitRateValueMinus1)) {
                                    MediaLog.info("sps", "bitRateValueMinus1 is different.");
                                    return false;
                                }
                                if (!Arrays.equals(that.cpbSizeValueMinus1, this.cpbSizeValueMinus1)) {
                                    MediaLog.info("sps", "cpbSizeValueMinus1 is different.");
                                    return false;
                                }
                                if (!Arrays.equals(that.cbrFlag, this.cbrFlag)) {
                                    MediaLog.info("sps", "cbrFlag is different.");
                                    return false;
                                }
                            }
                            // Reached whenever the HRD flags match, whether or not the HRD block
                            // ran.
                            if (that.picStructPresentFlag != this.picStructPresentFlag) {
                                MediaLog.info("sps", "picStructPresentFlag is different. "
                                                     + that.picStructPresentFlag + "/" + this.picStructPresentFlag);
                                equals = false;
                            } else if (that.bitstreamRestrictionFlag != this.bitstreamRestrictionFlag) {
                                MediaLog.info("sps", "bitstreamRestrictionFlag is different. "
                                                     + that.bitstreamRestrictionFlag + "/" + this.bitstreamRestrictionFlag);
                                equals = false;
                            } else if (this.bitstreamRestrictionFlag
                                       && that.numReorderFrames != this.numReorderFrames) {
                                MediaLog.info("sps", "numReorderFrames is different. "
                                                     + that.numReorderFrames + "/" + this.numReorderFrames);
                                equals = false;
                            }
                        }
                    }
                }
            }
            // Reached only through the else-if paths; any early return false inside a nested
            // section skips it.
            return equals;
        }
    }

    /**
     * A numerator and denominator pair used for the VUI sample aspect ratio.
     */
    public static class AVRational {
        public int num; //numerator 分子
        public int den; //denominator 分母

        @Override
        public String toString() {
            return "AVRational [num:" + num + " den:" + den + "]";
        }

        /**
         * Compares num and den exactly, with no reduction, so 16/9 and 32/18 are not equal; it
         * does no logging.
         */
        @Override
        public boolean equals(Object o) {
            boolean equals = true;

            if (this == o) {
                equals = true;
            } else if (o == null) {
                equals = false;
            } else if (!(o instanceof AVRational)) {
                equals = false;
            } else {
                AVRational that = (AVRational) o;

                if (that.num != this.num) {
                    equals = false;
                } else if (that.den != this.den) {
                    equals = false;
                }
            }

            // True for the same reference or when both num and den match; false for null or a
            // non-AVRational argument.
            return equals;
        }
    }
}
