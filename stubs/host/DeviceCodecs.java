// Stand-in for the device's hardware media codecs, which the host (Robolectric) has not. Before each
// test and the start command (a Robolectric plugin, META-INF/services) it registers, through
// Robolectric's own codec registration, an AAC encoder and an AVC decoder that the codec list names
// and the AVC and AAC encoders and decoders that MediaCodec creates. They encode and decode nothing:
// each hands back its input; an encoder gives its codec data in its output format (AAC: the
// AudioSpecificConfig as csd-0; AVC: SPS and PPS as csd-0 and csd-1). The MediaCodec shadow below
// gives a video encoder its input surface: a frame drawn onto it (ScreenCompositor) comes out as one
// small H.264 frame at the frame's time, a key frame every 30 frames; and a video decoder that
// releases an output buffer to be rendered queues a frame onto its output Surface.
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCodecs implements TestEnvironmentLifecyclePlugin {
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    @Override
    public void onSetupApplicationState() {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setIsEncoder(true).build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new PassThrough() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", aacConfig(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
                    }
                }));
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
        for (String name : new String[]{"host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(65536, 65536, new PassThrough()));
        }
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
        private Surface outputSurface;
        private final Map<Integer, Long> outputTimesUs = new ConcurrentHashMap<>();

        @Implementation(minSdk = Build.VERSION_CODES.O_MR1)
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                        Object descrambler, int flags) {
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
            outputSurface = surface;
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

        /** A frame drawn onto the input surface is encoded; dropped when every input buffer is taken. */
        void frameDrawn(long ptsUs) {
            int index = codec.dequeueInputBuffer(0);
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
