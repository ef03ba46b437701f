/*
 * Quiz win overlay that shows the prize amount and offers share and withdraw buttons. Button
 * clicks are forwarded to a TipWinListener; the click handlers read the listener field at click
 * time, so it can be set before or after inflation, and clicks with no listener do nothing.
 * setMoney needs onContentInflated to have found the amount view first.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay;

import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.QuizFrameView;
import android.content.Context;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;

public class TipWinView extends QuizFrameView {

    private FontTextView moneyText;
    private FontTextView shareText;
    private FontTextView withdrawalText;

    private TipWinListener listener;

    public TipWinView(Context context) {
        super(context);
    }

    @Override
    public int getContentView() {
        return R.layout.durec_quiz_win_view;
    }

    @Override
    public void onContentInflated() {
        moneyText = findViewById(com.tordefen.screenrecorder.editor.R.id.win_ftv_money);
        shareText = findViewById(com.tordefen.screenrecorder.editor.R.id.win_ftv_share);
        withdrawalText = findViewById(com.tordefen.screenrecorder.editor.R.id.win_ftv_withdrawal);

        shareText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onShareClick();
            }
        });

        withdrawalText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onWithdrawClick();
            }
        });
    }

    public void setMoney(long money) {
        // Uses the same dollar formatting as the failure overlay, without the colour markup.
        moneyText.setText(AthenaUtils.formatDollarAmount(getContext(), money));
    }

    public void setOnTipWinListener(TipWinListener l) {
        listener = l;
    }

    /**
     * Receives the share and withdraw button clicks from the win overlay.
     */
    public interface TipWinListener {
        void onShareClick();
        void onWithdrawClick();
    }
}
