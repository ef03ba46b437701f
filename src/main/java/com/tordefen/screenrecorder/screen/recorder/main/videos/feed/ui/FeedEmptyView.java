/*
 * Stacks a loading indicator, an empty-state view and a retry view in one frame inflated from a
 * layout, and switches between them so that exactly one is visible after each show call. Callers
 * set the empty message, the icon and the retry title, then call showLoading, showEmpty or
 * showRetry as their data state changes. Retry taps are forwarded to whichever listener was
 * registered most recently.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.playup.R;
import com.tordefen.screenrecorder.screen.recorder.ui.DuEmptyView;
import com.tordefen.screenrecorder.screen.recorder.ui.DuReTryView;

public class FeedEmptyView extends FrameLayout {
    private View loadingView;
    private DuEmptyView emptyView;
    private DuReTryView retryView;
    private DuReTryView.RefreshListener retryClickListener;

    public FeedEmptyView(Context context) {
        this(context, null);
    }

    public FeedEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.durec_feed_empty_view, this);
        loadingView = findViewById(com.tordefen.screenrecorder.editor.R.id.loading_view);
        emptyView = findViewById(com.tordefen.screenrecorder.editor.R.id.empty_view);
        retryView = findViewById(com.tordefen.screenrecorder.editor.R.id.try_view);
        // The retry view's listener is attached once here and reads retryClickListener only at tap
        // time, so setOnRetryClickListener may be called before or after inflation, and a null
        // listener simply ignores taps.
        retryView.setOnRefreshClickListener(new DuReTryView.RefreshListener() {
            @Override
            public void onRefresh() {
                if (retryClickListener != null) {
                    retryClickListener.onRefresh();
                }
            }
        });
    }

    public void setEmptyTip(int message) {
        emptyView.setMessage(message);
    }

    public void setEmptyIcon(int icon) {
        emptyView.setIcon(icon);
    }

    public void setRetryMsg(String retryMsg) {
        retryView.setTitle(retryMsg);
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
        retryView.setVisibility(GONE);
    }

    public void showRetry() {
        loadingView.setVisibility(GONE);
        emptyView.setVisibility(GONE);
        retryView.setVisibility(VISIBLE);
    }

    public void showEmpty() {
        loadingView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
        retryView.setVisibility(GONE);
    }

    /**
     * Replaces any earlier listener; passing null stops retry taps from reaching any caller.
     */
    public void setOnRetryClickListener(DuReTryView.RefreshListener listener) {
        retryClickListener = listener;
    }
}
