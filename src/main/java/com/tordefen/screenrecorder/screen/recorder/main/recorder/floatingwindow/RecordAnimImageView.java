/*
 * Swaps this image view between a frame animation shown while recording and a static stop drawable
 * shown otherwise. showRecording and showStop set the recording flag along with the drawable, and
 * pauseAnimation and resumeAnimation only act while that flag is true. The animation is shown from
 * construction but only starts running once showRecording is called.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;

import com.tordefen.screenrecorder.editor.R;

public class RecordAnimImageView extends AppCompatImageView {

    private final AnimationDrawable recordingAnimation;
    private final Drawable stopDrawable;
    /**
     * Set by showRecording and cleared by showStop; it keeps pauseAnimation and resumeAnimation
     * from touching the animation while the stop drawable is displayed.
     */
    private boolean recording;
    private boolean animationEnabled = true;

    public RecordAnimImageView(Context context) {
        super(context);
        // The cast requires this drawable resource to be a frame animation; the first frame is
        // shown at once but nothing runs until showRecording.
        recordingAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.durec_float_rec_videos_anim);
        setImageDrawable(recordingAnimation);
        stopDrawable = getResources().getDrawable(R.drawable.durec_float_rec_stop_selector);
    }


    public void showRecording() {
        recording = true;
        setImageDrawable(recordingAnimation);
        if (animationEnabled) {
            recordingAnimation.start();
        }

    }

    public void showStop() {
        recording = false;
        setImageDrawable(stopDrawable);
        // The animation is stopped as it is swapped out, so frames do not keep advancing behind
        // the stop drawable.
        recordingAnimation.stop();
    }

    public void resumeAnimation() {
        if (recording) {
            recordingAnimation.start();
        }
    }

    public void pauseAnimation() {
        if (recording) {
            recordingAnimation.stop();
        }
    }
}
