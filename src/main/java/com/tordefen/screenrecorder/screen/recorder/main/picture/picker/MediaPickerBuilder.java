/*
 * Collects options for MediaPickerActivity into a Bundle and turns them into an Intent that starts
 * that activity. Each setter writes one extra and returns the same PickerOptions so calls can be
 * chained, with buildIntent or startForResult called last. The two callback setters work
 * differently: they hand the listener straight to static setters on MediaPickerActivity, so they
 * take effect as soon as they are called, whether or not an intent is ever built.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.ArrayList;

public class MediaPickerBuilder {

    public static PickerOptions create() {
        return new PickerOptions();
    }

    public static class PickerOptions {

        /**
         * One Intent and one Bundle live per PickerOptions; buildIntent sets the class and merges
         * the extras into the same Intent each time, so calling it twice returns the same object.
         */
        private Intent intent;
        private Bundle extras;

        public PickerOptions() {
            this.intent = new Intent();
            this.extras = new Bundle();
        }

        public void startForResult(Activity activity, int requestCode) {
            // The request code goes into the extras as well as to startActivityForResult; it has
            // to be put before buildIntent copies the extras into the intent, which is why this
            // step comes first.
            this.extras.putInt("REQUEST_CODE", requestCode);
            activity.startActivityForResult(buildIntent(activity), requestCode);
        }

        public Intent buildIntent(Context context) {
            intent.setClass(context, MediaPickerActivity.class);
            intent.putExtras(extras);
            return intent;
        }

        //设置最大数目
        public PickerOptions setMaxCount(int maxCount) {
            extras.putInt("MAX_COUNT", maxCount);
            return this;
        }

        //是否显示动图
        public PickerOptions setShowGif(boolean showGif) {
            extras.putBoolean("SHOW_GIF", showGif);
            return this;
        }

        //是否展示摄像头
        public PickerOptions setShowCamera(boolean showCamera) {
            extras.putBoolean("SHOW_CAMERA", showCamera);
            return this;
        }

        //原始数据源
        public PickerOptions setOriginalMedias(ArrayList<? extends MediaItem> originalMedias) {
            // MediaItem must be Parcelable for this call to compile; the items travel in the
            // intent extras as a Parcelable list.
            extras.putParcelableArrayList("ORIGINAL_MEDIAS", originalMedias);
            return this;
        }

        /**
         * 是否允许预览
         */
        public PickerOptions setPreviewEnabled(boolean enabled) {
            extras.putBoolean("PREVIEW_ENABLED", enabled);
            return this;
        }

        /**
         * 设置媒体类型
         */
        public PickerOptions setDataType(int dataType) {
            extras.putInt("DATA_TYPE", dataType);
            return this;
        }

        /** Whether the list dims while the folder list is open. */
        public PickerOptions setCoverVisible(boolean visible) {
            extras.putBoolean("COVER_VISIBLE", visible);
            return this;
        }

        /** Whether the folder button is shown. */
        public PickerOptions setDirButtonVisible(boolean visible) {
            extras.putBoolean("DIR_BUTTON_VISIBLE", visible);
            return this;
        }

        public PickerOptions setDoneText(int resId) {
            extras.putInt("DONE_TEXT", resId);
            return this;
        }

        public PickerOptions setMaxRestrict(boolean isMaxRestrict) {
            extras.putBoolean("MAX_RESTRICT", isMaxRestrict);
            return this;
        }

        /**
         * 设置toolbar内容
         */
        public PickerOptions setToolBarString(String string) {
            extras.putString("TOOL_BAR_STRING", string);
            return this;
        }

        /**
         * Unlike the other setters this writes no extra: the listener is handed to
         * MediaPickerActivity itself, so it is set even if the intent is never built.
         */
        public PickerOptions setResultCallback(MediaPickerActivity.OnSelectionChangeListener itemSelectListener) {
            MediaPickerActivity.setSelectionListener(itemSelectListener);
            return this;
        }

        public PickerOptions setItemClickCallback(MediaPickerActivity.OnItemPickListener itemPickListener) {
            MediaPickerActivity.setItemPickListener(itemPickListener);
            return this;
        }
    }
}
