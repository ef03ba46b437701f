package com.tordefen.screenrecorder.screen.recorder.media.util;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain;

import android.media.MediaCodecInfo;

public class CodecProfileUtil {
    /**
     * Negative profiles, such as -1 from avcProfileToFlag, are rejected up front. A profile counts
     * only if the selected encoder lists it and MediaUtil.isEncoderConfigurable accepts the
     * profile/level pair. There is no encoder for the mime means false.
     */
    public static boolean isProfileLevelSupported(String mimeType, int checkProfile, int checkLevel, int encoderPL) {
        if (checkProfile < 0) {
            return false;
        }
        boolean result = false;

        MediaCodecInfo selectEncoder = MediaUtil.selectCodec(mimeType, true);
        if (null != selectEncoder) {
            for (MediaCodecInfo.CodecProfileLevel profileLevel : selectEncoder.getCapabilitiesForType(mimeType).profileLevels) {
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
        if (level == 9) {
            levelFlag = 2;
        } else if (level == 10) {
            levelFlag = 1;
        } else if (level == 11) {
            levelFlag = 4;
        } else if (level == 12) {
            levelFlag = 8;
        } else if (level == 13) {
            levelFlag = 16;
        } else if (level == 20) {
            levelFlag = 32;
        } else if (level == 21) {
            levelFlag = 64;
        } else if (level == 22) {
            levelFlag = 128;
        } else if (level == 30) {
            levelFlag = 256;
        } else if (level == 31) {
            levelFlag = 512;
        } else if (level == 32) {
            levelFlag = 1024;
        } else if (level == 40) {
            levelFlag = 2048;
        } else if (level == 41) {
            levelFlag = 4096;
        } else if (level == 42) {
            levelFlag = 8192;
        } else if (level == 50) {
            levelFlag = 16384;
        } else if (level == 51) {
            levelFlag = 32768;
        } else if (level == 52) {
            levelFlag = 65536;
        }
        return levelFlag;
    }

    /**
     * The grouped values are the level flags from avcLevelToFlag, grouped by major level: 1, 1b
     * and 1.x; 2.x; 3.x; 4.x; 5.x. So 512 (3.1) and 1024 (3.2) match, while -1 or any unlisted
     * value never matches.
     */
    public static boolean isSameProfileGroup(int profileA, int profileB) {
        return (isLowProfileFlag(profileA) && isLowProfileFlag(profileB)
                || (isMidProfileFlag(profileA) && isMidProfileFlag(profileB))
                || (isHighProfileFlag(profileA) && isHighProfileFlag(profileB))
                || (isHigherProfileFlag(profileA) && isHigherProfileFlag(profileB))
                || (isTopProfileFlag(profileA) && isTopProfileFlag(profileB))
        );
    }

    private static boolean isLowProfileFlag(int profileFlag) {
        return profileFlag == 2 || profileFlag == 1
                || profileFlag == 4 || profileFlag == 8
                || profileFlag == 16;
    }

    private static boolean isMidProfileFlag(int profileFlag) {
        return profileFlag == 32 || profileFlag == 64
                || profileFlag == 128;
    }

    private static boolean isHighProfileFlag(int profileFlag) {
        return profileFlag == 256 || profileFlag == 512
                || profileFlag == 1024;
    }

    private static boolean isHigherProfileFlag(int profileFlag) {
        return profileFlag == 2048 || profileFlag == 4096
                || profileFlag == 8192;
    }

    private static boolean isTopProfileFlag(int profileFlag) {
        return profileFlag == 16384 || profileFlag == 32768
                || profileFlag == 65536;
    }
}
