package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.QuestionMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.QuestionView;

/**
 * Handles taps and the timeout on one question panel, bound to that question's id and index.
 */
class AthenaLiveActivity$2$1 implements QuestionView.OnQuestionListener {
    final QuizPanelListener this$1;
    final QuestionMessage val$qes;

    AthenaLiveActivity$2$1(QuizPanelListener listener, QuestionMessage question) {
        this.this$1 = listener;
        this.val$qes = question;
    }

    @Override
    public void onOptionClick(int option, View view) {
        // Recorded before sending so the answer panel can show the pick. Each tap sends its own
        // reply.
        this.this$1.selectedOption = option;
        this.this$1.activity.chatController.sendReply(this.val$qes.getQuizId(), this.val$qes.getSeqNo(), option);
    }

    @Override
    public void onTimeout() {
        this.this$1.hidePanel();
    }
}
