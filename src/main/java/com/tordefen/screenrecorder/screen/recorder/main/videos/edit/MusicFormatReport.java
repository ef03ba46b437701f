/*
 * Sends one "media_info" analytics event with trigger point "add_music_format_error", carrying the
 * file name, MIME type, type and error message the caller passes in.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit;

import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class MusicFormatReport {
    public static void reportFormatError(String name, String mime, String type, String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("trigger_point", "add_music_format_error");
        bundle.putString("name", name);
        bundle.putString("mime", mime);
        bundle.putString("type", type);
        bundle.putString("error_msg", errorMsg);
        ReportHelper.reportEventData("media_info", bundle);
    }
}
