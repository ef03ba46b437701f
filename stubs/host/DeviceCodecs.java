// Stand-in for the device's hardware media codecs, which the host (Robolectric) has not. Before each
// test and the start command (a Robolectric plugin, META-INF/services) it registers, through
// Robolectric's own codec registration, an AAC encoder and an AVC decoder that the codec list names
// and the AVC and AAC encoders and decoders that MediaCodec creates. They encode and decode nothing:
// the AVC ones hand back their input; the AAC encoder gives raw AAC LC frames, one per 1024 samples a
// channel of its input, each a silent channel element (SCE, or CPE for two channels; max_sfb 0), fill
// elements (FIL, extension type fill) that carry the frame's PCM bytes deflated, then fill bytes up
// to the frame size of its bit rate (as a constant bit rate encoder's frames are), and END; the AAC
// decoder gives back the PCM that such frames carry. An encoder gives its codec data in its output format
// (AAC: the AudioSpecificConfig as csd-0; AVC: SPS and PPS as csd-0 and csd-1). The MediaCodec shadow
// below gives a video encoder its input surface: a frame drawn onto it (ScreenCompositor) comes out as
// one small H.264 frame at the frame's time, a key frame every 30 frames; and a video decoder that
// releases an output buffer to be rendered queues a frame onto its output Surface.
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeviceCodecs implements TestEnvironmentLifecyclePlugin {
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    @Override
    public void onSetupApplicationState() {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setIsEncoder(true).build()).build());
        // an input buffer holds a frame's PCM (1024 samples of one channel), as the recording's sound has
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 4096,
                new AacEncoder(1, 0, 44100)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new PassThrough() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        avcConfig(format);
                    }
                }));
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // by name for the codec list's entry, by type for MediaCodec.createDecoderByType
        for (String name : new String[]{"host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC}) {
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(65536, 65536, new PassThrough()));
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                (in, out) -> aacPcm(in, out)));
    }

    /** The AAC encoder's codec data: AAC LC (object type 2), the sample rate's index, the channel count. */
    static ByteBuffer aacConfig(int sampleRate, int channels) {
        int rate = 0;
        while (rate < AAC_SAMPLE_RATES.length - 1 && AAC_SAMPLE_RATES[rate] != sampleRate) {
            rate++;
        }
        return ByteBuffer.wrap(new byte[]{(byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)});
    }

    /** The AVC encoder's codec data: SPS (baseline profile, level 3.0) and PPS. */
    static void avcConfig(MediaFormat format) {
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
    }

    /** The small H.264 frame made of a frame drawn: one slice, IDR (type 5) for a key frame, else non-IDR (type 1). */
    static byte[] frame(boolean key) {
        return new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88, (byte) 0x84, 0x21};
    }

    /**
     * The raw AAC LC frames of 16-bit PCM (channels interleaved): one per 1024 samples a channel, the last
     * one of fewer if the PCM ends sooner; each a silent channel element, FIL elements carrying the PCM
     * bytes (deflated), then fill bytes up to the size that the bit rate gives a frame (as a constant
     * bit rate encoder fills its frames), and END.
     */
    static byte[] aacFrames(byte[] pcm, int offset, int length, int channels, int bitRate, int sampleRate) {
        int size = (int) (bitRate * 1024L / 8 / sampleRate);
        Bits frames = new Bits(new byte[2 * length + (length / (2048 * channels) + 1) * (size + 64)]);
        for (int start = offset; start < offset + length; start += 2048 * channels) {
            int first = frames.bit / 8;
            Deflater deflater = new Deflater();
            deflater.setInput(pcm, start, Math.min(offset + length, start + 2048 * channels) - start);
            deflater.finish();
            byte[] packed = new byte[2 * 2048 * channels + 64];
            int end = deflater.deflate(packed);
            deflater.end();
            frames.write(channels == 1 ? 0 : 1, 3).write(0, 4); // SCE or CPE, instance tag 0
            if (channels > 1) {
                frames.write(0, 1); // no common window
            }
            for (int ics = 0; ics < Math.min(channels, 2); ics++) {
                // global gain (its high bit set: the frame's first byte is not 0), then zeros: ics_info
                // with a long window, max_sfb 0 and no prediction; no pulse, TNS or gain control data
                frames.write(0x80, 8).write(0, 14);
            }
            for (int at = 0; at < end || first + size > frames.bit / 8 + 4; at += 268) {
                int bytes = at < end ? Math.min(268, end - at) : Math.min(268, first + size - frames.bit / 8 - 4);
                frames.write(6, 3); // FIL, its count: the extension type and fill nibble's byte and the bytes
                if (bytes + 1 < 15) {
                    frames.write(bytes + 1, 4);
                } else {
                    frames.write(15, 4).write(bytes + 1 - 14, 8);
                }
                frames.write(0, 8); // extension type fill, fill nibble
                for (int i = at; i < at + bytes; i++) {
                    frames.write(i < end ? packed[i] & 0xff : 0, 8);
                }
            }
            frames.write(7, 3).align(); // END
        }
        return Arrays.copyOf(frames.data, frames.bit / 8);
    }

    /** The PCM that the AAC frames of aacFrames carry; reading stops at anything else. */
    static void aacPcm(ByteBuffer in, ByteBuffer out) {
        byte[] data = new byte[in.remaining()];
        in.get(data);
        Bits frames = new Bits(data);
        try {
            while (frames.bit + 8 <= data.length * 8) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                for (int element = frames.read(3); element != 7; element = frames.read(3)) {
                    if (element == 0) {
                        frames.read(4 + 22); // SCE: tag, channel stream
                    } else if (element == 1 && frames.read(4 + 1) == 0) {
                        frames.read(22 + 22); // CPE: tag, no common window, two channel streams
                    } else if (element == 6) {
                        int count = frames.read(4);
                        count += count == 15 ? frames.read(8) - 1 : 0;
                        frames.read(8);
                        for (int i = 1; i < count; i++) {
                            packed.write(frames.read(8));
                        }
                    } else {
                        return;
                    }
                }
                frames.align();
                Inflater inflater = new Inflater();
                inflater.setInput(packed.toByteArray());
                byte[] pcm = new byte[8192];
                for (int n = inflater.inflate(pcm); n > 0; n = inflater.inflate(pcm)) {
                    out.put(pcm, 0, n);
                }
                inflater.end();
            }
        } catch (ArrayIndexOutOfBoundsException | DataFormatException e) {
            // the data ends inside a frame, or isn't a frame's
        }
    }

    /** Bits written to or read from data, most significant first. */
    private static class Bits {
        final byte[] data;
        int bit;

        Bits(byte[] data) {
            this.data = data;
        }

        Bits write(int value, int count) {
            for (int i = count - 1; i >= 0; i--, bit++) {
                data[bit / 8] |= (byte) (((value >> i) & 1) << (7 - bit % 8));
            }
            return this;
        }

        int read(int count) {
            int value = 0;
            for (int i = 0; i < count; i++, bit++) {
                value = value << 1 | (data[bit / 8] >> (7 - bit % 8)) & 1;
            }
            return value;
        }

        void align() {
            bit = (bit + 7) / 8 * 8;
        }
    }

    /** The AAC encoder: its codec data when it is configured, and the frames of each input's PCM. */
    private static class AacEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        final int channels;
        final int bitRate;
        final int sampleRate;

        AacEncoder(int channels, int bitRate, int sampleRate) {
            this.channels = channels;
            this.bitRate = bitRate;
            this.sampleRate = sampleRate;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            format.setByteBuffer("csd-0", aacConfig(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            byte[] pcm = new byte[in.remaining()];
            in.get(pcm);
            out.put(aacFrames(pcm, 0, pcm.length, channels, bitRate, sampleRate));
        }
    }

    /** A codec that hands back its input; each encoder names its codec data when it is configured. */
    private static class PassThrough implements ShadowMediaCodec.CodecConfig.Codec {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }
    }

    /**
     * MediaCodec with the input surface of a device's video encoder, and the output surface of a
     * video decoder.
     */
    @Implements(MediaCodec.class)
    public static class InputSurfaceCodec extends ShadowMediaCodec {
        private static final Map<Surface, InputSurfaceCodec> inputSurfaces =
                Collections.synchronizedMap(new WeakHashMap<>());

        @RealObject
        private MediaCodec codec;
        private int frames;
        private volatile boolean stopped;
        private Surface outputSurface;
        private final Map<Integer, Long> outputTimesUs = new ConcurrentHashMap<>();

        @Implementation(minSdk = Build.VERSION_CODES.O_MR1)
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                        Object descrambler, int flags) {
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
            outputSurface = surface;
            stopped = false;
            if (ReflectionHelpers.getField(this, "fakeCodec") instanceof AacEncoder) {
                // the registered encoder serves every codec: each gets one for its channels, bit rate and rate
                List<String> names = Arrays.asList(keys);
                int channels = names.indexOf(MediaFormat.KEY_CHANNEL_COUNT);
                int bitRate = names.indexOf(MediaFormat.KEY_BIT_RATE);
                ReflectionHelpers.setField(ShadowMediaCodec.class, this, "fakeCodec",
                        new AacEncoder(channels < 0 ? 1 : (Integer) values[channels],
                                bitRate < 0 ? 0 : (Integer) values[bitRate],
                                (Integer) values[names.indexOf(MediaFormat.KEY_SAMPLE_RATE)]));
            }
        }

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0) {
                outputTimesUs.put(index, info.presentationTimeUs);
            }
            return index;
        }

        /** A buffer released to be rendered reaches the output surface as a frame at its time. */
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            Long timeUs = outputTimesUs.get(index);
            super.releaseOutputBuffer(index, render);
            if (render && outputSurface != null && timeUs != null) {
                ScreenCompositor.queueFrame(outputSurface, timeUs * 1000);
            }
        }

        @Implementation
        protected void releaseOutputBuffer(int index, long renderTimestampNs) {
            super.releaseOutputBuffer(index, renderTimestampNs);
            if (outputSurface != null) {
                ScreenCompositor.queueFrame(outputSurface, renderTimestampNs);
            }
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            inputSurfaces.put(surface, this);
            return surface;
        }

        /** The codec whose input surface this is, or null. */
        static InputSurfaceCodec of(Surface surface) {
            return inputSurfaces.get(surface);
        }

        /**
         * Stopping or releasing the codec ends a drawer's wait for an input buffer (frameDrawn), until the
         * codec is configured again.
         */
        @Implementation
        protected void native_stop() {
            stopped = true;
        }

        @Implementation
        protected void native_release() {
            stopped = true;
        }

        /**
         * A frame drawn onto the input surface is encoded: its drawer waits for a free input buffer, as
         * a device's buffer queue holds its producer, until the codec is stopped or released. A frame
         * the display compositor composes (ScreenCompositor, on the main looper) is dropped when every
         * input buffer is taken, as a virtual display skips a composition its encoder isn't ready for.
         */
        void frameDrawn(long ptsUs) {
            int index = codec.dequeueInputBuffer(0);
            while (index < 0 && !stopped && !Looper.getMainLooper().isCurrentThread()) {
                index = codec.dequeueInputBuffer(10000);
            }
            if (index < 0) {
                return;
            }
            boolean key = frames++ % 30 == 0;
            ByteBuffer input = codec.getInputBuffer(index);
            input.put(frame(key));
            codec.queueInputBuffer(index, 0, input.position(), ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
    }
}
