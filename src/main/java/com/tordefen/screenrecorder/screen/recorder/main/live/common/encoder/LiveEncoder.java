/*
 * Runs a live-stream encode of the screen plus either microphone or silent audio. prepare() builds
 * one video source and one audio source, and both report through sourceListener. Once each has
 * requested its format, the shared started count reaches the source count, and samples then flow
 * through writeSample to the listener along with millisecond progress. Until that point, onSample
 * threads wait on this object's monitor; onSourceStarted or stopEncoders releases them. Stops and
 * errors come back through the same listener, and counting sources down decides between finished,
 * stopped or a start failure.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.text.TextPaint;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationGoalFactory;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationOverlay;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationOverlayFactory;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationPreviewFactory;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.AudioPermissionHelper;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark.WatermarkBitmapItem;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.PcmProducer;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.audio.AudioEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.TimedFrame;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source.DecorationSource;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen.GLScreenEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaSource;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class LiveEncoder {
    private static final String TAG = "LiveEncoder";

    /**
     * The screen source. It is null before prepare(), after stopEncoders(), or after it closes
     * before the muxer started.
     */
    private MediaSource videoEncoder;
    private MediaSource audioEncoder;
    /**
     * Set only by startTicker(). It generates the PCM that feeds the silent audio encoder.
     */
    private PcmProducer audioSource;
    private boolean audioEnabled = true;
    /**
     * Set by reportError() and cleared in prepare().
     */
    private boolean errorReported = false;
    /**
     * Donation overlays added for YouTube, kept so stopEncoders() can release them.
     */
    private ArrayList<DonationOverlay> donationItems;

    private LiveEncoderConfig config = LiveEncoderConfig.create480p();
    private boolean silentAudio = false;

    /**
     * Presentation times of the first video and audio samples in microseconds, or -1 until one
     * arrives. The last-time fields hold the millisecond offsets most recently sent to onProgress.
     */
    private long firstVideoPtsUs = -1;
    private long firstAudioPtsUs = -1;
    private long lastVideoTimeMs = -1;
    private long lastAudioTimeMs = -1;
    /**
     * Set by pause() and resume(). While true, setAudioEnabled only stores the flag.
     */
    private volatile boolean paused;

    private PcmProducer.BufferListener audioListener = new PcmProducer.BufferListener() {
        @Override
        public void onBuffer(MediaBuffer buffer) {
            // Without an encoder, the buffer is handed straight back via notifyListener so its
            // producer is not left waiting.
            if (audioEncoder != null) {
                audioEncoder.requestSample(buffer);
                try {
                    //控制下频率以播放的速率为准配送内存
                    Thread.sleep(buffer.info.size * 1000L / 88200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                buffer.notifyListener();
            }


        }
    };

    private MediaSource.MediaSourceListener sourceListener = new MediaSource.MediaSourceListener() {
        @Override
        public void onStarted(MediaSource source, boolean isAudio) {

        }

        @Override
        public void onStopped(MediaSource source, boolean isAudio) {
            Logger.info(TAG, "onStop " + isAudio);
            // After the muxer has started, a stopped source counts down toward the final stop.
            // Before that, it is treated as a source that never came up.
            if (muxerStarted) {
                onSourceStopped();
            } else {
                onSourceClosed(isAudio);
            }


        }

        @Override
        public void onError(MediaSource source, boolean isAudio, Exception e) {
            Logger.info(TAG, "onError " + isAudio);
            // Only the first error after prepare() reaches the listener. errorReported also makes
            // writeSample discard every later sample.
            reportError(e);
            if (muxerStarted) {
                onSourceStopped();
            } else {
                onSourceClosed(isAudio);
            }
        }


        @Override
        public void onEnded(MediaSource source, boolean isAudio) {

        }

        @Override
        public void onFormatChanged(MediaSource source, boolean isAudio, MediaFormat format) {

        }

        // Each source that requests its format counts as started, so with two sources the second
        // call sets muxerStarted. The listener's result is ignored and 0 is always returned.
        @Override
        public int onFormatRequested(MediaSource source, boolean isAudio, MediaFormat format) {
            if (listener != null) {
                listener.onAddTrack(source, isAudio, format);
            }
            onSourceStarted();
            return 0;
        }

        @Override
        public void onSample(MediaSource source, boolean isAudio, MediaBuffer buffer) {
            if (!muxerStarted) {
                synchronized (LiveEncoder.this) {
                    // Waits in 100 ms slices until every source has started or stopEncoders() sets
                    // muxerReady. wait() releases the monitor so onSourceStarted can run and
                    // notifyAll. stopEncoders does not notify, so waiters see muxerReady at their
                    // next wake-up.
                    while (!muxerReady && !muxerStarted) {
                        Logger.info(TAG, "wait muxer ready isaudio:" + isAudio);
                        try {
                            LiveEncoder.this.wait(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    // If the wait ended because of stopEncoders or an interrupt, the sample is
                    // returned to its producer and dropped.
                    if (!muxerStarted) {
                        buffer.notifyListener();
                        return;
                    }
                }
            }
            writeSample(isAudio, buffer.data, buffer.info);
            // Every sample, written or not, gets notifyListener so its producer can reuse the
            // buffer.
            buffer.notifyListener();
        }
    };

    /**
     * Sources that have reported their format. onSourceStarted counts up, onSourceStopped counts
     * down, and both compare against sourceCount.
     */
    private int startedCount = 0;
    private boolean muxerStarted = false;

    /**
     * Decides whether the final stop reports onFinished (requested) or onStopped (unexpected).
     */
    private boolean stopRequested;
    private int sourceCount = 0;
    /**
     * Set by stopEncoders() so samples waiting in onSample give up.
     */
    private boolean muxerReady;
    private LiveEncoderListener listener;

    public LiveEncoder(LiveEncoderListener listener) {
        this.listener = listener;
    }

    public void setConfig(LiveEncoderConfig config) {
        this.config = config;
    }

    /**
     * Resets state and builds both sources. Returns false if either prepare fails. Nothing encodes
     * until begin() starts the sources.
     */
    public boolean prepare(final Context context) {
        // Clears the flags of any earlier session, so one LiveEncoder can be prepared again.
        muxerStarted = false;
        stopRequested = false;
        muxerReady = false;
        errorReported = false;
        startedCount = 0;
        int screenDensity = context.getResources().getDisplayMetrics().densityDpi;

        // The projection is refreshed on each prepare. The screen encoder records at the config's
        // size, bitrate and frame rate.
        MediaProjection projection = ProjectionPermissionManager.refreshProjection(context).projection;
        GLScreenEncoder screenEncoder = new GLScreenEncoder(projection,
                config.resolution.width, config.resolution.height,
                screenDensity,
                config.bitrate, config.frameRate.fps);
        screenEncoder.keepCodecConfig();
        List<DecorationItem> decorations = new ArrayList<>(1);
        List<WatermarkItem> decorationItems = WatermarkPrefs.getLeftItems();
        int deviceWidth = DeviceUtils.getRealScreenWidth(context);
        int deviceHeight = DeviceUtils.getRealScreenHeight(context);
        // Short and long sides of the real screen, used to rescale saved watermark sizes.
        int portraitWidth = Math.min(deviceHeight, deviceWidth);
        int landScapeWidth = Math.max(deviceHeight, deviceWidth);

        if (decorationItems.size() > 0) {
            for (final WatermarkItem item : decorationItems) {
                DecorationItem decorationItem;
                if (item instanceof ImageItemInfo) {
                    decorationItem = new DecorationItem<String>();
                    decorationItem.source = ((ImageItemInfo) item).imagePath;
                } else {
                    decorationItem = new DecorationItem<DecorationSource>();
                    final TextItemInfo textItem = (TextItemInfo) item;
                    decorationItem.source = new DecorationSource() {
                        @Override
                        public Bitmap renderBitmap(Size sourceSize) {
                            WatermarkTextRenderer renderer = new WatermarkTextRenderer(context, textItem);
                            Bitmap bitmap = Bitmap.createBitmap(renderer.getWidth(), renderer.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            renderer.draw(canvas);
                            return bitmap;
                        }
                    };
                }
                decorationItem.enabled = true;
                decorationItem.centerX = item.hCenterX;
                decorationItem.centerY = item.hCenterY;
                // Width shrinks and height grows by the long-to-short ratio: on a 1080x2340
                // screen, a size of 100 becomes about 46 wide and about 216 high.
                decorationItem.width = item.width * portraitWidth / landScapeWidth;
                decorationItem.height = item.height * landScapeWidth / portraitWidth;
                decorations.add(decorationItem);
            }
        }
        if (AppSettings.isWatermarkEnabled()) {
            // Aspect of the output, e.g. 854/480 is about 1.78 at 480p.
            float ratio = config.resolution.width * 1.0f / config.resolution.height;
            decorations.add(new WatermarkBitmapItem(ratio, R.drawable.durec_live_watermark));
        }

        // Six donation widgets, two from each factory, are drawn only for YouTube.
        if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
            donationItems = new ArrayList<>(4);
            donationItems.add(DonationOverlayFactory.create(context, 2));
            donationItems.add(DonationOverlayFactory.create(context, 1));

            donationItems.add(DonationPreviewFactory.create(context, 1));
            donationItems.add(DonationPreviewFactory.create(context, 2));

            donationItems.add(DonationGoalFactory.create(context, 2));
            donationItems.add(DonationGoalFactory.create(context, 1));

            decorations.addAll(donationItems);
        }

        // Overlays go to the bitmap source. The text source gets the single pre-rendered pause
        // frame.
        screenEncoder.setBitmapSource(new DecorationTimeline(decorations));
        screenEncoder.setTextSource(new FrameTimeline(createWatermarks(context)));
        addSource(screenEncoder);
        //=============== Audio ===============//
        AudioRecordWrapper audioRecord = AudioPermissionHelper.getAudioRecord();
        AudioEncoder audioSource;
        if (audioRecord != null) {
            audioSource = new AudioEncoder(audioRecord);
            silentAudio = false;

            int sampleRate = audioRecord.getSampleRate();
            // Rates other than 44100 are only reported, not converted.
            if (sampleRate != 44100) {
                ReportHelper.getInstance().reportEvent("record_details", "live_audio_samplerate", sampleRate + "");
            }
        } else {
            // With no recorder, audio is encoded as silent 44100 Hz mono; begin() then starts
            // the PCM ticker that feeds it.
            audioSource = new AudioEncoder(44100, 1, false);
            silentAudio = true;
        }
        audioSource.keepCodecConfig();
        addSource(audioSource);

        //=============== Start ===============//
        boolean started = true;
        // Audio is prepared only if video prepared, so a video failure leaves audio unprepared and
        // returns false.
        if (videoEncoder != null) {
            started = videoEncoder.prepare();
        }
        if (started && audioEncoder != null) {
            started = audioEncoder.prepare();
        }
        //=============== Log ===============//
        //Resolution
        LiveEventLogger.logResolution(getPlatformName(), screenEncoder.getSize().getWidth(), screenEncoder.getSize().getHeight(),
                config.resolution.width, config.resolution.height);

        return started;
    }

    private List<TimedFrame> createWatermarks(Context context) {
        List<TimedFrame> watermarks = new ArrayList<>(1);
        TimedFrame<Bitmap> pauseWatermark = new TimedFrame<>();
        pauseWatermark.value = new PauseImageRenderer(context, config.resolution.width, config.resolution.height).render();
        watermarks.add(pauseWatermark);
        return watermarks;
    }

    private String getPlatformName() {
        String platformName;
        PlatformSelector.PlatformType platform = PlatformSelector.getSelected();

        if (platform == PlatformSelector.PlatformType.YOUTUBE) {
            platformName = "YouTube";
        } else if (platform == PlatformSelector.PlatformType.FACEBOOK) {
            platformName = "Facebook";
        } else if (platform == PlatformSelector.PlatformType.TWITCH) {
            platformName = "Twitch";
        } else if (platform == PlatformSelector.PlatformType.MULTICAST) {
            platformName = "multicast";
        } else {
            platformName = "unselected";
        }

        return platformName;
    }

    /**
     * Starts video, then audio and, for silent audio, the PCM ticker, then tells the listener.
     * onStarted is called even if a source is missing.
     */
    public synchronized void begin() {
        if (videoEncoder != null) {
            videoEncoder.begin();
        }
        if (audioEncoder != null) {
            audioEncoder.begin();
            if (silentAudio) {
                startTicker();
            }
        }
        if (listener != null) {
            listener.onStarted();
        }
    }

    public synchronized void pause() {
        // Muting keeps the sources running. With audio disabled, the audio encoder is already
        // muted and is left alone.
        paused = true;
        if (videoEncoder != null) {
            videoEncoder.mute();
        }
        if (audioEncoder != null && audioEnabled) {
            audioEncoder.mute();
        }
    }

    public synchronized void resume() {
        paused = false;
        if (videoEncoder != null) {
            videoEncoder.unmute();
        }
        // Audio comes back only if enabled; otherwise it stays muted.
        if (audioEncoder != null && audioEnabled) {
            audioEncoder.unmute();
        }
    }

    public synchronized void requestStop() {
        // Must be set before stopEncoders so the last onSourceStopped reports onFinished.
        stopRequested = true;
        stopEncoders();
    }

    public synchronized void stopEncoders() {
        // Lets any onSample thread still waiting give up. Nulling each source afterwards means
        // later begin, pause or resume calls find nothing to act on.
        muxerReady = true;
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder = null;
        }
        if (audioSource != null) {
            audioSource.stop();
            audioSource = null;
        }

        if (donationItems != null) {
            for (DonationOverlay donationOverlay : donationItems) {
                donationOverlay.release();
            }
            donationItems = null;
        }
    }

    /**
     * While paused, only the flag changes; resume() or onSourceStarted applies it later.
     */
    public synchronized void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        if (audioEncoder != null && !paused) {
            if (enabled) {
                audioEncoder.unmute();
            } else {
                audioEncoder.mute();
            }
        }
    }

    /**
     * Accepts one video source and one audio source; a second of either kind throws.
     */
    private void addSource(MediaSource source) {
        if (source == null) {
            throw new IllegalArgumentException("source cannot be null");
        }
        if (!source.isAudio()) {
            if (videoEncoder != null) {
                throw new IllegalStateException("Video source already added.");
            }
            videoEncoder = source;
            source.setListener(sourceListener);
        } else if (source.isAudio()) {
            if (audioEncoder != null) {
                throw new IllegalStateException("Audio source already added.");
            }
            audioEncoder = source;
            source.setListener(sourceListener);
        } else {
            throw new IllegalArgumentException("unsupported source");
        }
        // How many sources onSourceStarted must see before samples are written: 2 once both are
        // added.
        sourceCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
    }


    private synchronized boolean onSourceStarted() {
        Logger.info(TAG, "start:" + startedCount);
        startedCount++;
        // The sourceCount check keeps a start from counting when no source was added.
        if (sourceCount > 0 && startedCount == sourceCount) {
            muxerStarted = true;
            notifyAll();
            Logger.info(TAG, "MediaMuxer started:");
            // apply the stored audio flag now that all sources have started
            setAudioEnabled(audioEnabled);
        }
        return muxerStarted;
    }

    private synchronized void onSourceStopped() {
        Logger.info(TAG, "stop:mStartedCount=" + startedCount);
        startedCount--;
        // Fires once the count reaches zero. The time given to onStopped is the larger last video
        // or audio progress in ms.
        if (sourceCount > 0 && startedCount <= 0) {
            Logger.info(TAG, "stop release!!!!!!");
            muxerStarted = false;
            if (listener != null) {
                if (stopRequested) {
                    listener.onFinished();
                } else {
                    listener.onStopped(Math.max(lastVideoTimeMs, lastAudioTimeMs));
                }
            }
        }
    }

    /**
     * A source that ends before the muxer starts is dropped. Only when both are gone does the
     * listener get a cannot-start error.
     */
    private synchronized void onSourceClosed(boolean isAudio) {
        if (!isAudio) {
            videoEncoder = null;
        } else {
            audioEncoder = null;
        }
        if (videoEncoder == null && audioEncoder == null) {
            Logger.info(TAG, "softStop release!!!!!!");
            startedCount = 0;
            muxerStarted = false;
            if (listener != null) {
                listener.onError(new RuntimeException("cannot start"));
            }
        }
    }


    private synchronized void writeSample(boolean isAudio, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // Samples pass only while the muxer is started and no error has been reported.
        if (muxerStarted && !errorReported) {
            if (listener != null) {
                listener.onSample(isAudio, buffer, bufferInfo);
            }
            if (!isAudio) {
                if (firstVideoPtsUs == -1) {
                    firstVideoPtsUs = bufferInfo.presentationTimeUs;
                }
                // Progress is in ms since the first sample of that kind: a first pts of 1,000,000
                // us and a current one of 1,533,700 us give 533 ms. onProgress fires only when
                // this whole-ms value changes.
                long videoTime = (bufferInfo.presentationTimeUs - firstVideoPtsUs) / 1000;
                if (videoTime != lastVideoTimeMs) {
                    lastVideoTimeMs = videoTime;
                    listener.onProgress(videoTime, false);
                }
            } else {
                if (firstAudioPtsUs == -1) {
                    firstAudioPtsUs = bufferInfo.presentationTimeUs;
                }
                long audioTime = (bufferInfo.presentationTimeUs - firstAudioPtsUs) / 1000;
                if (audioTime != lastAudioTimeMs) {
                    lastAudioTimeMs = audioTime;
                    listener.onProgress(audioTime, true);
                }
            }
        }
    }

    private void reportError(Exception e) {
        if (!errorReported) {
            errorReported = true;
            listener.onError(e);
        }
    }

    /**
     * Replaces any earlier producer with a 44100 Hz mono one whose base time is the monotonic
     * clock in microseconds. Its buffers go to audioListener.
     */
    private void startTicker() {
        if (audioSource != null) {
            audioSource.stop();
        }
        audioSource = new PcmProducer(44100, 1);
        audioSource.setListener(audioListener);
        audioSource.setBaseTime(System.nanoTime() / 1000);
        audioSource.start();

    }


    /**
     * onSample and onProgress are called while the LiveEncoder lock is held.
     */
    public interface LiveEncoderListener {
        /**
         * Called for each source when it requests its format, before that source counts as
         * started.
         */
        int onAddTrack(MediaSource source, boolean isAudio, MediaFormat mediaFormat);

        void onStarted();

        void onStopped(long time);

        void onProgress(long time, boolean isAudio);

        void onError(Exception e);


        void onSample(boolean isAudio, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);


        void onFinished();
    }

    /**
     * Draws the frame shown while paused, at full output size: a vertical gradient, centred
     * artwork, a logo at top right and a centred line of text under the artwork.
     */
    static class PauseImageRenderer {
        private int widthImage;
        private int heightImage;
        private final float scale;
        private Bitmap bg;
        private Canvas canvas;
        private Context context;

        public PauseImageRenderer(Context context, int widthImage, int heightImage) {
            this.widthImage = widthImage;
            this.heightImage = heightImage;
            this.context = context;
            bg = Bitmap.createBitmap(widthImage, heightImage, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bg);
            // Layout follows a 1280-wide design: at 854 wide, text size is scaled by about 0.67.
            scale = widthImage * 1.0f / 1280;
        }

        private void drawGradient(float x0, float y0, float x1, float y1,
                                  int[] color, float[] positions, Rect dst) {
            if (color != null && dst != null) {
                //一断渐变色的开始
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // The gradient runs from top centre to bottom centre, so the colour changes
                // vertically. Null positions spread the colours evenly.
                paint.setShader(new LinearGradient(x0, y0, x1, y1, color,
                        positions, Shader.TileMode.REPEAT));
                canvas.drawRect(dst, paint);
            }
        }

        /**
         * Scales the bitmap to the given size, recycles the original and draws the scaled copy.
         */
        private void drawScaledBitmap(Bitmap bmp, int dstWidth, int dstHeight, float left, float top, Paint paint) {
            if (bmp != null) {
                Bitmap newbmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, false);
                // Both the source and the scaled copy end up recycled, so callers must not use bmp
                // afterwards.
                if (bmp != newbmp) {
                    bmp.recycle();
                }
                canvas.drawBitmap(newbmp, left, top, paint);
                newbmp.recycle();
            }
        }

        private void drawText(String text, float x, float y, TextPaint paint) {
            if (text != null && paint != null) {
                canvas.drawText(text, x, y, paint);
            }
        }

        Bitmap render() {

            int[] colors = new int[]{
                    context.getResources().getColor(R.color.durec_live_pause_bg_start_color),
                    context.getResources().getColor(R.color.durec_live_pause_bg_end_color)};
            Rect rect = new Rect(0, 0, widthImage, heightImage);
            drawGradient(widthImage / 2, 0, widthImage / 2, heightImage, colors, null, rect);
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.durec_live_suspend_bg);

            // Here width is the drawn height (60% of the image height) and height is the drawn
            // width that keeps the artwork's aspect. For 854x480 with 200x100 artwork, it is drawn
            // 288 high and 576 wide at left 139, top 96.
            int width = roundToPx(heightImage * 0.6f);
            int height = roundToPx(width * 1f / img.getHeight() * img.getWidth());
            float left = (widthImage - height) * 1f / 2;
            float top = (heightImage - width) * 1f / 2;
            drawScaledBitmap(img, height, width, left, top, null);
            Bitmap logoImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.durec_live_pause_bg_logo);
            int logoHeight = roundToPx(heightImage * 0.09f);
            int logoWidth = roundToPx(logoHeight * 1f / logoImg.getHeight() * logoImg.getWidth());
            // The logo is 9% of the image height tall, inset by 5% of that height from the top and
            // right edges.
            drawScaledBitmap(logoImg, logoWidth, logoHeight, widthImage - logoWidth - heightImage * 0.05f, heightImage * 0.05f, null);

            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(dimenToPx(context, R.dimen.durec_live_pause_bg_text_size) * scale);
            String stopImageText = context.getResources().getString(R.string.durec_leave_while_and_back_soon);
            float textWidth = textPaint.measureText(stopImageText);
            // The text is centred horizontally, with its baseline 10% of the image height below
            // the artwork.
            drawText(stopImageText, (widthImage - textWidth) / 2, top + width + roundToPx(heightImage * 0.1f), textPaint);
            return bg;
        }

        /**
         * Round v to nearest int
         */
        private static int roundToPx(final float v) {
            // Adds 0.5 then truncates: 2.5 gives 3 and 2.4 gives 2, while negative input truncates
            // toward zero.
            return (int) (0.5f + v);
        }


        private static int dimenToPx(Context context, final int resId) {
            // Gives 0 for a null context or a non-positive resource id.
            return context != null && resId > 0 ? context.getResources().getDimensionPixelOffset(resId) : 0;
        }
    }
}
