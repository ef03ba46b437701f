/*
 * Builds and runs the dialog shown after a recording or GIF is saved: a thumbnail, play, edit,
 * delete and close buttons, a row of share targets and an optional extra-info card. The
 * constructor checks and stores the path and type, then inflates the layout. createView binds the
 * clicks, loads the thumbnail and calls bindContent, which queries sharing apps, fills the share
 * row and attaches the card. Each click reaches a handler through onClick or a per-icon listener.
 * The handler branches on recordType, calls a navigator, share or delete helper and reports an
 * event. Play, edit and delete then dismiss the dialog.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureDeleter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.ExtraInfoLoader;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view.ResultCardView;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareIntents;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareTarget;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareUsageStore;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.videos.VideoDeleter;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.report.stats.StatsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens for the fixed buttons itself, while each share icon gets its own listener.
 */
public class RecordResultDialog implements View.OnClickListener {

    /**
     * These are the only record types the constructor accepts. Any other value is rejected with an
     * IllegalArgumentException.
     */
    public final static int TYPE_VIDEO = 0;
    public final static int TYPE_GIF = 1;

    private String path;
    private Context context;
    private CustomDialog dialog;

    private int recordType = TYPE_VIDEO;
    private ImageView thumbView;

    /**
     * The share row and its divider are both hidden when no share target resolves.
     */
    private LinearLayout shareList;
    private View shareDivider;
    /**
     * Holds the card from ExtraInfoLoader, or null when there is none, in which case
     * extraInfoPanel is hidden.
     */
    private ResultCardView extraInfoView;
    private FrameLayout extraInfoPanel;

    public RecordResultDialog(Context context, String path, int recordType) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is empty");
        }

        if (recordType != TYPE_VIDEO && recordType != TYPE_GIF) {
            throw new IllegalArgumentException("error record type");
        }

        // The fields must be set before createView, because view building, thumbnail loading and
        // the share query all read context, path and recordType.
        this.context = context;
        this.path = path;
        this.recordType = recordType;

        View view = createView(context);
        dialog = new CustomDialog(context);
        dialog.setCustomView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setWindowAnimations(0);

        // After setCustomView the inflated layout has a parent inside the dialog. That parent's
        // bottom margin is cleared when it sits in a LinearLayout.
        ViewGroup.LayoutParams lp = ((View) view.getParent()).getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).bottomMargin = 0;
        }
    }

    private View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_record_result_dialog, null);

        view.findViewById(R.id.play_btn).setOnClickListener(this);
        view.findViewById(R.id.close_btn).setOnClickListener(this);
        view.findViewById(R.id.delete_btn).setOnClickListener(this);
        View editSep = view.findViewById(R.id.edit_btn);
        // Created before bindContent, which attaches it to the panel and decides the panel's
        // visibility from it.
        extraInfoView = createExtraInfoView();
        extraInfoPanel = view.findViewById(R.id.extra_info_panel);
        shareList = view.findViewById(R.id.share_list);
        shareDivider = view.findViewById(R.id.share_divide);

        thumbView = view.findViewById(R.id.video_thumb_view);
        thumbView.setOnClickListener(this);
        TextView titleView = view.findViewById(R.id.title_tv);

        // Only videos get the edit button. For GIFs it is gone, so edit_btn clicks can only come
        // from a video dialog.
        if (recordType == TYPE_VIDEO) {
            loadThumbnail();
            editSep.setVisibility(View.VISIBLE);
            editSep.setOnClickListener(this);
            titleView.setText(R.string.durec_recorder_rsl_noti_title);
        } else if (recordType == TYPE_GIF) {
            loadGifThumbnail();
            editSep.setVisibility(View.GONE);
            titleView.setText(R.string.durec_gid_saved);
        }

        // Runs last, after the share row, divider and extra-info panel have been looked up.
        bindContent();
        return view;
    }

    private void loadThumbnail() {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // The frame at time 0 is decoded off the UI thread, then handed back to the UI
                // thread because views may only be touched there. A null frame leaves the view
                // without an image.
                final Bitmap thumb = FileHelper.extractFrame(path, 0);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbView.setImageBitmap(thumb);
                    }
                });
            }
        });
    }

    private void loadGifThumbnail() {
        // asBitmap asks for a still image, so the GIF thumbnail does not animate. DATA keeps the
        // source data in the disk cache.
        ImageLoader.with(context)
                .asBitmap()
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(thumbView);
    }

    private void bindContent() {
        List<ShareTarget> targets = queryShareTargets();
        addShareTargets(targets);
        refreshExtraInfo();
        // An empty target list hides the share row and divider, and a null card hides the panel.
        setShareVisible(targets.size() > 0);
        setExtraInfoVisible(extraInfoView != null);
    }

    private void addShareTargets(final List<ShareTarget> targets) {
        for (final ShareTarget target : targets) {
            ImageView item = createShareIcon();
            String pkg = target.packageName;
            String label = target.label;
            // The bundled selector icons are used only when both package and label match. Any
            // other activity of the same package, with a different label, shows its system icon
            // instead.
            if ("com.google.android.youtube".equals(pkg)
                    && "YouTube".equals(label)) {
                item.setImageResource(R.drawable.durec_icon_youtube_selector);
            } else if ("com.whatsapp".equals(pkg)
                    && "WhatsApp".equals(label)) {
                item.setImageResource(R.drawable.durec_icon_whatsapp_selector);
            } else if ("com.facebook.katana".equals(pkg)
                    && "Facebook".equals(label)) {
                item.setImageResource(R.drawable.durec_icon_facebook_selector);
            } else if (target.isMore) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
                int padding = context.getResources().getDimensionPixelOffset(R.dimen.durec_rec_result_share_more_icon_padding);
                item.setLayoutParams(lp);
                item.setPadding(padding, 0, padding, 0);
                item.setScaleType(ImageView.ScaleType.FIT_CENTER);
                item.setImageDrawable(target.icon);
            } else {
                item.setImageDrawable(target.icon);
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each icon's listener holds its own target: app entries share straight to
                    // that app, and the more entry opens the full share dialog.
                    if (target.isMore) {
                        shareMore();
                    } else {
                        shareTo(target);
                    }
                }
            });
            shareList.addView(item);
        }
    }

    private void refreshExtraInfo() {
        // Clearing first keeps the panel to at most one card. The show event is reported only when
        // a card is actually added.
        extraInfoPanel.removeAllViews();
        if (extraInfoView != null) {
            extraInfoPanel.addView(extraInfoView);
            reportExtraInfoShow(extraInfoView);
        }
    }

    private void setShareVisible(boolean visible) {
        shareDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        shareList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setExtraInfoVisible(boolean visible) {
        extraInfoPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private ResultCardView createExtraInfoView() {
        ResultCardView card = ExtraInfoLoader.loadPrimaryCard(context);
        if (card != null) {
            // When the card is handled, the click is reported and the card is marked closed in
            // ExtraInfoPrefs under its data name. Without data, nothing is stored or reported.
            card.setOnHandledListener(new ResultCardView.OnHandledListener() {
                @Override
                public void onHandled(ResultCardView card) {
                    reportExtraInfoClick(card);
                    ExtraInfoData data = card.getExtraInfoData();
                    if (data != null) {
                        ExtraInfoPrefs.setCardClosed(data.name, true);
                    }
                }
            });
        }
        return card;
    }

    private ImageView createShareIcon() {
        // A width of 0 with weight 1 gives every icon an equal share of the row. For example, four
        // icons each get a quarter of the width left after margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0,
                context.getResources().getDimensionPixelOffset(R.dimen.durec_rec_result_share_icon_size));
        lp.weight = 1;
        lp.leftMargin = lp.rightMargin =
                context.getResources().getDimensionPixelOffset(R.dimen.durec_rec_result_share_icon_margin);
        ImageView item = new ImageView(context);
        item.setLayoutParams(lp);
        item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return item;
    }

    private List<ShareTarget> queryShareTargets() {
        // Lists the activities that accept ACTION_SEND of video content. The same query is used
        // for GIF dialogs.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("video/*");

        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);

        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo ri : ris) {
            ShareTarget target = new ShareTarget();
            target.packageName = ri.activityInfo.packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppLabel(context, ri.activityInfo.packageName);
            target.icon = ri.loadIcon(pm);
            // The last-use time is read under the activity name with key 0, the key shareTo writes
            // for videos.
            target.lastUsed = ShareUsageStore.getLastUseTime(ri.activityInfo.name, 0);
            targets.add(target);

            String packageName = target.packageName;
            // Preferred packages get ranks 0 to 3 and every other package gets 4. sortRank and
            // lastUsed are set before sorting, but the order itself comes from ShareTarget's
            // compareTo.
            switch (packageName) {
                case "com.google.android.youtube":
                    target.sortRank = 0;
                    break;
                case "com.whatsapp":
                    target.sortRank = 1;
                    break;
                case "com.facebook.katana":
                    target.sortRank = 2;
                    break;
                case "com.twitter.android":
                    target.sortRank = 3;
                    break;
                default:
                    target.sortRank = 4;
                    break;
            }
        }
        Collections.sort(targets);

        // With more than four targets, show the first three and a "more" entry
        List<ShareTarget> result;
        // For example, four resolved apps are all shown with no more entry, while five become the
        // first three plus more. The row therefore never holds more than four icons, and an empty
        // query leaves it empty.
        if (targets.size() > 4) {
            result = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                result.add(targets.get(i));
            }
            result.add(createMoreTarget());
        } else {
            result = targets;
        }
        return result;
    }

    /**
     * A synthetic entry with no package or activity name. isMore routes its click to shareMore,
     * and its null package matches none of the bundled icons.
     */
    private ShareTarget createMoreTarget() {
        ShareTarget more = new ShareTarget();
        more.isMore = true;
        more.label = context.getString(R.string.durec_feed_video_more);
        more.appName = "";
        more.icon = context.getDrawable(R.drawable.durec_share_dialog_item_more_selector);
        return more;
    }

    @Override
    public void onClick(View v) {
        // The play button and the thumbnail share one handler.
        switch (v.getId()) {
            case R.id.close_btn:
                onCloseClick();
                break;
            case R.id.delete_btn:
                onDeleteClick();
                break;
            case R.id.play_btn:
            case R.id.video_thumb_view:
                onPlayClick();
                break;
            case R.id.edit_btn:
                onEditClick();
                break;
            default:
                break;
        }
    }

    private void onPlayClick() {
        StatsReporter.reportViewVideoClick();
        if (recordType == TYPE_VIDEO) {
            MediaNavigator.playVideo(context, path, "dialog");
            reportEvent("video_click", "dialog");
        } else if (recordType == TYPE_GIF) {
            // A GIF opens in the media preview as a one-item list at index 0, launched with the
            // application context.
            ArrayList<String> gifs = new ArrayList<>();
            gifs.add(path);
            MediaPreviewBuilder.create()
                    .setPathList(gifs)
                    .setCurrentItem(0)
                    .setFrom("videoEdit")
                    .launch(DuRecorderApplication.getAppContext());
            reportEvent("gif_click", "dialog");
        }
        // Dismissing also finishes RecordResultActivity when it is the host, through the dismiss
        // listener it sets.
        dialog.dismiss();
    }

    private void onCloseClick() {
        dialog.cancel();

        reportEvent("finish_dialog_close", recordType == TYPE_GIF ? "GIF" : "video");
    }

    private void shareTo(ShareTarget target) {
        if (recordType == TYPE_VIDEO) {
            ShareIntents.shareVideo(context, target, path);
            // Usage is stored under the activity name with key 0 for videos and 4 for GIFs, the
            // same values shareMore passes to ShareDialog.share.
            ShareUsageStore.setLastUseTime(target.activityName, 0, System.currentTimeMillis());

            String encode = ShareIntents.encodeShareItem(path);
            // An appName A with encoding e reports dialog_A_e, or just dialog_A when the encoding
            // is empty.
            reportEvent("share", "dialog_" + target.appName + (TextUtils.isEmpty(encode) ? "" : ("_" + encode)));
        } else if (recordType == TYPE_GIF) {
            ShareIntents.shareImage(context, target, path);
            ShareUsageStore.setLastUseTime(target.activityName, 4, System.currentTimeMillis());

            reportEvent("share_gif_click", "dialog_" + target.appName);
        }
    }

    private void shareMore() {
        if (recordType == TYPE_VIDEO) {
            reportEvent("share_more", "record");
            // The full share dialog gets the application context and lists every target. Each
            // completed share is reported with its package and any item type.
            ShareDialog dialog = new ShareDialog(context.getApplicationContext());
            dialog.setShowAll(true);
            dialog.share(0, path, new ShareDialog.ShareDialogListener() {
                @Override
                public void onShared(String packageName, String shareItemType) {
                    String info = "dialog_" + packageName + (TextUtils.isEmpty(shareItemType) ? "" : ("_" + shareItemType));
                    reportEvent("share", info);
                }

                @Override
                public void onDismissed() {
                }
            });
            dialog.show();
        } else if (recordType == TYPE_GIF) {
            // The GIF branch checks context, path and file existence before opening the share
            // dialog, and a missing file only shows a toast. Neither branch dismisses this dialog.
            if (context == null || TextUtils.isEmpty(path)) {
                return;
            }

            if (!FileHelper.fileExists(path)) {
                ToastUtils.showLong(R.string.durec_picture_not_found);
            } else {
                ShareDialog dialog = new ShareDialog(context.getApplicationContext());
                dialog.setShowAll(true);
                dialog.share(4, path, new ShareDialog.ShareDialogListener() {
                    @Override
                    public void onShared(String packageName, String shareItemType) {
                        String info = "dialog_" + packageName + (TextUtils.isEmpty(shareItemType) ? "" : ("_" + shareItemType));
                        reportEvent("share_gif_click", info);
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
                dialog.show();
            }
        }
    }

    private void onEditClick() {
        MediaNavigator.editVideo(context, path, "dialog");
        dialog.dismiss();
    }

    private void onDeleteClick() {
        if (recordType == TYPE_VIDEO) {
            // The delete helpers get the application context because this dialog, and its host
            // activity, are dismissed at the end of this method while the callbacks may still
            // arrive.
            MediaNavigator.processVideo(context.getApplicationContext(), path, new VideoDeleter.DeleteCallback() {
                @Override
                public void onDeleteSucceeded() {
                    reportEvent("local_delete_success", "dialog");
                }

                @Override
                public void onDeleteFailed() {
                    reportEvent("local_delete_fail", "dialog");
                }
            });
            // The delete attempt is reported at once, and the outcome is reported later from the
            // callback.
            reportEvent("local_delete", "dialog");
        } else if (recordType == TYPE_GIF) {
            ArrayList<String> files = new ArrayList<>();
            files.add(path);
            MediaNavigator.removePictures(context.getApplicationContext(), files, new PictureDeleter.DeleteCallback() {
                @Override
                public void onDeleted() {
                    reportEvent("gif_delete_success", "dialog");
                }

                @Override
                public void onSkipped() {
                    reportEvent("gif_delete_fail", "dialog");
                }
            });
            reportEvent("gif_delete", "dialog");
        }

        dialog.dismiss();
    }

    public void show() {
        dialog.show();

        reportEvent("finish_dialog_show", recordType == TYPE_GIF ? "GIF" : "video");
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        // Setting the listener goes through ThreadUtils.runOnUiThread, so it may take effect only
        // after this method returns.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setOnDismissListener(listener);
            }
        });
    }

    private void reportEvent(String action, String type) {
        // Every event from this dialog uses the record_details category, with an action and a type
        // or source label.
        ReportHelper.getInstance().reportEvent("record_details", action, type);
    }

    private void reportExtraInfoShow(ResultCardView view) {
        ExtraInfoData data = view.getExtraInfoData();
        if (data != null) {
            String key = null;
            // Only the four known card types map to a show key, so a card of any other type
            // reports nothing.
            if (TextUtils.equals(data.type, "video")) {
                key = "dialog_video_show";
            } else if (TextUtils.equals(data.type, "apprecommender")) {
                key = "dialog_app_show";
            } else if (TextUtils.equals(data.type, "function")) {
                key = "dialog_function_show";
            } else if (TextUtils.equals(data.type, "banner")) {
                key = "dialog_banner_show";
            }

            if (!TextUtils.isEmpty(key)) {
                ReportHelper.getInstance().reportEvent("record_details", key, data.name);
            }
        }
    }

    private void reportExtraInfoClick(ResultCardView view) {
        ExtraInfoData data = view.getExtraInfoData();
        if (data != null) {
            String key = null;
            // The click mapping has no key for function cards, so their clicks send no event.
            if (TextUtils.equals(data.type, "video")) {
                key = "dialog_video_click";
            } else if (TextUtils.equals(data.type, "apprecommender")) {
                key = "dialog_app_click";
            } else if (TextUtils.equals(data.type, "banner")) {
                key = "dialog_banner_click";
            }

            if (!TextUtils.isEmpty(key)) {
                ReportHelper.getInstance().reportEvent("record_details", key, data.name);
            }
        }
    }

}
