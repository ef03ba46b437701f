/*
 * Holds one cell of the share grid, either an app activity or the synthetic More cell, and orders
 * cells for Collections.sort. A smaller sortRank comes first, and within equal ranks a larger
 * lastUsed comes first. For example, two rank-4 targets with lastUsed 200 and 100 sort as 200 then
 * 100.
 */
package com.tordefen.screenrecorder.screen.recorder.main.share;

import android.graphics.drawable.Drawable;

/**
 * 分享项
 */
public class ShareTarget implements Comparable{

    public String packageName;// 对应应用包名

    public String appName;// 应用名称

    public String activityName;// Activity名称

    public String label;// 显示在界面上的名称

    public Drawable icon;// Activity对应的图标

    public int sortRank;// 手动排序逐渐，值越小优先级越高

    public long lastUsed;// 上次使用时间

    public boolean isMore; // 是否是扩展的更多

    @Override
    public int compareTo(Object o) {
        return compareRank((ShareTarget) o);
    }

    public int compareRank(ShareTarget target) {
        if (sortRank == target.sortRank) {
            if (lastUsed > target.lastUsed) {
                return -1;
            } else if (lastUsed == target.lastUsed) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return sortRank <= target.sortRank ? -1 : 1;
        }
    }
}
