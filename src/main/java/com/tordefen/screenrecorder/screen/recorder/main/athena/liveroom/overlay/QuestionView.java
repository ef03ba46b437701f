/*
 * Shows a live quiz question: a circular countdown timer on top and one tappable text row per
 * option. bindData stores the options and duration, then setIsAlive rebuilds the card, which
 * creates a new timer set to that duration. The timer starts when the view is attached and is
 * reset when it is detached; when it ends it calls OnQuestionListener.onTimeout. Tapping a live
 * row greys out the other rows, marks the tapped row selected, and passes its index to
 * OnQuestionListener.onOptionClick.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.QuestionMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.ui.CircleTimerView;
import com.tordefen.screenrecorder.screen.recorder.utils.DimenUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class QuestionView extends BaseQuizView {

    private CircleTimerView timerView;
    private OnQuestionListener questionListener;
    private List<String> optionTexts;
    private int durationSeconds;

    public QuestionView(Context context) {
        super(context);
    }

    @Override
    protected View createTopTipView(LayoutInflater inflater, ViewGroup parent) {
        // Called from the base constructor and from each refresh, so timerView always holds the
        // newest timer. On the first call durationSeconds is still 0.
        timerView = new CircleTimerView(parent.getContext());
        findViews();
        return timerView;
    }

    private void findViews() {
        timerView.setDuration(durationSeconds);
        timerView.setCircleWidth(DimenUtils.dpToPx(getContext(), 3));
        timerView.setCircleRadius(DimenUtils.dpToPx(getContext(), 18));
        timerView.setTextSize(DimenUtils.spToPx(getContext(), 21));
        timerView.setOnTimerListener(new CircleTimerView.TimerListener() {
            @Override
            public void onTimerStart() {
            }

            @Override
            public void onTimerEnd() {
                if (questionListener != null) {
                    questionListener.onTimeout();
                }
            }
        });
    }

    @Override
    protected int getOptionCount() {
        return optionTexts == null ? 0 : optionTexts.size();
    }

    @Override
    protected View createOptionView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.durec_quiz_option_question, null);
    }

    @Override
    protected void bindOption(int index, View optionView) {
        TextView textView = optionView.findViewById(R.id.question_tv_option);
        // The option layout's background must be a StateListDrawable, or this cast throws.
        StateListDrawable bg = (StateListDrawable) textView.getBackground();
        textView.setText(optionTexts.get(index));
        textView.setBackground(bg.getConstantState().newDrawable());
        // Non-alive rows are also made unclickable by the base class, so the greyed text marks
        // rows that cannot be picked.
        if (!isAlive()) {
            textView.setTextColor(getContext().getResources().getColor(R.color.durec_quiz_option_text_unenable));
        }
    }

    @Override
    protected void onOptionSelected(int index, View selectedView) {
        super.onOptionSelected(index, selectedView);
        ViewGroup optionParent = getOptionParent();
        // Each row is a ViewGroup that holds question_tv_option. Rows are compared with the
        // clicked view by identity: the tapped row gets the selected state and the highlight
        // color, and all other rows get the disabled color.
        for (int i = 0; i < optionParent.getChildCount(); i++) {
            ViewGroup ll_option = (ViewGroup) optionParent.getChildAt(i);
            TextView optionTv = ll_option.findViewById(R.id.question_tv_option);
            if (ll_option != selectedView) {
                optionTv.setTextColor(getContext().getResources().getColor(R.color.durec_quiz_option_text_unenable));
            } else {
                optionTv.setSelected(true);
                optionTv.setTextColor(getContext().getResources().getColor(R.color.durec_quiz_tip_btn_normal_color));
            }
        }
        if (questionListener != null) {
            // index comes from the base class lookup and is -1 only when the clicked view was not
            // a row.
            questionListener.onOptionClick(index, selectedView);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.info("QuizDialog", "onAttachedToWindow():show");
        // The timer built by the most recent refresh is started here; this is the only call to
        // start.
        timerView.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timerView.reset();
    }


    public void setOnQuestionListener(OnQuestionListener listener) {
        this.questionListener = listener;
    }

    public interface OnQuestionListener {
        void onTimeout();

        void onOptionClick(int index, View view);
    }

    public void bindData(boolean isAlive, QuestionMessage message) {
        optionTexts = message.getOptions();
        // The cast applies to getDuration() before the division. A duration of 15000 ms gives 15
        // seconds, and 15999 ms also gives 15.
        durationSeconds = (int) message.getDuration() / 1000;
        // Sets and resets the current timer. setIsAlive below then replaces that timer with a new
        // one built from durationSeconds.
        timerView.setDuration(durationSeconds);
        timerView.reset();
        setTitle(message.getTitle());
        setIsAlive(isAlive);
    }


}
