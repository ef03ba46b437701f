package com.tordefen.screenrecorder.screen.recorder.media.h264.sps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.util.AvcConfigUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.CodecProfileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** The SPS in a video's csd-0, from which the stitcher takes profile and level. */
@RunWith(RobolectricTestRunner.class)
public class AvcConfigParserTest {

    /** Writes bits and Exp-Golomb codes; escaped() adds the emulation-prevention bytes. */
    private static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        Bits u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        byte[] escaped() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    private static MediaFormat format(byte[] csd0) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        return format;
    }

    @Test
    public void readsAHighProfile1080pSpsWithCropAndTiming() {
        Bits sps = new Bits().u(8, 0x67).u(8, 100).u(8, 0).u(8, 40).ue(0)
                .ue(1).ue(0).ue(0).u(1, 0).u(1, 0)   // chroma 4:2:0, 8 bit, no scaling lists
                .ue(0).ue(0).ue(2)                   // frame_num bits, POC type 0 with 6 lsb bits
                .ue(1).u(1, 0).ue(119).ue(67)        // 1 reference, 120 x 68 macroblocks
                .u(1, 1).u(1, 1)
                .u(1, 1).ue(0).ue(0).ue(0).ue(4)     // crop 8 lines at the bottom
                .u(1, 1).u(1, 1).u(8, 1)             // VUI: square pixels
                .u(1, 0).u(1, 0).u(1, 0)
                .u(1, 1).u(32, 1).u(32, 60).u(1, 1) // 1 / 60 s ticks, fixed rate
                .u(1, 0).u(1, 0).u(1, 0).u(1, 0);
        byte[] nal = sps.escaped();
        byte[] csd0 = new byte[nal.length + 4];
        csd0[3] = 1; // Annex B start code, as encoders give it
        System.arraycopy(nal, 0, csd0, 4, nal.length);
        SeqParamSet parsed = AvcConfigUtil.parseAvcConfig(format(csd0));

        assertEquals(CodecProfileLevel.AVCProfileHigh, CodecProfileUtil.avcProfileToFlag(parsed.profileIdc));
        assertEquals(CodecProfileLevel.AVCLevel4, CodecProfileUtil.avcLevelToFlag(parsed.levelIdc));
        assertEquals(1, parsed.chromaFormatIdc);
        assertEquals(8, parsed.bitDepthLuma);
        assertEquals(6, parsed.log2MaxPocLsb);
        assertEquals(1, parsed.refFrameCount);
        assertEquals(120, parsed.mbWidth);
        assertEquals(68, parsed.mbHeight);
        assertEquals(4, parsed.cropBottom);
        assertEquals(1, parsed.vui.sar.num);
        assertEquals(1, parsed.vui.numUnitsInTick);
        assertEquals(60, parsed.vui.timeScale);
        assertTrue(parsed.vui.fixedFrameRateFlag);
        // same stream parameters from a second recording: it can be joined without re-encoding
        assertTrue(parsed.equals(AvcConfigUtil.parseAvcConfig(format(csd0))));
    }

    @Test
    public void readsABaselineSpsWithoutStartCodeAndRefusesOtherUnits() {
        byte[] baseline = new Bits().u(8, 0x67).u(8, 66).u(8, 0xc0).u(8, 31).ue(0)
                .ue(0).ue(2).ue(1).u(1, 0).ue(79).ue(44).u(1, 1).u(1, 1).u(1, 0).u(1, 0).escaped();
        SeqParamSet parsed = AvcConfigParser.parse(ByteBuffer.wrap(baseline));
        assertEquals(66, parsed.profileIdc);
        assertEquals(8, parsed.bitDepthChroma);
        assertEquals(2, parsed.pocType);
        assertEquals(80, parsed.mbWidth);
        assertEquals(45, parsed.mbHeight);
        assertFalse(parsed.cropFlag);

        try {
            AvcConfigParser.parse(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
            throw new AssertionError("a PPS was read as an SPS");
        } catch (IllegalArgumentException expected) {
        }
    }
}
