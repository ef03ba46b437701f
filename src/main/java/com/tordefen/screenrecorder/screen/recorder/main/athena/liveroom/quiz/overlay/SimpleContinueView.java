/*
 * Quiz overlay with only a continue button, built from the not-access layout. The button is found
 * in onContentInflated, and setOnClickListener attaches clicks to that button instead of the
 * overlay, so it must be called after inflation.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay;

import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.QuizFrameView;
import android.content.Context;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;

public class SimpleContinueView extends QuizFrameView {

    private FontTextView continueText;

    public SimpleContinueView(Context context) {
        super(context);
    }

    @Override
    public int getContentView() {
        return R.layout.durec_quiz_not_access_view;
    }

    @Override
    public void onContentInflated() {
        continueText = findViewById(com.tordefen.screenrecorder.editor.R.id.ftv_continue);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        continueText.setOnClickListener(onClickListener);
    }
}
