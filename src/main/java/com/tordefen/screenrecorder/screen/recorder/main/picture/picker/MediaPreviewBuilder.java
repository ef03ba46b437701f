/*
 * Builds the Intent that opens MediaPreviewActivity in the same chained style: setters write
 * extras and return the same PreviewOptions, and startForResult, start or launch come last. The
 * path list does not travel in the Bundle; setPathList parks it in ImageListCache under a
 * generated key and puts only that key in the extras, which the activity uses to fetch the list
 * and then remove it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.ImageListCache;

import java.util.ArrayList;

public class MediaPreviewBuilder {

    public static PreviewOptions create() {
        return new PreviewOptions();
    }

    public static class PreviewOptions {

        private Intent intent;
        private Bundle extras;

        public PreviewOptions() {
            this.intent = new Intent();
            this.extras = new Bundle();
        }

        public void startForResult(Activity activity, int requestCode) {
            activity.startActivityForResult(buildIntent(activity), requestCode);
        }

        public void start(Activity activity) {
            // start always uses request code 666, so callers that need another code call
            // startForResult.
            startForResult(activity, 666);
        }

        public void launch(Context context) {
            // A copy gets the NEW_TASK flag, leaving the builder's own Intent unchanged; the flag
            // is required when context is not an Activity.
            Intent intent = new Intent(buildIntent(context));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public Intent buildIntent(Context context) {
            intent.setClass(context, MediaPreviewActivity.class);
            intent.putExtras(extras);
            return intent;
        }

        /**
         * 设置所有要预览图片的path
         * @param list 图片path
         */
        public PreviewOptions setPathList(ArrayList<String> list) {
            // The key is the current time in milliseconds, so two lists set within the same
            // millisecond get the same key.
            String key = String.valueOf(System.currentTimeMillis());
            extras.putString("preview_path_list_key", key);
            // Only the key enters the extras; the list itself never goes into the intent.
            ImageListCache.putList(key, list);
            return this;
        }

        /** The paths to preview, as with setPathList. */
        public PreviewOptions setPaths(ArrayList<String> paths) {
            return setPathList(paths);
        }

        /**
         * 设置当前第一个预览相片
         * @param currentItem position
         */
        public PreviewOptions setCurrentItem(int currentItem) {
            extras.putInt("current_item", currentItem);
            return this;
        }

        /**
         * 设置来源
         */
        public PreviewOptions setFrom(String from) {
            extras.putString("from", from);
            return this;
        }

        /**
         * 0 is preview, 1 is selection. In selection mode the activity also reads the extras set
         * by setSelectedPaths and setMaxCount.
         */
        public PreviewOptions setPreviewType(int mode) {
            extras.putInt("mode", mode);
            return this;
        }

        public PreviewOptions setSelectedPaths(ArrayList<String> paths) {
            extras.putStringArrayList("paths", paths);
            return this;
        }

        public PreviewOptions setMaxCount(int maxCount) {
            extras.putInt("maxCount", maxCount);
            return this;
        }
    }
}
