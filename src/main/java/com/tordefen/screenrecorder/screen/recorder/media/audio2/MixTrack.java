/*
 * Describes one background music clip to mix: its file, the part of it to use, where in the video
 * it plays, whether it loops and its gain.
 */
package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import android.util.Pair;

public class MixTrack {

    public String name;//音乐文件名
    public String path;//音乐path
    public Pair<Long, Long> musicRange;// 裁剪音乐的起始时间，不传或者（-1，-1）代表不进行裁剪
    public Pair<Long, Long> videoRange;// 视频中应用音乐的起始时间
    public boolean loop;// 是否进行循环
    public float volume = 1f;// 调整音量，默认1f

    @Override
    public String toString() {
        // Builds a multi-line summary; musicRange prints as null when unset.
        String info = "name:" + name;
        info += "\nrangeUsInMusic:" + (musicRange == null ? "null" : musicRange.first + " " + musicRange.second);
        info += "\nrangeUsInVideo:" + videoRange.first + " " + videoRange.second;
        info += "\nloop:" + loop;

        return info;
    }
}
