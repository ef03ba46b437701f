/*
 * Draws a blurred radial-gradient circle sized from the screen width with an icon placed near its
 * center. The constructor builds the paint and decodes the icon once, and onDraw reuses both on
 * every draw.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class WhatIsNewView extends View {

    /**
     * Three colours paired with the stops 0, 0.3 and 1 in GRADIENT_STOPS; the two arrays must keep
     * the same length.
     */
    private static final int[] GRADIENT_COLORS = {0xEFFFD93C, 0xEFFFD030, 0xEFFF7E14};
    private static final float[] GRADIENT_STOPS = new float[]{0.0F, 0.3F, 1};

    private int size;
    private Paint paint;
    private Bitmap icon;

    public WhatIsNewView(Context context) {
        this(context, null);
    }

    public WhatIsNewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhatIsNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        size = DeviceUtils.getScreenWidth(context);
        // Gradient centered at half the screen width on both axes, with a radius of 0.6 times that
        // width; CLAMP repeats the edge colour beyond the radius.
        RadialGradient radialGradient = new RadialGradient(size / 2, size / 2, size * 0.6f,
                GRADIENT_COLORS, GRADIENT_STOPS, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setShader(radialGradient);
        paint.setMaskFilter(new BlurMaskFilter(200, BlurMaskFilter.Blur.INNER));
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.durec_whats_new_icon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius equals the full screen width, so the circle extends past the view's square
        // bounds.
        canvas.drawCircle(size / 2, size / 2, size, paint);
        // Uses integer halves of the size and icon width for both X and Y; for example size 1080
        // and icon width 200 give an offset of 440.
        float offset = size / 2 - icon.getWidth() / 2;
        canvas.drawBitmap(icon, offset, offset, null);
    }
}
