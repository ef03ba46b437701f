/*
 * Wraps the YouTube Data API calls for a video's comments: listing threads, loading one thread's
 * replies, posting a comment or a reply, and deleting. Each public method starts its own thread
 * for the blocking call, turns API models into PlaybackComment rows and posts the result callback
 * to the UI thread. Listing flattens threads into the order the adapter shows: a top comment (type
 * 1), an optional look-up row (type 2), then that thread's replies (type 3). Only IOException is
 * caught, so any other exception ends the worker thread without a callback.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentListResponse;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.client.util.ArrayMap;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.CommentThreadReplies;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeApiClient;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommentFetcher {

    /**
     * Callbacks run on the UI thread; pageToken is the token for the next page.
     */
    public interface CommentsCallback {
        void onSuccess(List<PlaybackComment> commentInfos, String pageToken);

        void onForbidden(String message);

        void onError(String message);
    }

    /**
     * Each call runs on a new thread, and nothing here orders or cancels calls, so two loads can
     * finish in either order.
     */
    public static void loadComments(final String videoId, final String pageToken, final CommentsCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommentThreadListResponse response;
                    // Final so the UI-thread runnables below can capture it.
                    final List<PlaybackComment> commentInfos;
                    Logger.info("cmmer", "getComments video:" + videoId + " pageToken:" + pageToken);
                    response = YoutubeApiClient.listCommentThreads(videoId, pageToken);
                    // A null response or null item list is raised as IOException, so it reaches
                    // the same error path as a failed request.
                    if (response == null) {
                        throw new IOException("getComments, response is null.");
                    }
                    final List<CommentThread> videoComments = response.getItems();
                    if (videoComments == null) {
                        throw new IOException("getComments, videoComments is null.");
                    }
                    commentInfos = new ArrayList<>();
                    // An empty page reports success with no rows and a null next token.
                    if (videoComments.isEmpty()) {
                        Logger.info("cmmer", "There is no video comments.");
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(commentInfos, null);
                            }
                        });
                        return;
                    }

                    Logger.info("cmmer", "\n================== Returned Video Comments ==================\n");
                    for (CommentThread videoComment : videoComments) {
                        PlaybackComment commentInfo;
                        CommentThreadSnippet snippet = videoComment.getSnippet();
                        // A thread missing its snippet, top comment or the comment's snippet is
                        // skipped, and the rest of the page still loads.
                        if (snippet == null) {
                            continue;
                        }
                        Comment topComment = snippet.getTopLevelComment();
                        if (topComment == null) {
                            continue;
                        }
                        CommentSnippet commentSnippet = topComment.getSnippet();
                        if (commentSnippet == null) {
                            continue;
                        }
                        commentInfo = new PlaybackComment();
                        // The top row takes the thread id; the adapter replies to a type-1 row
                        // with this id, and the look-up row below uses it as parent.
                        commentInfo.setId(videoComment.getId());
                        commentInfo.setAuthorDisplayName(commentSnippet.getAuthorDisplayName());
                        commentInfo.setAuthorProfileImageUrl(commentSnippet.getAuthorProfileImageUrl());
                        // The author channel id comes back as a map and its first value is taken
                        // as the id; with no entries no id is set.
                        ArrayMap arrayMap = (ArrayMap) commentSnippet.getAuthorChannelId();
                        if (arrayMap != null && arrayMap.size() > 0) {
                            commentInfo.setAuthorChannelId(String.valueOf(arrayMap.getValue(0)));
                        }
                        commentInfo.setTextDisplay(commentSnippet.getTextDisplay());
                        // Stored as the DateTime's epoch milliseconds.
                        commentInfo.setPublishedAt(commentSnippet.getPublishedAt().getValue());
                        // 1: top-level comment
                        commentInfo.setType(1);
                        commentInfos.add(commentInfo);
                        Logger.info("cmmer", "commentInfo:" + commentInfo);

                        // A thread without embedded replies adds only its top row and leaves the
                        // reply count untouched.
                        final CommentThreadReplies replies = videoComment.getReplies();
                        if (replies == null) {
                            continue;
                        }
                        final List<Comment> videoReplies = replies.getComments();
                        if (videoReplies == null || videoReplies.isEmpty()) {
                            continue;
                        }
                        // The count is the number of replies embedded in this thread response, not
                        // a separate total.
                        final int replyCount = videoReplies.size();
                        commentInfo.setTotalReplyCount(replyCount);
                        // more than two replies: add a "look up" row
                        if (replyCount > 2) {
                            // Added before the replies, so it sits right under the top comment.
                            // Example: 5 embedded replies give rows top, look-up, then the 5
                            // replies; 2 replies give top and the 2 replies with no look-up.
                            PlaybackComment lookUpInfo = new PlaybackComment();
                            lookUpInfo.setParentId(videoComment.getId());
                            lookUpInfo.setTotalReplyCount(replyCount);
                            lookUpInfo.setType(2);
                            commentInfos.add(lookUpInfo);
                            commentInfo.setLookUpExist(true);
                        }

                        for (int i = 0; i < videoReplies.size(); i++) {
                            Comment reply = videoReplies.get(i);
                            if (reply == null) {
                                continue;
                            }
                            // Unlike the top comment, the reply snippet is used without a null
                            // check.
                            CommentSnippet replySnippet = reply.getSnippet();
                            final PlaybackComment replyInfo = new PlaybackComment();
                            replyInfo.setId(reply.getId());
                            replyInfo.setAuthorDisplayName(replySnippet.getAuthorDisplayName());
                            replyInfo.setAuthorProfileImageUrl(replySnippet.getAuthorProfileImageUrl());
                            ArrayMap replyArrayMap = (ArrayMap) replySnippet.getAuthorChannelId();
                            if (replyArrayMap != null && replyArrayMap.size() > 0) {
                                replyInfo.setAuthorChannelId(String.valueOf(replyArrayMap.getValue(0)));
                            }
                            replyInfo.setTextDisplay(replySnippet.getTextDisplay());
                            replyInfo.setPublishedAt(replySnippet.getPublishedAt().getValue());
                            // The parent id ties the reply to its thread; the adapter replies to a
                            // type-3 row under this id.
                            replyInfo.setParentId(replySnippet.getParentId());
                            // 3: reply
                            replyInfo.setType(3);
                            // Example: with 4 replies, indices 0 and 1 are marked expanded and 2
                            // and 3 are not.
                            replyInfo.setExpanded(i < 2);
                            commentInfos.add(replyInfo);
                            Logger.info("cmmer", "replyInfo:" + replyInfo);
                        }
                    }
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The next page token is passed on exactly as the response gives it.
                            callback.onSuccess(commentInfos, response.getNextPageToken());
                        }
                    });
                } catch (IOException e) {
                    final String message = e.getMessage();
                    Logger.info("cmmer", "getComments error:" + message);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a message containing the text "code" : 403 goes to onForbidden;
                            // any other message, or a null one, goes to onError.
                            if (message != null && message.contains("\"code\" : 403")) {
                                callback.onForbidden(message);
                            } else {
                                callback.onError(message);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Results of loadReplies, delivered on the UI thread.
     */
    public interface RepliesCallback {
        void onSuccess(List<PlaybackComment> replies);

        void onError(String message);
    }

    /**
     * Fetches the replies of one thread by its parent id, for the look-up row.
     */
    public static void loadReplies(final String parentId, final RepliesCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommentListResponse response = YoutubeApiClient.listComments(parentId);
                    if (response == null) {
                        throw new IOException("getReplies, response is null.");
                    }
                    final List<Comment> replies = response.getItems();
                    // Unlike listing, no replies counts as an error, so the caller gets onError
                    // rather than an empty success.
                    if (replies == null || replies.isEmpty()) {
                        throw new IOException("getReplies, replies is null.");
                    }

                    final List<PlaybackComment> replyInfos = new ArrayList<>();
                    for (int i = 0; i < replies.size(); i++) {
                        Comment reply = replies.get(i);
                        if (reply == null) {
                            continue;
                        }
                        CommentSnippet replySnippet = reply.getSnippet();
                        // Builds the same type-3 row as listing, copying fields in the same way.
                        final PlaybackComment replyInfo = new PlaybackComment();
                        replyInfo.setId(reply.getId());
                        replyInfo.setAuthorDisplayName(replySnippet.getAuthorDisplayName());
                        replyInfo.setAuthorProfileImageUrl(replySnippet.getAuthorProfileImageUrl());
                        ArrayMap replyArrayMap = (ArrayMap) replySnippet.getAuthorChannelId();
                        if (replyArrayMap != null && replyArrayMap.size() > 0) {
                            replyInfo.setAuthorChannelId(String.valueOf(replyArrayMap.getValue(0)));
                        }
                        replyInfo.setTextDisplay(replySnippet.getTextDisplay());
                        replyInfo.setPublishedAt(replySnippet.getPublishedAt().getValue());
                        replyInfo.setParentId(replySnippet.getParentId());
                        replyInfo.setType(3);
                        // Every reply loaded here is marked expanded, unlike listing where only
                        // the first two are.
                        replyInfo.setExpanded(true);
                        replyInfos.add(replyInfo);
                        Logger.info("cmmer", "getReplies:" + replyInfo);
                    }

                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(replyInfos);
                        }
                    });
                } catch (IOException e) {
                    Logger.info("cmmer", "getReplies error:" + e.getMessage());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Result of a post or delete, delivered on the UI thread; failure carries no message, which is
     * only logged.
     */
    public interface CommentActionCallback {
        void onSuccess(PlaybackComment commentInfo);

        void onFailure();
    }

    /**
     * Posts text as a reply under parentId and returns the created reply as an expanded type-3 row
     * built from the API's response.
     */
    public static void insertReply(final String parentId, final String text, final CommentActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("cmmer", "insertReply parentId:" + parentId + " text:" + text);
                    Comment replySnippet = YouTubeApi.replyToComment(parentId, text);
                    // A null reply or snippet is raised as IOException and ends in onFailure.
                    if (replySnippet == null) {
                        throw new IOException("insertReply, replySnippet is null");
                    }
                    CommentSnippet commentSnippet = replySnippet.getSnippet();
                    if (commentSnippet == null) {
                        throw new IOException("insertReply commentSnippet is null");
                    }
                    final PlaybackComment commentInfo = new PlaybackComment();
                    commentInfo.setId(replySnippet.getId());
                    commentInfo.setAuthorDisplayName(commentSnippet.getAuthorDisplayName());
                    commentInfo.setAuthorProfileImageUrl(commentSnippet.getAuthorProfileImageUrl());
                    ArrayMap arrayMap = (ArrayMap) commentSnippet.getAuthorChannelId();
                    if (arrayMap != null && arrayMap.size() > 0) {
                        commentInfo.setAuthorChannelId(String.valueOf(arrayMap.getValue(0)));
                    }
                    commentInfo.setTextDisplay(commentSnippet.getTextDisplay());
                    commentInfo.setPublishedAt(commentSnippet.getPublishedAt().getValue());
                    // The parent id comes from the response snippet, not from the parentId
                    // argument.
                    commentInfo.setParentId(commentSnippet.getParentId());
                    commentInfo.setType(3);
                    commentInfo.setExpanded(true);
                    Logger.info("cmmer", "insertReply:" + commentInfo);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(commentInfo);
                        }
                    });
                } catch (IOException e) {
                    Logger.info("cmmer", "insertReply error:" + e.getMessage());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts text as a new top-level comment and returns it as a type-1 row; no reply count or
     * look-up flag is set on it.
     */
    public static void insertComment(final String videoId, final String text, final CommentActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("cmmer", "insertComment videoId:" + videoId + " text:" + text);
                    Comment commentSnippet = YouTubeApi.postCommentThread(videoId, text);
                    if (commentSnippet == null) {
                        throw new IOException("insertComment comment is null");
                    }
                    // A null comment or snippet is raised as IOException and ends in onFailure.
                    CommentSnippet snippet = commentSnippet.getSnippet();
                    if (snippet == null) {
                        throw new IOException("insertComment commentSnippet is null");
                    }
                    final PlaybackComment commentInfo = new PlaybackComment();
                    // This id comes from the returned Comment, while listing gives top rows the
                    // thread id.
                    commentInfo.setId(commentSnippet.getId());
                    commentInfo.setAuthorDisplayName(snippet.getAuthorDisplayName());
                    commentInfo.setAuthorProfileImageUrl(snippet.getAuthorProfileImageUrl());
                    ArrayMap arrayMap = (ArrayMap) snippet.getAuthorChannelId();
                    if (arrayMap != null && arrayMap.size() > 0) {
                        commentInfo.setAuthorChannelId(String.valueOf(arrayMap.getValue(0)));
                    }
                    commentInfo.setTextDisplay(snippet.getTextDisplay());
                    commentInfo.setPublishedAt(snippet.getPublishedAt().getValue());
                    commentInfo.setType(1);
                    Logger.info("cmmer", "insertComment:" + commentInfo);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(commentInfo);
                        }
                    });
                } catch (IOException e) {
                    Logger.info("cmmer", "insertComment error:" + e.getMessage());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Deletes by the comment's id and, on success, hands back the same comment object that was
     * passed in.
     */
    public static void deleteComment(final PlaybackComment comment, final CommentActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // keeps the IOException handler reachable for the compiler
                    if (false) {
                        throw (IOException) null;
                    }
                    Logger.info("cmmer", "deleteComment commentInfo.getId():" + comment.getId());
                    // Success is reported once this call returns; only an IOException leads to
                    // onFailure.
                    YouTubeApi.deleteComment(comment.getId());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(comment);
                        }
                    });
                } catch (IOException e) {
                    Logger.info("cmmer", "deleteComment error:" + e.getMessage());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }
}
