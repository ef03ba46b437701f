/*
 * Reports a "show" analytics event at most once per video id. Ids already reported are kept in a
 * static map until clearReported discards it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live;

import android.os.Bundle;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

import java.util.HashMap;
import java.util.Map;

public class LiveShowReporter {

    /**
     * Created lazily on the first report and set back to null by clearReported.
     */
    private static Map<String, Boolean> reportedVideos;

    public static void reportShow(LiveVideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        if (reportedVideos == null) {
            reportedVideos = new HashMap<>();
        }
        String videoId = videoInfo.videoId;
        // A null lookup means this id has not been reported yet, so a repeated id is skipped.
        if (reportedVideos.get(videoId) == null) {
            String currLang = DuRecorderApplication.getAppContext()
                    .getString(R.string.durec_current_language);
            Bundle bundle = new Bundle();
            bundle.putString("page", "live_feed_page");
            bundle.putString("item", "liveitem");
            bundle.putString("videoid", videoInfo.videoId);
            bundle.putString("language", currLang);
            // channelInfo is read without a null check, so each reported video must carry one.
            bundle.putLong("gameid", videoInfo.channelInfo.gameId);
            bundle.putInt("isliving", videoInfo.isLiving ? 1 : 0);
            bundle.putString("channelname", videoInfo.channelInfo.channelName);
            ReportHelper.reportEventData("show", bundle);
            reportedVideos.put(videoId, true);
        }
    }

    /**
     * After this runs, the next reportShow starts a new map and every video can be reported again.
     */
    public static void clearReported() {
        if (reportedVideos != null) {
            reportedVideos.clear();
            reportedVideos = null;
        }
    }
}
