/*
 * Builds one export job for a source video by turning a VideoEditInfo into settings on a single
 * MediaCutter and then starting it. The constructor binds the source and a timestamped output
 * file, or throws if either cannot be set up. runEdit then calls the apply steps in a fixed order,
 * each of which either sets its feature or clears it, so that settings from an earlier run on the
 * same cutter do not carry over. Each applied step also appends a short tag to a builder, and the
 * tags are reported before the cut starts.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark.WatermarkBitmapItem;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.trim.TrimHelper;
import com.tordefen.screenrecorder.screen.recorder.media.MediaCutter;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.MixTrack;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.TimedFrame;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source.TextStyle;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedConfig;
import com.tordefen.screenrecorder.screen.recorder.media.util.ExceptionUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.ScaleTypeUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoEditor {
    /**
     * Stays null when construction fails, and runEdit checks for that case.
     */
    private MediaCutter encoder;
    private String mode;

    public VideoEditor(String path, String mode) throws ExceptionUtil.UnsupportedFileException {
        this.mode = mode;
        encoder = new MediaCutter();
        // If the source is rejected or no output path can be built, the cutter is discarded and
        // the constructor throws, so a VideoEditor that exists always has both paths set.
        if (encoder.setSourcePath(path)) {
            String outPath = createOutputPath();
            if (!TextUtils.isEmpty(outPath)) {
                encoder.setOutputPath(outPath);
                return;
            }
        }
        encoder = null;
        throw new ExceptionUtil.UnsupportedFileException("Unsupported video file");
    }

    /**
     * The file name holds the current time to the second plus "_edited.mp4" inside the video edit
     * folder. If the folder lookup throws, the failure is reported and null is returned, which the
     * constructor treats as unsupported.
     */
    private String createOutputPath() {
        String path = null;
        try {
            path = StoragePaths.VideoEditDirs.getVideoEditDir() + File.separator
                    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + "_edited" + ".mp4";
        } catch (StoragePaths.StorageDirException e) {
            ReportHelper.getInstance();
            ReportHelper.reportCrash("getCutVideoPath failed", e);
        }
        return path;
    }

    public int runEdit(VideoEditInfo info, MediaCutter.CutListener listener) {
        if (encoder == null) {
            // error code returned when no source is loaded
            return 6;
        }
        Logger.info("ve", "start edit: " + info.toString());
        // The mapped duration is used only by the music and caption steps to clamp their item
        // times, while applyTrim reads the raw source duration.
        long duration = TrimHelper.mapTime(info, encoder.getDuration());
        // Captions and the watermark add to the video filter list rather than replacing it, so the
        // list must be emptied first.
        encoder.setVideoFilters(null); // reset.
        StringBuilder builder = new StringBuilder();
        applyTrim(info, builder);
        applyMusic(info, duration, builder);
        applySubtitles(info, duration, builder);
        // Order matters here: applyIntroOutro runs after applyPicture and may set the frame rate
        // again. The watermark step runs after the crop and rotation steps.
        applyPicture(info.background, builder);
        applyCrop(info.cropInfo, builder);
        applyRotate(info.rotateInfo, builder);
        applyWatermark(info, builder);
        applySpeed(info.speedInfo, builder);
        applyIntroOutro(info, builder);
        encoder.setListener(listener);
        if (TextUtils.equals(mode, "edit")) {
            builder.append("edit");
        } else if (TextUtils.equals(mode, "preview")) {
            builder.append("preview");
        }
        // The reported string joins the tags of the applied steps, e.g. "trim_music_edit".
        TrimReport.reportSaveVideo(builder.toString());
        return encoder.startCut();
    }

    /**
     * Only cancels the cutter, and the reference is kept.
     */
    public void release() {
        if (encoder != null) {
            encoder.cancel();
        }
    }

    /**
     * A trim range wins over a removed middle range. A trim equal to the whole clip, 0 to
     * duration, counts as no edit, and with neither edit the range is cleared with null.
     */
    private void applyTrim(VideoEditInfo info, StringBuilder builder) {
        long duration = encoder.getDuration();
        VideoEditInfo.TimeRange trim = info.trimRange;
        VideoEditInfo.CutRange cut = info.removeMidRange;
        if (trim != null && (trim.start != 0 || trim.end != duration)) {
            encoder.addTimeRange(trim.start, trim.end);
            builder.append("trim");
            builder.append("_");
        } else if (cut != null && (cut.start != 0 || cut.end != duration)) {
            List<Pair<Long, Long>> ranges = new ArrayList<>();
            if (cut.start != 0) {
                ranges.add(new Pair<>(0L, cut.start));
            }
            if (cut.end != duration) {
                ranges.add(new Pair<>(cut.end, duration));
            }
            encoder.addRanges(ranges);
            builder.append("removemid");
            builder.append("_");
        } else {
            encoder.addRange(null);
        }
    }

    /**
     * A volume other than 1 counts as a music edit even when there are no music items.
     */
    private boolean hasMusic(VideoEditInfo.MusicInfo music) {
        return (music != null) && (music.volume != 1 || (music.items != null && !music.items.isEmpty()));
    }

    private void applyMusic(VideoEditInfo info, long duration, StringBuilder builder) {
        VideoEditInfo.MusicInfo music = info.musicInfo;
        if (hasMusic(music)) {
            // The volume is set even when there are no tracks, so a volume-only edit still reaches
            // the cutter.
            encoder.setVolume(music.volume);
            // Track times are shifted by the intro length so that music lines up with the source
            // video after the intro. The outro does not shift them.
            long offset = getIntroDuration(info);
            if (music.items != null && !music.items.isEmpty()) {
                List<MixTrack> tracks = new ArrayList<>(music.items.size());
                VideoEditInfo.MusicItem item;
                for (VideoEditInfo.MusicItem value : music.items) {
                    item = value;
                    MixTrack track = new MixTrack();
                    track.loop = item.loop;
                    track.path = item.path;
                    track.name = item.displayName;
                    track.volume = item.volume;
                    // Values are multiplied by 1000, the same scaling the caption code marks as
                    // going from ms to us.
                    track.musicRange = new Pair<>(item.rangeStart * 1000L, item.rangeEnd * 1000L);
                    // Example: a startTime clamped to 2000 with a 3000 intro gives 5000, stored as
                    // 5000000.
                    track.videoRange = new Pair<>((TrimHelper.clampTime(info, item.startTime, duration) + offset) * 1000, (TrimHelper.clampTime(info, item.endTime, duration) + offset) * 1000);
                    tracks.add(track);
                }
                encoder.setAudioEffects(tracks);
                // Reports the count of tracks that were built, which equals the number of music
                // items.
                TrimReport.reportMusicVideoNumber(String.valueOf(tracks.size()));
                builder.append("music");
                builder.append("_");
            } else {
                encoder.setAudioEffects(null);
            }
        } else {
            encoder.setVolume(1.0f);
            encoder.setAudioEffects(null);
        }
    }

    /**
     * Requires a non-null info holding a non-empty caption list.
     */
    private boolean hasSubtitles(VideoEditInfo.ProjectCaptions captions) {
        return captions != null && captions.captions != null && !captions.captions.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void applySubtitles(VideoEditInfo info, long duration, StringBuilder builder) {
        VideoEditInfo.ProjectCaptions captions = info.captionInfo;
        if (hasSubtitles(captions)) {
            List<DecorationItem> filters = new ArrayList<>();
            long offset = getIntroDuration(info);
            for (VideoEditInfo.CaptionItem item : captions.captions) {
                // Caption times are clamped against the mapped duration and then moved past the
                // intro, in the same way as music tracks.
                long startMs = TrimHelper.clampTime(info, item.startTime, duration) + offset;
                long endMs = TrimHelper.clampTime(info, item.endTime, duration) + offset;
                // Example: a clamped span of 1500 to 2300 lasts 800 ms and is dropped.
                if ((endMs - startMs) < 1000) {
                    // too short to subtitle.
                    continue;
                }
                DecorationItem itemFilter = new DecorationItem<>();
                itemFilter.enabled = true;
                itemFilter.centerX = item.centerX;
                itemFilter.centerY = item.centerY;
                // The rotation sign is flipped before it reaches the decoration item.
                itemFilter.rotation = -item.rotation;
                itemFilter.rangeUs = new Pair<>((startMs * 1000), (endMs * 1000)); // us
                TextStyle style = new TextStyle();
                style.keepRatio = true;
                style.text = item.text;
                style.color = item.color;
                style.textSize = item.textSizeRatio;
                style.typeface = item.font != null ? item.font.typeface : null;
                itemFilter.source = style;
                filters.add(itemFilter);
                TrimReport.reportSubtitleLength(((long) itemFilter.rangeUs.first) / 1000, ((long) itemFilter.rangeUs.second) / 1000); // ms
            }
            // The count and the "subtitle" tag come after filtering, so the tag is added even if
            // every caption was too short and an empty list is passed on.
            TrimReport.reportSubtitleNumber(String.valueOf(filters.size()));
            builder.append("subtitle");
            builder.append("_");
            this.encoder.addVideoFilters(filters);
        }
    }

    private boolean hasPicture(VideoEditInfo.BackgroundConfig bg) {
        return bg != null && bg.bitmap != null;
    }

    /**
     * A background needs only a non-null bitmap. The bitmap is wrapped in a single TimedFrame, and
     * when there is no background the frame list is cleared and the frame rate is passed -1.
     */
    private void applyPicture(VideoEditInfo.BackgroundConfig bg, StringBuilder builder) {
        if (hasPicture(bg)) {
            List<TimedFrame> filter = new ArrayList<>(1);
            TimedFrame item = new TimedFrame<>();
            item.value = bg.bitmap;
            filter.add(item);
            encoder.setAudioFilters(filter);
            encoder.setFrameRate(1080);
            builder.append("picture");
            builder.append("_");
        } else {
            encoder.setAudioFilters(null);
            encoder.setFrameRate(-1);
        }
    }

    private boolean hasCrop(VideoEditInfo.CropInfo crop) {
        return (crop != null && crop.rect != null);
    }

    private void applyCrop(VideoEditInfo.CropInfo crop, StringBuilder builder) {
        if (hasCrop(crop)) {
            // The second argument is true both when a crop is set and when it is cleared.
            encoder.setCrop(crop.rect, true);
            builder.append("crop");
            builder.append("_");
        } else {
            encoder.setCrop(null, true);
        }
    }

    /**
     * Any non-zero rotation counts, including 180.
     */
    private boolean hasRotation(VideoEditInfo.RotateInfo rotate) {
        return (rotate != null && rotate.rotation != 0);
    }

    private void applyRotate(VideoEditInfo.RotateInfo rotate, StringBuilder builder) {
        if (hasRotation(rotate)) {
            encoder.setRotation(rotate.rotation);
            builder.append("rotate");
            builder.append("_");
        } else {
            encoder.setRotation(0);
        }
    }

    /**
     * This check has a side effect. When no other edit is present, it switches
     * info.watermark.enabled off in the caller's object. A trim or middle cut alone does not count
     * as an edit here, so such videos get no watermark.
     */
    private boolean isWatermarkEnabled(VideoEditInfo info) {
        boolean enabled = info.watermark != null && info.watermark.enabled;
        if (!enabled) {
            return false;
        }
        if (!hasMusic(info.musicInfo)
                && !hasSubtitles(info.captionInfo)
                && !hasPicture(info.background)
                && !hasCrop(info.cropInfo)
                && !hasRotation(info.rotateInfo)
                && !hasSpeedChanges(info.speedInfo)
                && !hasIntroOutro(info.introOutroInfo)) {
            // if there is no edits at all, don't add watermarks.
            info.watermark.enabled = false;
            return false;
        }
        return enabled;
    }

    @SuppressWarnings("unchecked")
    private void applyWatermark(VideoEditInfo info, StringBuilder builder) {
        if (isWatermarkEnabled(info)) {
            List<DecorationItem> decorationItems = new ArrayList<>();
            // The intro/outro info is removed for a moment so that the watermark ratio comes from
            // the edited video size and not from the intro/outro frame size, and it is put back
            // straight after.
            VideoEditInfo.IntroOutroInfo introOutro = info.introOutroInfo;
            info.introOutroInfo = null;
            Size size = computeOutputSize(info);
            info.introOutroInfo = introOutro;
            // Multiplying by 1.0f forces float division. For example, 1920x1080 gives about 1.78.
            float videoRatio = 1.0f * size.getWidth() / size.getHeight();
            decorationItems.add(new WatermarkBitmapItem(videoRatio));
            this.encoder.addVideoFilters(decorationItems);
            builder.append("watermark");
            builder.append("_");
        }
    }

    /**
     * Starts from the source size and applies the same changes the export uses, in order:
     * background, then rotation, then crop, then fitting to the intro/outro frame.
     */
    private Size computeOutputSize(VideoEditInfo info) {
        Size size = encoder.getVideoSize();
        int width = size.getWidth();
        int height = size.getHeight();
        if (hasPicture(info.background)) {
            // A background picture sets the width to 16:9 of the source height, e.g. a height of
            // 1080 gives a width of 1920. In that case rotation and crop are not applied to the
            // size.
            width = (height * 16 / 9);
        } else {
            int directions = info.rotateInfo != null ? info.rotateInfo.rotation : 0;
            // Example: 90 or 270 degrees gives an odd quarter-turn count and swaps the sides,
            // while 180 gives an even count and leaves them as they are.
            if (directions / 90 % 2 != 0) {
                width = size.getHeight();
                height = size.getWidth();
            }
            if (hasCrop(info.cropInfo)) {
                // The width and height are multiplied by the crop rect's own width and height.
                width *= info.cropInfo.rect.width();
                height *= info.cropInfo.rect.height();
            }
        }
        // if there are intro/outro to apply:
        if (hasIntroOutro(info.introOutroInfo)) {
            int outputWidth = -1;
            int outputHeight = -1;
            // The intro frame sets the target shape, and the outro frame is used only if the intro
            // is missing or invalid. If neither is valid, the size is left unchanged.
            if (isBitmapValid(info.introOutroInfo.intro)) {
                outputWidth = info.introOutroInfo.intro.previewBitmap.getWidth();
                outputHeight = info.introOutroInfo.intro.previewBitmap.getHeight();
            } else if (isBitmapValid(info.introOutroInfo.outro)) {
                outputWidth = info.introOutroInfo.outro.previewBitmap.getWidth();
                outputHeight = info.introOutroInfo.outro.previewBitmap.getHeight();
            }
            if (outputWidth > 0 && outputHeight > 0) {
                // Fits the video size to the frame's dimensions using center-crop scaling, and the
                // resulting rect becomes the output size.
                Rect rect = ScaleTypeUtil.computeRect(
                        width, height,
                        outputWidth, outputHeight,
                        ScaleTypeUtil.ScaleType.CENTER_CROP);
                width = rect.width();
                height = rect.height();
            }
        }
        // The values are written back into the Size object obtained from the cutter, and that
        // object is returned.
        size.setWidth(width);
        size.setHeight(height);
        return size;
    }

    /**
     * A non-empty list counts as a change even if every entry has speed 1. applySpeed then filters
     * those entries out.
     */
    private boolean hasSpeedChanges(VideoEditInfo.SpeedInfo speed) {
        return (speed != null && speed.speedList != null && !speed.speedList.isEmpty());
    }

    private void applySpeed(VideoEditInfo.SpeedInfo speed, StringBuilder builder) {
        if (hasSpeedChanges(speed)) {
            List<SpeedConfig> filters = new ArrayList<>(speed.speedList.size());
            for (VideoEditInfo.MusicClip item : speed.speedList) {
                // Only entries with a speed other than 1.0 are kept. Their start and end are
                // multiplied by 1000 and reported divided back.
                if (item.speed != 1.0f) {
                    SpeedConfig config = new SpeedConfig(new Pair<>(item.start * 1000L, item.end * 1000L), item.speed);
                    filters.add(config);
                    TrimReport.reportSpeedLength(config.range.first / 1000, config.range.second / 1000); // ms
                }
            }
            // This call is made even with an empty list, but the tag and count are added only when
            // at least one entry remains.
            encoder.setOverlays(filters);
            if (!filters.isEmpty()) {
                TrimReport.reportSpeedNumber(String.valueOf(filters.size()));
                builder.append("speed");
                builder.append("_");
            }
        } else {
            encoder.setOverlays(null);
        }
    }

    private boolean hasIntroOutro(VideoEditInfo.IntroOutroInfo introOutro) {
        // Counts as present when either clip object is non-null, even if its bitmap turns out to
        // be invalid.
        return (introOutro != null && (introOutro.intro != null || introOutro.outro != null));
    }

    /**
     * A clip counts only with a live, non-recycled bitmap and a positive duration.
     */
    private boolean isBitmapValid(VideoEditInfo.ClipInfo item) {
        return (item != null && item.previewBitmap != null && !item.previewBitmap.isRecycled() && item.duration > 0);
    }

    private void applyIntroOutro(VideoEditInfo info, StringBuilder builder) {
        boolean apply = false;
        // The overlays and output size are cleared first, so a run without valid clips resets what
        // an earlier run on this cutter set. A size of -1, -1 is passed when no fitting applies.
        encoder.setStartOverlay(null, 0);
        encoder.setEndOverlay(null, 0);
        encoder.setOutputSize(-1, -1);
        VideoEditInfo.IntroOutroInfo introOutro = info.introOutroInfo;
        if (hasIntroOutro(introOutro)) {
            if (isBitmapValid(introOutro.intro)) {
                encoder.setStartOverlay(introOutro.intro.previewBitmap, introOutro.intro.duration);
                apply = true;
            }
            if (isBitmapValid(introOutro.outro)) {
                encoder.setEndOverlay(introOutro.outro.previewBitmap, introOutro.outro.duration);
                apply = true;
            }
            if (apply) {
                // This is computed with the intro/outro info in place, so the output takes the
                // shape of the intro or outro frame.
                Size size = computeOutputSize(info);
                encoder.setOutputSize(size.getWidth(), size.getHeight());
                // The frame rate is only passed 1080 when the output is wider than tall. Otherwise
                // the value from applyPicture stays.
                if (size.getWidth() > size.getHeight()) {
                    encoder.setFrameRate(1080);
                }
                builder.append("introoutro");
                builder.append("_");
            }
        }
    }

    /**
     * Returns the intro length only for a valid intro, and 0 otherwise. It is the shift used by
     * the music and caption timings.
     */
    private long getIntroDuration(VideoEditInfo info) {
        return hasIntroOutro(info.introOutroInfo) && isBitmapValid(info.introOutroInfo.intro)
                ? info.introOutroInfo.intro.duration
                : 0L;
    }
}
