/*
 * Shared interpolator instances for top snackbar animations, created once as static constants so
 * each animation reuses them instead of allocating new ones.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.topsnackbar;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class SnackbarInterpolators {
    public static final Interpolator linearInterpolator = new LinearInterpolator();
    public static final Interpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
}
