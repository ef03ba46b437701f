package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.AnswerView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay.ErrorFrameView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay.ProgressContinueView;

/**
 * Chooses the follow-up panel once an answer's countdown ends.
 */
class AthenaLiveActivity$2$2 implements AnswerView.OnAnswerListener {
    final QuizPanelListener this$1;

    AthenaLiveActivity$2$2(QuizPanelListener listener) {
        this.this$1 = listener;
    }

    @Override
    public void onCountdownFinished() {
        this.this$1.selectedOption = -1;
        this.this$1.hidePanel();
        // A "revive" verdict uses up one local life before the revive panel shows.
        if (this.this$1.accessState.equals("revive")) {
            this.this$1.consumeReviveCount();
            ProgressContinueView reviveView = new ProgressContinueView(this.this$1.activity);
            reviveView.setOnClickListener(view -> {
                this.this$1.hidePanel();
            });
            this.this$1.showPanel(reviveView, false);
        } else if (this.this$1.accessState.equals("incorrect") || this.this$1.accessState.equals("timeout")) {
            ErrorFrameView errorView = new ErrorFrameView(this.this$1.activity);
            errorView.setErrorText(this.this$1.accessState.equals("incorrect") ? this.this$1.activity.getString(R.string.durec_wrong_answer_a_quertion, new Object[]{"" + this.this$1.questionNumber}) : this.this$1.activity.getString(R.string.durec_no_answer_to_a_question, new Object[]{"" + this.this$1.questionNumber}));
            errorView.setOnClickListener(view -> {
                this.this$1.hidePanel();
            });
            this.this$1.showPanel(errorView, false);
        }

    }
}
