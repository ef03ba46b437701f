package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;
import android.util.TypedValue;

/** Unit conversions; dpToPx comes from DeviceUtils. */
public class DimenUtils extends DeviceUtils {

    public static int spToPx(Context context, float valueInSp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, valueInSp,
                context.getResources().getDisplayMetrics()));
    }
}
