/*
 * Lists recorded videos from RecordFileManager, turns each into a type 1 card holding a
 * LocalVideoInfo, and sorts them by date, newest first. When the local cache flag is off, it first
 * copies the listed videos into VideoPersistence and then sets the flag.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.video.LocalVideo;
import com.tordefen.screenrecorder.screen.recorder.main.video.VideoPersistence;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalVideoLoader {
    public ArrayList<CardItem> loadLocalVideos(Context context) {
        List<LocalVideo> localVideos = RecordFileManager.listRecordedVideos(context);
        if (!AppSettings.isLocalCacheEnabled()) {
            if (localVideos.size() > 0) {
                VideoPersistence.insertAll(localVideos);
            }
            // The flag is set even when the list is empty, so the bulk insert runs at most once
            // until something clears the flag.
            AppSettings.setLocalCacheEnabled(true);
        }
        ArrayList<CardItem> cardItems = new ArrayList();
        for (LocalVideo video : localVideos) {
            CardItem cardItem = new CardItem();
            cardItem.setType(1);
            cardItem.setData(buildVideoInfo(video));
            cardItems.add(cardItem);
        }
        // Newest videos first
        Collections.sort(cardItems, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareCards((CardItem) lhs, (CardItem) rhs);
            }

            public int compareCards(CardItem lhs, CardItem rhs) {
                // Clamping the long difference to -1..1 before the int cast keeps its sign even
                // when the gap overflows an int: rhs 5,000,000,000 and lhs 0 give 1, so lhs sorts
                // after rhs.
                return (int) Math.max(Math.min(((LocalVideoInfo) rhs.getData()).dateAdded - ((LocalVideoInfo) lhs.getData()).dateAdded, 1L), -1L);
            }
        });
        return cardItems;
    }

    public static LocalVideoInfo buildVideoInfo(LocalVideo localVideo) {
        LocalVideoInfo localVideoInfo = new LocalVideoInfo();
        localVideoInfo.filePath = localVideo.getLocalPath();
        localVideoInfo.title = localVideo.getTitle();
        localVideoInfo.displayName = localVideo.getSimpleTitle();
        localVideoInfo.duration = localVideo.getDurationMs();
        localVideoInfo.size = localVideo.getSize();
        localVideoInfo.dateAdded = localVideo.getDate();
        localVideoInfo.isSelected = localVideo.getHasWatermark();
        localVideoInfo.isRepaired = localVideo.isRepaired();
        // sourceType comes from the parent folder's name alone. A parent named VideoEdit gives 2;
        // recordmaster or Repaired give 1, and Repaired also sets isRepaired. Any other folder, or
        // no parent at all, leaves the default 0, and the match is case-sensitive.
        File parentFile = new File(localVideo.getLocalPath()).getParentFile();
        String parent = parentFile == null ? "" : parentFile.getName();
        if (TextUtils.equals(File.separator + parent, "/recordmaster")) {
            localVideoInfo.sourceType = 1;
        } else if (TextUtils.equals(File.separator + parent, "/VideoEdit")) {
            localVideoInfo.sourceType = 2;
        } else if (TextUtils.equals(File.separator + parent, "/Repaired")) {
            localVideoInfo.sourceType = 1;
            localVideoInfo.isRepaired = true;
        }
        return localVideoInfo;
    }

    public static class LocalVideoInfo {
        public String filePath;
        public String title;
        public String displayName;
        public long duration;
        public long size;
        public long dateAdded;
        public int sourceType;
        public boolean isSelected;
        public boolean isRepaired;
        public int order;
        public boolean isChecked;
        public int position = 0;

        @Override
        public boolean equals(Object obj) {
            // Equality uses filePath only, so two infos for the same file match whatever their
            // other fields hold; two null paths also compare equal.
            if (obj instanceof LocalVideoInfo) {
                return TextUtils.equals(this.filePath, ((LocalVideoInfo) obj).filePath);
            }
            return false;
        }
    }
}
