/*
 * Quiz overlay that shows an error message with a continue button, built from the quiz error
 * layout. The text views are looked up in onContentInflated, so setErrorText and
 * setOnClickListener work only after that hook has run.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.quiz.overlay;

import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.QuizFrameView;
import android.content.Context;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;

public class ErrorFrameView extends QuizFrameView {

    private FontTextView errorText;
    private FontTextView continueText;

    public ErrorFrameView(Context context) {
        super(context);
    }

    @Override
    public int getContentView() {
        return R.layout.durec_quiz_error_view;
    }

    @Override
    public void onContentInflated() {
        errorText = findViewById(com.tordefen.screenrecorder.editor.R.id.ftv_title);
        continueText = findViewById(com.tordefen.screenrecorder.editor.R.id.ftv_continue);
    }

    public void setErrorText(String text) {
        errorText.setText(text);
    }

    /**
     * Clicks are attached to the continue text only, not to the whole overlay.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        continueText.setOnClickListener(listener);
    }
}
