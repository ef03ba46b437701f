package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.FinishMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.balance.BalanceActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay.TipWinView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;

/**
 * Actions on the win panel: share the winnings, or go to the balance screen.
 */
class AthenaLiveActivity$2$3 implements TipWinView.TipWinListener {
    final QuizPanelListener this$1;
    final FinishMessage val$finishMessage;

    AthenaLiveActivity$2$3(QuizPanelListener listener, FinishMessage finishMessage) {
        this.this$1 = listener;
        this.val$finishMessage = finishMessage;
    }

    @Override
    public void onShareClick() {
        this.this$1.hidePanel();
        String appName = this.this$1.activity.getString(R.string.app_name);
        String text = this.this$1.activity.getString(R.string.durec_athena_activity_share_text, new Object[]{appName});
        // The formatted amount is appended as the query value to the share text, which starts with
        // the app-name message.
        String amountFormatted = AthenaUtils.formatAmount(this.val$finishMessage.getAmount());
        String shareText = text + "http://donate.recorder.example/wap/qa/share/cash.html?amount=" + amountFormatted;
        MediaNavigator.extractAudio(this.this$1.activity, shareText, new AthenaLiveActivity$2$3$1(this));
        AthenaEventReporter.clickShareFromPage("athena_quiz_win");
    }

    @Override
    public void onWithdrawClick() {
        this.this$1.hidePanel();
        // The balance screen opens and the live room finishes, so back does not return to the
        // quiz.
        BalanceActivity.start(this.this$1.activity);
        this.this$1.activity.finish();
        AthenaEventReporter.clickLiveRoomCompleteWithdrawals(this.this$1.activity.videoId);
    }
}
