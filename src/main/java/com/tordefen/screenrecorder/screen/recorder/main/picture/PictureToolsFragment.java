/*
 * Shows a grid of media tools and opens the matching media picker when one is tapped. In onCreate
 * it builds and loads up to four interstitial ads, one each for cutting and merging videos and for
 * editing and stitching pictures, and remote preferences can switch each one off. A tap shows that
 * tool's ad if it has loaded, and otherwise opens the picker at once. After an ad has been shown,
 * onResume finds isAdShowed() true, opens the picker the ad stood in front of, and reloads the ad.
 * Pickers are started on the host activity with request codes 1 to 5, one per tool.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calrevel.interstitial.MatrixInterstitialAd;
import com.calrevel.interstitial.options.AdMobInterstitialOptions;
import com.calrevel.interstitial.options.FANInterstitialOptions;
import com.calrevel.interstitial.options.YeahMobiInterstitialOptions;
import com.renretra.core.RenreTraPrefManager;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StorageUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.WiFiTransActivity;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.util.List;

public class PictureToolsFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private View stitchPictureButton;
    private View videoToGifButton;

    private View editPictureButton;
    private View cutVideoButton;
    private View stitchVideoButton;
    private View wifiTransferButton;


    /**
     * Pixel sizes computed once in computeItemSize and applied to every tool button.
     */
    private int margin;
    private int itemWidth;
    private int itemHeight;

    /**
     * Each ad field stays null when its remote switch is off, which is why every use checks for
     * null first.
     */
    private MatrixInterstitialAd editVideoInter;//剪切视频
    private MatrixInterstitialAd collectVideoInter;//合并视频
    private MatrixInterstitialAd editPhotoInter;//编辑图片
    private MatrixInterstitialAd collectPhotoInter;//合并图片


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads start loading as soon as the fragment is created, so isAdLoaded() may already be
        // true by the first tap.
        preloadAd();
    }

    public static PictureToolsFragment newInstance() {
        return new PictureToolsFragment();
    }

    private void preloadAd() {
        // Settings come from four remote preference groups: "gad" and "fan" hold the per-slot
        // switches and unit ids for the AdMob and FAN options, "ym" holds the YeahMobi unit, and
        // "extra" holds the per-slot master switch and the network priority string.
        RenreTraPrefManager renreTraPrefManager = RenreTraPrefManager.with(getActivity());
        SharedPreferences gAd = renreTraPrefManager.getGPref("gad");
        SharedPreferences fan = renreTraPrefManager.getGPref("fan");
        SharedPreferences ym = renreTraPrefManager.getGPref("ym");
        SharedPreferences sp = renreTraPrefManager.getGPref("extra");
        //是否过滤广告
        boolean isBlockAdOnIncentiveUser = isBlockAdOnIncentiveUser();
        // One YeahMobi options object is shared by all four builders; its switch defaults to on,
        // and the unit id falls back to a fixed string when the preference is absent.
        YeahMobiInterstitialOptions ymIntersOpt = new YeahMobiInterstitialOptions.Builder()
                .setEnabled(ym.getBoolean("interstitial_id_live", true))
                .setAdUnitId(ym.getString("interstitial_id", "YEAHMOBI_INTERSTITIAL_ID"))
                .build();
        //剪辑视频
        if (sp.getBoolean("it_edit_video_live", true)) {
            // The slot is built only when its "extra" switch allows it, and that switch defaults
            // to true; otherwise the field stays null and taps go straight to the picker.
            MatrixInterstitialAd.Builder builder = new MatrixInterstitialAd.Builder(getActivity())
                    .setListener(new InterstitialLogListener("IT_EDIT_VIDEO"))
                    .setAdPriority(sp.getString("adn_priority", ""))
                    .setYeahMobiOptions(ymIntersOpt);
            if (!isBlockAdOnIncentiveUser) {
                // The default switches differ by network: AdMob is off unless the preference turns
                // it on, FAN is on unless the preference turns it off, and both unit ids default
                // to empty.
                builder.setAdMobOptions(new AdMobInterstitialOptions.Builder()
                        .setEnabled(gAd.getBoolean("it_edit_video_live", false))
                        .setAdUnitId(gAd.getString("it_edit_video", ""))
                        .build())
                        .setFANOptions(new FANInterstitialOptions.Builder()
                                .setEnabled(fan.getBoolean("it_edit_video_live", true))
                                .setAdUnitId(fan.getString("it_edit_video", ""))
                                .build());
            }
            editVideoInter = builder.build();
            // Loading starts at once; the listener only logs, so the ad waits until a tap calls
            // show().
            editVideoInter.load();

        }
        //合并视频
        if (sp.getBoolean("it_collect_video_live", true)) {
            // Same pattern as the edit-video slot, using the it_collect_video keys.
            MatrixInterstitialAd.Builder builder = new MatrixInterstitialAd.Builder(getActivity())
                    .setAdPriority(sp.getString("adn_priority", ""))
                    .setListener(new InterstitialLogListener("IT_COLLECT_VIDEO"))
                    .setYeahMobiOptions(ymIntersOpt);
            if (!isBlockAdOnIncentiveUser) {
                builder.setAdMobOptions(new AdMobInterstitialOptions.Builder()
                        .setEnabled(gAd.getBoolean("it_collect_video_live", false))
                        .setAdUnitId(gAd.getString("it_collect_video", ""))
                        .build())
                        .setFANOptions(new FANInterstitialOptions.Builder()
                                .setEnabled(fan.getBoolean("it_collect_video_live", true))
                                .setAdUnitId(fan.getString("it_collect_video", ""))
                                .build());
            }
            collectVideoInter = builder.build();
            collectVideoInter.load();
        }
        //编辑图片
        if (sp.getBoolean("it_edit_photo_live", true)) {
            MatrixInterstitialAd.Builder builder = new MatrixInterstitialAd.Builder(getActivity())
                    .setListener(new InterstitialLogListener("IT_EDIT_PHOTO"))
                    .setAdPriority(sp.getString("adn_priority", ""))
                    .setYeahMobiOptions(ymIntersOpt);
            if (!isBlockAdOnIncentiveUser) {
                builder.setAdMobOptions(new AdMobInterstitialOptions.Builder()
                        .setEnabled(gAd.getBoolean("it_edit_photo_live", false))
                        .setAdUnitId(gAd.getString("it_edit_photo", ""))
                        .build())
                        .setFANOptions(new FANInterstitialOptions.Builder()
                                .setEnabled(fan.getBoolean("it_edit_photo_live", true))
                                .setAdUnitId(fan.getString("it_edit_photo", ""))
                                .build());
            }

            editPhotoInter = builder.build();
            editPhotoInter.load();
        }
        //合并图片
        if (sp.getBoolean("it_collect_photo_live", true)) {
            MatrixInterstitialAd.Builder builder = new MatrixInterstitialAd.Builder(getActivity())
                    .setListener(new InterstitialLogListener("IT_COLLECT_PHOTO"))
                    .setAdPriority(sp.getString("adn_priority", ""))
                    .setYeahMobiOptions(ymIntersOpt);
            if (!isBlockAdOnIncentiveUser) {
                builder.setAdMobOptions(new AdMobInterstitialOptions.Builder()
                        .setEnabled(gAd.getBoolean("it_collect_photo_live", false))
                        .setAdUnitId(gAd.getString("it_collect_photo", ""))
                        .build())
                        .setFANOptions(new FANInterstitialOptions.Builder()
                                .setEnabled(fan.getBoolean("it_collect_photo_live", true))
                                .setAdUnitId(fan.getString("it_collect_photo", ""))
                                .build());
            }
            collectPhotoInter = builder.build();
            collectPhotoInter.load();

        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the fragment's view is recreated, so initViews and the
        // sizing run only on the first inflate.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_picture_tools, null);
            initViews();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A reused rootView may still be attached to its previous container, and Android refuses
        // to add a view that already has a parent, so it is detached first.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        cutVideoButton = rootView.findViewById(R.id.durec_cut_video);
        cutVideoButton.setOnClickListener(this);

        stitchVideoButton = rootView.findViewById(R.id.durec_stitch_video);
        stitchVideoButton.setOnClickListener(this);

        wifiTransferButton = rootView.findViewById(R.id.durec_wifi_transfer);
        wifiTransferButton.setOnClickListener(this);

        stitchPictureButton = rootView.findViewById(R.id.durec_stitch_picture);
        stitchPictureButton.setOnClickListener(this);

        videoToGifButton = rootView.findViewById(R.id.durec_video_to_gif);
        videoToGifButton.setOnClickListener(this);

        editPictureButton = rootView.findViewById(R.id.durec_edit_picture);
        editPictureButton.setOnClickListener(this);

        computeItemSize();
        applyItemLayout(cutVideoButton);
        applyItemLayout(stitchVideoButton);
        applyItemLayout(wifiTransferButton);
        applyItemLayout(stitchPictureButton);
        applyItemLayout(videoToGifButton);
        applyItemLayout(editPictureButton);
    }

    private void computeItemSize() {
        int screenWidth = DeviceUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        margin = getResources().getDimensionPixelSize(R.dimen.durec_picture_tools_item_margin);
        // Lays the items out in two columns with three margins across the screen: left, between
        // and right. Example: a 1080 px screen with a 24 px margin gives (1080 - 72) / 2 = 504 px;
        // the height equals the width, so every item is square.
        itemWidth = (screenWidth - 3 * margin) / 2;
        itemHeight = itemWidth;
    }

    private void applyItemLayout(View view) {
        // The cast requires each tool button to sit directly in a RelativeLayout within
        // durec_picture_tools; any other parent layout would throw ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        // The same margin goes on all four sides of every button.
        params.setMargins(margin, margin, margin, margin);

    }

    private boolean isBlockAdOnIncentiveUser() {
        RenreTraPrefManager instance = RenreTraPrefManager.with(getActivity());
        // The AdMob and FAN options are blocked only when the user is both an incentive user and
        // restricted; either flag on its own leaves them enabled.
        return instance.isIncentUser() && instance.isRestricted();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from a shown ad is what opens that tool's picker.
        preloadOnResume();
    }

    @Override
    public void onClick(View v) {
        // The tapped view decides the tool: four tools go through their interstitial first, while
        // video-to-GIF and Wi-Fi transfer open directly.
        if (v == stitchPictureButton) {
            showInterCollectPhoto();
        } else if (v == videoToGifButton) {
            showVideoToGifPicker();
            // Only the GIF tool reports an event on tap here.
            TrimReport.reportTrimEvent("gif_tab");
        } else if (v == editPictureButton) {
            showInterEditPhoto();
        } else if (v == cutVideoButton) {
            showInterEditVideo();
        } else if (v == stitchVideoButton) {
            showInterCollectVideo();
        } else if (v == wifiTransferButton) {
            openWifiTransfer();
        }
    }

    private void preloadOnResume() {
        //剪切视频
        if (editVideoInter != null && editVideoInter.isAdShowed()) {
            showEditVideoPicker();
            editVideoInter.reload();
        }
        //合并视频
        if (collectVideoInter != null && collectVideoInter.isAdShowed()) {
            showCollectVideoPicker();
            collectVideoInter.reload();
        }
        //编辑图片
        if (editPhotoInter != null && editPhotoInter.isAdShowed()) {
            showEditPhotoPicker();
            editPhotoInter.reload();
        }
        //合并图片
        if (collectPhotoInter != null && collectPhotoInter.isAdShowed()) {
            showCollectPhotoPicker();
            collectPhotoInter.reload();
        }

    }

    private void showCollectPhotoPicker() {
        // Lets the user pick from data type 2 under request code 2; setMaxRestrict is false here,
        // and the limit of 10 is checked in the callback below.
        MediaPickerBuilder.create().setMaxRestrict(false)
                .setMaxCount(10)
                .setDataType(2)
                .setCoverVisible(false)
                .setDirButtonVisible(false)
                .setResultCallback(new MediaPickerActivity.OnSelectionChangeListener() {
                    @Override
                    public boolean onSelectionChanged(String path, boolean selected,
                                                      List<MediaItem> selectedPaths) {
                        // Computes the count after the change: one less when the item was already
                        // selected, one more when it was not. Example: with 10 selected, tapping
                        // an unselected item gives 1 + 10 = 11, which is over 10, so the warning
                        // toast appears and true is returned; tapping a selected item gives -1 +
                        // 10 = 9.
                        int result = selected ? -1 : 1;
                        result += selectedPaths.size();
                        if (result > 10) {
                            String text = getString(R.string.__picker_over_max_count_tips, 10);
                            ToastUtils.showLong(text);
                            return true;
                        }
                        return false;
                    }
                })
                .startForResult(getActivity(), 2);
    }

    private void showInterEditPhoto() {
        // Here, showing the ad takes the place of opening the picker; the picker then opens from
        // preloadOnResume once the user returns.
        if (editPhotoInter != null && editPhotoInter.isAdLoaded()) {
            editPhotoInter.show();
        } else {
            showEditPhotoPicker();
        }
    }

    private void showVideoToGifPicker() {
        // Single-video picker with data type 0 under request code 5; no ad slot guards this tool.
        MediaPickerBuilder.create().setMaxRestrict(true)
                .setMaxCount(1)
                .setDataType(0)
                .setPreviewEnabled(false)
                .setDirButtonVisible(false)
                .startForResult(getActivity(), 5);
    }

    private void showInterCollectPhoto() {
        if (collectPhotoInter != null && collectPhotoInter.isAdLoaded()) {
            collectPhotoInter.show();
        } else {
            showCollectPhotoPicker();
        }
    }


    private void showEditPhotoPicker() {
        // Single-item picker with data type 2 under request code 1.
        MediaPickerBuilder.create().setMaxRestrict(true)
                .setMaxCount(1)
                .setDataType(2)
                .setCoverVisible(false)
                .setDirButtonVisible(false)
                .startForResult(getActivity(), 1);
    }

    private void showInterEditVideo() {
        if (editVideoInter != null && editVideoInter.isAdLoaded()) {
            editVideoInter.show();
        } else {
            showEditVideoPicker();
        }
    }

    private void showEditVideoPicker() {
        // Single-video picker with data type 0 under request code 3; the merge picker uses the
        // same data type but returns under code 4.
        MediaPickerBuilder.create().setMaxRestrict(true)
                .setMaxCount(1)
                .setDataType(0)
                .setPreviewEnabled(false)
                .setDirButtonVisible(false)
                .startForResult(getActivity(), 3);
    }

    private void showInterCollectVideo() {
        if (collectVideoInter != null && collectVideoInter.isAdLoaded()) {
            collectVideoInter.show();
        } else {
            showCollectVideoPicker();
        }
    }

    private void showCollectVideoPicker() {
        collectVideoPicker().startForResult(getActivity(), 4);
    }

    /**
     * The video picker for merging, with its data type and limits; the merge screen opens it
     * again the same way when a merge fails.
     */
    public static MediaPickerBuilder.PickerOptions collectVideoPicker() {
        return MediaPickerBuilder.create().setMaxRestrict(true)
                .setPreviewEnabled(false)
                .setDoneText(R.string.__picker_done_without_count)
                .setDataType(0)
                .setDirButtonVisible(false)
                .setResultCallback(new MediaPickerActivity.OnSelectionChangeListener() {
                    @Override
                    public boolean onSelectionChanged(String path, boolean selected,
                                                      List<MediaItem> selectedPaths) {
                        // The size check runs only when selected is false; otherwise false is
                        // returned at once.
                        int currentCount = selectedPaths.size();
                        if (!selected) {
                            // Adds the tapped file's length to the lengths of all files already in
                            // the list; File.length() gives 0 for a missing file, so such a path
                            // adds nothing.
                            long size = new File(path).length();
                            for (int i = 0; i < currentCount; i++) {
                                String selectedPath = selectedPaths.get(i).getPath();
                                size += new File(selectedPath).length();
                            }
                            // 20 MB reserve on top of the selected files
                            size += 20971520L;
                            Logger.info("mediapicker", "select merge video and size (KB):" + size / 1024);
                            // The cap is 4294967295 bytes, one byte short of 4 GiB, and the total
                            // already includes the 20 MB reserve. Example: 3000 MiB already
                            // selected plus a 1100 MiB file plus 20 MiB is 4120 MiB, which is over
                            // the 4096 MiB mark, so the file-size toast shows and true is
                            // returned.
                            if (size > 4294967295L) {
                                ToastUtils.showLong(R.string.durec_cut_video_max_file_size_tip);
                                return true;
                            }
                            try {
                                // Only totals under the cap reach the free-space check, and a
                                // storage directory error gets the same no-space toast as too
                                // little space.
                                if (!StorageUtils.hasEnoughSpace(size)) {
                                    ToastUtils.showLong(R.string.durec_cut_video_no_space);
                                    return true;
                                }
                            } catch (StoragePaths.StorageDirException e) {
                                ToastUtils.showLong(R.string.durec_cut_video_no_space);
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    private void openWifiTransfer() {
        Intent intent = new Intent();
        // Opens the Wi-Fi transfer screen directly, with no ad or picker.
        intent.setClass(getContext(), WiFiTransActivity.class);
        startActivity(intent);
    }

    private void reportStitchImage() {
        // Each report helper sends a fixed category, action and label through the static
        // ReportHelper.reportEvent, and the merge event has a null label.
        ReportHelper.getInstance();
        ReportHelper.reportEvent("local_images", "stitch_image", "tool");
    }

    private void reportTrimEnter() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("local_details", "trim_enter", "tool");
    }

    private void reportMergeEnter() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("merge_details", "merge_enter", null);
    }

    private void reportEditImage() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("local_details", "edit_image", "tool");
    }

    @Override
    public String getPageName() {
        return "编辑工具页面";
    }
}
