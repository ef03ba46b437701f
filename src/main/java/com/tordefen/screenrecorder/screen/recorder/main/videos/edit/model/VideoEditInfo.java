package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font.TypefaceHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.InOutroElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The edits made to one video. Times are in milliseconds of the source video, positions and sizes
 * of captions and crop are fractions of the frame. A null part means that edit is not applied.
 */
public class VideoEditInfo {
    public String videoPath;
    public TimeRange trimRange;
    public CutRange removeMidRange;
    public MusicInfo musicInfo;
    public ProjectCaptions captionInfo;
    public BackgroundConfig background;
    public CropInfo cropInfo;
    public RotateInfo rotateInfo;
    public SpeedInfo speedInfo;
    public IntroOutroInfo introOutroInfo;
    public WatermarkInfo watermark;

    /** The part of the video that is kept. */
    public static class TimeRange {
        public long start;
        public long end;

        TimeRange copy() {
            TimeRange r = new TimeRange();
            r.start = start;
            r.end = end;
            return r;
        }

        @Override
        public String toString() {
            return "TimeRange[" + start + ", " + end + "]";
        }
    }

    /** The part of the video that is removed. */
    public static class CutRange {
        public long start;
        public long end;

        CutRange copy() {
            CutRange r = new CutRange();
            r.start = start;
            r.end = end;
            return r;
        }

        @Override
        public String toString() {
            return "CutRange[" + start + ", " + end + "]";
        }
    }

    public static class MusicInfo {
        /** Volume of the video's own sound, 0 to 2. */
        public float volume = 1.0f;
        public List<MusicItem> items;

        MusicInfo copy() {
            MusicInfo m = new MusicInfo();
            m.volume = volume;
            if (items != null) {
                m.items = new ArrayList<>(items.size());
                for (MusicItem item : items) {
                    m.items.add(item.copy());
                }
            }
            return m;
        }
    }

    /** One background music clip: rangeStart..rangeEnd of the music file plays over startTime..endTime of the video. */
    public static class MusicItem {
        public long id;
        public String displayName;
        public String path;
        public long rangeStart;
        public long rangeEnd;
        public float volume = 1.0f;
        public boolean loop;
        public long startTime;
        public long endTime;

        MusicItem copy() {
            MusicItem m = new MusicItem();
            m.id = id;
            m.displayName = displayName;
            m.path = path;
            m.rangeStart = rangeStart;
            m.rangeEnd = rangeEnd;
            m.volume = volume;
            m.loop = loop;
            m.startTime = startTime;
            m.endTime = endTime;
            return m;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MusicItem)) {
                return false;
            }
            MusicItem m = (MusicItem) o;
            return TextUtils.equals(path, m.path) && rangeStart == m.rangeStart && rangeEnd == m.rangeEnd
                    && volume == m.volume && loop == m.loop && startTime == m.startTime && endTime == m.endTime;
        }

        @Override
        public int hashCode() {
            return (int) (startTime * 31 + endTime);
        }

        @Override
        public String toString() {
            return "MusicItem[" + displayName + ", " + path + ", range " + rangeStart + "-" + rangeEnd + ", video "
                    + startTime + "-" + endTime + ", volume " + volume + ", loop " + loop + "]";
        }
    }

    /** A stretch of the source video, start..end, played at the given speed. */
    public static class MusicClip {
        public long id;
        public long start;
        public long end;
        public float speed = 1.0f;

        MusicClip copy() {
            MusicClip c = new MusicClip();
            c.id = id;
            c.start = start;
            c.end = end;
            c.speed = speed;
            return c;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MusicClip)) {
                return false;
            }
            MusicClip c = (MusicClip) o;
            return start == c.start && end == c.end && speed == c.speed;
        }

        @Override
        public int hashCode() {
            return (int) (start * 31 + end);
        }

        @Override
        public String toString() {
            return "MusicClip[" + start + ", " + end + ", speed " + speed + "]";
        }
    }

    public static class SpeedInfo {
        /** Ordered by start, not overlapping. */
        public List<MusicClip> speedList;

        SpeedInfo copy() {
            SpeedInfo s = new SpeedInfo();
            if (speedList != null) {
                s.speedList = new ArrayList<>(speedList.size());
                for (MusicClip clip : speedList) {
                    s.speedList.add(clip.copy());
                }
            }
            return s;
        }
    }

    public static class ProjectCaptions {
        public List<CaptionItem> captions;

        ProjectCaptions copy() {
            ProjectCaptions p = new ProjectCaptions();
            if (captions != null) {
                p.captions = new ArrayList<>(captions.size());
                for (CaptionItem item : captions) {
                    p.captions.add(item.copy());
                }
            }
            return p;
        }
    }

    /** A caption; centre and text size are fractions of the frame width and height. */
    public static class CaptionItem {
        public long id;
        public String text;
        public float centerX;
        public float centerY;
        public float rotation;
        public int color;
        public float textSizeRatio;
        public TypefaceHolder font;
        public long startTime;
        public long endTime;

        CaptionItem copy() {
            CaptionItem c = new CaptionItem();
            c.id = id;
            c.text = text;
            c.centerX = centerX;
            c.centerY = centerY;
            c.rotation = rotation;
            c.color = color;
            c.textSizeRatio = textSizeRatio;
            c.font = font;
            c.startTime = startTime;
            c.endTime = endTime;
            return c;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CaptionItem)) {
                return false;
            }
            CaptionItem c = (CaptionItem) o;
            return TextUtils.equals(text, c.text) && centerX == c.centerX && centerY == c.centerY
                    && rotation == c.rotation && color == c.color && textSizeRatio == c.textSizeRatio
                    && (font == null ? c.font == null : font.equals(c.font))
                    && startTime == c.startTime && endTime == c.endTime;
        }

        @Override
        public int hashCode() {
            return (int) (startTime * 31 + endTime);
        }

        @Override
        public String toString() {
            return "CaptionItem[" + text + ", " + startTime + "-" + endTime + ", center " + centerX + "," + centerY
                    + ", rotation " + rotation + ", size " + textSizeRatio + ", color " + color + "]";
        }
    }

    public static class BackgroundConfig {
        public int type;
        public int resId;
        public String path;
        public Bitmap bitmap;

        BackgroundConfig copy() {
            BackgroundConfig b = new BackgroundConfig();
            b.type = type;
            b.resId = resId;
            b.path = path;
            b.bitmap = bitmap;
            return b;
        }
    }

    public static class CropInfo {
        /** Fractions (0..1) of the rotated frame. */
        public RectF rect;

        CropInfo copy() {
            CropInfo c = new CropInfo();
            c.rect = rect != null ? new RectF(rect) : null;
            return c;
        }
    }

    public static class RotateInfo {
        /** Degrees clockwise: 0, 90, 180 or 270. */
        public int rotation;

        RotateInfo copy() {
            RotateInfo r = new RotateInfo();
            r.rotation = rotation;
            return r;
        }
    }

    public static class IntroOutroInfo {
        public ClipInfo intro;
        public ClipInfo outro;

        IntroOutroInfo copy() {
            IntroOutroInfo i = new IntroOutroInfo();
            i.intro = intro != null ? intro.copy() : null;
            i.outro = outro != null ? outro.copy() : null;
            return i;
        }
    }

    /** An intro or outro: a template (type 4369) or a picture of the user's (type 4386). */
    public static class ClipInfo {
        public int type;
        /** 0 for the intro, 1 for the outro. */
        public int slot;
        public long duration;
        public boolean vertical;
        public String templateName;
        public String hImageUrl;
        public String vImageUrl;
        public List<InOutroElement> hElements;
        public List<InOutroElement> vElements;
        public String imagePath;
        public Bitmap imageBitmap;
        /** The frame shown for the intro or outro, rendered from the template or picture. */
        public Bitmap previewBitmap;

        ClipInfo copy() {
            ClipInfo c = new ClipInfo();
            c.type = type;
            c.slot = slot;
            c.duration = duration;
            c.vertical = vertical;
            c.templateName = templateName;
            c.hImageUrl = hImageUrl;
            c.vImageUrl = vImageUrl;
            c.hElements = copyElements(hElements);
            c.vElements = copyElements(vElements);
            c.imagePath = imagePath;
            c.imageBitmap = imageBitmap;
            c.previewBitmap = previewBitmap;
            return c;
        }
    }

    private static List<InOutroElement> copyElements(List<InOutroElement> elements) {
        if (elements == null) {
            return null;
        }
        List<InOutroElement> list = new ArrayList<>(elements.size());
        for (InOutroElement e : elements) {
            list.add(new InOutroElement(e));
        }
        return list;
    }

    public static class WatermarkInfo {
        public boolean enabled;

        WatermarkInfo copy() {
            WatermarkInfo w = new WatermarkInfo();
            w.enabled = enabled;
            return w;
        }
    }

    /** A copy that can be edited without changing this one; bitmaps are shared. */
    public VideoEditInfo copy() {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = videoPath;
        info.trimRange = trimRange != null ? trimRange.copy() : null;
        info.removeMidRange = removeMidRange != null ? removeMidRange.copy() : null;
        info.musicInfo = musicInfo != null ? musicInfo.copy() : null;
        info.captionInfo = captionInfo != null ? captionInfo.copy() : null;
        info.background = background != null ? background.copy() : null;
        info.cropInfo = cropInfo != null ? cropInfo.copy() : null;
        info.rotateInfo = rotateInfo != null ? rotateInfo.copy() : null;
        info.speedInfo = speedInfo != null ? speedInfo.copy() : null;
        info.introOutroInfo = introOutroInfo != null ? introOutroInfo.copy() : null;
        info.watermark = watermark != null ? watermark.copy() : null;
        return info;
    }

    @Override
    public String toString() {
        return "VideoEditInfo[" + videoPath + ", trim " + trimRange + ", removeMid " + removeMidRange
                + ", music " + (musicInfo != null ? musicInfo.items : null)
                + ", captions " + (captionInfo != null ? captionInfo.captions : null)
                + ", background " + (background != null) + ", crop " + (cropInfo != null ? cropInfo.rect : null)
                + ", rotation " + (rotateInfo != null ? rotateInfo.rotation : 0)
                + ", speed " + (speedInfo != null ? speedInfo.speedList : null)
                + ", introOutro " + (introOutroInfo != null) + "]";
    }
}
