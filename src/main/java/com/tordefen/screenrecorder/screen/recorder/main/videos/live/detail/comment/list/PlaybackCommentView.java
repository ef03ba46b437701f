/*
 * Shows the comment list of one video, with paging, reply threads, posting and deleting, on top of
 * CommentFetcher's asynchronous calls. The comments list holds every loaded entry in display
 * order. visibleComments, the list the adapter draws, is rebuilt from it with a header first and
 * collapsed replies left out, so every change to comments is followed by a rebuild and an adapter
 * notify. reload starts a fresh load, the scroll listener requests further pages through
 * nextPageToken, and fetch results pick a layout through setViewState. send posts either a
 * top-level comment or a reply to the target chosen from the adapter, and reports to the host
 * through PlaybackCommentCallback.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.ui.DuEmptyView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaybackCommentView extends FrameLayout {
    private Context context;
    private String videoId;
    /**
     * True while a page request is running. It stops the scroll listener from starting a second
     * request and decides whether the load-more footer may show.
     */
    private boolean loadingMore;
    /**
     * Set by the first success or forbidden answer and not cleared by reload; send refuses to post
     * until it is true.
     */
    private boolean loaded;

    private RecyclerView commentList;
    View loadingView;
    private View loadMoreView;
    private DuEmptyView emptyView;
    private View retryView;
    private View refreshView;

    CommentAdapter adapter;
    PlaybackCommentCallback callback;

    /**
     * Id of the comment chosen as reply target. When it is null or empty, send posts a top-level
     * comment.
     */
    String pendingReplyId;
    /**
     * Token for the next page as returned by the fetcher. It is null before the first page, and an
     * empty value stops further paging.
     */
    private String nextPageToken;

    List<PlaybackComment> comments = new ArrayList<>();
    /**
     * This same list object is handed to the adapter once and afterwards only cleared and refilled
     * in place, so it must not be reassigned.
     */
    private List<PlaybackComment> visibleComments = new ArrayList<>();
    private boolean repliesDisabled;

    public PlaybackCommentView(@NonNull Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.durec_live_detail_playback_comment_layout, this);
        commentList = findViewById(R.id.playback_comment_recycle_view);
        commentList.setLayoutManager(new LinearLayoutManager(context));
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int lastVisibleItem = manager.findLastVisibleItemPosition();
                int totalItemCount = manager.getItemCount();
                int lastCompletionVisibleItem = manager.findLastCompletelyVisibleItemPosition();

                // Starts the next page when the last visible row is one of the final two and the
                // user scrolls down. Example: with 20 rows, seeing position 18 while dy > 0
                // triggers a fetch. It does not when a request is already running, no token
                // remains, or there is no network.
                if (lastVisibleItem >= totalItemCount - 2 && dy > 0) {
                    if (!loadingMore && !TextUtils.isEmpty(nextPageToken) && NetworkUtils.isNetworkConnected(context)) {
                        fetchComments(videoId);
                    }
                }

                // The footer shows only while a page request runs and the last row is fully in
                // view; every other scroll step hides it.
                boolean lastVisible = lastCompletionVisibleItem >= totalItemCount - 1;
                if (lastVisible && loadingMore && !TextUtils.isEmpty(nextPageToken) && NetworkUtils.isNetworkConnected(context)) {
                    setLoadMoreViewVisibility(VISIBLE);
                } else {
                    setLoadMoreViewVisibility(GONE);
                }
            }
        });

        loadMoreView = findViewById(R.id.playback_comment_loading_more_view);
        loadingView = findViewById(R.id.playback_comment_loading_view);
        emptyView = findViewById(R.id.playback_comment_empty_view);
        emptyView.setIcon(R.drawable.durec_live_no_comment_icon);
        emptyView.setMessage(R.string.durec_be_the_first_comment);
        retryView = findViewById(R.id.playback_comment_retry_view);
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh repeats the load for the video last passed to reload.
                reload(videoId);
            }
        });
    }

    /* Load comments of the given video */
    public void reload(@NonNull String videoId) {
        this.videoId = videoId;
        // Clearing the entries and the token makes fetchComments ask for the first page.
        comments.clear();
        nextPageToken = null;
        setViewState(PlaybackCommentState.LOADING);
        fetchComments(videoId);
    }

    private void fetchComments(@NonNull String videoId) {
        // Set before the request starts, so scroll events during the request cannot start another
        // page.
        loadingMore = true;
        CommentFetcher.loadComments(videoId, nextPageToken, new CommentFetcher.CommentsCallback() {
            @Override
            public void onSuccess(List<PlaybackComment> playbackComments, String token) {
                loaded = true;
                loadingMore = false;
                nextPageToken = token;
                // Pages are appended in arrival order. refreshAdapter then rebuilds the visible
                // list, creating the adapter on the first page.
                comments.addAll(playbackComments);
                refreshAdapter();
                // An empty result shows the empty view while the list, which still holds the
                // header entry, stays visible.
                if (comments.isEmpty()) {
                    setViewState(PlaybackCommentState.HALF_EMPTY);
                } else {
                    setViewState(PlaybackCommentState.NORMAL);
                }
                LiveReport.reportPageLoadSuccess();
            }

            @Override
            public void onForbidden(String msg) {
                // A forbidden answer still counts as loaded, so send stays allowed. The list is
                // emptied and the empty view shows the no-comments message.
                loaded = true;
                loadingMore = false;
                if (callback != null) {
                    callback.onLoadFailed();
                }
                comments.clear();
                refreshAdapter();
                setViewState(PlaybackCommentState.FORBID);
                LiveReport.reportPageLoadFail(msg);
            }

            @Override
            public void onError(String msg) {
                // An error keeps pages already shown and only switches to the retry layout when
                // nothing is loaded. loaded and nextPageToken are left unchanged, so a later
                // scroll can ask for the same page again.
                loadingMore = false;
                if (comments.isEmpty()) {
                    setViewState(PlaybackCommentState.RETRY);
                }
                LiveReport.reportPageLoadFail(msg);
            }
        });
    }

    private CommentAdapter.CommentItemListener replyListener = new CommentAdapter.CommentItemListener() {
        @Override
        public void loadMoreReplies(final PlaybackComment comment, int pos) {
            // -1 is RecyclerView's no-position value, so nothing is requested for a row that is no
            // longer in the list.
            if (pos == -1) {
                return;
            }

            // The flag is set and the row redrawn before the request. The request uses the
            // comment's parentId, the top-level comment whose replies are wanted.
            comment.setLoadingReplies(true);
            adapter.notifyItemChanged(pos);
            loadReplies(comment);
        }

        private void loadReplies(final PlaybackComment comment) {
            CommentFetcher.loadReplies(comment.getParentId(), new CommentFetcher.RepliesCallback() {
                @Override
                public void onSuccess(List<PlaybackComment> playbackComments) {
                    // Fresh replies replace old ones: the placeholder and earlier replies of the
                    // parent are removed, then the new list goes right after the parent. If the
                    // parent is not found, index stays 0 and the replies go to the top.
                    removeLoadingPlaceholder(comment.getParentId());
                    removeRepliesOf(comment.getParentId());
                    int index = 0;
                    for (int i = 0; i < comments.size(); i++) {
                        PlaybackComment candidate = comments.get(i);
                        if (candidate.getType() == 1 && TextUtils.equals(candidate.getId(), comment.getParentId())) {
                            index = i + 1;
                            break;
                        }
                    }
                    comments.addAll(index, playbackComments);
                    rebuildVisibleList();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(String msg) {
                    showExistingReplies(comment);
                }
            });
        }

        private void removeRepliesOf(String id) {
            List<PlaybackComment> oldReplies = new ArrayList<>();
            for (PlaybackComment comment : comments) {
                if (comment.getType() == 3 && TextUtils.equals(id, comment.getParentId())) {
                    oldReplies.add(comment);
                }
            }
            comments.removeAll(oldReplies);
        }

        // Drops the type 2 placeholder of the parent and sets the parent's isLookUpExist to false,
        // so findInsertIndex then puts new replies directly after it. If several placeholders
        // match, only the last one found is removed.
        private void removeLoadingPlaceholder(String parentId) {
            PlaybackComment loadingHolder = null;
            for (PlaybackComment comment : comments) {
                if (comment.getType() == 2 && TextUtils.equals(comment.getParentId(), parentId)) {
                    loadingHolder = comment;
                }
                if(comment.getType() == 1 && TextUtils.equals(comment.getId(), parentId)) {
                    comment.setLookUpExist(false);
                }
            }
            if (loadingHolder != null) {
                comments.remove(loadingHolder);
            }
        }

        private void markRepliesExpanded(String parentId) {
            for (PlaybackComment comment : comments) {
                if (comment.getType() == 3 && TextUtils.equals(comment.getParentId(), parentId)) {
                    comment.setExpanded(true);
                }
            }
        }

        // Fallback after a failed reply fetch: the placeholder goes away and the replies already
        // held are marked expanded, so the thread still opens.
        private void showExistingReplies(PlaybackComment comment) {
            removeLoadingPlaceholder(comment.getParentId());
            markRepliesExpanded(comment.getParentId());
            rebuildVisibleList();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onReply(String id, String authorName) {
            setPendingReply(id, authorName);
        }

        // The id stays set until a reply is posted or clearPendingReply runs; until then send
        // routes text to postReply.
        private void setPendingReply(String rootId, String name) {
            pendingReplyId = rootId;
            if (callback != null) {
                // The author name is handed to the host through onReplyTo.
                callback.onReplyTo(name);
            }
        }

        @Override
        public void onDelete(PlaybackComment comment) {
            deleteComment(comment);
        }

        private void deleteComment(PlaybackComment comment) {
            // The loading overlay stays up until the fetcher answers, and both outcomes hide it.
            loadingView.setVisibility(VISIBLE);
            CommentFetcher.deleteComment(comment, new CommentFetcher.CommentActionCallback() {
                @Override
                public void onSuccess(PlaybackComment comment) {
                    // Removes the object the fetcher returns, not the one passed in.
                    removeComment(comment);
                    ToastUtils.showLong(R.string.durec_comment_delete);
                    loadingView.setVisibility(GONE);
                }

                @Override
                public void onFailure() {
                    ToastUtils.showLong(R.string.durec_fail_to_delete_comment);
                    loadingView.setVisibility(GONE);
                }
            });
        }

        final void removeComment(PlaybackComment comment) {
            if (comment != null) {
                // Deleting a top-level comment also removes its placeholder and replies; deleting
                // a reply removes only that entry. PlaybackComment does not override equals, so
                // removal matches entries by object identity.
                if (comment.getType() == 1) {
                    List<PlaybackComment> toRemove = new ArrayList<>();
                    toRemove.add(comment);
                    for (PlaybackComment child : comments) {
                        if ((child.getType() == 2 || child.getType() == 3)
                                && TextUtils.equals(comment.getId(), child.getParentId())) {
                            toRemove.add(child);
                        }
                    }
                    comments.removeAll(toRemove);
                } else if (comment.getType() == 3) {
                    comments.remove(comment);
                }
                rebuildVisibleList();
                adapter.notifyDataSetChanged();
                // Removing the last entry switches to the empty view.
                if (comments.size() == 0) {
                    setViewState(PlaybackCommentState.HALF_EMPTY);
                }
            }
        }

        @Override
        public void hideLoading() {
            // Reaching NORMAL also hides the empty and retry views and shows the list.
            setViewState(PlaybackCommentState.NORMAL);
        }

        @Override
        public void showLoading() {
            loadingView.setVisibility(VISIBLE);
        }
    };

    private void refreshAdapter() {
        // The adapter is created once, on the first refresh; a disable requested earlier through
        // disableReplies is applied here, as there was no adapter then.
        if (adapter == null) {
            adapter = new CommentAdapter(context, visibleComments);
            adapter.setListener(replyListener);
            if (repliesDisabled) {
                adapter.disable();
            }
            commentList.setAdapter(adapter);
        }
        // Rebuilding on every call keeps the visible list in step with comments after pages, posts
        // and deletes.
        rebuildVisibleList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies comments into visibleComments, skipping type 3 replies not yet expanded, then puts a
     * fresh header at position 0. Example: [A(1), r1(3, collapsed), r2(3, expanded)] becomes
     * [header, A, r2].
     */
    final void rebuildVisibleList() {
        visibleComments.clear();
        for (PlaybackComment comment : comments) {
            if (!(comment.getType() == 3 && !comment.isExpanded())) {
                visibleComments.add(comment);
            }
        }
        addHeaderItem();
    }

    private void addHeaderItem() {
        PlaybackComment comment = new PlaybackComment();
        comment.setType(0);
        visibleComments.add(0, comment);
    }

    private void setLoadMoreViewVisibility(int visibility) {
        // Only touches the view when its visibility actually changes, since onScrolled calls this
        // on every scroll step.
        if (loadMoreView != null && loadMoreView.getVisibility() != visibility) {
            loadMoreView.setVisibility(visibility);
        }
    }

    private void setViewState(PlaybackCommentState state) {
        loadingView.setVisibility(state == PlaybackCommentState.LOADING ? VISIBLE : GONE);
        commentList.setVisibility(state == PlaybackCommentState.NORMAL
                || state == PlaybackCommentState.HALF_EMPTY ? VISIBLE : GONE);
        emptyView.setVisibility(state == PlaybackCommentState.HALF_EMPTY
                || state == PlaybackCommentState.FORBID ? VISIBLE : GONE);
        retryView.setVisibility(state == PlaybackCommentState.RETRY ? VISIBLE : GONE);
        // HALF_EMPTY invites a first comment unless replies are disabled. FORBID always shows the
        // no-comments message.
        if (state == PlaybackCommentState.HALF_EMPTY) {
            if (repliesDisabled) {
                emptyView.setMessage(R.string.durec_no_comments);
            } else {
                emptyView.setMessage(R.string.durec_be_the_first_comment);
            }
        } else if (state == PlaybackCommentState.FORBID) {
            emptyView.setMessage(R.string.durec_no_comments);
        }
    }

    /* Add new reply */
    private void postReply(String id, String text) {
        CommentFetcher.insertReply(id, text, new CommentFetcher.CommentActionCallback() {
            @Override
            public void onSuccess(PlaybackComment comment) {
                // Clearing the target after success makes the next send a top-level comment again.
                // On failure it stays set, so the same reply can be sent again.
                pendingReplyId = "";
                addReply(comment);
                if (callback != null) {
                    callback.onReplyAdded();
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onReplyFailed();
                }
            }
        });
    }

    private void postComment(String id, String text) {
        CommentFetcher.insertComment(id, text, new CommentFetcher.CommentActionCallback() {
            @Override
            public void onSuccess(PlaybackComment comment) {
                // A new top-level comment also goes through addReply, where findInsertIndex places
                // it at index 0, above all others.
                addReply(comment);
                if (callback != null) {
                    callback.onReplyAdded();
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onReplyFailed();
                }
            }
        });
    }

    /**
     * Inserts a posted entry into comments, refreshes the adapter and scrolls to the entry. When
     * the list was empty the view switches to NORMAL and the entry goes to index 0.
     */
    public void addReply(PlaybackComment replyDetail) {
        if (replyDetail == null) {
            return;
        }

        if (comments.isEmpty()) {
            setViewState(PlaybackCommentState.NORMAL);
        }
        int targetIndex = 0;
        if (!comments.isEmpty()) {
            targetIndex = findInsertIndex(replyDetail);
        }
        // -1 means a reply whose parent is not in the list; the reply is dropped and the list left
        // unchanged.
        if (targetIndex != -1) {
            comments.add(targetIndex, replyDetail);
            refreshAdapter();
            // The position is looked up in visibleComments, which starts with the header, so it is
            // one more than targetIndex. A collapsed reply is not found there, so no scroll
            // happens.
            int position = visibleComments.indexOf(replyDetail);
            if (position != -1) {
                commentList.scrollToPosition(position);
            }
        }
    }

    /**
     * Any entry other than a reply goes to index 0. For a reply, the walk stops at the first
     * match: either an existing reply of the same parent, which the new one goes in front of, or
     * the parent itself. Example: parent P at index 0 with isLookUpExist false gives 1; with it
     * true gives 2, leaving the entry after P ahead of the new reply.
     */
    private int findInsertIndex(PlaybackComment reply) {
        if (reply.getType() == 3) {
            for (int pos = 0; pos < comments.size(); pos++) {
                PlaybackComment candidate = comments.get(pos);
                if (candidate.getType() == 3) {
                    if (TextUtils.equals(candidate.getParentId(), reply.getParentId())) {
                        return pos;
                    }
                } else {
                    if (candidate.getType() == 1
                            && TextUtils.equals(candidate.getId(), reply.getParentId())) {
                        if (!candidate.isLookUpExist()) {
                            return pos + 1;
                        } else {
                            return pos + 2;
                        }
                    }
                }
            }
        } else {
            return 0;
        }
        return -1;
    }

    public void send(String text) {
        // Until the first page has answered, sending is refused and the host gets onReplyFailed.
        if (!loaded) {
            if (callback != null) {
                callback.onReplyFailed();
            }
            return;
        }

        if (TextUtils.isEmpty(pendingReplyId)) {
            postComment(videoId, text);
        } else {
            postReply(pendingReplyId, text);
        }
    }

    /* 清除未完成的回复信息*/
    public boolean clearPendingReply() {
        // Returns true only when a reply target was set and has now been cleared.
        boolean clearResult = false;
        if (!TextUtils.isEmpty(pendingReplyId)) {
            pendingReplyId = "";
            clearResult = true;
        }
        return clearResult;
    }

    /* 屏蔽回复按钮 */
    public void disableReplies() {
        // The flag is also read when refreshAdapter creates an adapter later, and by setViewState
        // for the empty-view message.
        repliesDisabled = true;
        if (adapter != null) {
            adapter.disable();
        }
    }

    public void setOnPlaybackCommentCallback(PlaybackCommentCallback callback) {
        this.callback = callback;
    }

    enum PlaybackCommentState {
        LOADING,
        NORMAL,
        FORBID,
        HALF_EMPTY,
        RETRY
    }

    /**
     * onReplyTo passes the name of the chosen reply target. onReplyAdded and onReplyFailed answer
     * send, and onLoadFailed is called only when a fetch is forbidden.
     */
    public interface PlaybackCommentCallback {
        void onReplyAdded();
        void onReplyTo(String name);
        void onReplyFailed();
        void onLoadFailed();
    }
}
