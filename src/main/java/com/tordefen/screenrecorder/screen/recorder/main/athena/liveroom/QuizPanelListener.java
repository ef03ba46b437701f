/*
 * Turns quiz socket events into panels in the room overlay and keeps the per-game answer state.
 * The ack, question, answer and finish events update the activity's liveState or revive count and
 * show panels through its roomView, and close only marks the game finished. accessState holds the
 * server's verdict string and decides whether question and answer panels are active; refreshAccess
 * forces not_access whenever the user is logged out. Nested listeners handle taps and timers: an
 * option tap sends the reply over the activity's socket, the end of the answer countdown shows a
 * revive or error panel, and the win panel leads to sharing or the balance screen.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.AckMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.AnswerMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.FinishMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.QuestionMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.AnswerView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay.SimpleContinueView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.QuestionView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay.FailureFrameView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay.TipWinView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.socket.QuizSocketManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.balance.BalanceActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay.ErrorFrameView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay.ProgressContinueView;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;

class QuizPanelListener implements QuizSocketManager.QuizListener {
    /**
     * Owner activity; its package-private fields liveState, reviveCount, roomView, quizSocket and
     * videoId are read and written here.
     */
    final AthenaLiveActivity activity;

    /**
     * Verdict compared against access, not_access, correct, incorrect, revive and timeout; set by
     * ack, question 0 and answers.
     */
    String accessState;
    /**
     * Keeps the no-access panel to at most one showing per room, even if several acks arrive.
     */
    boolean notAccessShown = false;
    /**
     * 1-based number of the current question, used in the error panel text.
     */
    int questionNumber = -1;
    /**
     * Option tapped for the current question, -1 for none; reset on ack, new question and
     * countdown end, and copied into the answer message.
     */
    int selectedOption = -1;

    QuizPanelListener(AthenaLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAck(AckMessage ackMessage) {
        Logger.info("AthenaLiveActivity", "receiveUserState:" + ackMessage.toString());
        // READY first; a first not_access switches to PROGRESS, which also keeps requestReviveInfo
        // from offering the subscribe dialog.
        this.activity.liveState = AthenaLiveActivity.LiveState.READY;
        this.accessState = ackMessage.getState();
        this.activity.reviveCount = ackMessage.getReviveCount();
        this.selectedOption = -1;
        if (this.accessState.equals("not_access") && !this.notAccessShown) {
            this.activity.liveState = AthenaLiveActivity.LiveState.PROGRESS;
            this.notAccessShown = true;
            SimpleContinueView notAccessView = new SimpleContinueView(this.activity);
            notAccessView.setOnClickListener(view -> {
                hidePanel();
            });
            showPanel(notAccessView, false);
            AthenaEventReporter.showLiveRoomNoAccess(this.activity.videoId);
        }

        // Runs after the panel check, so a logged-out user gets not_access in state without a
        // panel unless the server sent it.
        refreshAccess();
    }

    @Override
    public void onQuestion(QuestionMessage question) {
        Logger.info("AthenaLiveActivity", "receiveQuestion:" + question.toString());
        this.activity.liveState = AthenaLiveActivity.LiveState.PROGRESS;
        this.selectedOption = -1;
        // Question 0 starts a game: access is then decided locally from login state, not by the
        // server.
        if (question.getSeqNo() == 0) {
            if (AthenaLoginManager.getInstance().isLoggedIn(this.activity)) {
                this.accessState = "access";
            } else {
                this.accessState = "not_access";
            }
        }

        // Options are active only for a user still in the game. Example: after an incorrect
        // verdict, the next question binds with show false.
        boolean show = this.accessState.equals("access") || this.accessState.equals("correct") || this.accessState.equals("revive");
        // seqNo is 0-based, so seqNo 2 becomes question 3.
        this.questionNumber = question.getSeqNo() + 1;
        QuestionView questionView = new QuestionView(this.activity);
        questionView.bindData(show, question);
        questionView.setOnQuestionListener(new QuestionPanelListener(this, question));
        this.showPanel(questionView, true);
    }

    @Override
    public void onAnswer(AnswerMessage answerMessage) {
        Logger.info("AthenaLiveActivity", "receiveAnswer:" + answerMessage.toString());
        this.accessState = answerMessage.getState();
        // A logged-out user is forced to not_access before show is worked out.
        this.refreshAccess();
        // True only for verdicts about this user's answer; access and not_access give false.
        boolean show = this.accessState.equals("correct") || this.accessState.equals("incorrect") || this.accessState.equals("revive") || this.accessState.equals("timeout");
        // Copies the local choice, -1 if nothing was tapped, into the message before binding.
        answerMessage.setResult(this.selectedOption);
        AnswerView view = new AnswerView(this.activity);
        view.bindData(show, answerMessage);
        view.setOnAnswerListener(new AnswerCountdownListener(this));
        this.showPanel(view, true);
    }

    @Override
    public void onFinish(final FinishMessage finishMessage) {
        Logger.info("AthenaLiveActivity", "receiveActivityResult:" + finishMessage.toString());
        this.activity.liveState = AthenaLiveActivity.LiveState.FINISH;
        if (finishMessage.isWon()) {
            TipWinView tipWinView = new TipWinView(this.activity);
            tipWinView.setMoney(finishMessage.getAmount());
            tipWinView.setOnTipWinListener(new WinPanelListener(this, finishMessage));
            this.showPanel(tipWinView, false);
            // Sent as an increment, not a new total, to receivers in this process.
            this.broadcastBalance(finishMessage.getAmount());
            AthenaEventReporter.showLiveRoomComplete(this.activity.videoId);
        } else {
            FailureFrameView resultView = new FailureFrameView(this.activity);
            resultView.setMoney(finishMessage.getAmount());
            resultView.setOnClickListener(view -> {
                hidePanel();
            });
            this.showPanel(resultView, false);
            AthenaEventReporter.showLiveRoomUncomplete(this.activity.videoId);
        }

    }

    @Override
    public void onClosed() {
        // Socket close ends the game locally, so back exits without confirmation.
        this.activity.liveState = AthenaLiveActivity.LiveState.FINISH;
    }

    final void consumeReviveCount() {
        // Clamped at zero, then shown in the room view and broadcast.
        this.activity.reviveCount = Math.max(0, this.activity.reviveCount - 1);
        this.activity.updateReviveCount();
        this.activity.broadcastReviveCount(this.activity.reviveCount);
    }

    private void broadcastBalance(long amount) {
        Intent intent = new Intent("action_balance_summary_change");
        intent.putExtra("extra_amount_increment", amount);
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
    }

    final void showPanel(View view, boolean lowerPosition) {
        // lowerPosition is true for question and answer panels and false for notice and result
        // panels.
        this.activity.roomView.showActivityContent(view, lowerPosition);
    }

    final void hidePanel() {
        this.activity.roomView.hideActivityContent();
    }

    private void refreshAccess() {
        // Login state can only lower access: logged out forces not_access, logged in keeps the
        // server value.
        if (!AthenaLoginManager.getInstance().isLoggedIn(this.activity)) {
            this.accessState = "not_access";
        }

    }

    /**
     * Bound to one question so its reply carries that question's quiz id and seqNo.
     */
    static class QuestionPanelListener implements QuestionView.OnQuestionListener {
        final QuizPanelListener listener;
        final QuestionMessage question;

        QuestionPanelListener(QuizPanelListener listener, QuestionMessage question) {
            this.listener = listener;
            this.question = question;
        }

        @Override
        public void onOptionClick(int option, View view) {
            // Recorded before sending so onAnswer can attach it to the answer message.
            this.listener.selectedOption = option;
            this.listener.activity.quizSocket.sendReply(this.question.getQuizId(), this.question.getSeqNo(), option);
        }

        @Override
        public void onTimeout() {
            this.listener.hidePanel();
        }
    }

    /**
     * Follows the answer panel's countdown and picks the next panel from accessState.
     */
    static class AnswerCountdownListener implements AnswerView.OnAnswerListener {
        final QuizPanelListener listener;

        AnswerCountdownListener(QuizPanelListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCountdownFinished() {
            this.listener.selectedOption = -1;
            this.listener.hidePanel();
            // revive spends one card locally and shows the continue panel; incorrect or timeout
            // show an error naming the question number; other verdicts only hide the panel.
            if (this.listener.accessState.equals("revive")) {
                this.listener.consumeReviveCount();
                ProgressContinueView reviveView = new ProgressContinueView(this.listener.activity);
                reviveView.setOnClickListener(view -> {
                    this.listener.hidePanel();
                });
                this.listener.showPanel(reviveView, false);
            } else if (this.listener.accessState.equals("incorrect") || this.listener.accessState.equals("timeout")) {
                ErrorFrameView errorView = new ErrorFrameView(this.listener.activity);
                errorView.setErrorText(this.listener.accessState.equals("incorrect") ? this.listener.activity.getString(R.string.durec_wrong_answer_a_quertion, new Object[]{"" + this.listener.questionNumber}) : this.listener.activity.getString(R.string.durec_no_answer_to_a_question, new Object[]{"" + this.listener.questionNumber}));
                errorView.setOnClickListener(view -> {
                    this.listener.hidePanel();
                });
                this.listener.showPanel(errorView, false);
            }

        }
    }

    /**
     * Both win actions hide the win panel first.
     */
    static class WinPanelListener implements TipWinView.TipWinListener {
        final QuizPanelListener listener;
        final FinishMessage finishMessage;

        WinPanelListener(QuizPanelListener listener, FinishMessage finishMessage) {
            this.listener = listener;
            this.finishMessage = finishMessage;
        }

        @Override
        public void onShareClick() {
            this.listener.hidePanel();
            String appName = this.listener.activity.getString(R.string.app_name);
            String text = this.listener.activity.getString(R.string.durec_athena_activity_share_text, new Object[]{appName});
            String amountFormatted = AthenaUtils.formatAmount(this.finishMessage.getAmount());
            // The formatted amount is appended to the share link as a query parameter.
            String shareText = text + "http://donate.recorder.example/wap/qa/share/cash.html?amount=" + amountFormatted;
            MediaNavigator.shareText(this.listener.activity, shareText, new WinShareListener(this));
            AthenaEventReporter.clickShareFromPage("athena_quiz_win");
        }

        @Override
        public void onWithdrawClick() {
            this.listener.hidePanel();
            BalanceActivity.start(this.listener.activity);
            // The live room closes after the balance screen is started.
            this.listener.activity.finish();
            AthenaEventReporter.clickLiveRoomCompleteWithdrawals(this.listener.activity.videoId);
        }
    }

    static class WinShareListener implements ShareDialog.ShareDialogListener {
        final WinPanelListener winListener;

        WinShareListener(WinPanelListener tipWinListener) {
            this.winListener = tipWinListener;
        }

        @Override
        public void onShared(String shareType, String target) {
            AthenaEventReporter.clickShare(shareType);
        }

        @Override
        public void onDismissed() {
        }
    }
}
