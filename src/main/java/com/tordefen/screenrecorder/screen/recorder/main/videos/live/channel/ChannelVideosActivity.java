/*
 * Shows one channel's past live videos as a paged list under a collapsing header that holds the
 * channel card, a subscribe button and a donate button. start() puts a ChannelInfo in the intent,
 * and onCreate closes the screen when it is absent. Pages come from ChannelVideosApi.loadHistory,
 * first from onCreate and the retry view, then from the scroll listener near the end of the list.
 * Each page is merged into the shared videos list that the adapter reads. The single channelInfo
 * object holds subscribe state, counts and donate info. The login flow, subscribe callbacks, a
 * background YouTube lookup and local broadcasts all change it, and refreshViews() pushes it to
 * the views.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.storage.VideoItemSpacing;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.SubscribeManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.feedstats.EventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.ChannelInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.DonateInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.donate.DonateWebActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.viewholder.VideoFeedViewHolder;
import com.tordefen.screenrecorder.screen.recorder.ui.DuReTryView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelVideosActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView subscribeButton;
    private RecyclerView recyclerView;
    private ChannelVideosAdapter adapter;
    /**
     * Backing list for ChannelVideosAdapter; it only grows through onVideosLoaded and is cleared
     * only by the retry handler.
     */
    private final List<LiveVideoInfo> videos = new ArrayList<>();
    /**
     * True while a history request is in flight; the scroll listener checks it so it does not
     * start a second request for the same page.
     */
    private boolean loading;
    /**
     * Next page to request, starting at 1; it advances only when a request succeeds, so a failed
     * page is asked for again.
     */
    private int pageNumber = 1;

    private FeedEmptyView emptyView;
    private View loadingMoreView;
    private ChannelInfo channelInfo;

    private ChannelInfoView channelInfoView;
    private AppBarLayout appBarLayout;
    private AppBarLayout.OnOffsetChangedListener offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            int totalScrollRange = appBarLayout.getTotalScrollRange();
            // Fades the title and subscribe button in as the header collapses: with a scroll range
            // of 300 and an offset of -150 the alpha is 0.5, so they are hidden when fully
            // expanded and opaque when fully collapsed.
            float alpha = Math.abs(verticalOffset) / (float) totalScrollRange;
            titleView.setAlpha(alpha);
            subscribeButton.setAlpha(alpha);
        }
    };

    /**
     * A null info leaves the extra out, and the activity then finishes itself in onCreate.
     */
    public static void start(Context context, ChannelInfo info) {
        Intent intent = new Intent(context, ChannelVideosActivity.class);
        if (info != null) {
            intent.putExtra("channel_info", info);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView, so the window draws under a translucent
        // status bar from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);

        // Every later step dereferences channelInfo without a null check, so the screen is closed
        // before any view is built.
        if (!readChannelInfo()) {
            finish();
            return;
        }
        setContentView(R.layout.durec_live_channel_videos_activity);
        initTitleBar();
        initFeedViews();

        // Must come after initFeedViews, because startLoading uses emptyView and the adapter, which
        // are only assigned there.
        startLoading();
        registerLoginReceiver();
    }

    /**
     * Returns false when there is no intent or no "channel_info" parcelable; on true, channelInfo
     * is set for the rest of the activity.
     */
    private boolean readChannelInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        channelInfo = intent.getParcelableExtra("channel_info");
        if (channelInfo == null) {
            return false;
        }
        if (BuildFlags.internalEnabled) {
            Logger.info("chvia", "mChannelInfo:" + channelInfo);
        }
        return true;
    }

    private void initTitleBar() {
        titleView = findViewById(R.id.durec_title);
        // Needs channelInfo, so it must run after readChannelInfo.
        titleView.setText(channelInfo.channelName);
        findViewById(R.id.durec_back).setOnClickListener(this);
        subscribeButton = findViewById(R.id.durec_subscribe_btn);
        subscribeButton.setOnClickListener(this);
    }

    private void initFeedViews() {
        loadingMoreView = findViewById(R.id.channel_feed_loading_more_view);
        loadingMoreView.setVisibility(View.GONE);

        emptyView = findViewById(R.id.channel_feed_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_live);
        emptyView.setRetryMsg(getString(R.string.durec_fail_to_load));
        // Retry starts over: it refreshes subscribe state, drops all loaded videos and reloads
        // from page 1.
        emptyView.setOnRetryClickListener(new DuReTryView.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshSubscribeState();
                emptyView.showLoading();
                pageNumber = 1;
                videos.clear();
                loadNextPage();
            }
        });

        recyclerView = findViewById(R.id.channel_feed_recycle_view);
        recyclerView.addItemDecoration(new VideoItemSpacing(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Disables change animations, so the full rebinds from notifyDataSetChanged are not
        // cross-faded.
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) view
                        .getLayoutManager();
                int lastItem = manager.findLastVisibleItemPosition();
                int totalCount = manager.getItemCount();
                int lastCompleteItem = manager
                        .findLastCompletelyVisibleItemPosition();
                boolean isConnected = NetworkUtils
                        .isNetworkConnected(ChannelVideosActivity.this);
                // Prefetches when the last visible row is within four of the end while scrolling
                // down: with 10 items, row 6 is enough (6 >= 10 - 4).
                if (lastItem >= totalCount - 4 && dy > 0) {
                    if (!loading && isConnected) {
                        loadNextPage();
                    }
                }

                // The loading-more footer shows only when the last row is fully visible and a
                // request is in flight. lastCompleteItem > 0 keeps it hidden when the list has a
                // single row.
                if (lastCompleteItem > 0
                        && lastCompleteItem >= totalCount - 1) {
                    if (loading && isConnected) {
                        setLoadingMoreVisibility(View.VISIBLE);
                    } else {
                        setLoadingMoreVisibility(View.GONE);
                        if (!isConnected) {
                            ToastUtils.show(R.string.durec_network_error);
                        }
                    }
                } else {
                    setLoadingMoreVisibility(View.GONE);
                }
                // Nested scrolling is on only while the first row is visible, so the app bar
                // expands and collapses only with the list at its top.
                if (manager.findFirstVisibleItemPosition() == 0) {
                    if (!recyclerView.isNestedScrollingEnabled()) {
                        recyclerView.setNestedScrollingEnabled(true);
                    }
                } else {
                    if (recyclerView.isNestedScrollingEnabled()) {
                        recyclerView.setNestedScrollingEnabled(false);
                    }
                }
            }
        });

        adapter = new ChannelVideosAdapter();
        recyclerView.setAdapter(adapter);
        channelInfoView = findViewById(R.id.channel_info);
        // The channel card gets the same channelInfo instance that the subscribe code changes;
        // updateSubscription and updateDonateButton redraw it.
        channelInfoView.setChannelInfo(channelInfo);
        channelInfoView.setOnButtonClickListener(new ChannelInfoView.ChannelInfoListener() {
            @Override
            public void onSubscribeClick() {
                onSubscribeClicked();
            }

            @Override
            public void onDonateClick() {
                openDonatePage();
            }
        });
        appBarLayout = findViewById(R.id.channel_video_appbarLayout);
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
        // Starts the subscribe-status and YouTube lookups while the first page is still loading.
        refreshSubscribeState();
    }

    private void setLoadingMoreVisibility(int visibility) {
        // Skips the call when the view already has that visibility.
        if (loadingMoreView != null && loadingMoreView.getVisibility() != visibility) {
            loadingMoreView.setVisibility(visibility);
        }
    }

    private void startLoading() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showLoading();
        loadNextPage();
    }

    private void loadNextPage() {
        loading = true;
        // Page size is fixed at 10. The callbacks run through onVideosLoaded, which clears the
        // loading flag on both paths.
        ChannelVideosApi.loadHistory(pageNumber, 10, channelInfo.channelId, new ChannelVideosApi.HistoryCallback() {
            @Override
            public void onSuccess(List<LiveVideoInfo> videos) {
                // Increments even when the parsed list is null, which the parser returns for an
                // empty or malformed page.
                pageNumber++;
                onVideosLoaded(false, videos);
            }

            @Override
            public void onError(VolleyError error) {
                onVideosLoaded(true, null);
            }
        });
    }

    private void onVideosLoaded(boolean error, List<LiveVideoInfo> newVideos) {
        loading = false;
        if (newVideos != null && !newVideos.isEmpty()) {
            // Items equal to incoming ones are removed first, so a repeated video appears once, at
            // its newest position; equality is whatever LiveVideoInfo.equals defines.
            videos.removeAll(newVideos);
            videos.addAll(newVideos);
            adapter.notifyDataSetChanged();
        }
        // With no videos, the empty view shows a retry when the request failed and the empty tip
        // when it succeeded. With videos, a failure only shows a toast.
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            if (error) {
                emptyView.showRetry();
            } else {
                emptyView.showEmpty();
            }
        } else {
            emptyView.setVisibility(View.GONE);
            if (error) {
                ToastUtils.show(R.string.durec_network_error);
            }
        }
        // The channel card follows the latest request only, so a failed next page hides it even
        // when earlier pages are shown.
        channelInfoView.setVisibility(error ? View.GONE : View.VISIBLE);
        setLoadingMoreVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back:
                onBackPressed();
                break;
            case R.id.durec_subscribe_btn:
                onSubscribeClicked();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
        }
        // Cancels every request tagged by ChannelVideosApi, so no callback touches this activity's
        // views after destroy.
        ChannelVideosApi.cancelPendingRequests();
        DonateInfoFetcher.clearDonateInfo();
        unregisterLoginReceiver();
    }

    private void registerLoginReceiver() {
        // One receiver handles both login changes and subscribe-state changes broadcast by other
        // screens.
        IntentFilter intentFilter = new IntentFilter("action_youtube_login");
        intentFilter.addAction("action_subscribe_state_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, intentFilter);
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }
    //***************************** 订阅逻辑 ************************

    private void refreshSubscribeState() {
        // Runs two independent lookups; each one calls refreshViews when it finishes, in whichever
        // order they complete.
        fetchSubscribeStatus();
        fetchYoutubeChannelInfo();
    }

    private boolean isYoutubeLoggedIn() {
        return YouTubeLoginManager.getInstance(this)
                .isLoggedIn();
    }

    private void onSubscribeClicked() {
        // Offline, the click only shows a failure toast that matches the current state, either
        // unsubscribe or subscribe.
        if (!NetworkUtils.isNetworkConnected(DuRecorderApplication.getAppContext())) {
            if (channelInfo.subscribeState) {
                ToastUtils.showLong(R.string.durec_fail_to_cancel_subscribe);
            } else {
                ToastUtils.showLong(R.string.durec_fail_to_subscribe);
            }
            return;
        }
        final YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(getApplicationContext());
        if (!loginManager.isLoggedIn()) {
            // If not logged in, login runs first: onReset continues with toggleSubscription.
            // onCount reports a failure, and only codes 1001 and 1005 also show the need-to-log-in
            // toast.
            loginManager.setCallback(new CountCallback() {
                @Override
                public void onCount(int count) {
                    Logger.info("chvia", "添加删除订阅失败，登录失败");
                    if (count == 1001 || count == 1005) {
                        ToastUtils.showLong(R.string.durec_need_log_in_to_subscribe);
                    }
                    if (channelInfo.subscribeState) {
                        LiveReport.reportUnsubscribeFail();
                    } else {
                        LiveReport.reportSubscribeFail();
                    }
                }

                @Override
                public void onReset() {
                    toggleSubscription();
                }
            }).login(this);
        } else {
            toggleSubscription();
        }
    }

    private void toggleSubscription() {
        // subscribing stays true until refreshViews runs from a result callback. Meanwhile the
        // button is disabled and login broadcasts are ignored.
        subscribing = true;
        subscribeButton.setEnabled(false);
        if (channelInfo.subscribeState) {
            SubscribeManager.unsubscribe(channelInfo.channelId, new SubscribeManager.SubscribeCallback() {
                @Override
                public void onSubscribed(String channelId) {
                    // Unsubscribe succeeded: the count drops by one, and updateSubscribed(true)
                    // stores subscribeState = false.
                    channelInfo.subscribeCount -= 1;
                    updateSubscribed(true);
                    ToastUtils.showLong(R.string.durec_cancel_to_subscription_youtuber);
                    LiveReport.reportUnsubscribeSuccess();
                }

                @Override
                public void onResult(boolean subscribed) {
                    // Unsubscribe failed: updateSubscribed(false) puts subscribeState back to
                    // true.
                    updateSubscribed(false);
                    ToastUtils.showLong(R.string.durec_fail_to_cancel_subscribe);
                    LiveReport.reportUnsubscribeFail();
                }
            });
            LiveReport.reportUnsubscribe("streamer");
        } else {
            SubscribeManager.subscribe(channelInfo.channelId, new SubscribeManager.SubscribeCallback() {
                @Override
                public void onSubscribed(String channelId) {
                    channelInfo.subscribeCount += 1;
                    applySubscribeState(true, false);
                    ToastUtils.showLong(R.string.durec_success_to_subscribed_youtuber);
                    reportChannelEvent(channelInfo.channelId);
                    LiveReport.reportSubscribeSuccess();
                    LiveReport.reportSubscribeSuccessNew(null, channelInfo.channelId, "streamer", channelInfo.isStreamer());
                    EventReporter.reportPrimaryClick("0", channelInfo.channelId);
                }

                @Override
                public void onResult(boolean subscribed) {
                    // Subscribe failed: state returns to not subscribed, and isSelf takes the flag
                    // passed to onResult.
                    applySubscribeState(false, subscribed);
                    ToastUtils.showLong(R.string.durec_fail_to_subscribe);
                    LiveReport.reportSubscribeFail();
                }
            });
            LiveReport.reportSubscribe("streamer");
        }
    }

    /**
     * Sets subscribe state and isSelf together, then redraws both the button and the channel card.
     */
    private void applySubscribeState(boolean subscribed, boolean self) {
        channelInfo.subscribeState = subscribed;
        channelInfo.isSelf = self;
        refreshViews();
    }

    /**
     * The argument is inverted: true means an unsubscribe completed, so subscribeState becomes
     * false.
     */
    private void updateSubscribed(boolean subscribed) {
        channelInfo.subscribeState = !subscribed;
        refreshViews();
    }

    private void refreshViews() {
        // Clearing subscribing here re-enables handling of login broadcasts after any result.
        subscribing = false;
        updateSubscribeButton();
        channelInfoView.updateSubscription(channelInfo);
    }

    private void fetchSubscribeStatus() {
        SubscribeManager.checkOwnChannel(channelInfo.channelId, new SubscribeManager.CheckCallback() {
            @Override
            public void onResult(boolean subscribed) {
                // Counts as subscribed only while logged in. Donate info is requested only after a
                // successful check.
                channelInfo.subscribeState = isYoutubeLoggedIn() && subscribed;
                refreshViews();
                requestDonateInfo();
            }

            @Override
            public void onFailure() {
                // On failure, isSelf = true hides the subscribe button (see
                // updateSubscribeButton).
                channelInfo.subscribeState = false;
                channelInfo.isSelf = true;
                refreshViews();
            }
        });
    }

    private void fetchYoutubeChannelInfo() {
        // When live sending is off in YouTube settings, the subscriber count is hidden and no
        // network lookup runs.
        if (!YoutubeSettings.getInstance().isLiveVideoSendEnabled()) {
            channelInfo.subscribeHidden = true;
            refreshViews();
        } else {
            // The YouTube lookup blocks, so it runs on its own thread. Results are applied on the
            // UI thread, and a null result leaves channelInfo unchanged.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final YoutubeApiClient.ChannelInfo youtubeChannel = YoutubeApiClient.getChannelInfo(channelInfo.channelId);
                    if (youtubeChannel == null) {
                        return;
                    }
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A logout may have happened while the lookup ran, so subscribe state
                            // is cleared again here.
                            if (!isYoutubeLoggedIn()) {
                                channelInfo.subscribeState = false;
                            }
                            channelInfo.subscribeHidden = youtubeChannel.subscriberCountHidden;
                            channelInfo.subscribeCount = youtubeChannel.subscriberCount;
                            refreshViews();
                        }
                    });
                }
            });
            t.start();
        }
    }


    private void reportChannelEvent(String channelId) {
        // Sends the subscribe event with the live-chat token and ignores the response, so a
        // failure here does not affect the UI.
        String subToken = YoutubeSettings.getInstance().getLiveChatToken();
        ApiClient.getService(DonateApi.class)
                .subscribe(subToken, channelId).enqueue(ApiResponse.emptyCallback);
    }

    private boolean subscribing = false;

    /**
     * INVISIBLE rather than GONE for the channel itself, so the title bar keeps its layout. The
     * icon, background, text and colour follow subscribeState.
     */
    private void updateSubscribeButton() {
        if (channelInfo == null) {
            return;
        }
        ChannelInfo info = channelInfo;
        subscribeButton.setEnabled(true);
        if (info.isSelf) {
            subscribeButton.setVisibility(View.INVISIBLE);
        } else {
            subscribeButton.setVisibility(View.VISIBLE);
            subscribeButton.setEnabled(true);
            if (info.subscribeState) {
                subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.durec_live_detail_subscribe_del_icon, 0, 0, 0);
                subscribeButton.setBackgroundResource(R.drawable.durec_live_detail_subscribe_btn_bg);
                subscribeButton.setText(R.string.durec_common_subscribed);
                subscribeButton.setTextColor(0xFFFFFFFF);
            } else {
                subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.durec_live_detail_subscribe_add_icon_orange, 0, 0, 0);
                subscribeButton.setBackgroundResource(R.drawable.durec_live_detail_subscribe_unsubscribed_bg);
                subscribeButton.setText(R.string.durec_common_subscribe);
                subscribeButton.setTextColor(0xFFFF7E14);
            }
        }
    }

    private void openDonatePage() {
        // Relies on donateInfo having been filled by donateCallback before the donate button is
        // used.
        DonateWebActivity.launch(this, channelInfo.donateInfo.url, channelInfo.channelName, "打赏主播页");
        LiveReport.reportDonateWatchClick("streamer");
    }

    private void requestDonateInfo() {
        DonateInfoFetcher.fetchDonateInfo(channelInfo.channelId, donateCallback);
    }

    @Override
    public String getActivityAlias() {
        return "主播历史直播页";
    }

    /**
     * Reads the activity's videos list directly; every row is a VideoFeedViewHolder with the
     * avatar turned off.
     */
    class ChannelVideosAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // setSource(0) is passed as given.
            return VideoFeedViewHolder.create(parent).setAvatarEnabled(false).setSource(0);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((VideoFeedViewHolder) holder).bind(videos.get(position), position);
        }

        @Override
        public int getItemCount() {
            // Size tracks the shared list, so notifyDataSetChanged after a merge is enough to show
            // new rows.
            return videos.size();
        }
    }


    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_youtube_login".equals(action)) {
                // Login broadcasts that arrive during a subscribe or unsubscribe are dropped, so
                // the pending result callback decides the final state.
                if (subscribing) {
                    return;
                }
                // On login the state is fetched again. On logout it is reset locally without a
                // request, which shows the button again as not subscribed.
                if (intent.getBooleanExtra("extra_youtube_login", false)) {
                    fetchSubscribeStatus();
                    fetchYoutubeChannelInfo();
                } else {
                    channelInfo.isSelf = false;
                    channelInfo.subscribeState = false;
                    updateSubscribeButton();
                    channelInfoView.updateSubscription(channelInfo);
                }
            } else if (TextUtils.equals(action, "action_subscribe_state_change")) {
                boolean subscribed = intent.getBooleanExtra("extra_subscribe_state", false);
                String channelId = intent.getStringExtra("extra_channel_id");
                // Only broadcasts for this channel apply. The count changes only when the state
                // actually flips, so an echo of this screen's own change (state already matching)
                // is not counted twice.
                if (TextUtils.equals(channelId, channelInfo.channelId)) {
                    if (subscribed) {
                        if (!channelInfo.subscribeState) {
                            channelInfo.subscribeCount += 1;
                        }
                        applySubscribeState(true, false);
                    } else {
                        if (channelInfo.subscribeState) {
                            channelInfo.subscribeCount -= 1;
                        }
                        updateSubscribed(true);
                    }
                }
            }
        }
    };

    //==================== 打赏相关 ================

    private DonateInfoFetcher.DonateInfoCallback donateCallback = new DonateInfoFetcher.DonateInfoCallback() {
        @Override
        public void onSuccess(DonateInfo info) {
            // Stored on channelInfo for openDonatePage, and the card's donate button is updated
            // from it.
            channelInfo.donateInfo = info;
            channelInfoView.updateDonateButton(info);
        }

        @Override
        public void onError(VolleyError error) {
            // Errors are only logged; the donate button keeps its previous state.
            Logger.info("chvia", "get donate info error " + error);
        }
    };

}
