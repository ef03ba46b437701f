/*
 * Shows a paged, pull-to-refresh list of feed videos for one label taken from the fragment
 * arguments. loadVideos asks VideoFeedManager for pages of 20 and merges each result into the
 * shared videos list, which the adapter reads directly. The loading, hasMore, networkConnected and
 * pageNumber fields together decide when the scroll listener may fetch the next page. A load error
 * sets networkConnected to false, and only a later successful load or the connectivity receiver
 * registered in onAttach sets it back to true. Item holders bind thumbnails, titles and user info,
 * and report shows, clicks and shares through ReportHelper and FeedVideoTracker.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RoundedCornerTransform;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui.ScrollChildSwipeRefreshLayout;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.VideoListCache;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.DuReTryView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;

public class VideoFeedFragment extends BaseFragment {

    private View rootView;
    private RecyclerView recyclerView;
    private FeedEmptyView emptyView;
    private ScrollChildSwipeRefreshLayout swipeRefreshLayout;
    private View loadingMoreView;
    private FeedVideoAdapter adapter;

    private int itemWidth;
    private int itemHeight;

    /**
     * Pixel radius for the rounded avatar transform, read once from resources in initViews.
     */
    private int cornerRadius;

    /**
     * True from the start of loadVideos until its callback runs; it blocks a second load-more
     * while one is pending and drives the footer spinner.
     */
    private boolean loading;
    /**
     * Highest page requested so far; load-more increments it before requesting, and a failed
     * load-more decrements it again.
     */
    private int pageNumber = 1;
    private ArrayList<FeedVideo> videos = new ArrayList<>();
    /**
     * Recomputed on each success by comparing the list size with the server's total count.
     */
    private boolean hasMore = true;
    private boolean networkConnected = true;

    private String tagName;
    private int tagId;
    /**
     * Read from the arguments; 1 selects the in-app open action in openVideo, and any other value
     * opens the video externally.
     */
    private int behavior;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and its loaded data are kept across onCreateView calls, so views are
        // built and the first page fetched only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_video_feed_fragment_layout, null);
            initViews();
            initData();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent, so the kept root is detached from any old container
        // before it is returned again.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        cornerRadius =getResources().getDimensionPixelSize(R.dimen.durec_avatar_corner);
        recyclerView = rootView.findViewById(R.id.video_feed_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int itemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Loads the next page once the last visible item is within four of the end while
                // scrolling down. Example: 20 items, last visible index 16, so 16 >= 20 - 4 and
                // page 2 is requested. Requiring dy > 0 keeps upward scrolls and layout passes (dy
                // 0) from triggering it.
                if (lastVisibleItemPosition >= totalItemCount - 4 && dy > 0) {
                    if (!loading && hasMore && networkConnected) {
                        // The field is bumped before the request; onError rolls it back for
                        // load-more, so a failed page is requested again on the next trigger.
                        pageNumber++;
                        loadVideos(pageNumber, false, true);
                        reportLoadMore();
                    }
                }
                // The footer spinner shows only while a load is pending and the last item is fully
                // on screen; every other scroll event hides it.
                if (itemPosition >= totalItemCount - 1 && hasMore && loading && networkConnected) {
                    setLoadingMoreVisible(View.VISIBLE);
                } else {
                    setLoadingMoreVisible(View.GONE);
                }
            }
        });
        emptyView = rootView.findViewById(R.id.video_feed_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        emptyView.setOnRetryClickListener(new DuReTryView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Retry starts over from page 1 with an empty list; this listener runs from the
                // empty view, which is shown only while the list is empty.
                pageNumber = 1;
                videos.clear();
                loadVideos(pageNumber, false, false);
                reportLoadRetry();
            }
        });
        swipeRefreshLayout = rootView.findViewById(R.id.video_feed_swipe_refresh_layout);
        swipeRefreshLayout.setScrollUpChild(recyclerView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always fetches page 1 without resetting the pageNumber field, so
                // later load-more calls continue after the highest page already loaded.
                int page = 1;
                loadVideos(page, true, false);
                reportRefresh();
            }
        });
        initImageSize();
        loadingMoreView = rootView.findViewById(R.id.video_feed_loading_more_view);
        loadingMoreView.setVisibility(View.GONE);
    }

    private void setLoadingMoreVisible(int visible) {
        // Visibility is changed only when it differs, since this runs on every scroll callback.
        if (loadingMoreView != null && loadingMoreView.getVisibility() != visible) {
            loadingMoreView.setVisibility(visible);
        }
    }

    private void initImageSize() {
        itemWidth = DeviceUtils.getScreenWidth(getContext());
        // Thumbnails are full screen width at a 16:9 ratio; with integer division a 1080 px width
        // gives 1080 * 9 / 16 = 607 px.
        itemHeight = itemWidth * 9 / 16;
    }

    private void initData() {
        Bundle arguments = getArguments();
        // Without arguments tagId stays 0, tagName stays null and behavior stays 0.
        if (arguments != null) {
            tagId = arguments.getInt("id");
            tagName = arguments.getString("name");
            behavior = arguments.getInt("behavior");
        }
        emptyView.showLoading();
        loadVideos(pageNumber, false, false);
    }

    /**
     * The pageNumber parameter shadows the field, so the error path must name
     * VideoFeedFragment.this.pageNumber to roll the field back.
     */
    private void loadVideos(final int pageNumber, final boolean isReload, final boolean isLoadMore) {
        loading = true;
        // Measured from request start to onStart, which the manager calls as soon as a response
        // arrives and before parsing, so the reported time covers only the request.
        final long loadStart = SystemClock.elapsedRealtime();
        VideoFeedManager.loadVideos(tagId, pageNumber, 20, new VideoFeedManager.VideoListCallback() {
            @Override
            public void onStart() {
                long loadEnd = SystemClock.elapsedRealtime();
                long loadTime = loadEnd - loadStart;
                reportLoadTime(loadTime);
            }

            @Override
            public void onSuccess(ArrayList<FeedVideo> list, int totalCount) {
                swipeRefreshLayout.setRefreshing(false);
                Logger.info("VideoFeedFragment", "totalCount:" + totalCount);
                if (list != null) {
                    // removeAll uses FeedVideo.equals, which compares videoId, so entries already
                    // in the list are removed first and then re-added at their new place instead
                    // of being duplicated.
                    videos.removeAll(list);
                    if (isReload) {
                        // A refresh puts the fresh first page at the front; both other branches
                        // append.
                        videos.addAll(0, list);
                    } else if (isLoadMore) {
                        videos.addAll(list);
                    } else {
                        videos.addAll(list);
                    }
                }
                // init adapter
                if (adapter == null) {
                    adapter = new FeedVideoAdapter();
                    recyclerView.setAdapter(adapter);
                }
                // A null list (a reply that failed to parse) still counts as success here; the
                // adapter is created but not notified.
                if (list != null && list.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
                // Example: totalCount 45 gives hasMore true after pages 1 and 2 (40 < 45) and
                // false once 45 items are held. A null list with totalCount 0 makes it false.
                hasMore = (videos.size() < totalCount);
                loading = false;
                networkConnected = true;
                if (videos.size() == 0) {
                    emptyView.showEmpty();
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                reportLoadSuccess();
            }

            @Override
            public void onError(String errorInfo) {
                swipeRefreshLayout.setRefreshing(false);
                // With nothing loaded the error shows the retry view; with items already shown it
                // only toasts, leaving the list in place.
                if (videos.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.showRetry();
                } else {
                    ToastUtils.showLong(R.string.durec_network_error);
                    if (isLoadMore) {
                        VideoFeedFragment.this.pageNumber--;
                    }
                }
                // Stops further load-more triggers until the connectivity receiver or a later
                // successful load sets this back to true.
                networkConnected = false;
                loading = false;
                reportLoadFail(errorInfo);
            }
        });
    }

    public void reportTag() {
        reportTagVisit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach and removed in onDetach, so the pair must stay balanced or
        // unregisterReceiver throws for a receiver that was never registered.
        registerNetworkReceiver(context);
    }

    public void registerNetworkReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    public void unregisterNetworkReceiver(Context context) {
        context.unregisterReceiver(networkReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterNetworkReceiver(getContext());
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only restores the flag; a lost connection is not recorded here, it is set false only
            // by a failed load.
            if (NetworkUtils.isNetworkConnected(context)) {
                networkConnected = true;
            }
        }
    };

    /**
     * Reads the fragment's videos list directly, so every change to that list must be followed by
     * a notify call on this adapter.
     */
    private class FeedVideoAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.durec_video_feed_item_layout, parent, false);
            return new FeedVideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FeedVideo video = videos.get(position);
            if (video != null) {
                ((FeedVideoViewHolder) holder).bind(video);
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

    }

    /**
     * Click listeners are created once per holder and read the video field at click time, so a
     * recycled holder always acts on the video bound last.
     */
    private class FeedVideoViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private View userInfoLayout;
        private ImageView userAvatar;
        private TextView userName;
        private TextView titleView;
        private ImageView shareButton;
        private FeedVideo video;

        private FeedVideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.video_feed_image);
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
            // Applies the 16:9 size computed in initImageSize, which initViews runs before the
            // adapter and any holder exist.
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            thumbnail.setLayoutParams(layoutParams);
            userInfoLayout = itemView.findViewById(R.id.video_feed_user_info_layout);
            userAvatar = itemView.findViewById(R.id.video_feed_user_image);
            userName = itemView.findViewById(R.id.video_feed_user_name);
            userInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks before bind or on a video without userInfo do nothing; the layout is
                    // hidden in that case anyway.
                    if (video != null && video.userInfo != null) {
                        UserVideoActivity.start(getContext(), video.userInfo.id, video.userInfo.name,
                                video.userInfo.avatarUrl, video.userInfo.videoCount, tagName);
                        reportUserClick(video.userInfo.name);
                    }
                }
            });
            titleView = itemView.findViewById(R.id.video_feed_name);
            shareButton = itemView.findViewById(R.id.video_feed_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (video != null) {
                        String appName = getString(R.string.app_name);
                        // The share text is formatted from the video name, its URL, the app name
                        // and a fixed extra argument.
                        String text = getString(R.string.durec_feed_video_share_text, video.name, video.videoUrl, appName, "goo.gl/WPxDQU");
                        MediaNavigator.shareText(getContext(), text, new ShareDialog.ShareDialogListener() {
                            @Override
                            public void onShared(String name, String pkgName) {
                                // Logged only when a share target is chosen, with its name in the
                                // key; the share-click event below is logged as soon as the dialog
                                // is opened.
                                String key = "feed_" + video.name + "_" + tagName + "_" + name;
                                reportShare(key);
                            }

                            @Override
                            public void onDismissed() {

                            }
                        });
                        FeedVideoTracker.trackShare(video.videoId);
                        String key = "feed_" + video.name + "_" + tagName;
                        reportShareClick(key);
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (video != null) {
                        openVideo(video);
                    }
                }
            });
        }

        public void bind(FeedVideo video) {
            this.video = video;
            ImageLoader.with(getActivity())
                    .load(this.video.imageUrl)
                    .placeholder(R.drawable.durec_local_video_placeholder)
                    .error(R.drawable.durec_local_video_placeholder)
                    .into(thumbnail);

            titleView.setText(this.video.name);
            // Impressions are tracked only while the fragment's user visible hint is true;
            // setUserVisibleHint rebinds the list when the page becomes visible, so items bound
            // while hidden are counted then.
            if (getUserVisibleHint()) {
                FeedVideoTracker.trackShow(this.video.videoId);
                reportVideoShow(this.video.name + "_" + tagName);
            }

            // Holders are recycled, so the user layout must be shown again here after a previous
            // bind hid it.
            if (this.video.userInfo != null) {
                userInfoLayout.setVisibility(View.VISIBLE);
                ImageLoader.with(getActivity())
                        .load(this.video.userInfo.avatarUrl)
                        .transform(new RoundedCornerTransform(getContext(), cornerRadius))
                        .placeholder(R.drawable.durec_live_default_icon_small)
                        .error(R.drawable.durec_live_default_icon_small)
                        .into(userAvatar);
                userName.setText(this.video.userInfo.name);
            } else {
                userInfoLayout.setVisibility(View.GONE);
            }
        }

        private void openVideo(FeedVideo video) {
            if (video != null) {
                FeedVideoTracker.trackClick(video.videoId);
                IntentFactory.IntentData intentData = new IntentFactory.IntentData();
                intentData.data = video.videoUrl;
                // Behavior 1 uses the app's own view action and adds label, source and id extras;
                // any other value opens the URL with ACTION_VIEW limited to one fixed external
                // package.
                if (behavior == 1) {
                    intentData.action = "com.tordefen.screenrecorder.editor.VIEW_YOUTUBE_VIDEO";
                } else {
                    intentData.action = Intent.ACTION_VIEW;
                    intentData.packageName = "com.google.android.youtube";
                }
                final Bundle bundle = new Bundle();
                bundle.putString("title", video.name);
                bundle.putString("description", video.description);

                if (behavior == 1) {
                    bundle.putString("labelName", tagName);
                    bundle.putString("from", "videoFeed");
                    bundle.putInt("video_id", video.videoId);
                }

                // The whole current list is stored in VideoListCache, and its key plus the adapter
                // position let the opened player start at the tapped item within the feed.
                long playListKey = VideoListCache.putList(videos);
                bundle.putLong("playlist_key", playListKey);
                bundle.putInt("play_index", getAdapterPosition());
                intentData.extras = bundle;
                intentData.startActivity(getContext());

                reportVideoClick(video.name);
            }
        }
    }

    @Override
    public String getPageName() {
        return "Featured Videos标签页";
    }

    /**
     * All report methods below send events under the feed_details category, most keyed by the
     * video or label name joined with the tag name.
     */
    public void reportTagVisit() {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_tag_visit", tagId + "_" + tagName);
    }

    private void reportVideoClick(String videoName) {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_video_click", videoName + "_" + tagName + "_feed");
    }

    private void reportLoadMore() {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_loadmore", null);
    }

    private void reportRefresh() {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_refresh", null);
    }

    private void reportLoadSuccess() {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_load_suc", null);
    }

    private void reportLoadFail(String error) {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_load_fail", error);
    }

    private void reportLoadRetry() {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_load_retry", null);
    }

    private void reportVideoShow(String key) {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_video_show", key);
    }

    private void reportShareClick(String key) {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_video_share_click", key);
    }

    private void reportShare(String key) {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_video_share", key);
    }

    private void reportLoadTime(long time) {
        // Sent as a timed event carrying the load time in milliseconds measured in loadVideos.
        ReportHelper.getInstance().reportTimedEvent("feed_details", "list_load_time", null, time);
    }

    private void reportUserClick(String userName) {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_user_click", "video_" + userName);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rebinding all visible items when the page becomes visible reruns bind, which is where
        // impressions are recorded.
        if (isVisibleToUser && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
