package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** 16-bit PCM work under the audio jobs: speed by resampling, channel conversion, mixing, volume. */
public class AudioPcmTest {

    private static ByteBuffer pcm(short... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer;
    }

    private static short[] samples(ByteBuffer buffer) {
        ShortBuffer view = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] out = new short[view.remaining()];
        view.get(out);
        return out;
    }

    private static double sine(double t) {
        return 10000 * Math.sin(2 * Math.PI * 440 * t);
    }

    /** 44.1 kHz music joins a 48 kHz video: a stereo 440 Hz tone keeps its shape and channels across buffers. */
    @Test
    public void resamplesInBuffersWithoutGapsAndKeepsChannelsApart() {
        int inRate = 44100, outRate = 48000, frames = 4410, block = 1000;
        AudioResampler resampler = new AudioResampler(inRate, outRate, 2, block * 4);
        short[] in = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            in[2 * i] = (short) sine((double) i / inRate);
            in[2 * i + 1] = -1000;
        }
        short[] out = new short[frames * 4];
        int outFrames = 0;
        short[] chunk = new short[block * 2];
        short[] result = new short[resampler.estimateOutputSize(block * 4) / 2];
        for (int start = 0; start < frames; start += block) {
            int count = Math.min(block, frames - start);
            System.arraycopy(in, start * 2, chunk, 0, count * 2);
            int written = resampler.resample(chunk, result, count * 2, start + count >= frames);
            System.arraycopy(result, 0, out, outFrames * 2, written);
            outFrames += written / 2;
        }
        assertTrue("frames: " + outFrames, Math.abs(outFrames - 4800) <= 2);
        for (int i = 0; i < outFrames - 10; i++) {
            double expected = sine((double) i / outRate);
            assertEquals("left " + i, expected, out[2 * i], 50);
            assertEquals("right " + i, -1000, out[2 * i + 1], 1);
        }
    }

    @Test
    public void convertsBetweenMonoAndStereo() {
        ByteBuffer stereo = AudioPcmUtils.convertChannels(pcm((short) 100, (short) -200), 1, 2);
        assertEquals(8, stereo.remaining());
        short[] s = samples(stereo);
        assertEquals(100, s[0]);
        assertEquals(100, s[1]);
        assertEquals(-200, s[2]);
        assertEquals(-200, s[3]);

        ByteBuffer mono = AudioPcmUtils.convertChannels(pcm((short) 30000, (short) 30000, (short) 100, (short) -300), 2, 1);
        short[] m = samples(mono);
        assertEquals(2, m.length);
        assertEquals(30000, m[0]);
        assertEquals(-100, m[1]);
    }

    /** Background music is mixed into the video's audio by averaging, up to the shorter input. */
    @Test
    public void mixesByAveragingAndAppliesVolumeWithClipping() {
        ByteBuffer out = ByteBuffer.allocate(16);
        int size = AudioPcmUtils.mixBuffers(new ByteBuffer[] {
                pcm((short) 20000, (short) -100, (short) 7, (short) 9), pcm((short) 20000, (short) 300, (short) 1)}, out);
        assertEquals(6, size);
        out.limit(size);
        short[] mixed = samples(out);
        assertEquals(20000, mixed[0]);
        assertEquals(100, mixed[1]);
        assertEquals(4, mixed[2]);

        ByteBuffer loud = pcm((short) 20000, (short) -20000, (short) 1000);
        AudioPcmUtils.applyVolume(loud, loud, 2f, 0, 6, 16);
        short[] v = samples(loud);
        assertEquals(Short.MAX_VALUE, v[0]);
        assertEquals(Short.MIN_VALUE, v[1]);
        assertEquals(2000, v[2]);
    }
}
