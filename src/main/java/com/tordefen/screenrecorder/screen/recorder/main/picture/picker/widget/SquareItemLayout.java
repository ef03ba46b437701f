/*
 * A CardView that measures its content in a square whose side is the width it is offered.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.widget;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * Card that measures itself as a square based on its width.
 */
public class SquareItemLayout extends CardView {
    public SquareItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareItemLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize yields the spec's size (0 when unspecified), and that width is passed as
        // EXACTLY for both dimensions, so a 320-pixel-wide cell becomes 320 by 320 whatever the
        // height spec says.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int innerWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                MeasureSpec.EXACTLY);
        super.onMeasure(innerWidthMeasureSpec, innerWidthMeasureSpec);
    }
}
