/*
 * Shows the result of an edit, either a saved video (type 0) or a saved GIF (type 4). The screen
 * has a thumbnail card and a grid of apps that accept that media through ACTION_SEND. onCreate
 * checks the path from the launching intent, then initViews sizes the card, loads the thumbnail
 * and fills the share rows from queryShareTargets. A local receiver closes the screen when another
 * part of the app deletes the same path. Rating prompts depend on three flags: pendingRate, set by
 * playing a video and used in onResume; hasShared, set by a video share; and rateShown, which
 * allows one prompt per screen, with rateOnExit as the last chance in onDestroy.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.rate.RateManager;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareIntents;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareTarget;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareUsageStore;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.utils.StatusBarUtils;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuVideoEditResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Every branch here treats 0 as video and 4 as GIF. Any other value gets no result text, no
     * thumbnail, no play listener and no MIME type on the share query.
     */
    private int editType;
    /**
     * Stays null until checkVideoFile accepts the intent path. onDestroy relies on this to skip
     * the rating when the screen closed early.
     */
    private String videoPath;
    private ImageView thumbView;
    private TextView durationView;
    /**
     * Set when a video is played from here, so the rating shows in onResume once the user comes
     * back.
     */
    private boolean pendingRate = false;
    private CustomDialog shareDialog;
    /**
     * Set only by a video share. It makes rateOnExit send the trigger_rate broadcast instead of
     * showing the dialog.
     */
    private boolean hasShared = false;
    /**
     * Once true, neither maybeShowRate nor rateOnExit shows another prompt for this instance.
     */
    private boolean rateShown = false;

    /**
     * The extra keys must match those read by checkVideoFile, and only types 0 and 4 get content
     * in initViews.
     */
    public static void start(Context context, String path, int editType) {
        Intent intent = new Intent(context, DuVideoEditResultActivity.class);
        intent.putExtra("extra_video_path", path);
        intent.putExtra("type", editType);
        context.startActivity(intent);
    }

    /**
     * Closes this screen when a delete-video or remove-image broadcast names the path being shown.
     * Other paths are ignored. VideoDeleter sends the DELETE_VIDEO form of this broadcast.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.DELETE_VIDEO")) {
                String path = intent.getStringExtra("key_video_path");
                if (TextUtils.equals(path, videoPath)) {
                    finish();
                }
            } else if (TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.REMOVE_IMAGE")) {
                String path = intent.getStringExtra("key_image_path");
                if (TextUtils.equals(path, videoPath)) {
                    finish();
                }
            }
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs after setContentView, so the status bar color is applied once the
        // layout exists.
        StatusBarUtils.setStatusBarColor(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is checked before any layout work, because initViews and the thumbnail loaders
        // read the videoPath and editType fields set by the check. On failure no receiver is
        // registered, and onDestroy must cope with that.
        if (!checkVideoFile(this)) {
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_result);
        initViews();

        // Registered only after a successful start. The filter must hold both actions that the
        // receiver compares.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tordefen.screenrecorder.screen.recorder.action.DELETE_VIDEO");
        intentFilter.addAction("com.tordefen.screenrecorder.screen.recorder.action.REMOVE_IMAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Besides the check, this copies the path and type into fields, and editType defaults to 0
     * (video) when the extra is absent. An empty path, or a file that no longer exists, shows a
     * toast and returns false.
     */
    private boolean checkVideoFile(Context context) {
        boolean result = false;
        Intent intent = getIntent();
        String path = intent.getStringExtra("extra_video_path");
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            ToastUtils.showLong(context, R.string.durec_video_not_found);
        } else {
            result = true;
            videoPath = path;
            editType = intent.getIntExtra("type", 0);
        }
        return result;
    }

    /**
     * Runs on a background thread and returns a map with at most two entries: durationMs as a
     * boxed Long and thumb as a Bitmap. A runtime failure stops the filling early, for example a
     * missing duration that makes parseInt throw. Callers must treat each key as optional.
     */
    private Map<String, Object> loadMetadata(String videoFilePath) {
        Map<String, Object> metadata = new HashMap<>(2);
        MediaMetadataRetriever mediaMetadatRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadatRetriever.setDataSource(videoFilePath);
            // The value is parsed as an int and widened to long, so it is stored boxed as a Long.
            // The (long) cast in loadThumb relies on this.
            long durationMs = Integer.parseInt(mediaMetadatRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            metadata.put("durationMs", durationMs);

            // A time of 0 microseconds asks for a frame at the start of the video.
            Bitmap thumbnail = mediaMetadatRetriever.getFrameAtTime(0);
            metadata.put("thumb", thumbnail);
        } catch (RuntimeException ignore) {
        } finally {
            try {
                // Released in finally, so the retriever is freed even after a failed read.
                mediaMetadatRetriever.release();
            } catch (RuntimeException | java.io.IOException ignored) {
            }
        }
        return metadata;
    }

    private void initViews() {
        initTitleBar();
        if (editType == 4) {
            TextView textView = findViewById(R.id.edit_result_text);
            textView.setText(R.string.durec_gif_saved);
        } else if (editType == 0) {
            TextView textView = findViewById(R.id.edit_result_text);
            textView.setText(R.string.durec_edit_video_successfully_saved);
        }
        // 16:9 card based on the screen width
        int videoItemViewMinHeight = (int) (DeviceUtils.getScreenWidth(DuRecorderApplication.getAppContext()) * 0.5625f);
        // The height from the line above changes only this card's layout params. For example, a
        // screen 1080 px wide gives 1080 × 0.5625 = 607.5, which is truncated to 607 px.
        FrameLayout videoCard = findViewById(R.id.video_card);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoCard.getLayoutParams();
        params.height = videoItemViewMinHeight;
        this.thumbView = findViewById(R.id.video_thumb_view);
        this.durationView = findViewById(R.id.video_duration);
        ImageView imageView = findViewById(R.id.play_btn);
        // Videos play from the play button and show a frame and a duration. GIFs hide both,
        // animate inside the thumbnail, and open a preview when tapped.
        if (editType == 0) {
            imageView.setOnClickListener(this);
            loadThumb();
        } else if (editType == 4) {
            imageView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
            thumbView.setOnClickListener(this);
            loadGifThumb();
        }
        initShareItems();
    }

    @Override
    public String getActivityAlias2() {
        return "视频编辑结果页";
    }

    private void initTitleBar() {
        TextView textView = findViewById(R.id.durec_title);
        textView.setText(R.string.durec_common_share);

        View backButton = findViewById(R.id.durec_back);
        backButton.setOnClickListener(this);
    }

    /**
     * Reads metadata off the main thread and applies it on the UI thread. A missing frame falls
     * back to the placeholder drawable, and a missing duration is formatted by TimeUtil as 0.
     */
    private void loadThumb() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> metadata = DuVideoEditResultActivity.this.loadMetadata(videoPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Object value = metadata.get("thumb");
                        Bitmap frame = null;
                        if (value != null) {
                            frame = (Bitmap) value;
                        }
                        value = metadata.get("durationMs");
                        long durationMs = 0;
                        if (value != null) {
                            durationMs = (long) value;
                        }
                        if (frame != null) {
                            thumbView.setImageBitmap(frame);
                        } else {
                            thumbView.setImageResource(R.drawable.durec_local_video_placeholder);
                        }
                        durationView.setText(TimeUtil.formatDuration(durationMs));
                        // The map belongs to this load only, so clearing it just drops its
                        // references once the views hold what they need.
                        metadata.clear();
                    }
                });
            }
        });
    }

    /**
     * Loads the file as an animated GIF into the thumbnail and caches the source data on disk.
     * finish clears this request.
     */
    private void loadGifThumb() {
        ImageLoader.with(this)
                .asGif()
                .load(videoPath)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(thumbView);

    }

    /**
     * Fills two fixed rows of four from the sorted targets: indexes 0–3 go to the first row and
     * 4–7 to the second. With 6 targets, the first row shows 4, the second row shows 2 of its 4
     * cells, and the more entry stays hidden. Only 9 or more targets show the more entry, and its
     * panel lists every target, including the first eight.
     */
    private void initShareItems() {
        List<ShareTarget> shareItems = queryShareTargets();
        int shareItemCount = shareItems.size();
        LinearLayout lineContainerFirst = findViewById(R.id.share_content_line_1);
        if (shareItemCount > 0) {
            addShareRow(lineContainerFirst);
            int index;
            for (index = 0; index < Math.min(4, shareItemCount); index++) {
                View itemView = lineContainerFirst.getChildAt(index);
                itemView.setVisibility(View.VISIBLE);
                ShareViewHolder itemHolder = new ShareViewHolder(itemView);
                itemHolder.bind(shareItems.get(index));
            }
        }
        LinearLayout lineContainerSecond = findViewById(R.id.share_content_line_2);
        int index;
        if (shareItemCount > 4) {
            addShareRow(lineContainerSecond);
            for (index = 4; index < Math.min(8, shareItemCount); index++) {
                // Children of the second row are indexed with an offset of 4, so target 5 goes to
                // cell 1.
                View itemView = lineContainerSecond.getChildAt(index - 4);
                itemView.setVisibility(View.VISIBLE);
                ShareViewHolder itemHolder = new ShareViewHolder(itemView);
                itemHolder.bind(shareItems.get(index));
            }
        }
        View morePanelEntry = findViewById(R.id.more_apps);
        if (shareItemCount > 8) {
            morePanelEntry.setVisibility(View.VISIBLE);
            // The listener captures this list, so the panel built later shows the same targets.
            morePanelEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSharePanel(shareItems);
                }
            });
        }
    }

    /**
     * Adds four cells to the row and hides them as INVISIBLE, which keeps their space, so a partly
     * filled row keeps its four slots. Assumes the row starts empty, because children 0–3 are the
     * ones hidden here and filled later.
     */
    private void addShareRow(LinearLayout rowView) {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int count = 0; count < 4; count++) {
            inflater.inflate(R.layout.durec_video_edit_result_share_item_layout, rowView, true);
        }
        for (int c = 0; c < 4; c++) {
            View childView = rowView.getChildAt(c);
            childView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the bottom dialog on first use and keeps it in shareDialog. Later calls reuse it with
     * the list from the first call. The share_more event is reported on every call.
     */
    private void showSharePanel(List<ShareTarget> shareItems) {
        if (shareDialog == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View shareListView = layoutInflater.inflate(R.layout.durec_share_layout, null);
            RecyclerView recyclerView = shareListView.findViewById(R.id.durec_share_list_recycle_view);
            recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.durec_share_item_margin_bottom)));
            // Four columns, matching the inline rows.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            recyclerView.setAdapter(new ShareAdapter(shareItems));
            shareDialog = new CustomDialog(this);
            shareDialog.setWidth(DeviceUtils.getScreenWidth(this));
            shareDialog.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            shareDialog.setGravity(Gravity.BOTTOM);
            shareDialog.setWindowAnimations(R.style.durec_bottom_dialog_anim);
            shareDialog.setTitleText(null);
            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setCustomView(shareListView);
        }
        shareDialog.show();
        reportShareMore("result");
    }

    /**
     * Asks the package manager for activities that accept ACTION_SEND with the MIME type matching
     * editType. It builds one ShareTarget per activity, holding its label, app name, icon and
     * last-use time for this edit type. Eight fixed package names get sortRank 0 to 7 in the order
     * listed, and every other package gets 8. The list is then ordered by ShareTarget's natural
     * ordering.
     */
    private List<ShareTarget> queryShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (editType == 0) {
            intent.setType("video/*");
        } else if (editType == 4) {
            intent.setType("image/gif");
        }
        List<ShareTarget> shareItems = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ShareTarget item = new ShareTarget();
            item.packageName = resolveInfo.activityInfo.packageName;
            item.activityName = resolveInfo.activityInfo.name;
            item.label = resolveInfo.loadLabel(packageManager).toString();
            item.appName = PackageUtils.getAppLabel(this, resolveInfo.activityInfo.packageName);
            item.icon = resolveInfo.loadIcon(packageManager);
            // Keyed by activity name and editType, the same keys that the share click writes with
            // setLastUseTime.
            item.lastUsed = ShareUsageStore.getLastUseTime(resolveInfo.activityInfo.name, editType);
            shareItems.add(item);
            switch (item.packageName) {
                case "com.google.android.youtube":
                    item.sortRank = 0;
                    break;
                case "com.whatsapp":
                    item.sortRank = 1;
                    break;
                case "com.facebook.katana":
                    item.sortRank = 2;
                    break;
                case "com.facebook.orca":
                    item.sortRank = 3;
                    break;
                case "com.instagram.android":
                    item.sortRank = 4;
                    break;
                case "jp.naver.line.android":
                    item.sortRank = 5;
                    break;
                case "com.twitter.android":
                    item.sortRank = 6;
                    break;
                case "com.android.email":
                    item.sortRank = 7;
                    break;
                default:
                    item.sortRank = 8;
                    break;
            }
        }
        Collections.sort(shareItems);
        return shareItems;
    }

    @Override
    public void onClick(View v) {
        // The ids match only the views given this listener: the play button for videos, the back
        // button, and the thumbnail for GIFs.
        int id = v.getId();
        switch (id) {
            case R.id.play_btn:
                MediaNavigator.playVideo(this, videoPath, "editResult");
                reportVideoClick();
                // Only a video play marks the rating to show on return.
                if (editType == 0) {
                    pendingRate = true;
                }
                break;
            case R.id.durec_back:
                finish();
                break;
            case R.id.video_thumb_view:
                // A one-item preview list for the GIF, opened at its only index.
                ArrayList<String> paths = new ArrayList<>();
                paths.add(videoPath);
                MediaPreviewBuilder.create()
                        .setPaths(paths)
                        .setCurrentItem(0)
                        .setFrom("videoEdit")
                        .launch(DuRecorderApplication.getAppContext());
                ReportHelper.getInstance().reportEvent("record_details", "gif_click", "edit");
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the player resumes this screen, and that is when a pending rating is
        // shown.
        maybeShowRate();
    }

    /**
     * Shows the rating at most once per instance. pendingRate is cleared first, so each play asks
     * for it only once.
     */
    private void maybeShowRate() {
        if (!rateShown) {
            if (pendingRate) {
                pendingRate = false;
                RateManager.showRateDialog(DuRecorderApplication.getAppContext());
                rateShown = true;
            }
        }
    }

    /**
     * Runs from onDestroy when the user leaves a shown result and no rating has been shown yet.
     * After a video share it sends a trigger_rate broadcast instead of showing the dialog here;
     * otherwise it shows the dialog directly. Either way rateShown ends true.
     */
    private void rateOnExit() {
        if (!rateShown) {
            if (hasShared) {
                hasShared = false;
                Intent intent = new Intent("com.tordefen.screenrecorder.screen.recorder.action.trigger_rate");
                intent.putExtra("reason", "resultShare");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                RateManager.showRateDialog(DuRecorderApplication.getAppContext());
                rateShown = true;
            }
            rateShown = true;
        }
    }

    @Override
    public void finish() {
        // thumbView is null when onCreate finished before initViews, and then the Glide clear is
        // skipped. Otherwise the clear cancels any thumbnail request still running.
        super.finish();
        if (thumbView != null) {
            Glide.with(this).clear(thumbView);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity.
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        try {
            // This also runs when onCreate finished early and never registered the receiver. Any
            // exception is swallowed so that onDestroy still reaches super.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        } catch (Exception ignored) {
        }
        // Only when the user leaves a shown result: not on a configuration change, nor when
        // onCreate closed the screen because the file was missing.
        if (isFinishing() && videoPath != null) {
            rateOnExit();
        }
        super.onDestroy();
    }

    /**
     * Adapter for the full share panel. It keeps the caller's list by reference, without copying
     * it, and binds each position with ShareViewHolder.
     */
    private class ShareAdapter extends RecyclerView.Adapter {

        private List<ShareTarget> items;

        ShareAdapter(List<ShareTarget> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        ShareViewHolder createItemHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Not attached to the parent here, because RecyclerView attaches item views itself.
            View view = inflater.inflate(R.layout.durec_share_item_layout, parent, false);
            return new ShareViewHolder(view);
        }

        void bindItemHolder(ShareViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ShareViewHolder) holder, position);
        }

    }

    /**
     * Used by both the inline rows and the panel, so both item layouts must contain the item, icon
     * and label ids looked up here.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {

        View itemLayout;
        ImageView iconView;
        TextView labelView;

        public ShareViewHolder(View itemView) {
            super(itemView);
            this.itemLayout = itemView.findViewById(R.id.durec_share_item_layout);
            this.iconView = itemView.findViewById(R.id.durec_share_icon);
            this.labelView = itemView.findViewById(R.id.durec_share_label);
        }

        /**
         * A tap shares the file with that target's activity, reports it, records the time of use
         * for this type, and finishes the screen, which leads to onDestroy and rateOnExit. Only a
         * video share sets hasShared, so after a GIF share rateOnExit shows the dialog directly.
         */
        public void bind(final ShareTarget shareItem) {
            this.labelView.setText(shareItem.label);
            this.iconView.setImageDrawable(shareItem.icon);
            this.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editType == 0) {
                        ShareIntents.shareVideo(DuVideoEditResultActivity.this, shareItem, videoPath);
                        reportShareEdit(shareItem.appName, videoPath);
                        hasShared = true;
                    } else if (editType == 4) {
                        ShareIntents.shareImage(DuVideoEditResultActivity.this, shareItem, videoPath);
                        ReportHelper.getInstance().reportEvent("record_details", "share_gif_click", "edit");
                        ReportHelper.getInstance().reportEvent("record_details", "share_gif", "edit_" + shareItem.appName);
                    }
                    // Stored under the same keys that queryShareTargets reads, so the next query
                    // sees this target's new use time.
                    ShareUsageStore.setLastUseTime(shareItem.activityName, editType, System.currentTimeMillis());
                    finish();
                }
            });
        }

    }


    /**
     * Sends the share event with the app name and the value that ShareIntents.encodeShareItem
     * derives from the file path, joined by underscores.
     */
    private void reportShareEdit(String appname, String filePath) {
        String thridName = ShareIntents.encodeShareItem(filePath);
        ReportHelper.getInstance().reportEvent("trim_details", "share", "edit_" + appname + "_" + thridName);
    }

    private void reportShareMore(String from) {
        ReportHelper.getInstance().reportEvent("trim_details", "share_more", from);
    }

    private void reportVideoClick() {
        ReportHelper.getInstance().reportEvent("trim_details", "video_click", "trim");
    }


    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds spacing below each item only, with no other offsets.
            outRect.set(0, 0, 0, spacing);
        }

    }

}
