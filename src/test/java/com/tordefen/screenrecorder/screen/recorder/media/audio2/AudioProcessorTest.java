package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.transcode.BaseProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A stitched video without sound gets a silent track as long as its time range. */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessorTest {

    @Test
    public void aSourceWithoutSoundGivesSilenceOverItsRange() throws Exception {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaCodecList.reset(); // the app's start has listed the device's codecs already
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));

        final List<Long> times = new ArrayList<>();
        final CountDownLatch stopped = new CountDownLatch(1);
        final Exception[] error = new Exception[1];
        AudioProcessor processor = new AudioProcessor(null,
                new AudioProcessor.AudioProcessFormat(44100, 1, 0, 500000, 1f), null, true);
        processor.setListener(new BaseProcessor.ProcessorListener() {
            @Override public void onFormatChanged(BaseProcessor p, MediaFormat format, boolean isAudio) { }
            @Override public void onBufferReady(BaseProcessor p, MediaBuffer sample, boolean isAudio) {
                synchronized (times) {
                    times.add(sample.info.presentationTimeUs);
                }
                sample.notifyListener();
            }
            @Override public void onError(BaseProcessor p, Exception e, boolean isAudio) { error[0] = e; }
            @Override public void onEndOfStream(BaseProcessor p, boolean isAudio) { }
            @Override public void onStopped(BaseProcessor p, boolean isAudio) { stopped.countDown(); }
        });
        assertTrue(processor.start());
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        assertNull(error[0]);
        synchronized (times) {
            assertTrue(times.toString(), times.size() > 5);
            long last = times.get(times.size() - 1);
            assertTrue(times.toString(), last >= 450000 && last < 550000);
            for (int i = 1; i < times.size(); i++) {
                assertTrue(times.toString(), times.get(i) >= times.get(i - 1));
            }
        }
    }
}
