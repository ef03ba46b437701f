/*
 * Shows the locally stored videos as a RecyclerView list with a header card, filtering by source,
 * a free-space readout and a batch-delete mode. onCreateView inflates once and calls loadVideos,
 * which asks CardInfoManager for cards; its callback fills allVideos, rebuilds the per-filter
 * counts in headers and copies the chosen subset into visibleVideos, which refreshAdapter hands to
 * VideoAdapter on the UI thread. The three lists are given to the adapter by reference, so each
 * change to them here is followed by a notify call on the adapter. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, adds or removes single cards and refreshes
 * the space text, but only once the first load has finished. Batch mode is entered through the
 * adapter listener and left through the revoke icon or after a delete, and both directions
 * broadcast a batchDeleteMode flag and a rec_visible flag.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.main.storage.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.storage.VideoItemSpacing;
import com.tordefen.screenrecorder.screen.recorder.main.video.LocalVideo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.VideoDeleter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader2;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.PageRange;
import com.tordefen.screenrecorder.screen.recorder.ui.DuEmptyView;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocalVideosFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept across onCreateView calls, so the inflated hierarchy and the loaded lists survive when
     * the fragment's view is recreated.
     */
    private View rootView;
    private View loadingView;
    private RecyclerView recyclerView;
    private DuEmptyView emptyView;
    private TextView spaceText, selectCountText;
    private ImageView batchSelectIcon, batchRevokeIcon;
    private VideoAdapter adapter;
    /**
     * Set only at the end of the first load callback; the receiver drops every broadcast until
     * then, so no card is inserted ahead of the initial load.
     */
    private boolean videoListReady;

    /**
     * Every loaded card, whatever the current filter; visibleVideos below holds the filtered
     * subset plus a header card (type 0) at position 0.
     */
    private ArrayList<CardItem> allVideos = new ArrayList<>();
    private ArrayList<CardItem> visibleVideos = new ArrayList<>();
    /**
     * Always three entries after refreshHeaders, one per filter index 0, 1 and 2, carrying the
     * card counts the header shows.
     */
    private ArrayList<PageRange> headers = new ArrayList<>();

    /**
     * HALF_EMPTY shows the list and the empty view together, so the header card with its filter
     * stays reachable when a filter matches nothing; EMPTY hides the list.
     */
    private enum LoadState {
        LOADING,
        NORMAL,
        HALF_EMPTY,
        EMPTY
    }

    public static LocalVideosFragment newInstance() {
        return new LocalVideosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation and loading happen only on the first call; later calls reuse the view and its
        // data.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_local_video_fragment, null);
            initViews();
            loadVideos();
        }
        // A View can have only one parent, so the reused root is detached from its old container
        // first; otherwise the container would throw when adding it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        loadingView = rootView.findViewById(R.id.durec_local_video_loading_view);
        recyclerView = rootView.findViewById(R.id.durec_local_video_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no change animation, the frequent notifyItemChanged(0) calls that refresh the
        // header counts rebind it in place instead of cross-fading.
        recyclerView.getItemAnimator().setChangeDuration(0L);
        spaceText = (TextView) rootView.findViewById(R.id.durec_local_space);
        selectCountText = (TextView) rootView.findViewById(R.id.durec_local_batch_select_count);
        batchSelectIcon = (ImageView) rootView.findViewById(R.id.durec_local_batch_select_icon);
        batchSelectIcon.setOnClickListener(this);
        batchRevokeIcon = (ImageView) rootView.findViewById(R.id.durec_local_batch_revoke_icon);
        batchRevokeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // batchSelectIcon is only visible in batch mode and acts as the delete button for the
        // adapter's current selection.
        if (v == batchSelectIcon) {
            if (adapter != null) {
                final ArrayList<String> selectedPaths = adapter.getSelectedPaths();
                // With nothing selected no delete starts, but reportDeleteMulti below still fires.
                if (selectedPaths.size() > 0) {
                    MediaNavigator.deleteVideos(getContext(), selectedPaths, new VideoDeleter.DeleteListener() {

                        @Override
                        public void onDeleteStarted() {
                            // The spinner is shown and the icon disabled so a second delete cannot
                            // be started while this one runs.
                            if (loadingView != null) {
                                loadingView.setVisibility(View.VISIBLE);
                            }
                            batchSelectIcon.setEnabled(false);
                        }

                        @Override
                        public void onDeleteFinished(boolean success) {
                            // Batch mode is left whether or not the delete succeeded.
                            exitBatchMode();
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            batchSelectIcon.setEnabled(true);
                        }
                    });

                    LocalDetailsReport.reportCheckboxNumber(String.valueOf(selectedPaths.size()));
                }
                LocalDetailsReport.reportDeleteMulti();
            }
        } else if (v == batchRevokeIcon) {
            exitBatchMode();
        }
    }

    private void loadVideos() {
        // The spinner stays up until refreshAdapter switches the state to NORMAL or HALF_EMPTY.
        updateState(LoadState.LOADING);
        CardInfoManager.loadCardList(getContext(), new CardInfoManager.CardListCallback() {
            @Override
            public void onCardsLoaded(ArrayList<CardItem> cardItems) {
                // loadVideos runs only once per rootView, so allVideos starts empty and addAll
                // cannot duplicate cards.
                allVideos.addAll(cardItems);
                refreshHeaders();
                // Filter 0 shows every card.
                filterVideos(0);
                videoListReady = true;
            }
        });
        // The space text is filled at once and does not wait for the cards.
        updateFreeSpace();
    }

    // Builds the three filter headers: all videos, screen records (source 1) and source 2 videos.
    private void refreshHeaders() {
        headers.clear();
        int localCount = 0;
        int shotCount = 0;
        // Only type-1 cards are counted, and only sources 1 and 2; for example three source-1
        // cards, two source-2 cards and one type-5 card give counts 5, 3 and 2.
        if (allVideos != null) {
            for (CardItem item : allVideos) {
                if (item.getType() == 1) {
                    LocalVideoLoader.LocalVideoInfo info = (LocalVideoLoader.LocalVideoInfo) item.getData();
                    if (info.sourceType == 1) {
                        localCount++;
                    } else if (info.sourceType == 2) {
                        shotCount++;
                    }
                }
            }
        }
        int totalCount = shotCount + localCount;
        PageRange range;
        range = new PageRange();
        range.index = 0;
        // videoCount is the number of videos for this filter, not a position; endIndex is always
        // index + 1.
        range.videoCount = totalCount;
        range.endIndex = 1;
        headers.add(range);
        range = new PageRange();
        range.index = 1;
        range.videoCount = localCount;
        range.endIndex = 2;
        headers.add(range);
        range = new PageRange();
        range.index = 2;
        range.videoCount = shotCount;
        range.endIndex = 3;
        headers.add(range);
    }

    /**
     * Filter 0 keeps every card, including non-video types; any other value keeps only type-1
     * cards whose sourceType equals it. For example filter 2 over [v1 (source 1), v2 (source 2)]
     * gives [header, v2]. A fresh header card is put at position 0 each time, which is why the
     * code elsewhere refreshes counts with notifyItemChanged(0).
     */
    private void filterVideos(int type) {
        visibleVideos.clear();
        for (CardItem item : allVideos) {
            if (type == 0) {
                visibleVideos.add(item);
            } else if (item.getType() == 1) {
                LocalVideoLoader.LocalVideoInfo info = (LocalVideoLoader.LocalVideoInfo) item.getData();
                if (info.sourceType == type) {
                    visibleVideos.add(item);
                }
            }
        }
        CardItem header = new CardItem();
        header.setType(0);
        visibleVideos.add(0, header);
        refreshAdapter();
    }

    /**
     * LOADING shows only the spinner, NORMAL only the list, HALF_EMPTY the list plus the empty
     * view, EMPTY only the empty view.
     */
    private void updateState(LoadState state) {
        loadingView.setVisibility(state == LoadState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == LoadState.NORMAL || state == LoadState.HALF_EMPTY ?
                View.VISIBLE : View.GONE);
        setEmptyViewVisible(state == LoadState.EMPTY || state == LoadState.HALF_EMPTY);
    }

    /**
     * The empty view sits in a ViewStub and is inflated on first show; a freshly inflated view is
     * already visible, so only later calls need setVisibility.
     */
    private void setEmptyViewVisible(boolean visible) {
        if (visible) {
            if (emptyView == null) {
                emptyView = (DuEmptyView) ((ViewStub) rootView.findViewById(R.id.durec_local_video_empty_view)).inflate();
                emptyView.setIcon(R.drawable.durec_no_video_icon);
                emptyView.setMessage(R.string.durec_local_video_empty_prompt);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void refreshAdapter() {
        // Posted to the UI thread because it is reached from the load callback and from the filter
        // listener; a detached fragment skips the update.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // The adapter and item decoration are created once, on the first call, so the
                // decoration is never added twice; later calls only notify.
                if (adapter == null) {
                    Context context = getContext();
                    recyclerView.addItemDecoration(new SpaceItemDecoration(context));
                    adapter = new VideoAdapter(context, allVideos, visibleVideos, headers);
                    adapter.setItemActionListener(adapterListener);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Only type-1 cards count as videos, so a list holding just the header, or only
                // type-5 cards, shows HALF_EMPTY.
                if (hasNoVideos(visibleVideos)) {
                    updateState(LoadState.HALF_EMPTY);
                } else {
                    updateState(LoadState.NORMAL);
                }
            }
        });
    }

    private boolean hasNoVideos(ArrayList<CardItem> cards) {
        int videoCount = 0;
        for (CardItem item : cards) {
            if (item.getType() == 1) {
                videoCount++;
            }
        }
        return videoCount == 0;
    }

    /**
     * getString needs an attached fragment, so the method does nothing before attach or after
     * detach.
     */
    private void updateFreeSpace() {
        if (!isAdded()) {
            return;
        }
        String dir = null;
        try {
            dir = StoragePaths.getActiveStorageDir();
        } catch (StoragePaths.StorageDirException e) {
            // When the storage directory cannot be resolved, both figures show as 0.
            spaceText.setText(getString(R.string.durec_store_space, "0", "0"));
            return;
        }
        File saveDir = new File(dir);
        double freeSpace = DeviceUtils.getUsableSpace(saveDir);
        double totalSpace = DeviceUtils.getTotalSpace(saveDir);
        // 1024 * 1024 * 1024 is 1073741824 and fits in an int; the division happens in double, so
        // 16106127360 bytes becomes 15.0 GB.
        freeSpace /= 1024 * 1024 * 1024;
        totalSpace /= 1024 * 1024 * 1024;
        Logger.info("LocalVideosFragment", "free space:" + freeSpace + ",total space:" + totalSpace);
        // Two decimals, so 15.0 shows as 15.00.
        DecimalFormat df = new DecimalFormat("0.00");
        spaceText.setText(getString(R.string.durec_store_space, df.format(freeSpace), df.format(totalSpace)));
    }

    /**
     * Batch state is kept by the adapter; this is false until the adapter exists.
     */
    public boolean isInBatchMode() {
        return adapter != null && adapter.isInBatchMode();
    }

    /**
     * Swaps the space text for the selection count, shows the delete and revoke icons, and
     * broadcasts batchDeleteMode true and rec_visible false.
     */
    private void enterBatchMode() {
        spaceText.setVisibility(View.GONE);
        selectCountText.setVisibility(View.VISIBLE);
        batchSelectIcon.setVisibility(View.VISIBLE);
        batchRevokeIcon.setVisibility(View.VISIBLE);
        Intent localIntent = new Intent("com.tordefen.screenrecorder.rec.batch.delete.mode");
        localIntent.putExtra("batchDeleteMode", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);
        Intent homeTabIntent = new Intent("com.tordefen.screenrecorder.rec.homepage.rec");
        homeTabIntent.putExtra("rec_visible", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(homeTabIntent);
    }

    /**
     * The view null checks let this be called before initViews has run; the two broadcasts are
     * sent even when batch mode was not active.
     */
    public void exitBatchMode() {
        if (spaceText != null && selectCountText != null && batchSelectIcon != null
                && batchRevokeIcon != null) {
            spaceText.setVisibility(View.VISIBLE);
            selectCountText.setVisibility(View.GONE);
            batchSelectIcon.setVisibility(View.GONE);
            batchRevokeIcon.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.exitBatchMode();
        }
        Intent localIntent = new Intent("com.tordefen.screenrecorder.rec.batch.delete.mode");
        localIntent.putExtra("batchDeleteMode", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);
        Intent homeTabIntent = new Intent("com.tordefen.screenrecorder.rec.homepage.rec");
        homeTabIntent.putExtra("rec_visible", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(homeTabIntent);
    }

    /**
     * Applies the parent class's spacing only while the list holds at least one card besides the
     * header.
     */
    private class SpaceItemDecoration extends VideoItemSpacing {
        public SpaceItemDecoration(Context context) {
            super(context);
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view,
                                   final RecyclerView parent, final RecyclerView.State state) {
            if (visibleVideos.size() > 1) {
                super.getItemOffsets(outRect, view, parent, state);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before any view or card exists, which is why onReceive checks
        // videoListReady.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tordefen.screenrecorder.screen.recorder.action.VIDEO_CREATED");
        filter.addAction("com.tordefen.screenrecorder.screen.recorder.action.DELETE_VIDEO");
        filter.addAction("com.tordefen.screenrecorder.screen.recorder.action.SAVE_LOCATION_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoReceiver, filter);
    }

    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the first load finishes are dropped, not queued.
            if (!videoListReady) {
                return;
            }
            String action = intent.getAction();
            if ("com.tordefen.screenrecorder.screen.recorder.action.VIDEO_CREATED".equals(action)) {
                String videoPath = intent.getStringExtra("key_video_path");
                Logger.info("LocalVideosFragment", "onReceive action=" + action + " videoPath="
                        + videoPath);
                // An empty or missing path is ignored.
                if (!TextUtils.isEmpty(videoPath)) {
                    addVideo(videoPath);
                }
            } else if ("com.tordefen.screenrecorder.screen.recorder.action.DELETE_VIDEO".equals(action)) {
                final String videoPath = intent.getStringExtra("key_video_path");
                Logger.info("LocalVideosFragment", "onReceive action=" + action + " videoPath="
                        + videoPath);
                if (!TextUtils.isEmpty(videoPath)
                        && null != visibleVideos && visibleVideos.size() > 0) {
                    removeVideo(videoPath);
                }
            } else if ("com.tordefen.screenrecorder.screen.recorder.action.SAVE_LOCATION_CHANGED".equals(action)) {
                // Only the space text is refreshed for this action; the loaded cards stay as they
                // are.
                updateFreeSpace();
            }
        }
    };

    private void addVideo(final String path) {
        // Returns when the views or adapter are not set up yet.
        if (null == adapter || null == recyclerView || null == loadingView || null == spaceText) {
            return;
        }
        // Video metadata is read on a background thread, then the card is built and inserted on
        // the UI thread; when loadVideoInfo returns null nothing is added.
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                LocalVideo video = RecordFileManager.loadVideoInfo(getContext(), new File(path));
                if (null != video) {
                    final LocalVideoLoader.LocalVideoInfo localVideoInfo = LocalVideoLoader.buildVideoInfo(video);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            CardItem item = new CardItem();
                            item.setType(1);
                            item.setData(localVideoInfo);
                            // The new card goes just before the first existing video card, or at
                            // the end when there is none. With allVideos [v1, v2] it lands at 0;
                            // with visibleVideos [header, v1] at 1, just below the header.
                            int allIndex = firstVideoIndex(allVideos);
                            allVideos.add(allIndex, item);
                            // Counts are rebuilt and header position 0 rebound, even when the
                            // current filter hides the new card.
                            refreshHeaders();
                            adapter.notifyItemChanged(0);
                            int filterType = adapter.getFilterIndex();
                            // The card joins the visible list only when the active filter would
                            // include it.
                            if (filterType == 0 || filterType == localVideoInfo.sourceType) {
                                int firstVideoIndex = firstVideoIndex(visibleVideos);
                                visibleVideos.add(firstVideoIndex, item);
                                adapter.notifyItemInserted(firstVideoIndex);
                                // NORMAL hides the empty view that HALF_EMPTY may have shown.
                                updateState(LoadState.NORMAL);
                                recyclerView.scrollToPosition(firstVideoIndex);
                            }
                            updateFreeSpace();
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the first card with this path in allVideos (type 1 by filePath, type 5 by
     * FileItem.path) and separately in visibleVideos, because under a filter the card may be
     * absent from the visible list. The state moves to HALF_EMPTY when no video remains, but is
     * never moved back to NORMAL here.
     */
    private synchronized void removeVideo(String path) {
        if (!isAdded() || null == adapter || null == recyclerView
                || null == loadingView || null == spaceText) {
            return;
        }
        CardItem foundItem = null;
        for (CardItem item : allVideos) {
            if (item.getType() == 1) {
                if (TextUtils.equals(path, ((LocalVideoLoader.LocalVideoInfo) item.getData()).filePath)) {
                    foundItem = item;
                    break;
                }
            } else if (item.getType() == 5) {
                if (TextUtils.equals(path, ((LocalVideoLoader2.FileItem) item.getData()).path)) {
                    foundItem = item;
                    break;
                }
            }
        }
        if (null != foundItem) {
            allVideos.remove(foundItem);
            refreshHeaders();
            adapter.notifyItemChanged(0);
        }
        int index = indexOfVideo(path);
        if (-1 != index) {
            visibleVideos.remove(index);
            adapter.notifyItemRemoved(index);
            if (adapter.isInBatchMode()) {
                // Drops the removed path from the adapter's selection so the selected count stays
                // in step.
                adapter.removeSelected(path);
            }
        }
        if (hasNoVideos(visibleVideos)) {
            updateState(LoadState.HALF_EMPTY);
        }
        updateFreeSpace();
    }

    /**
     * Uses the same matching rules as removeVideo; the loop index survives the break, and found
     * decides between it and -1.
     */
    private int indexOfVideo(String path) {
        int index;
        boolean found = false;
        for (index = 0; index < visibleVideos.size(); index++) {
            CardItem item = visibleVideos.get(index);
            if (item.getType() == 1) {
                if (TextUtils.equals(path, ((LocalVideoLoader.LocalVideoInfo) item.getData()).filePath)) {
                    found = true;
                    break;
                }
            } else if (item.getType() == 5) {
                if (TextUtils.equals(path, ((LocalVideoLoader2.FileItem) item.getData()).path)) {
                    found = true;
                    break;
                }
            }
        }
        return found ? index : -1;
    }

    // Position of the first video card, or the list size when there is none.
    private int firstVideoIndex(ArrayList<CardItem> items) {
        int index = items.size();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 1) {
                // Math.min keeps the earliest match, since later matches have larger indexes.
                index = Math.min(index, i);
            }
        }
        return index;
    }

    @Override
    protected void reportFragmentLeave() {
        // The guidance popup is dismissed both when the page is left and in onPause.
        if (null != adapter) {
            adapter.dismissGuidance();
        }
        super.reportFragmentLeave();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != adapter) {
            adapter.dismissGuidance();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; adapter.release runs before super.onDestroy.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoReceiver);
        if (null != adapter) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        // Fixed page label passed to BaseFragment.
        return "本地视屏页面";
    }

    /**
     * Callbacks from VideoAdapter into the fragment, sharing its lists and views.
     */
    private VideoAdapter.ItemActionListener adapterListener = new VideoAdapter.ItemActionListener() {
        @Override
        public void onBatchModeEntered() {
            enterBatchMode();
        }

        @Override
        public void onSelectionChanged(int count) {
            // Shows the adapter's current selection count in the batch-mode bar.
            selectCountText.setText(getString(R.string.durec_selected_count, String.valueOf(count)));
        }

        @Override
        public boolean isReady() {
            // Tells the adapter whether the fragment is still attached.
            return isAdded();
        }

        @Override
        public void onItemRemoved(int position) {
            // The card is read before removal from visibleVideos so the same object can be removed
            // from allVideos; then the row removal is notified and the header counts refreshed.
            CardItem item = visibleVideos.get(position);
            allVideos.remove(item);
            visibleVideos.remove(position);
            adapter.notifyItemRemoved(position);
            refreshHeaders();
            adapter.notifyItemChanged(0);
        }

        @Override
        public void onFilterChanged(int type) {
            // Rebuilds visibleVideos for the chosen filter and refreshes the adapter.
            filterVideos(type);
        }

        @Override
        public int indexOf(String videoPath) {
            // Returns a position in visibleVideos, the list the adapter was given, or -1.
            return indexOfVideo(videoPath);
        }
    };
}
