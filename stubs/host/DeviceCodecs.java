// Stand-in for the device's hardware media codecs, which the host (Robolectric) has not. Before each
// test and the start command (a Robolectric plugin, META-INF/services) it registers, through
// Robolectric's own codec registration, an AAC encoder that the codec list names and the AVC and
// AAC encoders that MediaCodec creates. They encode nothing: each hands back its input, and gives
// its codec data in its output format (AAC: the AudioSpecificConfig as csd-0; AVC: SPS and PPS as
// csd-0 and csd-1). The MediaCodec shadow below gives a video encoder its input surface: a frame
// drawn onto it (ScreenCompositor) comes out as one small H.264 frame at the frame's time, a key
// frame every 30 frames.
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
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
                        int rate = 0;
                        while (rate < AAC_SAMPLE_RATES.length - 1
                                && AAC_SAMPLE_RATES[rate] != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                            rate++;
                        }
                        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // AAC LC (object type 2), the sample rate's index, the channel count
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{
                                (byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)}));
                    }
                }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new PassThrough() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // baseline profile, level 3.0
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e}));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
                    }
                }));
    }

    /** An encoder that hands back its input; each one names its codec data when it is configured. */
    private abstract static class PassThrough implements ShadowMediaCodec.CodecConfig.Codec {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }
    }

    /** MediaCodec with the input surface of a device's video encoder. */
    @Implements(MediaCodec.class)
    public static class InputSurfaceCodec extends ShadowMediaCodec {
        private static final Map<Surface, InputSurfaceCodec> inputSurfaces =
                Collections.synchronizedMap(new WeakHashMap<>());

        @RealObject
        private MediaCodec codec;
        private int frames;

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
            // one slice: IDR (type 5) for a key frame, else non-IDR (type 1)
            input.put(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88, (byte) 0x84, 0x21});
            codec.queueInputBuffer(index, 0, input.position(), ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
    }
}
