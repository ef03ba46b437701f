/*
 * Shows a feed of live videos under a horizontal category strip, with pull-to-refresh, paging as
 * the list nears its end, a retry view on failure and an optional floating entry button. A full
 * load fetches categories, sorts them, selects the first and then requests page 1 of its videos.
 * Category taps, retries, refreshes and scrolling all go through loadData, with flags that skip
 * the category request. The callbacks share the page, loading, networkAvailable and categoryId
 * fields and the videos and categories lists. switchState and the show/hide helpers decide whether
 * the category strip, the video list or the empty view is shown.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next.NextActivityResponse.NextActivityInfo;
import com.tordefen.screenrecorder.screen.recorder.main.athena.personal.AthenaLoader;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.VideoItemSpacing;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui.ScrollChildSwipeRefreshLayout;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter.CategoryAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter.ItemWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter.ListItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter.MultiTypeAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.RankedItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.ui.DuReTryView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveVideoFragment extends BaseFragment {

    private static final String TAG = "lvideeftgo";

    /**
     * Values accepted by switchState; each one picks the layout to show just before a load starts.
     */
    private static final class StateGoTo {
        static final int FIRST_LOAD = 1;
        static final int REFRESH = 2;
        static final int LOADING_MORE = 3;
        static final int LOADING_FOR_CATEGORY = 4;
        static final int LOADING_FOR_VIDEO = 5;
    }

    /**
     * Tags stored in each ItemWrapper so video rows can be told apart from the promotion card that
     * loadPromotionItem puts at index 0.
     */
    private static final class ItemType {
        static final int TYPE_VIDEO = 1;
        static final int TYPE_PROMOTION_CARD = 2;
    }

    private View rootView;
    private RecyclerView videoRecyclerView;
    private RecyclerView categoryRecyclerView;
    private View loadingMoreView;
    private FeedEmptyView emptyView;
    private ScrollChildSwipeRefreshLayout swipeRefreshLayout;
    private MultiTypeAdapter videoAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Always changed in place (clear, addAll, add) and followed by adapter notifications; the
     * field is never given a new list.
     */
    private ArrayList<ListItem> videos = new ArrayList<>();
    /**
     * Sorted with Collections.sort once loaded, so its first element after sorting becomes the
     * selected category on a full load.
     */
    private ArrayList<RankedItem> categories = new ArrayList<>();

    /**
     * Set at the start of loadData and cleared on success or failure; the scroll listener requests
     * no further page while it is true.
     */
    private boolean loading;
    private boolean firstLoad = true;
    private boolean networkAvailable = true;
    /**
     * 1-based page number sent with each video request. Refresh, retry and category changes reset
     * it to 1, and load-more raises it first. onLoadFailed lowers it after a failed load-more, so
     * if page 3 fails it drops back to 2 and the next scroll asks for 3 again.
     */
    private int page = 1;
    /**
     * -1 until the first category list arrives; it then holds the selected category's id.
     */
    private int categoryId = -1;
    private String categoryName;
    private ImageView entryButton;

    /**
     * -1 means no category timing is running; reportCategoryDuration reports only while this is
     * positive.
     */
    private long categoryStartTime = -1;
    /**
     * Set when a full load starts and reset to -1 once refreshAdapters reports the category load
     * time, so each full load is reported at most once.
     */
    private long loadStartTime = -1;

    public static LiveVideoFragment newInstance() {
        return new LiveVideoFragment();
    }

    @Override
    public String getPageName() {
        return "asd";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept for the fragment's lifetime, so only the first call inflates
        // it and starts loading. Later calls detach it from its old parent first, because Android
        // refuses to add a view that still has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_live_video_fragment, null);
            initViews();
            loadInitial();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Timing starts only when the fragment is marked visible to the user, so a page hidden in
        // the background accumulates no category time.
        if (getUserVisibleHint()) {
            categoryStartTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void reportFragmentEnter() {
        super.reportFragmentEnter();
        // Each entry restarts the category timer; the pipe data decides whether the floating entry
        // button is shown and the entrance view reported.
        categoryStartTime = System.currentTimeMillis();
        if (isEntryButtonEnabled()) {
            entryButton.setVisibility(View.VISIBLE);
            AthenaEventReporter.showLiveEntrance();
        } else {
            entryButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads pipe slot 20 as a JSON object and returns its "entry_btn_display" flag. Missing data,
     * a missing key or JSON that fails to parse all give false; a parse failure is also logged.
     */
    private static boolean isEntryButtonEnabled() {
        boolean isEnabled = false;
        String pipeData = DataPipeManager.getInstance().getPipeData(20);
        if (pipeData != null) {
            try {
                JSONObject jsonObject = new JSONObject(pipeData);
                isEnabled = jsonObject.optBoolean("entry_btn_display", false);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
        return isEnabled;
    }

    @Override
    protected void reportFragmentLeave() {
        super.reportFragmentLeave();
        // Reports only once a category id has been chosen. Resetting the start time to -1 stops
        // onStop from reporting the same span a second time.
        if (categoryId > 0) {
            reportCategoryDuration();
            categoryStartTime = -1;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same reporting as reportFragmentLeave, limited to a visible fragment; because
        // categoryStartTime is reset, a span is never reported twice.
        if (getUserVisibleHint()) {
            if (categoryId > 0) {
                reportCategoryDuration();
                categoryStartTime = -1;
            }
        }
    }

    private void reportCategoryDuration() {
        if (categoryStartTime > 0) {
            // Report key is the current-language string, an underscore and the category id; for
            // example "en" and id 12 give "en_12".
            String abbr = getContext().getResources().getString(R.string.durec_current_language)
                    + "_" + categoryId;
            LiveReport.reportFeedDuration(System.currentTimeMillis() - categoryStartTime, abbr);
        }
    }

    private void initViews() {
        loadingMoreView = rootView.findViewById(R.id.live_video_loading_more_view);
        loadingMoreView.setVisibility(View.GONE);

        emptyView = rootView.findViewById(R.id.live_video_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_live);
        emptyView.setRetryMsg(getContext().getResources().getString(R.string.durec_fail_to_load));
        // If no category id is known yet (categoryId is -1 because the category request never
        // succeeded), the list is cleared and a full load runs. Otherwise only page 1 of the
        // current category's videos is reloaded.
        emptyView.setOnRetryClickListener(new DuReTryView.RefreshListener() {
            @Override
            public void onRefresh() {
                switchState(StateGoTo.LOADING_FOR_VIDEO);
                page = 1;
                boolean isCategory = true;
                if (categoryId < 0) {
                    int size = videos.size();
                    videos.clear();
                    // The size is read before clear() so the removal notice covers every row that
                    // was dropped.
                    notifyVideosRemoved(0, size);
                    isCategory = false;
                }
                Logger.info(TAG, "onRetryClick.......");
                LiveReport.reportFeedRetry();
                loadData(false, false, isCategory);
            }
        });

        categoryRecyclerView = rootView.findViewById(R.id.durec_live_video_category_recycle_view);
        categoryRecyclerView.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        categoryRecyclerView.addItemDecoration(new SpaceItemDecoration(20));

        videoRecyclerView = rootView.findViewById(R.id.durec_live_video_recycle_view);
        videoRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A zero change duration makes rows redraw at once after notifyDataSetChanged, without the
        // cross-fade animation.
        videoRecyclerView.getItemAnimator().setChangeDuration(0);
        videoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastCompletelyVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                // Triggers a page load when the last visible row is within four of the end while
                // scrolling down; with 20 rows, index 16 or later triggers. onScrolled fires many
                // times, so the loading flag keeps it to one request per page. Connectivity is
                // checked afresh and stored before the request.
                if (lastVisibleItem >= totalItemCount - 4 && dy > 0) {
                    networkAvailable = NetworkUtils.isNetworkAvailable(getContext(), true);
                    if (!loading && networkAvailable) {
                        ++page;
                        LiveReport.reportFeedLoadMore();
                        Logger.info(TAG, "loading more....");
                        loadData(false, true, false);
                    }
                }
                // Returns when no row is fully visible (-1) or only the first row is.
                if (lastCompletelyVisibleItem <= 0) {
                    return;
                }
                // At the very bottom, the footer spinner shows while a page is still loading;
                // otherwise it is hidden, with a toast if the network is down.
                if (lastCompletelyVisibleItem >= (totalItemCount - 1)) {
                    if (loading && networkAvailable) {
                        switchState(StateGoTo.LOADING_MORE);
                    } else {
                        if (!networkAvailable) {
                            ToastUtils.show(R.string.durec_network_error);
                        }
                        setLoadingMoreVisibility(View.GONE);
                    }
                }
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.live_video_swipe_refresh_layout);
        swipeRefreshLayout.setScrollUpChild(emptyView);
        swipeRefreshLayout.setColorSchemeColors(
                getContext().getResources().getColor(R.color.durec_colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LiveReport.reportFeedRefresh();
                boolean isNetAvailable = NetworkUtils.isNetworkAvailable(getContext(), true);
                if (isNetAvailable) {
                    Logger.info(TAG, "mSwipeRefreshLayout refresh......");
                    page = 1;
                    // With no categories yet (the first load failed), the pull does a full load
                    // behind the placeholder. Otherwise refresh=true reloads only the current
                    // category's videos while the list stays visible. Offline, it shows a toast
                    // and stops the spinner at once.
                    boolean isEmpty = categories.isEmpty();
                    switchState(isEmpty ? StateGoTo.FIRST_LOAD : StateGoTo.REFRESH);
                    loadData(!isEmpty, false, false);
                } else {
                    ToastUtils.show(R.string.durec_network_error);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        initEntryButton();
    }

    /**
     * Builds the floating button in code and adds it to the bottom right of live_videos_container,
     * with margins converted from dp. It stays hidden until reportFragmentEnter decides to show
     * it. A click reports the event, then shows a download dialog or opens the personal page,
     * depending on AthenaUtils.isYoutubeInstalled.
     */
    private void initEntryButton() {
        final Context context = getContext();
        entryButton = new ImageView(context);
        entryButton.setVisibility(View.GONE);
        entryButton.setImageResource(R.drawable.durec_live_video_feed_entry_icon);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.rightMargin = DeviceUtils.dpToPx(context, 14.5f);
        params.bottomMargin = DeviceUtils.dpToPx(context, 96.5f);
        entryButton.setOnClickListener(view -> {
            AthenaEventReporter.clickLiveEntrance();
            if (!AthenaUtils.isYoutubeInstalled(context)) {
                AthenaUtils.showDownloadYoutubeDialog(context);
            } else {
                AthenaUtils.openPersonalPage(context);
            }
        });
        ViewGroup videoContainer = rootView.findViewById(R.id.live_videos_container);
        videoContainer.addView(entryButton, params);
    }

    /**
     * Pending feed requests are cancelled first so a late reply from an older request cannot
     * overwrite newer state. All flags false means a full load: categories, then videos. For
     * example, loadInitial passes (false,false,false), scrolling (false,true,false), a category
     * tap (false,false,true) and a refresh (true,false,false).
     */
    private void loadData(final boolean refresh, final boolean loadMore,
                          final boolean onlyVideo) {
        LiveFeedApi.cancelRequests();
        loading = true;
        boolean loadAll = !(refresh || loadMore || onlyVideo);
        if (loadAll) {
            Logger.info(TAG, "load all ......");
            loadStartTime = System.currentTimeMillis();
            LiveFeedApi.loadCategories(new LiveFeedApi.CategoryCallback() {
                @Override
                public void onCategoriesLoaded(List<RankedItem> games) {
                    categories.clear();
                    categories.addAll(games);
                    // With no categories, onCategoriesEmpty shows the empty view and hides the
                    // category strip; no video request is made.
                    if (categories.isEmpty()) {
                        // show empty if no categories
                        onCategoriesEmpty();
                    } else {
                        // After sorting, the first entry becomes the selected category, and its
                        // id is used as categoryId for the video request.
                        Collections.sort(categories);
                        if (categories.get(0) != null) {
                            categoryId = categories.get(0).getId();
                            categoryName = categories.get(0).getLabel();
                            loadVideoPage(refresh, loadMore, onlyVideo);
                        } else {
                            Logger.info(TAG, "The first category is null.....");
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Logger.info(TAG, "loading category error");
                    onLoadFailed(loadMore, true);
                    reportError(error);
                }
            });
        } else {
            Logger.info(TAG, "load video only ......");
            loadVideoPage(refresh, loadMore, onlyVideo);
        }
    }

    /**
     * The third flag receives loadData's onlyVideo. The category view is reported for a category
     * tap or retry and for a full load, but not for a refresh or load-more. Pages hold 10 items.
     */
    private void loadVideoPage(final boolean refresh,
                               final boolean loadMore,
                               final boolean sendGAbyCategory) {
        Logger.info(TAG, "game id = " + categoryId);
        if (sendGAbyCategory || (!refresh && !loadMore)) {
            reportCategoryView(categoryId);
        }
        LiveFeedApi.loadVideoFeed(page, 10, categoryId, new LiveFeedApi.VideoFeedCallback() {
            @Override
            public void onVideosLoaded(List<LiveVideoInfo> items) {
                LiveReport.reportVideoLoadSuccess();
                LiveVideoFragment.this.onVideosLoaded(refresh, loadMore, sendGAbyCategory, items);
                // Every load except load-more has just replaced the whole list, promotion card
                // included, so the card is requested again to put it back on top.
                if (!loadMore) {
                    loadPromotionItem();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Logger.info(TAG, "loading video error");
                onLoadFailed(loadMore, false);
                reportError(error);
            }
        });
    }

    /**
     * The card is added only when the activity exists, has started and lists the current language
     * in its countryCode. It goes in at index 0 and only the video adapter is refreshed. Errors
     * are ignored, so the list simply stays without a card.
     */
    private void loadPromotionItem() {
        AthenaLoader.load(new AthenaLoader.Callback() {
            @Override
            public void onSuccess(NextActivityInfo activity) {
                if (activity != null && activity.started && AthenaUtils.isCurrentLanguageIn(getContext(), activity.countryCode)) {
                    ItemWrapper<NextActivityInfo> wrapper = new ItemWrapper<>(ItemType.TYPE_PROMOTION_CARD, activity);
                    if (videos != null) {
                        videos.add(0, wrapper);
                    }
                    showVideoList();
                    refreshAdapters(false);
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Shows the retry view. The category strip is hidden when the category request failed and kept
     * when only the video request failed, so another category can still be picked.
     * networkAvailable stays false until a later success or a connectivity broadcast.
     */
    private void onLoadFailed(boolean loadMore, boolean isCategory) {
        LiveFeedApi.cancelRequests();
        swipeRefreshLayout.setRefreshing(false);
        showLoadingView(!isCategory);
        if (loadMore) {
            page--;
        }
        networkAvailable = false;
        loading = false;
    }

    /**
     * Same clean-up as onLoadFailed, but shows the empty message instead of retry, with the
     * category strip hidden.
     */
    private void onCategoriesEmpty() {
        LiveFeedApi.cancelRequests();
        swipeRefreshLayout.setRefreshing(false);
        showEmptyView(false);
        networkAvailable = false;
        loading = false;
    }

    /**
     * Called only from onCreateView, on the first inflation.
     */
    private void loadInitial() {
        switchState(StateGoTo.FIRST_LOAD);
        loadData(false, false, false);
    }

    /**
     * Does nothing when the footer view is missing or already has the requested visibility.
     */
    private void setLoadingMoreVisibility(final int visibility) {
        if (loadingMoreView == null || loadingMoreView.getVisibility() == visibility) {
            return;
        }
        loadingMoreView.setVisibility(visibility);
    }

    /**
     * FIRST_LOAD hides both lists behind the loading state. REFRESH keeps the current list and
     * shows the empty view only if there are no videos. LOADING_MORE shows the footer.
     * LOADING_FOR_CATEGORY hides the video list but keeps the category strip. LOADING_FOR_VIDEO
     * shows loading over what is visible. Other values are ignored.
     */
    private void switchState(final int stateGoTo) {
        switch (stateGoTo) {
            case StateGoTo.FIRST_LOAD: {
                swipeRefreshLayout.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                showLoadingPlaceholder();
                break;
            }
            case StateGoTo.REFRESH: {
                if (isVideoListEmpty()) {
                    showEmptyView(true);
                } else {
                    hideEmptyView();
                }
                setLoadingMoreVisibility(View.GONE);
                break;
            }
            case StateGoTo.LOADING_MORE:
                swipeRefreshLayout.setRefreshing(false);
                hideEmptyView();
                setLoadingMoreVisibility(View.VISIBLE);
                break;
            case StateGoTo.LOADING_FOR_CATEGORY:
                swipeRefreshLayout.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                setVideoListVisibility(View.GONE);
                showEmptyLoading();
                break;
            case StateGoTo.LOADING_FOR_VIDEO:
                swipeRefreshLayout.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                showEmptyLoading();
                break;

            default:
                break;
        }
    }

    private boolean isVideoListEmpty() {
        return videos.size() == 0;
    }

    private void onVideosLoaded(boolean refresh,
                                boolean loadMore,
                                boolean sendGAbyCategory,
                                List<LiveVideoInfo> items) {
        swipeRefreshLayout.setRefreshing(false);
        // True for the full load, or while the category adapter does not exist yet. Only then is
        // the category adapter created or notified and the category load time reported.
        boolean shouldSortCategory = !(refresh || loadMore || sendGAbyCategory) || categoryAdapter == null;
        // Load-more appends to the list; any other load replaces the whole list and reports how
        // many items are live, and a null or empty reply leaves the list empty.
        if (loadMore) {
            videos.addAll(toVideoItems(items));
            setLoadingMoreVisibility(View.GONE);
        } else {
            videos.clear();
            if (items != null && items.size() > 0) {
                videos.addAll(toVideoItems(items));
            } else {
                Logger.info(TAG, "pull down success, but there are no new videos.");
            }
            reportVideoCount(items);
        }
        loading = false;
        networkAvailable = true;
        // Adapters are refreshed before visibility is chosen, so the list already holds the new
        // rows when it is shown.
        refreshAdapters(shouldSortCategory);
        if (isVideoListEmpty()) {
            showEmptyView(true);
        } else {
            showVideoList();
        }
    }

    /**
     * Wraps each video as a TYPE_VIDEO item; a null input gives an empty list.
     */
    private List<ListItem> toVideoItems(List<LiveVideoInfo> videos) {
        List<ListItem> items = new ArrayList<>();
        if (videos != null) {
            for (LiveVideoInfo video : videos) {
                ItemWrapper<LiveVideoInfo> item = new ItemWrapper<>(ItemType.TYPE_VIDEO, video);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Counts only items with isLiving set; for example, 10 items of which 7 are live report 7. A
     * null list reports 0.
     */
    private void reportVideoCount(List<LiveVideoInfo> items) {
        int count = 0;
        if (items != null) {
            for (LiveVideoInfo item : items) {
                // Only live videos are counted.
                if (item.isLiving) {
                    count += 1;
                }
            }
        }
        LiveReport.reportFeedLoadCard(categoryName, categoryId, count);
    }

    private void showVideoList() {
        setCategoryListVisibility(View.VISIBLE);
        setVideoListVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * The flag controls only the category strip. It is true when a category has no videos, so the
     * user can switch, and false when there are no categories. The video list is always hidden and
     * the empty message shown.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            setCategoryListVisibility(View.VISIBLE);
        } else {
            setCategoryListVisibility(View.GONE);
        }
        setVideoListVisibility(View.GONE);
        if (emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
        emptyView.showEmpty();
    }

    /**
     * Same layout rules as showEmptyView, but the empty view shows its retry state.
     */
    private void showLoadingView(boolean show) {
        if (show) {
            setCategoryListVisibility(View.VISIBLE);
        } else {
            setCategoryListVisibility(View.GONE);
        }
        setVideoListVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showRetry();
    }

    /**
     * Hides both lists so only the loading state of the empty view is visible during the first
     * load.
     */
    private void showLoadingPlaceholder() {
        setVideoListVisibility(View.GONE);
        setCategoryListVisibility(View.GONE);
        showEmptyLoading();
    }

    private void setVideoListVisibility(final int visibility) {
        if (videoRecyclerView.getVisibility() != visibility) {
            videoRecyclerView.setVisibility(visibility);
        }
    }

    private void setCategoryListVisibility(final int visibility) {
        if (categoryRecyclerView.getVisibility() != visibility) {
            categoryRecyclerView.setVisibility(visibility);
        }
    }

    /**
     * Returns when the fragment is not attached, since load callbacks can arrive after it is
     * detached. Both adapters are created on first use and later only notified. The item spacing
     * is added together with the video adapter, so it is added only once.
     */
    private void refreshAdapters(boolean notifyCategory) {
        if (!isAdded()) {
            return;
        }
        if (notifyCategory) {
            if (categoryAdapter == null) {
                categoryAdapter = new CategoryAdapter(getContext(), categories);
                categoryAdapter.setCategoryListener(categoryClickListener);
                categoryRecyclerView.setAdapter(categoryAdapter);
            } else {
                categoryAdapter.notifyDataSetChanged();
            }
            // report category load duration
            if (loadStartTime > 0) {
                LiveReport.reportFeedLoadDuration(System.currentTimeMillis() - loadStartTime);
                loadStartTime = -1;
            }
        }

        if (videoAdapter == null) {
            Context context = getContext();
            videoRecyclerView.addItemDecoration(new VideoItemSpacing(context));
            videoAdapter = new MultiTypeAdapter(context, videos);
            videoRecyclerView.setAdapter(videoAdapter);
        } else {
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Before the first successful load there is no adapter to notify, so nothing is done.
     */
    private void notifyVideosRemoved(int start, int count) {
        if (videoAdapter != null) {
            videoAdapter.notifyItemRangeRemoved(start, count);
        }
    }

    /**
     * Reports time spent on the previous category and starts timing the new one. It then switches
     * categoryId and categoryName, resets paging and loads only videos. onlyVideo=true also makes
     * loadVideoPage report the category view.
     */
    private CategoryAdapter.CategorySelectListener categoryClickListener
            = new CategoryAdapter.CategorySelectListener() {
        @Override
        public void onCategorySelected(RankedItem category) {
            Logger.info(TAG, "category = " + category.getLabel());
            reportCategoryDuration();
            categoryStartTime = System.currentTimeMillis();
            categoryId = category.getId();
            categoryName = category.getLabel();
            page = 1;
            switchState(StateGoTo.LOADING_FOR_CATEGORY);
            loadData(false, false, true);
        }
    };

    /**
     * Both helpers check emptyView for null and only change its visibility; the lists are left as
     * they are.
     */
    private void showEmptyLoading() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading();
        }
    }

    private void hideEmptyView() {
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the application context, so the key (language string, underscore, id) is built even if
     * the fragment has no context.
     */
    private void reportCategoryView(int categoryId) {
        String abbr = DuRecorderApplication.getAppContext().getResources().getString(R.string.durec_current_language)
                + "_" + categoryId;
        LiveReport.reportGameShow(abbr);
    }

    /**
     * A null error is reported with an empty message.
     */
    private void reportError(VolleyError error) {
        String errorMsg = "";
        if (error != null) {
            errorMsg = error.getMessage();
        }
        LiveReport.reportFeedLoadFail(errorMsg);
    }

    @Override
    public void onAttach(Context context) {
        // The connectivity receiver is registered here and unregistered in onDetach, so it lives
        // only while the fragment is attached.
        super.onAttach(context);
        registerNetworkReceiver(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterNetworkReceiver(getContext());
        LiveShowReporter.clearReported();
    }

    private void registerNetworkReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver(Context context) {
        context.unregisterReceiver(networkReceiver);
    }

    /**
     * Only updates networkAvailable; it never starts a load, so recovery still needs a scroll,
     * pull or retry.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkAvailable(context, true)) {
                networkAvailable = true;
                Logger.info(TAG, "net avaialble...");
            } else {
                networkAvailable = false;
                Logger.info(TAG, "net not avaialble...");
            }
        }
    };
}
