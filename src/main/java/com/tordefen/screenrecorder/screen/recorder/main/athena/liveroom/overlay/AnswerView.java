/*
 * Shows the result of one quiz question: a right or wrong icon on top, and for each option its
 * text, a bar filled by its share of the votes, and its vote count. bindData copies the
 * AnswerMessage fields and then calls setIsAlive, whose refresh in BaseQuizView rebuilds the icon
 * and every option row from those fields, so the fields must be set first. A main-thread tick
 * chain starts one second after the view is attached and calls
 * OnAnswerListener.onCountdownFinished when it runs out. Detaching stops the chain and resets its
 * counter.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.AnswerMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.ui.AnswerProgressBar;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;
import com.tordefen.screenrecorder.screen.recorder.utils.FormatUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class AnswerView extends BaseQuizView {

    private ImageView resultIcon;
    private OnAnswerListener answerListener;
    private List<String> optionTexts;
    private List<Integer> optionCounts;
    /**
     * Message 1 is a one-second tick and message 2 resets the count. With totalSeconds 10, ticks
     * raise count from 1 to 10, and the tenth tick, about ten seconds after attach, fires the
     * listener and clears count. If totalSeconds is still 0, the first tick already finishes.
     */
    private Handler countdownHandler = new Handler() {

        int count = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                // Clearing here lets the next attach run a full countdown.
                count = 0;
                return;
            }
            count++;
            if ((totalSeconds - count) > 0) {
                sendEmptyMessageDelayed(1, 1000);
            } else {
                count = 0;
                if (answerListener != null) {
                    answerListener.onCountdownFinished();
                }
            }
        }
    };
    /**
     * Only the value "correct" selects the right icon; any other value, including empty, selects
     * the wrong icon.
     */
    private String result = "";//答案结果
    private int totalCount = 0;
    /**
     * -1 matches no row index, so no row gets the right or wrong color until bindData sets these.
     */
    private int correctIndex = -1;
    private int wrongIndex = -1;
    private int totalSeconds;


    public AnswerView(Context context) {
        super(context);
    }

    @Override
    protected View createTopTipView(LayoutInflater inflater, ViewGroup parent) {
        // The first call comes from the base constructor, before this class's field initializers
        // run. At that point result is still null and the wrong icon is chosen, but the tip is
        // hidden anyway because alive starts false.
        resultIcon = new ImageView(parent.getContext());
        findViews();
        return resultIcon;
    }

    private void findViews() {
        resultIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        if ("correct".equals(result)) {
            resultIcon.setImageResource(R.drawable.durec_quiz_answer_right_icon);
        } else {
            resultIcon.setImageResource(R.drawable.durec_quiz_answer_error_icon);
        }
    }

    @Override
    protected int getOptionCount() {
        // optionTexts is null until bindData, so the base constructor adds no option rows.
        return optionTexts == null ? 0 : optionTexts.size();
    }

    @Override
    protected View createOptionView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.durec_quiz_option_answer, null);
    }

    @Override
    protected void bindOption(int index, View optionView) {
        AnswerProgressBar progressBar = optionView.findViewById(R.id.answer_pb_progress);
        FontTextView answerTv = optionView.findViewById(R.id.answer_tv_content);
        FontTextView radioTv = optionView.findViewById(R.id.answer_tv_tip);
        // optionCounts must have at least as many entries as optionTexts, or get throws for the
        // extra rows.
        String peopelCount = formatCount(optionCounts.get(index));
        Resources resources = getContext().getResources();
        // correctIndex is tested first, so if it equals wrongIndex the row shows the right color.
        if (index == correctIndex) {//正确答案
            progressBar.setProgressStrokeColor(resources.getColor(R.color.durec_quiz_option_border_normal));
            progressBar.setProgressFrontColor(resources.getColor(R.color.durec_quiz_option_right));
        } else if (index == wrongIndex) {
            progressBar.setProgressStrokeColor(resources.getColor(R.color.durec_quiz_option_border_normal));
            progressBar.setProgressFrontColor(resources.getColor(R.color.durec_quiz_option_error));
        } else {
            progressBar.setProgressStrokeColor(resources.getColor(R.color.durec_quiz_option_border_normal));
            progressBar.setProgressFrontColor(resources.getColor(R.color.durec_quiz_option_dark));
        }
        // The ratio is the option's count divided by the total, for example 30 of 120 gives 0.25.
        // max(1, …) turns a total of 0 into a divisor of 1 instead of dividing by zero.
        float prigress = 1f * optionCounts.get(index) / Math.max(1, totalCount);
        Logger.info("Quiz", "onBindOptionView: " + "radio = " + prigress);
        progressBar.setRatio(prigress);
        answerTv.setText(optionTexts.get(index));
        radioTv.setText(peopelCount);
    }

    /**
     * Counts below 1000 are shown as the plain number. 1500 becomes formatNumber(1.5) followed by
     * the first durec_people_unit string, and 2500000 becomes formatNumber(2.5) followed by the
     * second.
     */
    private String formatCount(long count) {

        String[] sUnits = getContext().getResources().getStringArray(R.array.durec_people_unit);
        String result = "";
        if (count < 1000) {
            result += count;
        } else if (count < 1000000) {
            result += formatNumber(1.0 * count / 1000) + sUnits[0];
        } else {
            result += formatNumber(1.0 * count / 1000000) + sUnits[1];
        }
        return result;
    }

    private String formatNumber(double number) {
        return FormatUtils.formatTwoDecimals((float) number);
    }

    public void setOnAnswerListener(OnAnswerListener onAnswerListener) {
        this.answerListener = onAnswerListener;
    }

    public interface OnAnswerListener {
        void onCountdownFinished();
    }

    public void bindData(boolean isAlive, AnswerMessage message) {
        optionTexts = message.getOptions();
        optionCounts = message.getCounts();
        correctIndex = message.getAnswer();
        wrongIndex = message.getResult();
        totalCount = message.getTotal();
        result = message.getState();
        // The countdown length is fixed here and not read from the message.
        totalSeconds = 10;
        // Drops a tick queued before this bind.
        countdownHandler.removeMessages(1);
        setTitle(message.getTitle());
        setIsAlive(isAlive);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.info("Quiz", "onAttachedToWindow():show");
        countdownHandler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the tick chain and queues a reset, so a later attach counts from zero.
        countdownHandler.removeMessages(1);
        countdownHandler.sendEmptyMessage(2);
    }
}
