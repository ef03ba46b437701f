/*
 * Receives the outcome of the login that ReplyListener starts for a signed-out user. onReset goes
 * on to the action dialog for the tapped comment; onCount shows a log-in-required toast and
 * reports the send failure only for results 1001 and 1005, ignoring any other value.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

class LoginCallback implements CountCallback {

    final PlaybackComment comment;
    final ReplyListener replyListener;

    LoginCallback(ReplyListener replyListener, PlaybackComment comment) {
        this.replyListener = replyListener;
        this.comment = comment;
    }

    @Override
    public void onReset() {
        replyListener.showActionForCurrentChannel(comment);
    }

    @Override
    public void onCount(int result) {
        if (result != 1001) {
            if (result != 1005) {
                return;
            }
        }
        ToastUtils.showLong(R.string.durec_need_log_in_to_comment);
        LiveReport.reportCommentSendFailReason("page", " Not login");
    }
}
