/*
 * Quiz overlay shown on failure, showing an award amount and a continue button. Both views are
 * found in onContentInflated, so setMoney and setOnClickListener need that hook to have run first.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay;

import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.QuizFrameView;
import android.content.Context;
import android.text.Html;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;

public class FailureFrameView extends QuizFrameView {
    private FontTextView moneyText;
    private FontTextView continueText;

    public FailureFrameView(Context context) {
        super(context);
    }

    @Override
    public int getContentView() {
        return R.layout.durec_quiz_failure_view;
    }

    @Override
    public void onContentInflated() {
        moneyText = findViewById(com.tordefen.screenrecorder.editor.R.id.failure_ftv_money);
        continueText = findViewById(com.tordefen.screenrecorder.editor.R.id.ftv_continue);

    }

    /**
     * Formats the amount with AthenaUtils, wraps it in an HTML font tag with a fixed colour,
     * inserts it into the award string resource as its format argument and parses the HTML so only
     * the amount is coloured.
     */
    public void setMoney(long money) {
        String colorText = String.format("<font color='#fb3142'>%s</font>", AthenaUtils.formatDollarAmount(getContext(), money));
        String text = getContext().getString(com.tordefen.screenrecorder.editor.R.string.durec_activity_details_of_the_award, colorText);
        moneyText.setText(Html.fromHtml(text));
    }

    /**
     * Routes clicks to the continue text rather than the whole overlay.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        continueText.setOnClickListener(listener);
    }
}
