/*
 * Shows a full-width dialog at the bottom of the screen that lists the apps able to receive an
 * ACTION_SEND of the given content, then hands the chosen app to ShareIntents. Callers first set
 * data with share or setShareData and then call show. show inflates the layout, runs setupList to
 * fill the shared targets and extraTargets lists, and builds the dialog. A list of more than eight
 * collapses to seven apps plus a More cell, which expands when tapped or dragged up. A click on an
 * app sends the content, records when it was used, notifies the listener and dismisses the dialog.
 */
package com.tordefen.screenrecorder.screen.recorder.main.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    private Context context;
    /**
     * Content to share. For image, GIF and video types these are file paths. For both text types
     * only the first element is used, and it is sent as the text itself.
     */
    private List<String> paths;
    private ShareDialogListener listener;
    private ShareAdapter adapter;
    /**
     * Items the grid shows. The adapter reads this list directly, so it must be filled before the
     * adapter is attached, and expandList changes it in place.
     */
    private List<ShareTarget> targets;
    /**
     * Targets held back behind the More cell. It is empty after expansion, or when there are eight
     * or fewer targets.
     */
    private List<ShareTarget> extraTargets;
    private int shareType;
    /**
     * Set in show, either directly or later through the DialogActivity callback. It is null until
     * then, which is why it is checked before dismissing.
     */
    private CustomDialog dialog;
    /**
     * When true, addMoreItem leaves the list uncollapsed, so every target is shown at once.
     */
    private boolean showAll = false;

    public ShareDialog(Context context) {
        this.context = context;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    /**
     * Wraps one path in a list. Nothing appears until show is called.
     */
    public void share(int shareType, String path,ShareDialogListener listener) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        setShareData(shareType,paths,listener);
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list are seen by show and by
     * clicks.
     */
    public void setShareData(int shareType,ArrayList<String> paths,ShareDialogListener listener) {
        this.shareType = shareType;
        this.paths = paths;
        this.listener = listener;
    }

    public void show() {
        // With no content there is nothing to share, so no dialog is built and no listener method
        // is called.
        if(paths == null || paths.size() <= 0) return;
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_share_layout,null);

        // Queries, sorts and collapses the targets synchronously on the calling thread, before the
        // dialog exists.
        setupList(contentView);

        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        // Full screen width together with bottom gravity makes a bottom sheet, and the title is
        // cleared.
        builder.setWidth(DeviceUtils.getScreenWidth(context))
               .setGravity(Gravity.BOTTOM)
               .setWindowAnimations(R.style.durec_bottom_dialog_anim)
               .setTitle3((String) null)
                .setCustomView(contentView)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(listener != null) {
                            listener.onDismissed();
                        }
                    }
                });

        // An Activity context can own the dialog window directly. Any other context is routed
        // through DialogActivity, and the built dialog arrives later through the callback.
        if(context instanceof Activity) {
            dialog = builder.build(context);
            dialog.show();
        } else {
            DialogActivity.show(context, builder, true, false, new DialogActivity.DialogCreatedCallback() {
                @Override
                public void onDialogCreated(CustomDialog d) {
                    dialog = d;
                }
            }, "分享");
        }
    }

    /**
     * Y position recorded at the first move of a gesture, used to detect an upward drag. It is
     * reset on ACTION_UP.
     */
    private float touchStartY;
    private boolean dragging;
    /**
     * Sets up a four-column grid with a bottom spacing under each cell and attaches the
     * drag-to-expand listener. It fills targets before creating the adapter, because the adapter's
     * item count reads targets.
     */
    private void setupList(View contentView) {
        RecyclerView recyclerView = contentView.findViewById(R.id
            .durec_share_list_recycle_view);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);
        int margin = context.getResources().getDimensionPixelOffset(R.dimen.durec_share_item_margin_bottom);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(margin));

        // Returning false lets the RecyclerView still scroll and its items still get clicks. This
        // listener only watches the gesture.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        touchStartY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The start point is taken at the first ACTION_MOVE rather than at
                        // ACTION_DOWN, so the drag is measured from where movement began.
                        if(!dragging) {
                            dragging = true;
                            touchStartY = event.getY();
                        }

                        y = event.getY();
                        // Y grows downward, so start minus current above 10 pixels means the
                        // finger moved up. For example, a start of 300 and a current of 285 give
                        // 15, which expands the list.
                        if(touchStartY - y > 10) {
                            // After the first expansion extraTargets is empty, so later moves in
                            // the same drag do nothing.
                            if(extraTargets != null && extraTargets.size() > 0) {
                                expandList();
                            }
                        }
                        break;
                }
                return false;
            }
        });

        queryTargets();
        adapter = new ShareAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each loader replaces targets and extraTargets with fresh lists. A shareType outside 0 to 4
     * loads nothing.
     */
    private void queryTargets() {
        if(shareType == 1) {// 图片
            loadImageTargets();
        } else if(shareType == 0) {// 视频
            loadVideoTargets();
        } else if(shareType == 2) {// 过滤文字
            loadFilteredTextTargets();
        } else if(shareType == 3) {// 正常文字
            loadTextTargets();
        } else if(shareType == 4) {// GIF
            loadGifTargets();
        }
    }

    /**
     * Collapses lists longer than eight so that two rows of four remain. Indices 7 onward move to
     * extraTargets and a More item takes slot 7. With 12 targets, 5 move out and 8 cells remain.
     * With exactly 8 nothing changes, since collapsing would hide only one app behind More.
     */
    private void addMoreItem() {
        if(!showAll) {
            if(targets.size() > 8) {
                for(int i = 7; i<targets.size(); i++) {
                    extraTargets.add(targets.get(i));
                }
                // removeAll matches with equals, which ShareTarget does not override, so it
                // removes exactly these instances.
                targets.removeAll(extraTargets);
                ShareTarget moreTarget = new ShareTarget();
                moreTarget.isMore = true;
                moreTarget.label = context.getString(R.string.durec_feed_video_more);
                moreTarget.icon = context.getDrawable(R.drawable.durec_share_dialog_item_more_selector);
                targets.add(moreTarget);
            }
        }
    }

    private void loadVideoTargets() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("video/*");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        targets = new ArrayList<>();
        extraTargets = new ArrayList<>();
        for(ResolveInfo ri : resInfo) {
            ShareTarget target = new ShareTarget();
            target.packageName = ri.activityInfo.packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppLabel(context,ri.activityInfo.packageName);
            target.icon = ri.loadIcon(pm);
            // Breaks ties within a rank, so among unranked apps the most recently used comes
            // first. An app never used reads 0 and sorts last within its rank.
            target.lastUsed = ShareUsageStore.getLastUseTime(ri.activityInfo.name,shareType);

            targets.add(target);
            // Rank comes before last use. For example, a rank-0 app never used still precedes a
            // rank-4 app used a minute ago.
            switch (target.packageName) {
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
        addMoreItem();
    }

    private void loadImageTargets() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("image/*");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        targets = new ArrayList<>();
        extraTargets = new ArrayList<>();
        for(ResolveInfo ri : resInfo) {
            ShareTarget target = new ShareTarget();
            target.packageName = ri.activityInfo.packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppLabel(context,ri.activityInfo.packageName);
            target.icon = ri.loadIcon(pm);
            target.lastUsed = ShareUsageStore.getLastUseTime(ri.activityInfo.name,shareType);

            targets.add(target);
            switch (target.packageName) {
                case "com.whatsapp":
                    target.sortRank = 0;
                    break;
                case "com.instagram.android":
                    target.sortRank = 1;
                    break;
                case "com.facebook.katana":
                    target.sortRank = 2;
                    break;
                case "com.facebook.orca":
                    target.sortRank = 3;
                    break;
                default:
                    target.sortRank = 4;
                    break;
            }
        }

        Collections.sort(targets);
        addMoreItem();
    }

    /**
     * Lists text/plain receivers except three hard-coded packages. Unlike the other loaders it
     * neither ranks nor sorts, so the package manager's order is kept and lastUsed stays 0.
     */
    private void loadFilteredTextTargets() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/plain");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        targets = new ArrayList<>();
        extraTargets = new ArrayList<>();
        for(ResolveInfo ri : resInfo) {
            String packageName = ri.activityInfo.packageName;
            if(TextUtils.equals(packageName, "com.facebook.katana") ||
                TextUtils.equals(packageName, "com.twitter.android") ||
                TextUtils.equals(packageName, "com.whatsapp")) {// 过滤掉Facebook Twitter Whatsapp

            } else {
                ShareTarget target = new ShareTarget();
                target.packageName = packageName;
                target.activityName = ri.activityInfo.name;
                target.label = ri.loadLabel(pm).toString();
                target.appName = PackageUtils.getAppLabel(context,packageName);
                target.icon = ri.loadIcon(pm);

                targets.add(target);
            }
        }

        // The collapse still applies, so more than eight results show seven apps plus More.
        addMoreItem();
    }

    /**
     * Same query as the filtered variant, but it keeps every package, ranks four preferred ones,
     * and sorts by rank and then by last use.
     */
    private void loadTextTargets() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/plain");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        targets = new ArrayList<>();
        extraTargets = new ArrayList<>();
        for(ResolveInfo ri : resInfo) {
            String packageName = ri.activityInfo.packageName;
            ShareTarget target = new ShareTarget();
            target.packageName = packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppLabel(context,packageName);
            target.icon = ri.loadIcon(pm);
            target.lastUsed = ShareUsageStore.getLastUseTime(ri.activityInfo.name,shareType);

            targets.add(target);
            switch (target.packageName) {
                case "com.whatsapp":
                    target.sortRank = 0;
                    break;
                case "com.facebook.katana":
                    target.sortRank = 1;
                    break;
                case "com.twitter.android":
                    target.sortRank = 2;
                    break;
                case "jp.naver.line.android":
                    target.sortRank = 3;
                    break;
                default:
                    target.sortRank = 4;
                    break;
            }
        }

        Collections.sort(targets);
        addMoreItem();
    }

    /**
     * Queries receivers of image/gif. Ranking, sorting and collapse follow the other loaders.
     */
    private void loadGifTargets() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("image/gif");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        targets = new ArrayList<>();
        extraTargets = new ArrayList<>();
        for(ResolveInfo ri : resInfo) {
            ShareTarget target = new ShareTarget();
            target.packageName = ri.activityInfo.packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppLabel(context,ri.activityInfo.packageName);
            target.icon = ri.loadIcon(pm);
            target.lastUsed = ShareUsageStore.getLastUseTime(ri.activityInfo.name,shareType);

            targets.add(target);
            switch (target.packageName) {
                case "com.whatsapp":
                    target.sortRank = 0;
                    break;
                case "com.facebook.orca":
                    target.sortRank = 1;
                    break;
                case "com.twitter.android":
                    target.sortRank = 2;
                    break;
                case "com.facebook.katana":
                    target.sortRank = 3;
                    break;
                default:
                    target.sortRank = 4;
                    break;
            }
        }

        Collections.sort(targets);
        addMoreItem();
    }

    /**
     * Null-safe test for the synthetic More cell, which has no package or activity name.
     */
    private boolean isMoreItem(ShareTarget target) {
        if(target == null) return false;

        return target.isMore;
    }

    /**
     * Reached from both the More click and the upward drag. It drops More, appends the held-back
     * targets in their sorted order, and notifies the adapter by position instead of rebinding
     * everything.
     */
    private void expandList() {
        if(extraTargets != null && extraTargets.size() > 0) {
            // extraTargets is only non-empty when addMoreItem appended More as the last item, so
            // removing the last element drops More.
            targets.remove(targets.size() - 1);
            targets.addAll(extraTargets);
            extraTargets.clear();
            // Position 7 changes from More to the first extra, and the rest are inserted after it.
            // For example, 7 apps plus 4 extras give 11 items: 7 changes and 8 to 10 are inserted.
            adapter.notifyItemChanged(7);
            adapter.notifyItemRangeInserted(8,targets.size() - 8);
        }
    }

    /**
     * Adapter over the live targets list. Both the item count and the binding read that list, so
     * every change to it must be followed by notify calls, as in expandList.
     */
    private class ShareAdapter extends RecyclerView.Adapter<ShareViewHolder> {

        @Override
        public void onBindViewHolder(ShareViewHolder holder, int i) {
            bindHolder(holder, i);
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return newHolder(viewGroup, i);
        }

        @Override
        public int getItemCount() {
            return targets.size();
        }

        public ShareViewHolder newHolder(ViewGroup group, int i) {
            return new ShareViewHolder(LayoutInflater.from(group.getContext())
                .inflate(R.layout.durec_share_item_layout,group,false));
        }

        /**
         * The More cell gets the primary label color and a fixed square icon size from resources,
         * while app cells fill their item. Layout params are set on every bind because a holder
         * can be reused for either kind.
         */
        public void bindHolder(ShareViewHolder viewHolder, int i) {
            // Captured by the click listener. Each bind installs a new listener, so a click always
            // acts on the item bound now.
            final ShareTarget target = targets.get(i);
            LinearLayout.LayoutParams params;
            if(isMoreItem(target)) {
                viewHolder.label.setTextColor(context.getResources().getColor(R.color.durec_colorPrimary));
                int size = context.getResources().getDimensionPixelOffset(R.dimen.durec_share_list_icon_size);
                params = new LinearLayout.LayoutParams(size,size);
            } else {
                viewHolder.label.setTextColor(context.getResources().getColor(R.color.durec_share_item_app_label_color));
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            viewHolder.label.setText(target.label);
            viewHolder.icon.setLayoutParams(params);
            viewHolder.icon.setImageDrawable(target.icon);
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isMoreItem(target)) {
                        expandList();
                        ReportHelper.getInstance();
                        ReportHelper.reportEvent("trim_details","share_more","dialog");
                    } else {
                        onTargetClicked(target);
                    }
                }
            });
        }
    }

    /**
     * Holds the three views of one grid cell. Clicks are attached to itemLayout, not to the root
     * view.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView icon;
        TextView label;

        ShareViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.durec_share_item_layout);
            icon = itemView.findViewById(R.id.durec_share_icon);
            label = itemView.findViewById(R.id.durec_share_label);
        }
    }

    /**
     * Dispatches on shareType. Images and GIFs send every path through shareImages, video sends
     * only the first path, and both text types send the first element as text. Use time is
     * recorded for types 0, 1, 3 and 4, so the app sorts earlier next time; type 2 records
     * nothing, matching its loader, which ignores lastUsed. shareItems is encoded only for image
     * and video, so GIF and text report null.
     */
    private void onTargetClicked(ShareTarget target) {
        String shareItems = null;
        if(shareType == 1) {// 图片
            ShareIntents.shareImages(context,target,paths);
            shareItems = ShareIntents.encodeShareItems(paths);
            ShareUsageStore.setLastUseTime(target.activityName,shareType,System.currentTimeMillis());
        } else if(shareType == 4) {// GIF
            ShareIntents.shareImages(context,target,paths);
            ShareUsageStore.setLastUseTime(target.activityName,shareType,System.currentTimeMillis());
        }else if(shareType == 0) {// 视频
            ShareIntents.shareVideo(context,target,paths.get(0));
            shareItems = ShareIntents.encodeShareItems(paths);
            ShareUsageStore.setLastUseTime(target.activityName,shareType,System.currentTimeMillis());
        } else if(shareType == 2) {// 过滤文字
            ShareIntents.shareText(context,target,paths.get(0));
        } else if(shareType == 3) {// 正常文字
            ShareIntents.shareText(context,target,paths.get(0));
            ShareUsageStore.setLastUseTime(target.activityName,shareType,System.currentTimeMillis());
        }

        // ShareIntents only logs failures to start the target, so this runs whether or not the
        // target app opened.
        if(listener != null) {
            listener.onShared(target.appName,shareItems);
        }
        // If DialogActivity has not yet delivered the dialog, dialog is still null and the dialog
        // stays open.
        if(dialog != null) dialog.dismiss();
    }

    /**
     * onShared receives the chosen app's name and the encoded items, which can be null.
     * onDismissed fires only on cancel.
     */
    public interface ShareDialogListener {
        void onShared(String appName,String shareItems);

        void onDismissed();
    }

    /**
     * Adds the same bottom inset under every grid cell to space the rows, with no inset on the
     * other sides.
     */
    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * Retrieve any offsets for the given item. Each field of <code>outRect</code> specifies
         * the number of pixels that the item view should be inset by, similar to padding or margin.
         *
         * @param outRect Rect to receive the output.
         * @param view    The child view to decorate
         * @param parent  RecyclerView this ItemDecoration is decorating
         * @param state   The current state of RecyclerView.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, spacing);
        }
    }
}
