/*
 * Helpers for H.264 profile and level handling, with no shared state. isProfileLevelSupported asks
 * the encoder chosen by MediaUtil.selectCodec whether it lists a profile, then asks
 * MediaUtil.isEncoderConfigurable to confirm. avcProfileToFlag and avcLevelToFlag turn bitstream
 * profile_idc and level_idc numbers into MediaCodecInfo.CodecProfileLevel constants, returning -1
 * when there is no mapping. isSameLevelGroup compares two of those level flags by their major
 * level number.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;

public class CodecProfileUtil {
    /**
     * A negative profile, including the -1 returned by avcProfileToFlag, yields false before any
     * codec lookup. The method also returns false when no encoder is found for the MIME type.
     */
    public static boolean isProfileLevelSupported(String mimeType, int checkProfile, int checkLevel, int encoderPL) {
        if (checkProfile < 0) {
            return false;
        }
        boolean result = false;

        MediaCodecInfo selectEncoder = MediaUtil.selectCodec(mimeType, true);
        if (null != selectEncoder) {
            for (MediaCodecInfo.CodecProfileLevel profileLevel : selectEncoder.getCapabilitiesForType(mimeType).profileLevels) {
                // The level the encoder lists is not compared here; the level is checked only
                // through isEncoderConfigurable. The loop stops at the first listed entry that
                // passes.
                if (profileLevel.profile == checkProfile) {
                    if (MediaUtil.isEncoderConfigurable(mimeType, encoderPL, checkProfile, checkLevel)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    // maps an H.264 profile_idc to its CodecProfileLevel profile flag
    public static int avcProfileToFlag(int profile) {
        int profileFlag = -1;
        // For example, profile_idc 100 yields AVCProfileHigh. Any value not listed here stays -1.
        if (profile == 66) {
            profileFlag = AVCProfileBaseline;
        } else if (profile == 77) {
            profileFlag = AVCProfileMain;
        } else if (profile == 88) {
            profileFlag = AVCProfileExtended;
        } else if (profile == 100) {
            profileFlag = AVCProfileHigh;
        } else if (profile == 110) {
            profileFlag = AVCProfileHigh10;
        } else if (profile == 122) {
            profileFlag = AVCProfileHigh422;
        } else if (profile == 244) {
            profileFlag = AVCProfileHigh444;
        }
        return profileFlag;
    }

    // maps an H.264 level_idc to its CodecProfileLevel level flag
    public static int avcLevelToFlag(int level) {
        int levelFlag = -1;
        // level_idc is ten times the level number, so 31 yields AVCLevel31 (level 3.1). The value
        // 9 yields AVCLevel1b, and unlisted values return -1.
        if (level == 9) {
            levelFlag = CodecProfileLevel.AVCLevel1b;
        } else if (level == 10) {
            levelFlag = CodecProfileLevel.AVCLevel1;
        } else if (level == 11) {
            levelFlag = CodecProfileLevel.AVCLevel11;
        } else if (level == 12) {
            levelFlag = CodecProfileLevel.AVCLevel12;
        } else if (level == 13) {
            levelFlag = CodecProfileLevel.AVCLevel13;
        } else if (level == 20) {
            levelFlag = CodecProfileLevel.AVCLevel2;
        } else if (level == 21) {
            levelFlag = CodecProfileLevel.AVCLevel21;
        } else if (level == 22) {
            levelFlag = CodecProfileLevel.AVCLevel22;
        } else if (level == 30) {
            levelFlag = CodecProfileLevel.AVCLevel3;
        } else if (level == 31) {
            levelFlag = CodecProfileLevel.AVCLevel31;
        } else if (level == 32) {
            levelFlag = CodecProfileLevel.AVCLevel32;
        } else if (level == 40) {
            levelFlag = CodecProfileLevel.AVCLevel4;
        } else if (level == 41) {
            levelFlag = CodecProfileLevel.AVCLevel41;
        } else if (level == 42) {
            levelFlag = CodecProfileLevel.AVCLevel42;
        } else if (level == 50) {
            levelFlag = CodecProfileLevel.AVCLevel5;
        } else if (level == 51) {
            levelFlag = CodecProfileLevel.AVCLevel51;
        } else if (level == 52) {
            levelFlag = CodecProfileLevel.AVCLevel52;
        }
        return levelFlag;
    }

    /**
     * Expects flags from avcLevelToFlag, not raw level_idc values. AVCLevel3 and AVCLevel32 give
     * true, while AVCLevel31 and AVCLevel4 give false. A flag outside every group, such as -1,
     * gives false even when both arguments are equal.
     */
    public static boolean isSameLevelGroup(int levelA, int levelB) {
        return (isLevel1xFlag(levelA) && isLevel1xFlag(levelB)
                || (isLevel2xFlag(levelA) && isLevel2xFlag(levelB))
                || (isLevel3xFlag(levelA) && isLevel3xFlag(levelB))
                || (isLevel4xFlag(levelA) && isLevel4xFlag(levelB))
                || (isLevel5xFlag(levelA) && isLevel5xFlag(levelB))
        );
    }

    private static boolean isLevel1xFlag(int levelFlag) {
        // Level 1b is grouped with the level 1.x flags.
        return levelFlag == CodecProfileLevel.AVCLevel1b || levelFlag == CodecProfileLevel.AVCLevel1
                || levelFlag == CodecProfileLevel.AVCLevel11 || levelFlag == CodecProfileLevel.AVCLevel12
                || levelFlag == CodecProfileLevel.AVCLevel13;
    }

    private static boolean isLevel2xFlag(int levelFlag) {
        return levelFlag == CodecProfileLevel.AVCLevel2 || levelFlag == CodecProfileLevel.AVCLevel21
                || levelFlag == CodecProfileLevel.AVCLevel22;
    }

    private static boolean isLevel3xFlag(int levelFlag) {
        return levelFlag == CodecProfileLevel.AVCLevel3 || levelFlag == CodecProfileLevel.AVCLevel31
                || levelFlag == CodecProfileLevel.AVCLevel32;
    }

    private static boolean isLevel4xFlag(int levelFlag) {
        return levelFlag == CodecProfileLevel.AVCLevel4 || levelFlag == CodecProfileLevel.AVCLevel41
                || levelFlag == CodecProfileLevel.AVCLevel42;
    }

    private static boolean isLevel5xFlag(int levelFlag) {
        return levelFlag == CodecProfileLevel.AVCLevel5 || levelFlag == CodecProfileLevel.AVCLevel51
                || levelFlag == CodecProfileLevel.AVCLevel52;
    }
}
